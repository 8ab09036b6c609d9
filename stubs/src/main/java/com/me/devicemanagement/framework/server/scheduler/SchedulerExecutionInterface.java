/* Stand-in of the server's SchedulerExecutionInterface: what a scheduled task implements. */
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties properties);
}
