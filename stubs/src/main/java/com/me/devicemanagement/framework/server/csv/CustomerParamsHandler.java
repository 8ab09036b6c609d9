/* Stand-in of the server's CustomerParamsHandler: per-customer parameters in table CustomerParams. */
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.util.StandInDB;

public class CustomerParamsHandler {
    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateParameter(String name, String value, Long customerId) {
        StandInDB.update("INSERT INTO CustomerParams (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?) "
                + "ON CONFLICT (CUSTOMER_ID, PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE", customerId, name, value);
    }

    /** Stored value, or null when the customer has no such parameter. */
    public String getParameterValue(String name, Long customerId) {
        Object v = StandInDB.value("SELECT PARAM_VALUE FROM CustomerParams WHERE CUSTOMER_ID = ? AND PARAM_NAME = ?", customerId, name);
        return v == null ? null : v.toString();
    }
}
