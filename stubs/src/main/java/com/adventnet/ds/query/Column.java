/* Stand-in of the server's persistence layer: a column, an aggregate over one, a CASE aggregate or an arithmetic operation. */
package com.adventnet.ds.query;

public class Column {
    String tableName;
    String columnName;
    String alias;          // explicit alias (null: none)
    String tableAlias;
    String function;       // COUNT, MIN, MAX, AVG, SUM or null
    Column inner;          // argument of an aggregate or operation
    boolean distinct;
    CaseExpression caseExpression;
    int operation;         // 0: none, else Operation.operationType
    Object operand;
    int type;              // java.sql.Types set by setType (0: not set)
    String dataType;       // set by setDataType

    public Column(String tableName, String columnName) { this.tableName = tableName; this.columnName = columnName; }

    public Column(String tableName, String columnName, String alias) { this(tableName, columnName); this.alias = alias; }

    public static Column getColumn(String tableName, String columnName) { return new Column(tableName, columnName); }

    public static Column getColumn(String tableName, String columnName, String alias) { return new Column(tableName, columnName, alias); }

    public static Column createOperation(int operationType, Column column, long value) {
        Column c = derive(column, null);
        c.operation = operationType;
        c.operand = value;
        return c;
    }

    static Column caseAggregate(CaseExpression ce, String function) {
        Column c = new Column(null, ce.alias, ce.alias);
        c.caseExpression = ce;
        c.function = function;
        return c;
    }

    private static Column derive(Column from, String function) {
        Column c = new Column(from.tableName, from.columnName);
        c.inner = from;
        c.function = function;
        c.dataType = from.dataType;
        c.type = from.type;
        return c;
    }

    public Column count() { Column c = derive(this, "COUNT"); c.dataType = null; c.type = 0; return c; }

    public Column distinct() { Column c = derive(this, null); c.distinct = true; return c; }

    public Column minimum() { return derive(this, "MIN"); }

    public Column maximum() { return derive(this, "MAX"); }

    public Column average() { return derive(this, "AVG"); }

    public Column summation() { return derive(this, "SUM"); }

    public void setColumnAlias(String alias) { this.alias = alias; }

    public void setColumnName(String columnName) { this.columnName = columnName; }

    public void setTableAlias(String tableAlias) { this.tableAlias = tableAlias; }

    public void setDataType(String dataType) { this.dataType = dataType; }

    public void setType(int type) { this.type = type; }

    boolean isPlain() { return inner == null && caseExpression == null; }

    boolean isAggregate() { return function != null || (inner != null && inner.isAggregate()); }

    /** Name by which a result value is looked up: the alias, else the column name. */
    String label() { return alias != null ? alias : columnName; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Column)) return false;
        Column c = (Column) o;
        return isPlain() && c.isPlain() && eq(tableName, c.tableName) && eq(columnName, c.columnName) && eq(alias, c.alias);
    }

    @Override public int hashCode() { return columnName == null ? 0 : columnName.toLowerCase().hashCode(); }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    @Override public String toString() { return (tableName == null ? "" : tableName + ".") + columnName; }
}
