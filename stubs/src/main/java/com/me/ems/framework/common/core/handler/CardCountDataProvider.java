/* Stand-in of the server's CardCountDataProvider: base of the dashboard count-card producers. */
package com.me.ems.framework.common.core.handler;

import java.util.Properties;
import org.json.simple.JSONArray;

public class CardCountDataProvider {
    public CardCountDataProvider() {
    }

    /** The cards of one card group; a producer overrides this. */
    public JSONArray getCountDataArray(String cardName, Properties props) {
        return new JSONArray();
    }
}
