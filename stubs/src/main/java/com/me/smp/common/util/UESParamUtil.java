/* Stand-in of the server's shared SMP layer: UES parameters (table UESParams); a customer's value is stored under NAME_<customerId>. */
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UESParamUtil {
    private static final Logger LOGGER = Logger.getLogger(UESParamUtil.class.getName());

    static String nameFor(String name, Long customerId) {
        return customerId == null ? name : name + "_" + customerId;
    }

    public static String getUESParameter(String name) {
        Object value = SMPDB.value("SELECT PARAM_VALUE FROM UESParams WHERE PARAM_NAME = ?", name);
        return value == null ? null : value.toString();
    }

    public static void deleteUESParameter(String name) {
        SMPDB.update("DELETE FROM UESParams WHERE PARAM_NAME = ?", name);
        LOGGER.log(Level.INFO, "UES parameter {0} deleted", name);
    }

    public static String getUESParameterFromDBWithCusID(String name, Long customerId) {
        return getUESParameter(nameFor(name, customerId));
    }

    public static void addOrUpdateUESParameterWithCusID(String name, Object value, Long customerId) {
        String key = nameFor(name, customerId);
        String text = value == null ? null : value.toString();
        if (SMPDB.update("UPDATE UESParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ?", text, key) == 0) {
            SMPDB.update("INSERT INTO UESParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", key, text);
        }
        LOGGER.log(Level.INFO, "UES parameter {0} = {1}", new Object[]{key, text});
    }
}
