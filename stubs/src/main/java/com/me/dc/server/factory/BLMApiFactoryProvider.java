/* Stand-in of the server's BLMApiFactoryProvider: hands out the BitLocker meta-data API. */
package com.me.dc.server.factory;

public class BLMApiFactoryProvider {
    private static final BLMMetaDataApi API = new BLMMetaDataApi();

    public static BLMMetaDataApi getBLMMetaDataApi() {
        return API;
    }
}
