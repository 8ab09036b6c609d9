/* Stand-in of the server's type behind ApiFactoryProvider.getAuthHandlerAPI(): re-authentication against AaaLogin (password stored as SHA-256 hex). */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInDB;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;
import org.json.JSONObject;

public class AuthHandlerAPI {
    private static final Logger LOGGER = Logger.getLogger(AuthHandlerAPI.class.getName());

    /** True when UserName/Password (and DomainName for AuthMode 2) match a stored login. */
    public boolean login(JSONObject authDetails) throws LoginException {
        String user = authDetails.optString("UserName", null);
        String password = authDetails.optString("Password", null);
        if (user == null || password == null) {
            return false;
        }
        String domain = authDetails.optInt("AuthMode", 1) == 2 ? authDetails.optString("DomainName", "-") : "-";
        boolean ok = StandInDB.value("SELECT 1 FROM AaaLogin WHERE NAME = ? AND DOMAINNAME = ? AND PASSWORD = ?",
                user, domain, hash(password)) != null;
        LOGGER.info("login check for " + user + "@" + domain + ": " + ok);
        return ok;
    }

    /** SHA-256 hex of the password, the form AaaLogin.PASSWORD holds. */
    public static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
