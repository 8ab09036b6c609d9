/* Stand-in of the server's CollectionUtilCore: which configuration a collection holds (ConfigData via CfgDataToCollection). */
package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionUtilCore {
    private static final Logger LOGGER = Logger.getLogger(CollectionUtilCore.class.getName());

    /** The CONFIG_ID of the collection's configuration data; null when the collection has none. */
    public static Integer getConfigIdForCollectionId(Long collectionId) {
        try {
            return StandInDB.toInt(StandInDB.value("SELECT cd.CONFIG_ID FROM CfgDataToCollection cc INNER JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                    + " WHERE cc.COLLECTION_ID = ? ORDER BY cd.CONFIG_DATA_ID LIMIT 1", collectionId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "config id lookup failed for collection " + collectionId, e);
            return null;
        }
    }
}
