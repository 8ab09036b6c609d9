/* Stand-in of the server's shared SMP layer: helper (no server class of this name) for plain JDBC with bound parameters on the thread's connection from RelationalAPI. */
package com.me.smp.common.util;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class SMPDB {
    private SMPDB() {
    }

    /** Rows of the query, each an array of its column values. */
    public static List<Object[]> rows(String sql, Object... params) {
        return StandInDB.query(sql, params);
    }

    /** First column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        return StandInDB.value(sql, params);
    }

    /** First column of every row as Long, without duplicates, in order. */
    public static ArrayList<Long> longs(String sql, Object... params) {
        LinkedHashSet<Long> values = new LinkedHashSet<>();
        for (Object[] row : rows(sql, params)) if (row[0] != null) values.add(toLong(row[0]));
        return new ArrayList<>(values);
    }

    public static int update(String sql, Object... params) {
        return StandInDB.update(sql, params);
    }

    /** "?,?,?" for n values. */
    public static String marks(int n) {
        return String.join(",", Collections.nCopies(Math.max(n, 1), "?"));
    }

    /** The ids of a list whose items are numbers or digit strings (nulls dropped, duplicates kept out). */
    public static ArrayList<Long> ids(Collection<?> list) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        if (list != null) for (Object o : list) if (o != null) ids.add(toLong(o));
        return new ArrayList<>(ids);
    }

    /** params followed by the values of list. */
    public static Object[] args(List<?> list, Object... params) {
        List<Object> all = new ArrayList<>(list);
        Collections.addAll(all, params);
        return all.toArray();
    }

    public static Long toLong(Object o) {
        return StandInDB.toLong(o);
    }

    public static Integer toInt(Object o) {
        return StandInDB.toInt(o);
    }

    public static Long customerId() {
        try {
            return CustomerInfoUtil.getInstance().getCustomerId();
        } catch (Exception e) {
            throw new IllegalStateException("no current customer", e);
        }
    }

    public static Long loginId() {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            throw new IllegalStateException("no current login", e);
        }
    }

    public static boolean hasRole(Long loginId, String role) {
        try {
            return loginId != null && DMUserHandler.isUserInRole(loginId, role);
        } catch (Exception e) {
            return false;
        }
    }

    /** A login that sees every computer and group (role All_Managed_Computer). */
    public static boolean seesAll(Long loginId) {
        return hasRole(loginId, "All_Managed_Computer");
    }
}
