/* Stand-in of the server's RoleHandlerImpl: grants each account the roles of the modules its user roles map to (UsersRoleMapping -> UMRoleModuleRelation -> UMModule.ROLE_ID into AaaAuthorizedRole). */
package com.me.devicemanagement.framework.server.roles.handler;

import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.logging.Logger;

public class RoleHandlerImpl {
    private static final Logger LOGGER = Logger.getLogger(RoleHandlerImpl.class.getName());
    private static final RoleHandlerImpl INSTANCE = new RoleHandlerImpl();

    public static RoleHandlerImpl getInstance() {
        return INSTANCE;
    }

    public void handleUserModuleRoles() {
        int n = StandInDB.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) "
                + "SELECT DISTINCT a.ACCOUNT_ID, m.ROLE_ID FROM UsersRoleMapping u "
                + "JOIN UMRoleModuleRelation r ON r.UM_ROLE_ID = u.UM_ROLE_ID "
                + "JOIN UMModule m ON m.UM_MODULE_ID = r.UM_MODULE_ID "
                + "JOIN AaaAccount a ON a.LOGIN_ID = u.LOGIN_ID WHERE m.ROLE_ID IS NOT NULL ON CONFLICT DO NOTHING");
        LOGGER.info("user module roles handled: " + n + " role grant(s) added");
    }
}
