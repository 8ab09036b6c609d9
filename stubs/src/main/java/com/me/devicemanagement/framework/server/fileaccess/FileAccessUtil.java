/* Stand-in of the server's FileAccessUtil: reads a properties file (a missing file gives empty Properties). */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class FileAccessUtil {
    private static final Logger LOGGER = Logger.getLogger(FileAccessUtil.class.getName());

    public static Properties readProperties(String path) throws Exception {
        Properties p = new Properties();
        File f = new File(path);
        if (!f.isFile()) {
            LOGGER.fine("properties file not present: " + path);
            return p;
        }
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }
}
