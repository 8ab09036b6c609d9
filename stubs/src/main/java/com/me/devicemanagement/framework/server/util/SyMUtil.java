/* Stand-in of the server's SyMUtil: SyM parameters (table SyMParameter), the persistence entry point, server home (system property server.home, default ./server-home) and small helpers. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SyMUtil {
    public static Logger logger = Logger.getLogger("SyMLogger");

    public SyMUtil() {
    }

    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static String getSyMParameter(String name) {
        Object v = StandInDB.value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", name);
        return v == null ? null : v.toString();
    }

    public static void updateSyMParameter(String name, String value) {
        StandInDB.update("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES (?, ?) "
                + "ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE", name, value);
    }

    public static JSONObject convertStringToJSONObject(String text) {
        return new JSONObject(text);
    }

    /** Server home: system property server.home, default ./server-home, as an absolute path. */
    public static String getInstallationDir() {
        return new File(System.getProperty("server.home", "./server-home")).getAbsolutePath();
    }

    public static String getUserTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /** Decodes Base64 text of UTF-16LE bytes; text that is not Base64 is returned as it is. */
    public static String decodeAsUTF16LE(Object encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_16LE);
        } catch (IllegalArgumentException e) {
            return encoded.toString();
        }
    }
}
