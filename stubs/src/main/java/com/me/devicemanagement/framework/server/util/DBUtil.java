/* Stand-in of the server's persistence layer: counting helpers over the query objects. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {
    private static long single(QuerySQL.Stmt stmt) {
        try {
            List<Object[]> rows = QuerySQL.rows(RelationalAPI.getInstance().getConnection(), stmt);
            Object v = rows.isEmpty() ? null : rows.get(0)[0];
            return v == null ? 0 : ((Number) v).longValue();
        } catch (SQLException e) {
            throw new IllegalStateException("Count failed: " + e.getMessage(), e);
        }
    }

    /** The query's own value when its only column is a COUNT, else the number of rows it returns. */
    public static int getRecordCount(SelectQuery query) { return (int) single(QuerySQL.count(query)); }

    /** Number of distinct table.column values over the query's joins and criteria. */
    public static long getRecordCount(SelectQuery query, String table, String column) {
        return getRecordActualCount(query, table, column);
    }

    /** Number of distinct table.column values over the query's joins and criteria. */
    public static long getRecordActualCount(SelectQuery query, String table, String column) {
        return single(QuerySQL.countDistinct(query, table, column));
    }

    /** Number of rows of the table meeting the criteria (with a value in the column). */
    public static Integer getRecordCount(String table, String column, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, column).count());
        query.setCriteria(criteria);
        return getRecordCount(query);
    }

    /** The values of one column of the rows. */
    public static List getColumnValuesAsList(Iterator rows, String column) {
        List<Object> values = new ArrayList<>();
        while (rows.hasNext()) values.add(((Row) rows.next()).get(column));
        return values;
    }
}
