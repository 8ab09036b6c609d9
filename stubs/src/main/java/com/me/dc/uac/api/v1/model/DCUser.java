/* Stand-in of the server's DCUser: the signed-in user as a JAX-RS principal (login id, user id, login name); roles come from the server's role tables. */
package com.me.dc.uac.api.v1.model;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import java.security.Principal;

public class DCUser implements Principal {
    private final Long loginID;
    private final Long userID;
    private final String name;

    public DCUser(Long loginID, Long userID, String name) {
        this.loginID = loginID;
        this.userID = userID;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getLoginID() {
        return loginID;
    }

    public Long getUserID() {
        return userID;
    }

    public boolean isUserInRole(String role) {
        return DMUserHandler.isUserInRole(loginID, role);
    }

    @Override
    public String toString() {
        return "DCUser[" + name + ", login " + loginID + ", user " + userID + "]";
    }
}
