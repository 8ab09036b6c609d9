/* Stand-in of the server's DCProvider: ids of the server's API providers. */
package com.me.dc.common.core;

public class DCProvider {
    public static final int DCAPI = 1;
}
