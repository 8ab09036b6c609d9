/* Stand-in of the server's AddOnsCacheUtil: the add-on parameter cache (kept in memory and logged). */
package com.me.dc.server.addons.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AddOnsCacheUtil {
    private static final Logger LOGGER = Logger.getLogger(AddOnsCacheUtil.class.getName());
    private static final Set<String> CACHED = ConcurrentHashMap.newKeySet();

    public static void addOrUpdateAddOnsParamsCache(String addOnName) {
        CACHED.add(addOnName);
        LOGGER.info("add-on cache updated: " + addOnName);
    }

    public static void removeAddOnInCache(String addOnName) {
        CACHED.remove(addOnName);
        LOGGER.info("add-on removed from cache: " + addOnName);
    }
}
