/* Stand-in of the server's com.adventnet I18N: no resource bundles, a message is its key (arguments formatted into it). */
package com.adventnet.i18n;

import java.text.MessageFormat;

public class I18N {
    public static String getMsg(String key) {
        return key;
    }

    /** "{n}" placeholders in the key are filled; a key without any gets the arguments appended. */
    public static String getMsg(String key, Object[] args) {
        if (key == null || args == null || args.length == 0) return key;
        if (key.contains("{0")) return MessageFormat.format(key, args);
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a);
        return sb.toString();
    }
}
