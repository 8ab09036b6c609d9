/* Stand-in of the server's SoMDynamicCustomGroupUtil: whether a dynamic group's members can be computed (the stand-in stores no hidden dynamic-group criteria, so every group can). */
package com.me.dc.customgroup.core;

import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoMDynamicCustomGroupUtil {
    /** Group id -> true (members computable) for each id. */
    public static Map checkDynamicCGContainsNonVisibleCriteria(List groupIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Object id : groupIds) result.put(StandInDB.toLong(id), Boolean.TRUE);
        return result;
    }
}
