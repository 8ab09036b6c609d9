/* Stand-in of the server's com.me.dc I18N: no resource bundles, a message is its key (arguments formatted into it). */
package com.me.dc.common.api.utils;

public class I18N {
    public static String getMsg(String key) {
        return com.adventnet.i18n.I18N.getMsg(key);
    }

    public static String getMsg(String key, Object[] args) {
        return com.adventnet.i18n.I18N.getMsg(key, args);
    }
}
