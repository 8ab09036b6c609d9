/* Stand-in helper (no server class of this name): reads the module's registration file blm-module.properties from the class path (queue.<name>, task.<name>, addon.<name>, ...). */
package com.me.devicemanagement.framework.server.common;

import java.io.InputStream;
import java.util.Properties;

public final class ModuleRegistry {
    private static Properties props;

    private ModuleRegistry() {
    }

    public static synchronized Properties all() {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = ModuleRegistry.class.getClassLoader().getResourceAsStream("blm-module.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read blm-module.properties", e);
            }
            props = p;
        }
        return props;
    }

    public static String get(String key) {
        return all().getProperty(key);
    }

    /** The class registered under the key through its static getInstance() when it has one, else a new instance; null when none is registered. */
    public static Object instance(String key) {
        String cls = get(key);
        if (cls == null) {
            return null;
        }
        try {
            return Class.forName(cls.trim()).getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            return newInstance(key);
        } catch (Exception e) {
            throw new IllegalStateException("cannot get the instance of " + cls + " registered as " + key, e);
        }
    }

    /** New instance of the class registered under the key, or null when none is registered. */
    public static Object newInstance(String key) {
        String cls = get(key);
        if (cls == null) {
            return null;
        }
        try {
            return Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + cls + " registered as " + key, e);
        }
    }
}
