/* Stand-in of the server's persistence layer: turns the query objects into PostgreSQL statements with bound parameters, runs them, converts values, and evaluates a Criteria in memory. */
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class QuerySQL {
    private static final Logger LOG = Logger.getLogger(QuerySQL.class.getName());

    private QuerySQL() { }

    /** One output column of a SELECT: its table (null for expressions), column name, lookup label and result type. */
    public static final class Out {
        public final String table, column, label;
        public final boolean plain;
        final int conv;
        Out(String table, String column, String label, boolean plain, int conv) {
            this.table = table; this.column = column; this.label = label; this.plain = plain; this.conv = conv;
        }
    }

    /** A statement: SQL text with '?' markers, the bound values (value, java.sql.Types or 0) and the output columns. */
    public static final class Stmt {
        public final String sql;
        public final List<Object[]> params;
        public final List<Out> outs;
        Stmt(String sql, List<Object[]> params, List<Out> outs) { this.sql = sql; this.params = params; this.outs = outs; }

        public PreparedStatement prepare(Connection con) throws SQLException {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                Object v = params.get(i)[0];
                int t = (Integer) params.get(i)[1];
                if (v == null) ps.setNull(i + 1, t == 0 ? Types.NULL : t);
                else if (t == 0 && v instanceof String) ps.setObject(i + 1, v, Types.OTHER);  // type left to the database (column of a derived table)
                else ps.setObject(i + 1, v);
            }
            return ps;
        }

        /** The SQL with the values written in as literals. */
        public String inline() {
            StringBuilder sb = new StringBuilder();
            int p = 0;
            boolean quoted = false, dquoted = false;
            for (char ch : sql.toCharArray()) {
                if (ch == '\'' && !dquoted) quoted = !quoted;
                if (ch == '"' && !quoted) dquoted = !dquoted;
                if (ch == '?' && !quoted && !dquoted && p < params.size()) sb.append(literal(params.get(p++)[0]));
                else sb.append(ch);
            }
            return sb.toString();
        }

        @Override public String toString() { return inline(); }
    }

    private static final class B {
        final StringBuilder sb = new StringBuilder();
        final List<Object[]> params = new ArrayList<>();
        B a(String s) { sb.append(s); return this; }
        void bind(Object v, int type) { sb.append('?'); params.add(new Object[]{convert(v, type), type}); }
        Stmt stmt(List<Out> outs) { return new Stmt(sb.toString(), params, outs); }
    }

    // ------------------------------------------------------------------ identifiers and literals

    /** A quoted lower-case identifier (the schema is created unquoted, so names are folded to lower case). */
    public static String q(String name) { return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\""; }

    static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Number) return v.toString();
        if (v instanceof Boolean) return ((Boolean) v) ? "TRUE" : "FALSE";
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ------------------------------------------------------------------ type conversion

    /** java.sql.Types for a name given to Column.setDataType. */
    static int typeOfName(String dataType) {
        if (dataType == null) return 0;
        switch (dataType.toUpperCase()) {
            case "INTEGER": case "INT": case "TINYINT": case "SMALLINT": return Types.INTEGER;
            case "BIGINT": return Types.BIGINT;
            case "BOOLEAN": return Types.BOOLEAN;
            case "DOUBLE": case "FLOAT": case "DECIMAL": return Types.DOUBLE;
            default: return Types.VARCHAR;
        }
    }

    /** Converts a value to the Java type of a column type (java.sql.Types); returns it unchanged when that is not possible or the type is 0 (unknown). */
    public static Object convert(Object v, int sqlType) {
        if (v == null) return null;
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    if (v instanceof Long) return v;
                    if (v instanceof Number) return ((Number) v).longValue();
                    if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
                    return new BigDecimal(v.toString().trim()).longValueExact();
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                    if (v instanceof Integer) return v;
                    if (v instanceof Number) {
                        long l = ((Number) v).longValue();
                        return l == (int) l ? (Object) (int) l : v;
                    }
                    if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
                    return new BigDecimal(v.toString().trim()).intValueExact();
                case Types.BOOLEAN: case Types.BIT:
                    if (v instanceof Boolean) return v;
                    if (v instanceof Number) return ((Number) v).doubleValue() != 0;
                    String s = v.toString().trim().toLowerCase();
                    if (s.equals("true") || s.equals("t") || s.equals("1") || s.equals("yes")) return true;
                    if (s.equals("false") || s.equals("f") || s.equals("0") || s.equals("no")) return false;
                    return v;
                case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.NVARCHAR: case Types.NCHAR: case Types.CLOB:
                    return v instanceof String ? v : v.toString();
                case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                    if (v instanceof Double) return v;
                    if (v instanceof Number) return ((Number) v).doubleValue();
                    return Double.parseDouble(v.toString().trim());
                case Types.NUMERIC: case Types.DECIMAL:
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    /** Value as read from a result: the type asked for, else Long/Integer/Boolean/String/Double. */
    public static Object read(ResultSet rs, int index, int conv) throws SQLException {
        Object v = rs.getObject(index);
        if (v == null) return null;
        if (conv != 0) return convert(v, conv);
        if (v instanceof Short) return ((Short) v).intValue();
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            if (d.scale() <= 0 && d.unscaledValue().bitLength() < 63) return d.longValue();
            return d.doubleValue();
        }
        return v;
    }

    /** java.sql.Types of a column as the database has it (0 when it is not a plain column of a known table). */
    static int columnType(Column c) {
        if (c.type != 0) return c.type;
        if (c.dataType != null) return typeOfName(c.dataType);
        if (!c.isPlain() || c.tableName == null) return 0;
        return TableMeta.of(c.tableName).typeOf(c.columnName);
    }

    /** Result type of a select column; a column of a derived table takes the type given to it inside. */
    private static int resultType(SelectQueryImpl q, Column c) {
        int t = resultType(c);
        if (t != 0 || !c.isPlain() || c.tableName == null) return t;
        DerivedTable d = derived(q, c.tableName);
        if (d == null) return 0;
        SelectQueryImpl inner = (SelectQueryImpl) d.query;
        for (Column dc : inner.selectColumns) if (dc.label() != null && dc.label().equalsIgnoreCase(c.columnName)) return resultType(inner, dc);
        return 0;
    }

    private static int resultType(Column c) {
        if (c.type != 0) return c.type;
        if (c.dataType != null) return typeOfName(c.dataType);
        if ("COUNT".equals(c.function)) return Types.INTEGER;
        if ("AVG".equals(c.function)) return Types.DOUBLE;
        return 0;
    }

    // ------------------------------------------------------------------ SELECT

    public static Stmt select(SelectQuery query) {
        B b = new B();
        List<Out> outs = new ArrayList<>();
        select((SelectQueryImpl) query, b, outs);
        return b.stmt(outs);
    }

    /** SELECT COUNT(...) of what the query returns: its own value when its only column is a COUNT, else the number of rows. */
    public static Stmt count(SelectQuery query) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        B b = new B();
        if (q.selectColumns.size() == 1 && "COUNT".equals(q.selectColumns.get(0).function) && q.groupBy == null) {
            select(q, b, new ArrayList<>());
        } else {
            b.a("SELECT COUNT(*) FROM (");
            select(q, b, new ArrayList<>());
            b.a(") ").a(q("counted"));
        }
        List<Out> outs = new ArrayList<>();
        outs.add(new Out(null, "COUNT", "COUNT", false, Types.BIGINT));
        return b.stmt(outs);
    }

    /** SELECT COUNT(DISTINCT table.column) over the query's tables, joins and criteria. */
    public static Stmt countDistinct(SelectQuery query, String table, String column) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        B b = new B();
        b.a("SELECT COUNT(DISTINCT ").a(q(table)).a(".").a(q(column)).a(") FROM ");
        from(q.baseTable.name, q.joins, b);
        where(q.criteria, b);
        List<Out> outs = new ArrayList<>();
        outs.add(new Out(null, "COUNT", "COUNT", false, Types.BIGINT));
        return b.stmt(outs);
    }

    /** SELECT * FROM table WHERE criteria. */
    public static Stmt selectTable(String table, Criteria criteria) {
        SelectQueryImpl q = new SelectQueryImpl(new Table(table));
        q.setCriteria(criteria);
        return select(q);
    }

    private static void select(SelectQueryImpl q, B b, List<Out> outs) {
        List<Column> cols = expand(q, q.selectColumns.isEmpty() ? List.of(new Column(null, "*")) : q.selectColumns);
        b.a("SELECT ");
        if (q.distinct) b.a("DISTINCT ");
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            if (i > 0) b.a(", ");
            int start = b.sb.length();
            expr(c, b);
            selected.add(b.sb.substring(start));
            if (c.alias != null) b.a(" AS ").a(q(c.alias));
            outs.add(new Out(c.isPlain() ? c.tableName : null, c.isPlain() ? c.columnName : c.label(), c.label(), c.isPlain(), resultType(q, c)));
        }
        if (q.distinct) {   // PostgreSQL wants the ORDER BY expressions of a SELECT DISTINCT in the select list
            for (SortColumn s : q.sortColumns) {
                B t = new B();
                expr(s.column, t);
                if (t.params.isEmpty() && !selected.contains(t.sb.toString()) && s.column.tableName != null) {
                    b.a(", ").a(t.sb.toString());
                    selected.add(t.sb.toString());
                }
            }
        }
        b.a(" FROM ");
        from(q.baseTable.name, q.joins, b);
        where(q.criteria, b);
        if (q.groupBy != null) {
            String sep = " GROUP BY ";
            for (Column c : expand(q, q.groupBy.columns)) {
                if (c.isAggregate() || c.caseExpression != null) continue;
                b.a(sep);
                expr(c, b);
                sep = ", ";
            }
            if (q.groupBy.having != null) {
                b.a(" HAVING ");
                criteria(q.groupBy.having, b);
            }
        }
        String sep = " ORDER BY ";
        for (SortColumn s : q.sortColumns) {
            b.a(sep);
            expr(s.column, b);
            b.a(s.ascending ? " ASC" : " DESC");
            sep = ", ";
        }
        if (q.range != null) {
            if (q.range.count > 0) b.a(" LIMIT " + q.range.count);
            if (q.range.start > 0) b.a(" OFFSET " + q.range.start);
        }
    }

    /** Replaces "*" columns by the columns of the tables (and derived tables) of the query. */
    private static List<Column> expand(SelectQueryImpl q, List<Column> cols) {
        List<Column> out = new ArrayList<>();
        for (Column c : cols) {
            if (!(c.isPlain() && "*".equals(c.columnName))) { out.add(c); continue; }
            List<String> tables = new ArrayList<>();
            tables.add(q.baseTable.name);
            for (Join j : q.joins) tables.add(j.refTable);
            Set<String> seen = new HashSet<>();
            for (String t : tables) {
                if (c.tableName != null && !c.tableName.equalsIgnoreCase(t)) continue;
                if (!seen.add(t.toLowerCase())) continue;
                DerivedTable d = derived(q, t);
                if (d != null) {
                    for (Column dc : ((SelectQueryImpl) d.query).selectColumns) out.add(new Column(t, dc.label()));
                } else {
                    for (TableMeta.Col mc : TableMeta.of(t).columns.values()) out.add(new Column(t, mc.name));
                }
            }
        }
        return out;
    }

    private static DerivedTable derived(SelectQueryImpl q, String name) {
        for (Join j : q.joins) if (j.derived != null && j.derived.name.equalsIgnoreCase(name)) return j.derived;
        return null;
    }

    /** FROM base JOIN ...; a join whose base table is not in yet waits for a later one. */
    private static void from(String base, List<Join> joins, B b) {
        b.a(q(base));
        Set<String> present = new HashSet<>();
        present.add(base.toLowerCase());
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join j = null;
            for (Join p : pending) if (present.contains(p.baseTable.toLowerCase())) { j = p; break; }
            if (j == null) j = pending.get(0);
            pending.remove(j);
            String ref = j.refTable.toLowerCase();
            if (present.contains(ref)) {
                LOG.fine("Join to " + j.refTable + " skipped: the table is already in the query");
                continue;
            }
            b.a(j.type == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            if (j.derived != null) {
                b.a("(");
                select((SelectQueryImpl) j.derived.query, b, new ArrayList<>());
                b.a(") ");
            }
            b.a(q(j.refTable)).a(" ON ");
            if (j.criteria != null) {
                criteria(j.criteria, b);
            } else {
                for (int i = 0; i < j.baseColumns.length; i++) {
                    if (i > 0) b.a(" AND ");
                    b.a(q(j.baseTable)).a(".").a(q(j.baseColumns[i])).a(" = ").a(q(j.refTable)).a(".").a(q(j.refColumns[i]));
                }
            }
            present.add(ref);
        }
    }

    private static void where(Criteria c, B b) {
        if (c == null) return;
        b.a(" WHERE ");
        criteria(c, b);
    }

    private static final Set<String> FUNCTIONS = Set.of("COUNT", "MIN", "MAX", "AVG", "SUM");

    private static void expr(Column c, B b) {
        if (c.caseExpression != null) {
            b.a(c.function).a("(CASE");
            for (Object[] w : c.caseExpression.whens) {
                b.a(" WHEN ");
                criteria((Criteria) w[0], b);
                Object v = w[1];
                b.a(" THEN ").a(v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?") ? (String) v : literal(v));
            }
            b.a(" END)");
        } else if (c.operation != 0) {
            b.a("(");
            expr(c.inner, b);
            b.a(" + ");
            b.bind(c.operand, columnType(c.inner));
            b.a(")");
        } else if (c.function != null && FUNCTIONS.contains(c.function)) {
            Column arg = c.inner;
            boolean distinct = false;
            while (arg.distinct && arg.inner != null && arg.function == null) { distinct = true; arg = arg.inner; }
            b.a(c.function).a("(");
            if (distinct) b.a("DISTINCT ");
            expr(arg, b);
            b.a(")");
        } else if (c.inner != null) {
            expr(c.inner, b);
        } else if ("*".equals(c.columnName)) {
            b.a(c.tableName == null ? "*" : q(c.tableName) + ".*");
        } else {
            String qualifier = c.tableAlias != null ? c.tableAlias : c.tableName;
            if (qualifier != null) b.a(q(qualifier)).a(".");
            b.a(q(c.columnName));
        }
    }

    private static List<Object> asList(Object v) {
        if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        if (v instanceof Object[]) return Arrays.asList((Object[]) v);
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(java.lang.reflect.Array.get(v, i));
            return l;
        }
        return null;
    }

    private static boolean isText(int t) {
        return t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR || t == Types.NVARCHAR || t == Types.CLOB;
    }

    private static void criteria(Criteria c, B b) {
        if (c.op != null) {
            b.a("(");
            criteria(c.left, b);
            b.a(" ").a(c.op).a(" ");
            criteria(c.right, b);
            b.a(")");
            return;
        }
        int cmp = c.comparator;
        Object v = c.value;
        int type = columnType(c.column);
        if (v instanceof Column) {
            expr(c.column, b);
            b.a(" ").a(operator(cmp)).a(" ");
            expr((Column) v, b);
            return;
        }
        if (v == null) {
            expr(c.column, b);
            b.a(cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN ? " IS NOT NULL" : " IS NULL");
            return;
        }
        List<Object> list = asList(v);
        if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN || (list != null && (cmp == 0 || cmp == 1))) {
            boolean not = cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL;
            if (list == null) list = List.of(v);
            if (list.isEmpty()) { b.a(not ? "TRUE" : "FALSE"); return; }
            expr(c.column, b);
            b.a(not ? " NOT IN (" : " IN (");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) b.a(", ");
                b.bind(list.get(i), type);
            }
            b.a(")");
            return;
        }
        if (cmp == 2 || cmp == 12) {
            String s = v.toString();
            String pattern = cmp == 2 ? s.replace('*', '%')
                    : "%" + s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            if (!isText(type)) b.a("CAST(");
            expr(c.column, b);
            if (!isText(type)) b.a(" AS TEXT)");
            b.a(c.caseSensitive ? " LIKE " : " ILIKE ");
            b.bind(pattern, 0);
            return;
        }
        if (!c.caseSensitive && v instanceof String && (type == 0 || isText(type))) {   // case does not apply to a number or boolean column
            b.a("LOWER(");
            expr(c.column, b);
            b.a(") ").a(operator(cmp)).a(" LOWER(");
            b.bind(v, Types.VARCHAR);
            b.a(")");
            return;
        }
        expr(c.column, b);
        b.a(" ").a(operator(cmp)).a(" ");
        b.bind(v, type);
    }

    private static String operator(int cmp) {
        switch (cmp) {
            case 0: return "=";
            case 1: return "<>";
            case 7: return "<";
            default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    // ------------------------------------------------------------------ UPDATE / DELETE

    public static Stmt update(UpdateQuery query) {
        UpdateQueryImpl u = (UpdateQueryImpl) query;
        TableMeta meta = TableMeta.of(u.table);
        B b = new B();
        b.a("UPDATE ").a(q(u.table)).a(" SET ");
        String sep = "";
        for (Map.Entry<String, Object> e : u.values.entrySet()) {
            b.a(sep).a(q(e.getKey())).a(" = ");
            if (e.getValue() instanceof Column) expr((Column) e.getValue(), b);
            else b.bind(e.getValue(), meta.typeOf(e.getKey()));
            sep = ", ";
        }
        restrict(u.table, u.joins, u.criteria, b);
        return b.stmt(List.of());
    }

    public static Stmt delete(DeleteQuery query) {
        DeleteQueryImpl d = (DeleteQueryImpl) query;
        B b = new B();
        b.a("DELETE FROM ").a(q(d.table));
        restrict(d.table, d.joins, d.criteria, b);
        return b.stmt(List.of());
    }

    /** DELETE FROM the table of the criteria's (first) column. */
    public static Stmt delete(Criteria criteria) {
        DeleteQueryImpl d = new DeleteQueryImpl(criteria.firstColumn().tableName);
        d.setCriteria(criteria);
        return delete(d);
    }

    /** WHERE of an UPDATE/DELETE; with joins the rows are picked by ctid from a joined SELECT. */
    private static void restrict(String table, List<Join> joins, Criteria criteria, B b) {
        if (joins.isEmpty()) { where(criteria, b); return; }
        b.a(" WHERE ctid IN (SELECT ").a(q(table)).a(".ctid FROM ");
        from(table, joins, b);
        where(criteria, b);
        b.a(")");
    }

    // ------------------------------------------------------------------ running

    /** Runs a SELECT and reads all of its rows. */
    public static List<Object[]> rows(Connection con, Stmt stmt) throws SQLException {
        return guarded(con, () -> {
            List<Object[]> rows = new ArrayList<>();
            try (PreparedStatement ps = stmt.prepare(con); ResultSet rs = ps.executeQuery()) {
                int n = stmt.outs.isEmpty() ? rs.getMetaData().getColumnCount() : stmt.outs.size();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) row[i] = read(rs, i + 1, i < stmt.outs.size() ? stmt.outs.get(i).conv : 0);
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public static DataSet dataSet(Connection con, Stmt stmt) throws SQLException {
        return new DataSet(stmt.outs, rows(con, stmt));
    }

    /** Runs an INSERT/UPDATE/DELETE; returns the number of rows changed. */
    public static int execute(Connection con, Stmt stmt) throws SQLException {
        return guarded(con, () -> {
            try (PreparedStatement ps = stmt.prepare(con)) {
                return ps.executeUpdate();
            }
        });
    }

    public interface SqlWork<T> { T run() throws SQLException; }

    /** Inside a transaction a failed statement is rolled back to a savepoint, so the transaction stays usable. */
    public static <T> T guarded(Connection con, SqlWork<T> work) throws SQLException {
        if (con.getAutoCommit()) return work.run();
        Savepoint sp = con.setSavepoint();
        try {
            T t = work.run();
            con.releaseSavepoint(sp);
            return t;
        } catch (SQLException | RuntimeException e) {
            con.rollback(sp);
            throw e;
        }
    }

    /** A statement built from SQL text and values (for row inserts/updates/deletes). */
    public static Stmt statement(String sql, List<Object[]> params) { return new Stmt(sql, params, List.of()); }

    // ------------------------------------------------------------------ in memory

    /** Does a row (values looked up by column name) satisfy the criteria? A column of another table is matched by name. */
    public static boolean matches(Criteria c, Function<String, Object> row) {
        if (c.op != null) {
            return "AND".equals(c.op) ? matches(c.left, row) && matches(c.right, row) : matches(c.left, row) || matches(c.right, row);
        }
        Object rv = row.apply(c.column.columnName);
        Object v = c.value instanceof Column ? row.apply(((Column) c.value).columnName) : c.value;
        int cmp = c.comparator;
        if (v == null && !(c.value instanceof Column)) return cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN ? rv != null : rv == null;
        List<Object> list = asList(v);
        if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN || (list != null && (cmp == 0 || cmp == 1))) {
            if (list == null) list = List.of(v);
            if (rv == null) return false;
            boolean found = false;
            for (Object o : list) found |= same(rv, o, c.caseSensitive);
            return (cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL) != found;
        }
        if (rv == null || v == null) return false;
        switch (cmp) {
            case 0: return same(rv, v, c.caseSensitive);
            case 1: return !same(rv, v, c.caseSensitive);
            case 7: return compare(rv, v) < 0;
            case 2: case 12: {
                String regex;
                if (cmp == 12) regex = ".*" + Pattern.quote(v.toString()) + ".*";
                else {
                    StringBuilder re = new StringBuilder();
                    for (char ch : v.toString().toCharArray()) {
                        re.append(ch == '%' || ch == '*' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                    }
                    regex = re.toString();
                }
                int flags = c.caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
                return Pattern.compile(regex, flags).matcher(rv.toString()).matches();
            }
            default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) return new BigDecimal(o.toString());
        try { return new BigDecimal(o.toString().trim()); } catch (RuntimeException e) { return null; }
    }

    private static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a), y = number(b);
            if (x != null && y != null) return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Object x = convert(a, Types.BOOLEAN), y = convert(b, Types.BOOLEAN);
            return x.equals(y);
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        return a.toString().compareTo(b.toString());
    }
}
