/* Stand-in of the server's shared SMP layer: queue resource check and on-demand pushes to agents (logged). */
package com.me.smp.common.util;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import org.json.JSONObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPUtil {
    private static final Logger LOGGER = Logger.getLogger(SMPUtil.class.getName());
    private static final SMPUtil INSTANCE = new SMPUtil();

    public static SMPUtil getInstance() {
        return INSTANCE;
    }

    /** Agents are not reached by the stand-in: the request is logged. */
    public void invokeAgentOnDemandRequest(String taskName, String poolName, int requestCode, List resourceIds) {
        LOGGER.log(Level.INFO, "on-demand request {0} (pool {1}, code {2}) for resources {3} (not sent by the stand-in)",
                new Object[]{taskName, poolName, requestCode, resourceIds});
    }

    /**
     * Whether the queued post belongs to a known resource of its customer: the item's resourceId, or the JSON body's
     * value under resourceKey when the item has none; a body value that differs from the item's resourceId fails.
     */
    public boolean validateQueueResourceID(DCQueueData qData, String resourceKey) {
        if (qData == null) return false;
        long resourceId = qData.resourceId;
        String body = qData.queueData;
        if (resourceKey != null && body != null && body.trim().startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                if (json.has(resourceKey)) {
                    long posted = Long.parseLong(json.get(resourceKey).toString().trim());
                    if (resourceId <= 0) {
                        resourceId = posted;
                    } else if (posted != resourceId) {
                        LOGGER.log(Level.WARNING, "queue item refused: posted {0} {1} differs from the resource {2}", new Object[]{resourceKey, posted, resourceId});
                        return false;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "queue item refused: unreadable {0}", resourceKey);
                return false;
            }
        }
        if (resourceId <= 0) {
            LOGGER.warning("queue item refused: no resource");
            return false;
        }
        boolean known = qData.customerID == null
                ? SMPDB.value("SELECT RESOURCE_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId) != null
                : SMPDB.value("SELECT RESOURCE_ID FROM Resource WHERE RESOURCE_ID = ? AND CUSTOMER_ID = ?", resourceId, qData.customerID) != null;
        if (!known) LOGGER.log(Level.WARNING, "queue item refused: resource {0} unknown for customer {1}", new Object[]{resourceId, qData.customerID});
        return known;
    }
}
