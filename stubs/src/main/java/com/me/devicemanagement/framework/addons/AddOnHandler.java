/* Stand-in of the server's AddOnHandler: add-ons are the AddOns rows, per-customer status in AddOnCustomerStatus; changeAddOnStatus drives the module's handler (addon.<name> in blm-module.properties). */
package com.me.devicemanagement.framework.addons;

import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnHandler {
    private static final Logger LOGGER = Logger.getLogger(AddOnHandler.class.getName());
    private static final AddOnHandler INSTANCE = new AddOnHandler();

    public static AddOnHandler getInstance() {
        return INSTANCE;
    }

    /** One object per add-on: add_on_id, add_on_name, status (the customer's, 0 when never set). */
    public JSONArray getAddOnsDetails(Long customerId, boolean includeAll) {
        JSONArray result = new JSONArray();
        for (Object[] row : StandInDB.query("SELECT a.ADD_ON_ID, a.ADD_ON_NAME, COALESCE(s.STATUS, 0) FROM AddOns a "
                + "LEFT JOIN AddOnCustomerStatus s ON s.ADD_ON_ID = a.ADD_ON_ID AND s.CUSTOMER_ID = ? ORDER BY a.ADD_ON_ID", customerId)) {
            JSONObject o = new JSONObject();
            o.put("add_on_id", row[0]);
            o.put("add_on_name", row[1]);
            o.put("status", ((Number) row[2]).intValue());
            result.put(o);
        }
        return result;
    }

    // ---- stand-in members for the host console ----

    /**
     * Switches an add-on for a customer (status 0 off, 1 on, 2 re-enable): pre-handling, stored status,
     * status-updated, post-handling of the registered handler; reverts and returns false when a step refuses.
     */
    public boolean changeAddOnStatus(String addOnName, int status, Long customerId) {
        Long previous = CustomerInfoThreadLocal.getCustomerId();
        CustomerInfoThreadLocal.setCustomerId(customerId);
        try {
            return switchAddOn(addOnName, status, customerId);
        } finally {
            CustomerInfoThreadLocal.setCustomerId(previous);
        }
    }

    private boolean switchAddOn(String addOnName, int status, Long customerId) {
        AddOnsApplicationHandler handler = handler(addOnName);
        JSONObject details = new JSONObject();
        details.put("customer_id", customerId);
        details.put("add_on_name", addOnName);
        if (!handler.addOnPreHandling(status, details)) {
            handler.addOnPreHandlingRevert(status, details);
            LOGGER.warning("add-on " + addOnName + ": pre-handling refused status " + status);
            return false;
        }
        int n = StandInDB.update("INSERT INTO AddOnCustomerStatus (ADD_ON_ID, CUSTOMER_ID, STATUS) "
                + "SELECT ADD_ON_ID, ?, ? FROM AddOns WHERE ADD_ON_NAME = ? "
                + "ON CONFLICT (ADD_ON_ID, CUSTOMER_ID) DO UPDATE SET STATUS = EXCLUDED.STATUS", customerId, status, addOnName);
        if (n == 0) {
            throw new IllegalArgumentException("no AddOns row named " + addOnName);
        }
        handler.addOnStatusUpdated(status, details);
        if (!handler.addOnPostHandling(status, details)) {
            handler.addOnPostHandlingRevert(status, details);
            LOGGER.warning("add-on " + addOnName + ": post-handling failed for status " + status);
            return false;
        }
        LOGGER.info("add-on " + addOnName + " status " + status + " for customer " + customerId);
        return true;
    }

    /** The module's handler registered as addon.&lt;name&gt; (its static getInstance() when it has one). */
    public AddOnsApplicationHandler handler(String addOnName) {
        Object handler = ModuleRegistry.instance("addon." + addOnName);
        if (handler == null) {
            throw new IllegalArgumentException("no handler registered for add-on " + addOnName);
        }
        return (AddOnsApplicationHandler) handler;
    }
}
