/* Stand-in of the server's SoMResourceDataPopulator: adds (or finds) a Resource row for a computer name and domain. */
package com.adventnet.sym.server.resource;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMResourceDataPopulator {
    private static final Logger LOGGER = Logger.getLogger(SoMResourceDataPopulator.class.getName());

    /** The Resource row (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID); inserted when missing. The unique value is not stored. */
    public static Row addOrUpdateResourceRow(String name, String domainName, int resourceType, Long customerId, String uniqueValue) {
        try {
            Long id = StandInDB.toLong(StandInDB.value("SELECT RESOURCE_ID FROM Resource WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAIN_NETBIOS_NAME) = LOWER(?)"
                    + " AND RESOURCE_TYPE = ? AND CUSTOMER_ID = ? ORDER BY RESOURCE_ID LIMIT 1", name, domainName, resourceType, customerId));
            if (id == null) {
                id = StandInDB.insertReturning("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, ?) RETURNING RESOURCE_ID",
                        name, domainName, resourceType, customerId);
                LOGGER.info("Resource added: " + id + " " + name + "@" + domainName);
            }
            Row row = new Row("Resource");
            row.set("RESOURCE_ID", id);
            row.set("NAME", name);
            row.set("DOMAIN_NETBIOS_NAME", domainName);
            row.set("RESOURCE_TYPE", resourceType);
            row.set("CUSTOMER_ID", customerId);
            return row;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Resource add failed", e);
            return null;
        }
    }
}
