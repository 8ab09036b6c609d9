/* Stand-in of the server's shared SMP layer: colours of dashboard graph entries. */
package com.me.smp.common.dashboard;

public class SMPGraphUtil {
    private static final SMPGraphUtil INSTANCE = new SMPGraphUtil();
    private static final String[] COLORS = {"#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F", "#EDC948", "#B07AA1", "#FF9DA7", "#9C755F", "#BAB0AC"};

    public static SMPGraphUtil getInstance() {
        return INSTANCE;
    }

    /** The index-th colour of a fixed palette (cycling). */
    public String getColorFromColorMap(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }
}
