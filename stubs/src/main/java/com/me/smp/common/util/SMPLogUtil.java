/* Stand-in of the server's shared SMP layer: logging helper. */
package com.me.smp.common.util;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPLogUtil {
    private static final SMPLogUtil INSTANCE = new SMPLogUtil();

    public static SMPLogUtil getInstance() {
        return INSTANCE;
    }

    public void addLog(Logger logger, Level level, String message, Object[] args, Exception ex) {
        String text = args == null ? message : MessageFormat.format(message, args);
        if (ex == null) logger.log(level, text);
        else logger.log(level, text, ex);
    }
}
