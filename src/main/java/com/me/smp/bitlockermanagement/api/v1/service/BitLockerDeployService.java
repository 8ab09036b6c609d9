/*
 * Builds and persists BitLocker policy deployments for a collection. createMapField turns a policy
 * bean into a new field map with the label, platform, fixed retry and notification settings, the
 * collection as the only target and the policy reference. deployConfiguration validates a field
 * map, stamps the mime version and deploy action, and persists it through the BLM metadata API.
 * deployModifiedConfiguration instead loads the stored details of an existing collection,
 * overwrites the mime version, category, deploy action and policy details, and persists them
 * through the DLP metadata API. Both deploy paths force a non-immediate deploy for "User"
 * configurations and share the SingleConfigUtilCore helper held by the lazily created singleton.
 */
package com.me.smp.bitlockermanagement.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPolicyCollectionWrapperBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitLockerDeployService {

    /**
     * Single shared instance, created on first call to getInstance.
     */
    private static BitLockerDeployService bitLockerDeployService;
    private static Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = BitLockerDeployService.class.getName();
    /**
     * Used for input validation and for turning the immediate flag into a deploy action.
     */
    private SingleConfigUtilCore util = SingleConfigUtilCore.getInstance();

    public static BitLockerDeployService getInstance() {
        if(bitLockerDeployService == null) {
            bitLockerDeployService = new BitLockerDeployService();
        }
        return bitLockerDeployService;
    }

    /**
     * configType is stored unchanged, and the platform string comes from the bean's platform ID.
     * getName() must be non-null because it is truncated before use.
     */
    public Map createMapField(final BLMPolicyCollectionWrapperBean policyBean, final String configType) {
        final String sourceMethod = "createMapField";

        logger.log(Level.INFO,"{0} : {1} :: invoked",new Object[]{sourceClass, sourceMethod});

        final Map hashMap = new HashMap();
        final LinkedHashMap targetData = new LinkedHashMap();
        // The collection's own resource ID is the only target, stored under targetData as "cgList"
        // to match targetType 2.
        final List cgList = new ArrayList();

        cgList.add(policyBean.getResourceID());
        targetData.put("cgList", cgList);
        // Keeps at most 84 characters of the name, and Math.min guards shorter names. For example,
        // "Finance" gives the label "BitLockerConfig_Finance", while a 100-character name keeps
        // its first 84 characters.
        String collName = policyBean.getName().substring(0, Math.min(policyBean.getName().length(), 84));
        hashMap.put("label", "BitLockerConfig_"+collName);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", configType);
        hashMap.put("platform", ConfigurationUtilCore.getInstance().getPlatformInStr(policyBean.getPlatformID()));
        hashMap.put("enableRetry", false);
        hashMap.put("noOfRetries", 2);
        hashMap.put("refreshMinRetry", 1);
        hashMap.put("logonStartupMinRetry", 1);
        hashMap.put("applyAlways", true);
        hashMap.put("applyAtStartupLogon", true);
        hashMap.put("enableEmailNotify", false);
        hashMap.put("emailDuration", 1);
        hashMap.put("emailEnabledDays", 1);
        hashMap.put("configDetails", createConfigDetails(policyBean));

        hashMap.put("targetData", targetData);
        hashMap.put("targetType", 2);
        hashMap.put("configCategory", 1);

        return hashMap;
    }

    /**
     * Returns a one-element list shaped as [{configName: "BITLOCKER", details: [{policyID: id}]}].
     * Both the new-collection map and the modified-deploy path use it, so the policy reference has
     * one layout.
     */
    private List createConfigDetails(BLMPolicyCollectionWrapperBean policyBean) {
        final LinkedHashMap configDetailsMap = new LinkedHashMap();
        final LinkedHashMap policyMap = new LinkedHashMap();
        final List details = new ArrayList();
        final List configDetails = new ArrayList();
        policyMap.put("policyID",policyBean.getPolicyID());
        details.add(policyMap);
        configDetailsMap.put("configName", "BITLOCKER");
        configDetailsMap.put("details",details);
        configDetails.add(configDetailsMap);

        return configDetails;
    }

    /**
     * Mutates the caller's map in place. Validation against configId runs first, so an invalid map
     * is rejected with CONFIG_INVALID_INPUT_DATA before any field is added.
     */
    public Hashtable deployConfiguration(final int configId, Boolean isImmediate, final Map configFieldsMap, final Long customerID, final DCUser dcUser, final String mimeVersion) throws DCAPIException {
        final String sourceMethod = "deployConfiguration";

        logger.log(Level.INFO,"{0} : {1} :: invoked",new Object[]{sourceClass, sourceMethod});

        final boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
        if (!isValidApiProps) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }
        configFieldsMap.put("mimeVersion", mimeVersion);
        String configType = (String) configFieldsMap.get("configType");

        // configType must be present after validation, or this call fails. A match such as "user"
        // is case-insensitive and always overrides the caller's choice, because user
        // configurations are never deployed immediately.
        if (configType.equalsIgnoreCase("User")) {
            isImmediate = false;
        }
        configFieldsMap.put("deployAction",util.getDeployAction(isImmediate));

        return BLMApiFactoryProvider.getBLMMetaDataApi().persistConfiguration(customerID, configFieldsMap, dcUser);
    }

    /**
     * Unlike deployConfiguration, this path runs no checkValidApiProps step. It trusts the stored
     * collection details as the base map.
     */
    public Hashtable deployModifiedConfiguration( final Long customerID, final DCUser dcUser, final String mimeVersion, final Long collectionId, Boolean isImmediate, final BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean) throws DCAPIException {
        final String sourceMethod = "deployModifiedConfiguration";

        logger.log(Level.INFO,"{0} : {1} :: invoked",new Object[]{sourceClass, sourceMethod});

        Hashtable configFieldsTable = new Hashtable();
        // The lookup is seeded with the mime version and targetType 2, the same target type that
        // createMapField writes.
        configFieldsTable.put("mimeVersion",mimeVersion);
        configFieldsTable.put("targetType",2);
        final Map configFieldsMap = BLMApiFactoryProvider.getBLMMetaDataApi().getCollectionDetails(collectionId, configFieldsTable, dcUser);

        configFieldsMap.put("mimeVersion", mimeVersion);
        String configType = (String) configFieldsMap.get("configType");
        // The category is set to 1 explicitly, matching createMapField, so it does not depend on
        // what the stored details hold.
        configFieldsMap.put("configCategory", 1);
        if (configType.equalsIgnoreCase("User")) {
            isImmediate = false;
        }
        configFieldsMap.put("deployAction",util.getDeployAction(isImmediate));

        // Replaces any stored config details with those built from the bean, so the bean's current
        // policy ID is the one deployed.
        configFieldsMap.put("configDetails",getInstance().createConfigDetails(blmPolicyCollectionWrapperBean));

        return DLPApiFactoryProvider.getDLPMetaDataApi().persistModifiedSingleConfig(collectionId, customerID, configFieldsMap, dcUser);
    }
}
