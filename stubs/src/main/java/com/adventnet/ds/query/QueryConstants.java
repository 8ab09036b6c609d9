/* Stand-in of the server's persistence layer: comparator numbers of Criteria. */
package com.adventnet.ds.query;

public class QueryConstants {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
}
