/*
 * Builds the JSON object for one summary count card on the dashboard. Given a card name and
 * properties holding the customer and login IDs, it picks a count source, message keys, two in-app
 * links and an icon. It then translates the message keys and returns everything in a single
 * JSONObject. One shared instance is created on the first getInstance call and reused afterwards.
 * The handled card names are PrerequisiteFailed, AvailableForEncryption, PartiallyEncrypted and
 * FullyEncrypted, and BLMCountDataProducer passes the same Properties object for all four.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class BLMCardDataUtil {

    /**
     * Shared instance, assigned on the first getInstance call; the public constructor still lets
     * callers create separate instances.
     */
    private static BLMCardDataUtil blmCardDataUtil;
    private static String sourceClass = BLMCardDataUtil.class.getName();
    private static Logger logger = Logger.getLogger("DashboardLogger");

    public BLMCardDataUtil() {
    }

    /**
     * Creates the instance only while the field is still null, so each later call returns that
     * same object.
     */
    public static BLMCardDataUtil getInstance() {
        if (blmCardDataUtil == null) {
            blmCardDataUtil = new BLMCardDataUtil();
        }
        return blmCardDataUtil;
    }


    /**
     * Reads custId and techId from countProperties as Long values, so both must be stored as Long;
     * otherwise the cast throws ClassCastException, which the catch below turns into a zero count.
     * For an unknown cardName no case matches, so name, texts, links and icon stay null, count
     * stays 0 and action stays true.
     */
    public JSONObject getComputerDataForTopSummaryCountCard(Properties countProperties, String cardName) throws Exception {
        String sourceMethod = "getComputerDataForMultiLinkCountCard";
        JSONObject resultObj = new JSONObject();
        Long count = 0L;
        String name = null;
        String primaryText =null;
        String primaryLink = null;
        String secondaryText = null;
        String secondaryLink = null;
        Boolean action = null;
        String iconId = null;
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        try {
            Long customerID = (Long) countProperties.get("custId");
            Long loginID = (Long) countProperties.get("techId");
            // action is true for every card; only AvailableForEncryption replaces it with the
            // DataEncryption_Admin role check, so only that card can report false.
            action = true;
            switch (cardName) {
                case "PrerequisiteFailed":
                    name = "PrerequisiteFailed";
                    // The first two cards get their counts from dedicated provider methods that
                    // take the IDs directly, while the last two pass the whole countProperties and
                    // the card name to getComputerForCountCard.
                    count = BitLockerDataProvider.getInstance().getPrerequisitesFailedComputersCount(customerID, loginID, BLMConstants.INCOMPATIBLE);
                    primaryText = "blm.dashboard.card.prerequisite_failure";
                    primaryLink = "#/uems/bitlocker/insights/managed-systems/view?prerequisiteStatus=2";
                    secondaryText = "blm.dashboard.card.troubleshoot_now";
                    secondaryLink = "#/uems/bitlocker/insights/prerequisites-summary";
                    iconId = "blm::prerequisites-failure";
                    break;
                case "AvailableForEncryption":
                    name = "AvailableForEncryption";
                    count = BitLockerDataProvider.getInstance().getComputersAvailableForEncryptionCount(customerID, loginID);
                    primaryText = "blm.dashboard.card.available_for_encryption";
                    primaryLink = "#/uems/bitlocker/insights/managed-systems/view?prerequisiteStatus=1&managedComputers=withOutPolicy";
                    secondaryText = "blm.views.deploy_policy";
                    secondaryLink = "#/uems/bitlocker/manage/deployments/create";
                    action = DMUserHandler.isUserInRole(loginID,"DataEncryption_Admin");
                    iconId = "blm::available-for-encryption";
                    break;
                case "PartiallyEncrypted":
                    name = "PartiallyEncrypted";
                    count = BitLockerDataProvider.getInstance().getComputerForCountCard(countProperties,cardName);
                    primaryText = "blm.status.partially_encrypted";
                    primaryLink = "#/uems/bitlocker/insights/managed-systems/view?encStatus=PartiallyEncrypted";
                    secondaryText = "blm.dashboard.card.check_status";
                    secondaryLink = "#/uems/bitlocker/insights/managed-systems/view?encStatus=PartiallyEncrypted";
                    iconId = "blm::partially-encrypted";
                    break;
                case "FullyEncrypted":
                    name = "FullyEncrypted";
                    count = BitLockerDataProvider.getInstance().getComputerForCountCard(countProperties,cardName);
                    primaryText = "blm.status.fully_encrypted";
                    primaryLink = "#/uems/bitlocker/insights/managed-systems/view?encStatus=FullyEncrypted";
                    secondaryText = "blm.dashboard.card.view_computers";
                    secondaryLink = "#/uems/bitlocker/insights/managed-systems/view?encStatus=FullyEncrypted";
                    iconId = "blm::fully-encrypted";
                default:
                    break;
            }
            
        } catch (Exception e) {
            // Only the count is reset to 0 on failure; name, texts, links and icon keep whatever
            // was assigned before the exception, so the card is still returned with them.
            logger.log(Level.WARNING, "{0} : {1} : Exception while fetching the Data {2}", new Object[]{sourceClass, sourceMethod, e});
            count = 0L;
        }
        resultObj.put("name", name);
        resultObj.put("count", count);
        // Both text fields go out translated through I18N.getMsg with no arguments, the links and
        // iconId go out as stored, and the colour is the same fixed value for every card.
        resultObj.put("primaryText", I18N.getMsg(primaryText, new Object[0]));
        resultObj.put("primaryLink", primaryLink);
        resultObj.put("secondaryText", I18N.getMsg(secondaryText, new Object[0]));
        resultObj.put("secondaryLink", secondaryLink);
        resultObj.put("action", action);
        resultObj.put("iconId",iconId);
        resultObj.put("color","#0669AC");
        return resultObj;
    }
}
