/* Stand-in of the server's DCEventLogUtil: the event log is logged (java.util.logging, logger "DCEventLog"), not stored. */
package com.me.devicemanagement.framework.server.eventlog;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.logging.Logger;

public class DCEventLogUtil {
    private static final Logger LOGGER = Logger.getLogger("DCEventLog");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, Object user, Object resource, String i18nKey, Object remarksArgs, boolean log) {
        LOGGER.info("event " + eventId + " user=" + user + " resource=" + resource + " key=" + i18nKey + " args=" + remarksArgs);
    }

    public void addEvent(int eventId, String user, Object resource, String i18nKey, Object remarksArgs, boolean log, Long customerId) throws DCAPIException {
        LOGGER.info("event " + eventId + " user=" + user + " resource=" + resource + " key=" + i18nKey + " args=" + remarksArgs + " customer=" + customerId);
    }
}
