/*
 * Reads one property from blm-product.conf in conf/BitLockerManagement under the installation
 * directory, and loads the file again on every call.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

public class BLMSyMUtil extends SyMUtil {
	
	/**
     * Method to get product properties from blm-product.conf.
     *
     * @param key property name
     * @return property value, empty if not set, null on error
     */
    public static String getBLMProductProperty(String key) {
        // Stays null only if building the path or reading the file throws.
        String value = null;
        try {
            String fname = getInstallationDir()+File.separator+"conf"+File.separator+"BitLockerManagement"+File.separator+"blm-product.conf";
            logger.log(Level.FINE, "***********getBLMProductProperty***********fname: " + fname);
            Properties props = FileAccessUtil.readProperties(fname);
            value = props.getProperty(key);
            // Turning a missing key into "" lets callers tell an unset property ("") apart from a
            // read failure (null).
            if (value == null) {
                value = "";
            }
        } catch (final Exception ex) {
        	logger.log(Level.WARNING, "Caught exception while getting product property: " + key, ex);
        }
        return value;
    }

}
