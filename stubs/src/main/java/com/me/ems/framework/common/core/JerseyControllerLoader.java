/* Stand-in of the server's JerseyControllerLoader: collects the REST controller classes modules register, per API provider. */
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class JerseyControllerLoader {
    private static final Logger LOGGER = Logger.getLogger(JerseyControllerLoader.class.getName());
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private static final Map<Integer, Set<Class<?>>> CONTROLLERS = new LinkedHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    /** Each supplier gives a class, or a collection/array of classes. */
    public void addControllerClasses(int provider, Supplier[] suppliers) {
        Set<Class<?>> set;
        synchronized (CONTROLLERS) {
            set = CONTROLLERS.computeIfAbsent(provider, k -> new LinkedHashSet<>());
        }
        for (Supplier supplier : suppliers) {
            add(set, supplier.get());
        }
        LOGGER.info("REST controllers of provider " + provider + ": " + set);
    }

    private static void add(Set<Class<?>> set, Object value) {
        if (value instanceof Class) {
            set.add((Class<?>) value);
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) add(set, o);
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) add(set, o);
        }
    }

    /** The classes collected for one provider (the start class registers them with Jersey). */
    public static List<Class<?>> getControllerClasses(int provider) {
        synchronized (CONTROLLERS) {
            return new ArrayList<>(CONTROLLERS.getOrDefault(provider, Set.of()));
        }
    }
}
