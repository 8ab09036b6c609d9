/* Stand-in of the server's persistence layer: the rows of an executed SELECT, read by column alias/name or by 1-based index. */
package com.adventnet.ds.query;

import java.util.List;

public class DataSet {
    private final List<QuerySQL.Out> outs;
    private final List<Object[]> rows;
    private int current = -1;
    private boolean closed;

    DataSet(List<QuerySQL.Out> outs, List<Object[]> rows) { this.outs = outs; this.rows = rows; }

    public boolean next() {
        if (closed || current + 1 >= rows.size()) { current = rows.size(); return false; }
        current++;
        return true;
    }

    /** Value of the 1-based column index. */
    public Object getValue(int index) { return rows.get(current)[index - 1]; }

    /** Value of the column with this alias (or, failing that, this column name). */
    public Object getValue(String name) {
        for (int i = 0; i < outs.size(); i++) if (outs.get(i).label != null && outs.get(i).label.equalsIgnoreCase(name)) return rows.get(current)[i];
        for (int i = 0; i < outs.size(); i++) if (outs.get(i).column != null && outs.get(i).column.equalsIgnoreCase(name)) return rows.get(current)[i];
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String table = name.substring(0, dot), column = name.substring(dot + 1);
            for (int i = 0; i < outs.size(); i++) {
                QuerySQL.Out o = outs.get(i);
                if (o.table != null && o.table.equalsIgnoreCase(table) && o.column.equalsIgnoreCase(column)) return rows.get(current)[i];
            }
        }
        throw new IllegalArgumentException("No column " + name + " in the data set");
    }

    public void close() { closed = true; }

    public boolean isClosed() { return closed; }
}
