/* Stand-in of the server's type behind ApiFactoryProvider.getAuthUtilAccessAPI(): the signed-in user, read from AaaLogin for the current login (a thread-local the HTTP layer sets; default login 1). */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInDB;

public class AuthUtilAccessAPI {
    public static final Long DEFAULT_LOGIN_ID = 1L;
    private static final ThreadLocal<Long> CURRENT_LOGIN = new ThreadLocal<>();

    /** Sets the login the current thread runs as (null = the default login 1). */
    public static void setCurrentLoginID(Long loginId) {
        if (loginId == null) {
            CURRENT_LOGIN.remove();
        } else {
            CURRENT_LOGIN.set(loginId);
        }
    }

    public static void clearCurrentLogin() {
        CURRENT_LOGIN.remove();
    }

    public Long getLoginID() {
        Long id = CURRENT_LOGIN.get();
        return id != null ? id : DEFAULT_LOGIN_ID;
    }

    private Object column(String column) {
        return StandInDB.value("SELECT " + column + " FROM AaaLogin WHERE LOGIN_ID = ?", getLoginID());
    }

    public Long getUserID() {
        return StandInDB.toLong(column("USER_ID"));
    }

    public String getLoginName() {
        Object v = column("NAME");
        return v == null ? null : v.toString();
    }

    public String getDomainName() {
        Object v = column("DOMAINNAME");
        return v == null ? null : v.toString();
    }
}
