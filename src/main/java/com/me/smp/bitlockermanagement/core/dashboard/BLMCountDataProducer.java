/*
 * Supplies dashboard count cards. For the encryption_summary card it reads the current customer ID
 * and login ID once, puts them in one Properties object and asks BLMCardDataUtil for four card
 * objects in a fixed order. Any other card name yields an empty array.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class BLMCountDataProducer extends CardCountDataProvider {
    private static String sourceClass = BLMCountDataProducer.class.getName();
    private static Logger logger = Logger.getLogger("DashboardLogger");

    public BLMCountDataProducer() {
    }

    /**
     * Exceptions are logged and swallowed, so the caller always gets an array; after a failure
     * partway through, it holds only the cards added before it, for example two of four.
     */
    public JSONArray getCountDataArray(String cardName, Properties cardProps) {
        String sourceMethod = "getCountDataArray";
        JSONArray countArray = new JSONArray();
        Properties countProperties = new Properties();
        JSONParser parser = new JSONParser();
        Long techId=null;
        Long custId=null;
        logger.info(sourceClass + " : " + sourceMethod + "::" + "invoked");
        try {
            custId= CustomerInfoUtil.getInstance().getCustomerId();
            techId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            switch (cardName) {
                case "encryption_summary":
                    countProperties.put("custId", custId);
                    countProperties.put("techId", techId);
                    // isMeTracker is stored as false next to the IDs, and this one Properties
                    // object is shared by all four card calls.
                    countProperties.put("isMeTracker", false);
                    // Array order follows these calls: PrerequisiteFailed, AvailableForEncryption,
                    // PartiallyEncrypted, FullyEncrypted.
                    countArray.add(BLMCardDataUtil.getInstance().getComputerDataForTopSummaryCountCard(countProperties, "PrerequisiteFailed"));
                    countArray.add(BLMCardDataUtil.getInstance().getComputerDataForTopSummaryCountCard(countProperties, "AvailableForEncryption"));
                    countArray.add(BLMCardDataUtil.getInstance().getComputerDataForTopSummaryCountCard(countProperties, "PartiallyEncrypted"));
                    countArray.add(BLMCardDataUtil.getInstance().getComputerDataForTopSummaryCountCard(countProperties, "FullyEncrypted"));
                    break;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while fetching the card count data for the graph: {2} {3}", new Object[]{sourceClass, sourceMethod, cardName, ex}); // No I18N
        }
        return countArray;
    }
}
