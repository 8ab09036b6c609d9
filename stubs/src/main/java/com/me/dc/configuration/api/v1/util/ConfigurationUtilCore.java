/* Stand-in of the server's ConfigurationUtilCore: platform id <-> platform name of configurations. */
package com.me.dc.configuration.api.v1.util;

public class ConfigurationUtilCore {
    private static final ConfigurationUtilCore INSTANCE = new ConfigurationUtilCore();
    private static final String[] NAMES = {null, "windows", "mac", "linux"};

    public static ConfigurationUtilCore getInstance() {
        return INSTANCE;
    }

    /** 1 -> "windows", 2 -> "mac", 3 -> "linux"; null otherwise. */
    public Object getPlatformInStr(Object platformId) {
        if (platformId == null) return null;
        try {
            int id = Integer.parseInt(platformId.toString().trim());
            return id > 0 && id < NAMES.length ? NAMES[id] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The reverse of getPlatformInStr; a number is taken as the id. Null when unknown. */
    public Integer getPlatformId(Object platform) {
        if (platform == null) return null;
        String s = platform.toString().trim();
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(s)) return i;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
