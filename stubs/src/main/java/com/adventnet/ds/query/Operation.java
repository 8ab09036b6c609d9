/* Stand-in of the server's persistence layer: arithmetic on a column (only ADD is used). */
package com.adventnet.ds.query;

public class Operation {
    public static class operationType {
        public static final int ADD = 1;
    }
}
