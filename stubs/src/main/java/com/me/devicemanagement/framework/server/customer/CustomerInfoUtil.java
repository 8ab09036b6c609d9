/* Stand-in of the server's CustomerInfoUtil: one customer (CustomerInfo row 1), not MSP, not SAS, DC edition; the BitLocker flag is the customer parameter BLM_ADDON_ENABLED. */
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerInfoUtil {
    public static final Long DEFAULT_CUSTOMER_ID = 1L;
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The edition answers are fixed in this stub: DC true, SAS and MSP false, whatever the
     * installation.
     */
    public static boolean isDC() {
        return true;
    }

    public static boolean isSAS() {
        return false;
    }

    public boolean isMSP() {
        return false;
    }

    /** The thread's customer (CustomerInfoThreadLocal.setCustomerId), else the default customer. */
    public Long getCustomerId() {
        Long id = CustomerInfoThreadLocal.getCustomerId();
        return id != null ? id : getDefaultCustomer();
    }

    public Long getDefaultCustomer() {
        return DEFAULT_CUSTOMER_ID;
    }

    public static boolean isBLMEnabled() {
        String value = CustomerParamsHandler.getInstance().getParameterValue("BLM_ADDON_ENABLED", INSTANCE.getCustomerId());
        return Boolean.parseBoolean(value);
    }

    public static void setIsBLMEnabledProperty(String value) {
        CustomerParamsHandler.getInstance().addOrUpdateParameter("BLM_ADDON_ENABLED", String.valueOf(Boolean.parseBoolean(value)), INSTANCE.getCustomerId());
    }

    public Long getCustomerIDForResID(Long resourceId) {
        return StandInDB.toLong(StandInDB.value("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId));
    }

    public Long[] getCustomerIdsFromDB() {
        List<Object[]> rows = StandInDB.query("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID");
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = StandInDB.toLong(rows.get(i)[0]);
        }
        return ids;
    }

    public Long[] getCustomers() {
        return getCustomerIdsFromDB();
    }

    /** One map per customer with keys "CUSTOMER_ID" and "CUSTOMER_NAME" (the single-customer server gives every user every customer). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<Long, String>> getCustomersForLoginUser(Long userId) {
        // Every user gets every CustomerInfo row, since the userId argument is ignored in this
        // stub.
        List list = new ArrayList();
        for (Object[] row : StandInDB.query("SELECT CUSTOMER_ID, CUSTOMER_NAME FROM CustomerInfo ORDER BY CUSTOMER_ID")) {
            HashMap map = new HashMap();
            map.put("CUSTOMER_ID", StandInDB.toLong(row[0]));
            map.put("CUSTOMER_NAME", row[1]);
            list.add(map);
        }
        return list;
    }
}
