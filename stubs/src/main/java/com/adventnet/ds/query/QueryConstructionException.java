/* Stand-in of the server's persistence layer: error while building a query. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message, Throwable cause) { super(message, cause); }
}
