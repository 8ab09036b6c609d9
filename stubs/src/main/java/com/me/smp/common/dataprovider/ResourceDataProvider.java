/* Stand-in of the server's shared SMP layer: custom-group category and customer of a resource. */
package com.me.smp.common.dataprovider;

import com.me.smp.common.util.SMPDB;

public class ResourceDataProvider {
    private static final ResourceDataProvider INSTANCE = new ResourceDataProvider();

    public static ResourceDataProvider getInstance() {
        return INSTANCE;
    }

    /** CustomGroup.GROUP_CATEGORY of the customer's group, or null. */
    public Integer getCGCategoryID(Long groupId, Long customerId) {
        if (customerId == null) {
            return SMPDB.toInt(SMPDB.value("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", groupId));
        }
        return SMPDB.toInt(SMPDB.value("SELECT g.GROUP_CATEGORY FROM CustomGroup g JOIN Resource r ON r.RESOURCE_ID = g.RESOURCE_ID"
                + " WHERE g.RESOURCE_ID = ? AND r.CUSTOMER_ID = ?", groupId, customerId));
    }

    /** Resource.CUSTOMER_ID, or -1 for an unknown resource. */
    public Long getCustomerIdForResource(Long resourceId) {
        Long customer = SMPDB.toLong(SMPDB.value("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId));
        return customer == null ? Long.valueOf(-1L) : customer;
    }
}
