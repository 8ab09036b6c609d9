/*
 * Scheduler entry point that runs BitLockerBeanUtil's decryptAllEncKeys on two tables in turn:
 * first the recovery key detail table, then its audit table. Start and end log lines surround the
 * work.
 */
package com.me.smp.bitlockermanagement.core.schedule;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitLockerDecryptAllEncKeyTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = BitLockerDecryptAllEncKeyTask.class.getName();

    public void executeTask(Properties props) {
        String sourceMethod = "executeTask";
        logger.info(sourceClass + " : " + sourceMethod + "********** BitLocker **************");
        // Both calls share one try block. If the first table throws, the audit table is skipped,
        // the error is logged, and the completion line is still written.
        try {
            BitLockerBeanUtil.getInstance().decryptAllEncKeys("BLMRecoveryKeyDetail");
            BitLockerBeanUtil.getInstance().decryptAllEncKeys("BLMRecoveryKeyDetailAudit");
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Error while decrypting encrypted recovery keys ::", ex);
        }
        logger.info(sourceClass + " : " + sourceMethod + "********** BitLocker Decrypting all Encrypted Keys in Server Completed**************");
    }
}
