/*
 * Daily scheduler task that purges BitLocker policies left in the trash. executeTask delegates to
 * cleanupTrashedPolicy. That method returns early when the BitLocker add-on is not applicable or
 * demo mode is on. Otherwise it issues one delete against the Policy table for rows that are
 * flagged deleted, have policy type BitLocker, and were modified before a cutoff 30 days back. Any
 * exception is logged and swallowed, so executeTask itself does not throw.
 */
package com.me.smp.bitlockermanagement.core.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily scheduler task that cleans up trashed BitLocker policies
 */

public class TrashCleanupDailyTasks implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = TrashCleanupDailyTasks.class.getName();

    @Override
    public void executeTask (Properties properties) {
        String sourceMethod = "executeTask";
        logger.info(sourceClass + " : " + sourceMethod + ":: **********Trash Cleanup Daily Tasks**************");
        cleanupTrashedPolicy();
    }


    /**
     * This method is used to remove the policies which have been in the trash folder
     * for 30 days
     */
    private void cleanupTrashedPolicy() {
        String sourceMethod = "cleanupTrashedPolicy";
        int days = 30;
        try {
            boolean addonState = SecurityAddOnFlags.getInstance().isAddonApplicable("BitLocker");
            if (!addonState) {
                logger.info(sourceClass + " : " + sourceMethod + ":: **********BLM Addon - disabled**************");
                return;
            }
            // Either early return leaves the Policy table unchanged for this run.
            if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                logger.info(sourceClass+" : "+sourceMethod+"::****Suspending the daily task as the demo mode is enabled****");
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Rows whose MODIFIED_TIME is strictly below this cutoff match. For example, a policy
            // last modified 31 days ago is removed, while one modified 29 days ago stays.
            long beforeNDays = currentTime - (days * 24 * 60 * 60 * 1000L);
            DeleteQuery deleteQuery = new DeleteQueryImpl("Policy");
            // 7 = less than, 0 = equal
            Criteria criteria = new Criteria(Column.getColumn("Policy", "MODIFIED_TIME"), beforeNDays, 7);
            // The three criteria are ANDed, so policies of other types, and BitLocker policies not
            // flagged deleted, are never deleted.
            criteria = criteria.and(new Criteria(new Column("Policy", "IS_DELETED"), true, 0));
            criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "BitLocker", 0));
            deleteQuery.setCriteria(criteria);
            BLMSyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while cleaning up BLMPolicy in Trash : ", ex);
        }
    }
}
