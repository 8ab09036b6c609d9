/* Stand-in of the server's DCQueueDataProcessor: base class of a queue's processor. */
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {
    protected Logger logger;

    public DCQueueDataProcessor() {
    }

    public abstract void processData(DCQueueData qData);
}
