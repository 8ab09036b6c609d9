/* Stand-in of the server's com.me.devicemanagement.framework.server.resource.ResourceDataProvider: resource lookups in table Resource. */
package com.me.devicemanagement.framework.server.resource;

import com.me.devicemanagement.framework.server.util.StandInDB;

public class ResourceDataProvider {

    /** Resource id by name, domain (both case-insensitive), type and customer; uniqueValue is not stored by the stand-in and is ignored. */
    public static Long getResourceIdFromDB(String name, String domain, int resourceType, Long customerId, String uniqueValue) {
        return StandInDB.toLong(StandInDB.value("SELECT RESOURCE_ID FROM Resource WHERE LOWER(NAME) = LOWER(?) "
                + "AND LOWER(DOMAIN_NETBIOS_NAME) = LOWER(?) AND RESOURCE_TYPE = ? AND CUSTOMER_ID = ? ORDER BY RESOURCE_ID",
                name, domain, resourceType, customerId));
    }

    public static String getResourceName(Long resourceId) {
        Object v = StandInDB.value("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", resourceId);
        return v == null ? null : v.toString();
    }
}
