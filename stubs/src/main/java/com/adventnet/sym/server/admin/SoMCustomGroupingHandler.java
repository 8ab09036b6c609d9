/* Stand-in of the server's SoMCustomGroupingHandler: finds the customer's "all managed computers" group (GROUP_CATEGORY 10) in CustomGroup. */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMCustomGroupingHandler {
    private static final Logger LOGGER = Logger.getLogger(SoMCustomGroupingHandler.class.getName());

    /** The all-managed group of the customer with this GROUP_TYPE; null if there is none. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        try {
            return StandInDB.toLong(StandInDB.value("SELECT cg.RESOURCE_ID FROM CustomGroup cg INNER JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                    + " WHERE cg.GROUP_CATEGORY = 10 AND cg.GROUP_TYPE = ? AND r.CUSTOMER_ID = ? ORDER BY cg.RESOURCE_ID LIMIT 1", groupType, customerId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "all-managed group lookup failed", e);
            return null;
        }
    }
}
