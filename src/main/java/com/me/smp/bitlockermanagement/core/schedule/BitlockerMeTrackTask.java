/*
 * Reads the view name from the task properties. Only when it matches the incompatibility view,
 * compared case-insensitively, does it load the tracking JSON, bump one counter and write the
 * whole object back. The read-modify-write sits in a static synchronized method, so two runs of
 * this task in one JVM cannot interleave and lose an increment. Every failure is logged and
 * swallowed, so the scheduler never sees an error from this task.
 */
package com.me.smp.bitlockermanagement.core.schedule;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.constants.METrackerBitLockerConstant;
import com.me.smp.bitlockermanagement.core.filehandling.BLMMETrackErrorFileJson;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * One-time task scheduled by BLMServiceUtil.invokeBLMReportUsageUpdation on each load of a report
 * view. For the prerequisites-incompatibility view it adds one to the top-level
 * "prerequisites_failed_report_usage" counter of BLMMEData.json (stored as a number string, like
 * the rec_key_corrupt counter in the same file). Other views are ignored.
 */
public class BitlockerMeTrackTask implements SchedulerExecutionInterface {
    private static Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = BitlockerMeTrackTask.class.getName();

    @Override
    public void executeTask(Properties properties) {
        String sourceMethod = "executeTask";
        // A null properties object gives a null view name, and the task then only logs and
        // returns.
        String viewName = properties != null ? properties.getProperty(METrackerBitLockerConstant.VIEW_NAME) : null;
        logger.log(Level.INFO, "{0} : {1} :: invoked for view {2}", new Object[]{sourceClass, sourceMethod, viewName});
        // Calling equalsIgnoreCase on the constant makes a null viewName return false instead of
        // throwing.
        if (BLMConstants.BITLOCKER_INCOMPATIBILITY_REPORT_VIEW.equalsIgnoreCase(viewName)) {
            incrementUsage(METrackerBitLockerConstant.PREREQUISITES_FAILED_REPORT_USAGE);
        }
    }

    private static synchronized void incrementUsage(String key) {
        String sourceMethod = "incrementUsage";
        try {
            JSONObject trackingJSON = BLMMETrackErrorFileJson.getParamsFromFile(null);
            Object count = trackingJSON.get(key);
            // Appending "" turns a stored string or number into text before parsing. For example,
            // "41" parses to 41 and is written back as "42". A missing key starts at 0, so the
            // first run stores "1". A non-numeric value throws NumberFormatException here, the
            // catch below handles it, and the file is left unwritten.
            long value = count != null ? Long.parseLong(count + "") : 0L;
            trackingJSON.put(key, (value + 1) + "");
            // The whole object is written back, so any other keys read from the file are kept
            // alongside the new count.
            BLMMETrackErrorFileJson.writeParamsToFile(trackingJSON, null);
            logger.log(Level.FINEST, "{0} : {1} :: {2} = {3}", new Object[]{sourceClass, sourceMethod, key, value + 1});
        } catch (Exception e) {
            // Logged at SEVERE and not rethrown, so a failed update simply leaves the count
            // unchanged.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while updating report usage", e);
        }
    }
}
