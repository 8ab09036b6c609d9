/* Helper of the stand-in server (no counterpart in the real server): plain JDBC with bound parameters on the thread's connection, for the com.me.dc / com.adventnet.sym stand-ins. */
package com.adventnet.sym.server.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StandInDB {
    /** All rows, each as an array of its column values. */
    public static List<Object[]> query(String sql, Object... params) throws SQLException {
        return com.me.devicemanagement.framework.server.util.StandInDB.query(sql, params);
    }

    /** The first column of every row. */
    public static List<Object> column(String sql, Object... params) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Object[] row : query(sql, params)) values.add(row[0]);
        return values;
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) throws SQLException {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) throws SQLException {
        return com.me.devicemanagement.framework.server.util.StandInDB.update(sql, params);
    }

    /** Runs an INSERT ... RETURNING key and gives the key. */
    public static Long insertReturning(String sql, Object... params) throws SQLException {
        Object v = value(sql, params);
        return v == null ? null : ((Number) v).longValue();
    }

    public static Long toLong(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
    }

    public static Integer toInt(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim()));
    }
}
