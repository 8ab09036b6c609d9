/* Stand-in of the server's persistence layer: a failed database access. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message, Exception cause) { super(message, cause); }
}
