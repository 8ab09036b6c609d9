/* Stand-in of the server's type behind ApiFactoryProvider.getSchedulerAPI(): schedulers kept in table Scheduler (name, workflow, class, state); tasks run through SchedulerExecutionInterface.executeTask when asked (no clock). */
package com.me.devicemanagement.framework.server.scheduler;

import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "scheduler-async");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();

    public void createScheduler(HashMap props) {
        String name = String.valueOf(props.get("schedulerName"));
        Object workflow = props.get("workflowName");
        Object state = props.get("schedStatus");
        StandInDB.update("INSERT INTO Scheduler (SCHEDULER_NAME, WORKFLOW_NAME, TASK_NAME, CLASS_NAME, SCH_TYPE, SCHEDULER_STATE, CREATED_TIME, DETAILS) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (SCHEDULER_NAME) DO NOTHING",
                name, workflow == null ? name : workflow.toString(), str(props.get("taskName")), str(props.get("className")),
                str(props.get("schType")), state == null || Boolean.parseBoolean(state.toString()), System.currentTimeMillis(),
                new JSONObject((Map) props).toString());
        LOGGER.info("scheduler created: " + name + " " + props);
    }

    public boolean isScheduleCreated(String schedulerName) {
        return StandInDB.value("SELECT 1 FROM Scheduler WHERE SCHEDULER_NAME = ?", schedulerName) != null;
    }

    public void setSchedulerState(boolean enabled, String schedulerName) {
        int n = StandInDB.update("UPDATE Scheduler SET SCHEDULER_STATE = ? WHERE SCHEDULER_NAME = ?", enabled, schedulerName);
        LOGGER.info("scheduler " + schedulerName + " state -> " + enabled + " (" + n + " row)");
    }

    /** Runs the task class once on a background thread (the delay is recorded in the log, not waited for). */
    public void executeAsynchronousWithDelay(String className, HashMap taskInfo, Properties taskProps) {
        LOGGER.info("async task " + className + " requested with " + taskInfo + "; running it now in the background");
        PENDING.incrementAndGet();
        BACKGROUND.submit(() -> {
            try {
                runClass(className, taskProps);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "async task " + className + " failed", t);
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    // ---- stand-in members for the host console and tests ----

    /** Runs a task now on the calling thread, whatever scheduler state: the class registered as task.&lt;name&gt; in blm-module.properties, or a class name. */
    public void runTask(String taskNameOrClass, Properties props) {
        String cls = ModuleRegistry.get("task." + taskNameOrClass);
        runClass(cls != null ? cls : taskNameOrClass, props == null ? new Properties() : props);
    }

    /** Waits until background tasks started by executeAsynchronousWithDelay are done. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (PENDING.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(20);
        }
        return true;
    }

    private static void runClass(String className, Properties props) {
        if (className == null) {
            throw new IllegalArgumentException("no task class");
        }
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            LOGGER.info("running task " + className);
            task.executeTask(props);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + className, e);
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
