/* Stand-in of the server's CustomGroupUtil: the custom-group listener registry (with fire methods for the host console) and nested-group lookup over CustomGroupMemberRel. */
package com.me.devicemanagement.framework.server.customgroup;

import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());
    private static final CustomGroupUtil INSTANCE = new CustomGroupUtil();
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupUtil getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    /** The group and every custom group nested in it (members that are custom groups, recursively). */
    public static Long[] getAllMappedCGIds(Long groupId) {
        Set<Long> ids = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(groupId);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (ids.add(id)) {
                for (Object[] row : StandInDB.query("SELECT m.MEMBER_RESOURCE_ID FROM CustomGroupMemberRel m "
                        + "JOIN CustomGroup c ON c.RESOURCE_ID = m.MEMBER_RESOURCE_ID WHERE m.GROUP_RESOURCE_ID = ?", id)) {
                    todo.add(StandInDB.toLong(row[0]));
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    // ---- stand-in members: the host raises the events ----

    public List<CustomGroupListener> getCustomGroupListeners() {
        return listeners;
    }

    public void fireCustomGroupModified(CustomGroupEvent event) {
        fire(event, CustomGroupListener::customGroupModified);
    }

    private void fire(CustomGroupEvent event, BiConsumer<CustomGroupListener, CustomGroupEvent> call) {
        for (CustomGroupListener l : listeners) {
            try {
                call.accept(l, event);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "custom group listener " + l.getClass().getName() + " failed", e);
            }
        }
    }
}
