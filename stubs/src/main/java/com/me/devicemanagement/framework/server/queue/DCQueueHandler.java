/* Stand-in of the server's DCQueueHandler: one DCQueue per name, processor = class registered as queue.<name> in blm-module.properties, extension table = queueextn.<name> there. */
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.common.ModuleRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DCQueueHandler {
    private static final Map<String, DCQueue> QUEUES = new ConcurrentHashMap<>();

    public static DCQueue getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> {
            Object processor = ModuleRegistry.newInstance("queue." + name);
            if (processor == null) {
                throw new IllegalArgumentException("no processor registered for queue " + name);
            }
            return new DCQueue(name, (DCQueueDataProcessor) processor, ModuleRegistry.get("queueextn." + name));
        });
    }

    /** Queues the item; data (the posted text) becomes queueData when the item carries none. */
    public static void addToQueue(String queueName, DCQueueData qData, String data) {
        if (qData.queueData == null) {
            qData.queueData = data;
        }
        getQueue(queueName).addToQueue(qData);
    }

    /** Waits until every queue has processed all items queued so far; false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (QUEUES.values().stream().anyMatch(q -> q.pending.get() > 0)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(20);
        }
        return true;
    }

    public static boolean awaitIdle() throws InterruptedException {
        return awaitIdle(60000L);
    }
}
