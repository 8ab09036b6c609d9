/* Stand-in of the server's DLPApiFactoryProvider: hands out the data-protection add-on's meta-data API (type name invented: DLPMetaDataApi). */
package com.me.dc.server.factory;

public class DLPApiFactoryProvider {
    private static final DLPMetaDataApi API = new DLPMetaDataApi();

    public static DLPMetaDataApi getDLPMetaDataApi() {
        return API;
    }
}
