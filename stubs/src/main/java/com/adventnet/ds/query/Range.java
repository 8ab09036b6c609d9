/* Stand-in of the server's persistence layer: row window: 0-based start and number of rows (null or <= 0: no limit). */
package com.adventnet.ds.query;

public class Range {
    final int start;
    final int count;

    public Range(Integer start, Integer count) {
        this.start = start == null || start < 0 ? 0 : start;
        this.count = count == null ? 0 : count;
    }
}
