/* Stand-in of the server's persistence layer: writes a DataObject as JSON. */
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;

public class Do2JsonConverter {
    /** {"Table": [{"COLUMN": value, ...}, ...], ...} */
    public static String getJsonString(DataObject dataObject) { return dataObject == null ? "{}" : dataObject.toString(); }
}
