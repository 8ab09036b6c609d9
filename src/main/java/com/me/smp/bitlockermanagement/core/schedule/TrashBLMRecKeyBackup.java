/*
 * Scheduler task that deletes BitLocker recovery key export files older than 30 days for the
 * current customer. executeTask reads the customer id from CustomerInfoUtil and passes it to
 * delRecKeyExp. That method walks every file the file access API lists under the server home's
 * BLMRecKey directory. It deletes each file that is both old enough and sits directly in a folder
 * named after that id. Failures are logged, not thrown.
 */
package com.me.smp.bitlockermanagement.core.schedule;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrashBLMRecKeyBackup implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = TrashBLMRecKeyBackup.class.getName();

    @Override
    public void executeTask(Properties properties) {
        String sourceMethod = "executeTask";
        logger.info(sourceClass + " : " + sourceMethod + ":: **********BLM RecKey Remove Daily Tasks which are older than 30 days**************");
        delRecKeyExp(CustomerInfoUtil.getInstance().getCustomerId());
    }

    /**
     * Deletes the key export files under <server.home>/BLMRecKey/<login>__ID__<userId>/<customerId>
     * whose last-modified time is more than 30 days old. If the directory does not exist, nothing is done.
     */
    public void delRecKeyExp(Long customerId) {
        String sourceMethod = "delRecKeyExp";
        String dirName = System.getProperty("server.home") + File.separator + "BLMRecKey";
        int noOfDays = 30;
        ArrayList delFileName = new ArrayList<>();
        ArrayList fList = new ArrayList<>();
        try {
            logger.info("delRecKeyExp invoked");
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(dirName)) {
                long currentTime = System.currentTimeMillis();
                // This is 30 days in milliseconds. The final 1000L makes the multiplication long,
                // since 2,592,000,000 would overflow an int.
                long beforeNDays = currentTime - (noOfDays * 24 * 60 * 60 * 1000L);
                fList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(dirName, null, null);
                // A null listing is skipped, and the summary log still runs with an empty list.
                if(fList!=null){
                    for (Object file : fList) {
                        if (beforeNDays > ApiFactoryProvider.getFileAccessAPI().lastModified(file + "")
                                && new File(file + "").getParentFile().getName().equals(customerId + "")) {
                            // The path is recorded before deleteFile is called, so the summary log
                            // lists every file a delete was attempted on.
                            delFileName.add(file);
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(file + "");
                        }
                    }
                }
                logger.info(sourceClass + " : " + sourceMethod + ":: Files deleted " + delFileName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while deleting recKeyExp csv file : ", e);
        }
    }
}
