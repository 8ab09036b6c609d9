/* Stand-in of the server's SoMApiFactoryProvider: hands out the agent meta-data API (type name invented: DcMetaDataAPI). */
package com.me.dc.server.factory;

public class SoMApiFactoryProvider {
    private static final DcMetaDataAPI API = new DcMetaDataAPI();

    public static DcMetaDataAPI getDcMetaDataAPI() {
        return API;
    }
}
