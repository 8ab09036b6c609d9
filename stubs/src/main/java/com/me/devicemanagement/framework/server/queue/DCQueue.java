/* Stand-in of the server's DCQueue: hands each item, in order, to the queue's processor on the queue's own thread; queueExtnTableData rows sit in the extension table while the item is pending. */
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueue {
    private static final Logger LOGGER = Logger.getLogger(DCQueue.class.getName());
    private final String name;
    private final DCQueueDataProcessor processor;
    private final String extnTable;
    private final ExecutorService executor;
    final AtomicInteger pending = new AtomicInteger();

    DCQueue(String name, DCQueueDataProcessor processor, String extnTable) {
        this.name = name;
        this.processor = processor;
        this.extnTable = extnTable;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DCQueue-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public void addToQueue(DCQueueData qData) {
        Map<String, Object> extn = qData.queueExtnTableData;
        boolean extnAdded = extnTable != null && extn != null && !extn.isEmpty();
        if (extnAdded) {
            insertExtn(extn);
        }
        pending.incrementAndGet();
        executor.submit(() -> {
            try {
                CustomerInfoThreadLocal.setCustomerId(qData.customerID);
                processor.processData(qData);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "queue " + name + ": processing " + qData.fileName + " failed", t);
            } finally {
                try {
                    if (extnAdded) {
                        deleteExtn(extn);
                    }
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "queue " + name + ": removing extension row failed", t);
                }
                CustomerInfoThreadLocal.clear();
                pending.decrementAndGet();
            }
        });
    }

    private void insertExtn(Map<String, Object> extn) {
        List<String> cols = new ArrayList<>(extn.keySet());
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
            values[i] = typed(extn.get(cols.get(i)));
        }
        StandInDB.update("INSERT INTO " + extnTable + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")", values);
    }

    /** Removes one extension row matching the item's values (other pending items keep theirs). */
    private void deleteExtn(Map<String, Object> extn) {
        List<String> cols = new ArrayList<>(extn.keySet());
        StringBuilder where = new StringBuilder();
        Object[] values = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            where.append(i == 0 ? "" : " AND ").append(cols.get(i)).append(" = ?");
            values[i] = typed(extn.get(cols.get(i)));
        }
        StandInDB.update("DELETE FROM " + extnTable + " WHERE ctid IN (SELECT ctid FROM " + extnTable + " WHERE " + where + " LIMIT 1)", values);
    }

    private static Object typed(Object v) {
        if (v instanceof String) {
            try {
                return Long.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }
}
