/* Stand-in of the server's CustomerInfoThreadLocal: per-thread customer context (skip-customer-filter flag, and the current customer id read by CustomerInfoUtil.getCustomerId). */
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {
    private static final ThreadLocal<String> SKIP_FILTER = new ThreadLocal<>();
    private static final ThreadLocal<Long> CUSTOMER = new ThreadLocal<>();

    public static String getSkipCustomerFilter() {
        return SKIP_FILTER.get();
    }

    public static void setSkipCustomerFilter(String value) {
        SKIP_FILTER.set(value);
    }

    /** Current thread's customer; null means the default customer. */
    public static Long getCustomerId() {
        return CUSTOMER.get();
    }

    public static void setCustomerId(Long customerId) {
        if (customerId == null) {
            CUSTOMER.remove();
        } else {
            CUSTOMER.set(customerId);
        }
    }

    public static void clear() {
        SKIP_FILTER.remove();
        CUSTOMER.remove();
    }
}
