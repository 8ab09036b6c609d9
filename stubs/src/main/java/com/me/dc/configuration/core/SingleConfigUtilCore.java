/* Stand-in of the server's SingleConfigUtilCore: checks a configuration field map before it is persisted, and names the deploy action. */
package com.me.dc.configuration.core;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SingleConfigUtilCore {
    private static final Logger LOGGER = Logger.getLogger(SingleConfigUtilCore.class.getName());
    private static final SingleConfigUtilCore INSTANCE = new SingleConfigUtilCore();
    public static final String DEPLOY = "deploy";
    public static final String DEPLOY_IMMEDIATELY = "deployImmediately";
    public static final String SAVE = "save";

    public static SingleConfigUtilCore getInstance() {
        return INSTANCE;
    }

    /** True when the map has a label, configType, known platform, configDetails of this config (each with details) and, for a group target (targetType 2), a non-empty targetData.cgList. */
    public boolean checkValidApiProps(Map map, int configId) {
        String why = invalidReason(map, configId);
        if (why != null) LOGGER.warning("config " + configId + " fields refused: " + why);
        return why == null;
    }

    private String invalidReason(Map map, int configId) {
        if (map == null) return "no fields";
        if (!(map.get("label") instanceof String) || ((String) map.get("label")).isBlank()) return "label";
        if (!(map.get("configType") instanceof String)) return "configType";
        if (ConfigurationUtilCore.getInstance().getPlatformId(map.get("platform")) == null) return "platform";
        Object details = map.get("configDetails");
        if (!(details instanceof List) || ((List) details).isEmpty()) return "configDetails";
        String configName = ConfigHandlerCore.getConfigName(configId);
        for (Object o : (List) details) {
            if (!(o instanceof Map)) return "configDetails entry";
            Map entry = (Map) o;
            if (configName != null && !configName.equalsIgnoreCase(String.valueOf(entry.get("configName")))) return "configName";
            if (!(entry.get("details") instanceof List) || ((List) entry.get("details")).isEmpty()) return "details";
        }
        Object targetType = map.get("targetType");
        if (targetType != null && "2".equals(targetType.toString())) {
            Object target = map.get("targetData");
            if (!(target instanceof Map) || !(((Map) target).get("cgList") instanceof List) || ((List) ((Map) target).get("cgList")).isEmpty()) return "targetData.cgList";
        }
        return null;
    }

    /** "deployImmediately" or "deploy". */
    public Object getDeployAction(Boolean isImmediate) {
        return Boolean.TRUE.equals(isImmediate) ? DEPLOY_IMMEDIATELY : DEPLOY;
    }

    /**
     * Stores a configuration field map (the REST form: label, configType, platform, retry settings, configDetails,
     * targetData, targetType, configCategory, deployAction) as a new collection (collectionId null) or over an
     * existing one, through the config handler registered for the config id, calling its hooks as the framework does:
     * constructSingleConfigProps, then persistCollection / persistModifiedCollection, then deployCollection unless
     * deployAction is "save". Returns {collectionId, collectionName, configId, customerId}.
     */
    public Hashtable persistSingleConfig(Long customerId, Long collectionId, int configId, Map map, DCUser user) throws DCAPIException {
        ConfigHandlerCore handler = ConfigHandlerCore.getConfigHandler(configId);
        ConfigCollection coll = new ConfigCollection();
        coll.fields = map;
        coll.platform = ConfigurationUtilCore.getInstance().getPlatformId(map.get("platform"));
        Object target = map.get("targetData");
        coll.targetData = target instanceof Map ? new JSONObject((Map) target).toString() : (target == null ? null : target.toString());
        coll.configId = configId;
        coll.customerId = customerId;
        coll.userId = user == null ? null : user.getUserID();
        coll.collectionId = collectionId;
        String action = collectionId == null ? "add" : "modify";
        try {
            Properties props = handler.constructSingleConfigProps(coll, action, user == null ? null : user.getLoginID());
            if (collectionId == null) {
                props = handler.persistCollection(props);
            } else {
                props.put("collectionId", collectionId);
                props = handler.persistModifiedCollection(props);
            }
            if (!SAVE.equals(String.valueOf(map.get("deployAction")))) {
                props = handler.deployCollection(props);
            }
            Hashtable result = new Hashtable();
            result.put("collectionId", props.get("collectionId"));
            result.put("configId", configId);
            if (props.get("COLLECTION_NAME") != null) result.put("collectionName", props.get("COLLECTION_NAME"));
            if (customerId != null) result.put("customerId", customerId);
            return result;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "configuration " + configId + " could not be stored", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Configuration could not be stored");
        }
    }

    /** A stored collection back in the REST field form (the form persistSingleConfig takes), with the extra entries merged over it. */
    public Map getCollectionDetails(Long collectionId, Map extra) throws DCAPIException {
        try {
            List<Object[]> rows = StandInDB.query("SELECT COLLECTION_NAME, PLATFORM_ID, COLLECTION_TYPE, CONFIG_TYPE, TARGET_TYPE, CONFIG_CATEGORY, CREATION_TIME, MODIFIED_TIME"
                    + " FROM Collection WHERE COLLECTION_ID = ?", collectionId);
            if (rows.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "Collection " + collectionId + " not found");
            }
            Object[] c = rows.get(0);
            Map map = new LinkedHashMap();
            map.put("collectionId", collectionId);
            putIf(map, "label", c[0]);
            putIf(map, "platform", ConfigurationUtilCore.getInstance().getPlatformInStr(c[1]));
            putIf(map, "collectionType", StandInDB.toInt(c[2]));
            putIf(map, "configType", c[3]);
            putIf(map, "targetType", StandInDB.toInt(c[4]));
            putIf(map, "configCategory", StandInDB.toInt(c[5]));
            putIf(map, "creationTime", StandInDB.toLong(c[6]));
            putIf(map, "modifiedTime", StandInDB.toLong(c[7]));
            List<Object[]> retry = StandInDB.query("SELECT ENABLE_RETRY, NO_OF_RETRIES, REFRESH_MIN_RETRY, LOGON_STARTUP_MIN_RETRY FROM CollectionRetry WHERE COLLECTION_ID = ?", collectionId);
            if (!retry.isEmpty()) {
                putIf(map, "enableRetry", retry.get(0)[0]);
                putIf(map, "noOfRetries", StandInDB.toInt(retry.get(0)[1]));
                putIf(map, "refreshMinRetry", StandInDB.toInt(retry.get(0)[2]));
                putIf(map, "logonStartupMinRetry", StandInDB.toInt(retry.get(0)[3]));
            }
            Map<Object, List> detailsByConfig = new LinkedHashMap<>();
            for (Object[] r : StandInDB.query("SELECT cd.CONFIG_ID, p.POLICY_ID FROM CfgDataToCollection cc INNER JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                    + " LEFT JOIN CFGDataToPolicy p ON p.CONFIG_DATA_ID = cc.CONFIG_DATA_ID WHERE cc.COLLECTION_ID = ? ORDER BY cd.CONFIG_DATA_ID, p.POLICY_ID", collectionId)) {
                List details = detailsByConfig.computeIfAbsent(StandInDB.toInt(r[0]), k -> new ArrayList());
                if (r[1] != null) {
                    Map d = new LinkedHashMap();
                    d.put("policyID", StandInDB.toLong(r[1]));
                    details.add(d);
                }
            }
            List configDetails = new ArrayList();
            for (Map.Entry<Object, List> e : detailsByConfig.entrySet()) {
                Map entry = new LinkedHashMap();
                entry.put("configName", ConfigHandlerCore.getConfigName((Integer) e.getKey()));
                entry.put("details", e.getValue());
                configDetails.add(entry);
            }
            map.put("configDetails", configDetails);
            List cgList = new ArrayList();
            for (Object cg : StandInDB.column("SELECT g.GROUP_RESOURCE_ID FROM FilterToCollection f INNER JOIN FilterToCustomGroupRel g ON g.FILTER_ID = f.FILTER_ID"
                    + " WHERE f.COLLECTION_ID = ? ORDER BY g.GROUP_RESOURCE_ID", collectionId)) {
                cgList.add(StandInDB.toLong(cg));
            }
            Map targetData = new LinkedHashMap();
            targetData.put("cgList", cgList);
            map.put("targetData", targetData);
            if (extra != null) map.putAll(extra);
            return map;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collection " + collectionId + " could not be read", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection could not be read");
        }
    }

    private static void putIf(Map map, String key, Object value) {
        if (value != null) map.put(key, value);
    }
}
