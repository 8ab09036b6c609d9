/* Stand-in of the server's DMUserHandler: roles (AaaAccount -> AaaAuthorizedRole -> AaaRole by login id) and login scope (AaaLogin.SCOPE, 0 = all computers). */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInDB;

public class DMUserHandler {

    /** Name of the server's administrator role. */
    public static String getDefaultAdminRole() {
        return "Administrator";
    }

    public static Long getLoginScope(Long loginId) {
        Object scope = StandInDB.value("SELECT SCOPE FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
        return StandInDB.toLong(scope);
    }

    public static boolean isUserInRole(Long loginId, String roleName) {
        return StandInDB.value("SELECT 1 FROM AaaAccount a JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID "
                + "JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE a.LOGIN_ID = ? AND r.NAME = ?", loginId, roleName) != null;
    }
}
