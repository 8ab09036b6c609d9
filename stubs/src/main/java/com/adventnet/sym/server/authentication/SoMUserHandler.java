/* Stand-in of the server's SoMUserHandler: role checks and role ids, from the server's user and role tables. */
package com.adventnet.sym.server.authentication;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMUserHandler {
    private static final Logger LOGGER = Logger.getLogger(SoMUserHandler.class.getName());

    public static boolean isUserInRole(Long loginId, String roleName) {
        return DMUserHandler.isUserInRole(loginId, roleName);
    }

    /** AaaRole.ROLE_ID of each role name found. */
    public static List<Long> getRoleIdsFromRoleName(List roleNames) {
        List<Long> ids = new ArrayList<>();
        try {
            for (Object name : roleNames) {
                Object id = StandInDB.value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", String.valueOf(name));
                if (id != null) ids.add(StandInDB.toLong(id));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "role id lookup failed", e);
        }
        return ids;
    }
}
