/* Stand-in of the server's SecurityOneLineLogger: one-line security log entries are logged (logger "SecurityOneLineLogger"). */
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;

public class SecurityOneLineLogger {
    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    public static void log(String module, String operation, JSONObject details, Level level) {
        LOGGER.log(level, module + " | " + operation + " | " + (details == null ? "{}" : details.toJSONString()));
    }

    public static void log(String module, String operation, String message, Object[] args, Level level) {
        LOGGER.log(level, module + " | " + operation + " | " + (args == null ? message : MessageFormat.format(message, args)));
    }
}
