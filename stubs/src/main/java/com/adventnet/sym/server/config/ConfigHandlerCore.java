/* Stand-in of the server's ConfigHandlerCore: the configuration-collection framework's base handler; it stores collections (Collection, CollnToCustomerRel, ConfigData, CfgDataToCollection, CFGDataToPolicy, Filter*, CollectionRetry, DCUsersCollectionMapping); agent files are logged. */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigHandlerCore {
    private static final Logger LOGGER = Logger.getLogger(ConfigHandlerCore.class.getName());
    private static final Map<Integer, String> CONFIG_NAMES = Map.of(1020, "BITLOCKER");
    private static final Map<Integer, ConfigHandlerCore> HANDLERS = new HashMap<>();

    public ConfigHandlerCore() {
    }

    /** The handler registered as config.<id> in blm-module.properties (its static getInstance(), else a new one); the base handler when none is. */
    public static synchronized ConfigHandlerCore getConfigHandler(int configId) {
        ConfigHandlerCore handler = HANDLERS.get(configId);
        if (handler != null) return handler;
        handler = new ConfigHandlerCore();
        try {
            Object registered = ModuleRegistry.instance("config." + configId);
            if (registered != null) handler = (ConfigHandlerCore) registered;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "config handler of " + configId + " could not be loaded", e);
        }
        HANDLERS.put(configId, handler);
        return handler;
    }

    /** The configName the REST maps use for a config id (1020 -> BITLOCKER); null when unknown. */
    public static String getConfigName(int configId) {
        return CONFIG_NAMES.get(configId);
    }

    /** The config id of a configName; null when unknown. */
    public static Integer getConfigId(String configName) {
        for (Map.Entry<Integer, String> e : CONFIG_NAMES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(configName)) return e.getKey();
        }
        return null;
    }

    private static void put(Properties p, String key, Object value) {
        if (value != null) p.put(key, value);
    }

    /** The collection properties the persist/deploy hooks work on, from the collection's field map. */
    public Properties constructSingleConfigProps(ConfigCollection coll, String action, Long loginId) throws DCAPIException {
        Map f = coll.fields == null ? new HashMap() : coll.fields;
        Properties p = new Properties();
        put(p, "configId", coll.configId);
        put(p, "customerId", coll.customerId);
        put(p, "userId", coll.userId);
        put(p, "loginId", loginId);
        put(p, "action", action);
        put(p, "collectionId", coll.collectionId);
        put(p, "isUserDefTemplate", coll.isUserDefTemplate);
        put(p, "COLLECTION_NAME", f.get("label"));
        put(p, "CONFIG_TYPE", f.get("configType"));
        put(p, "PLATFORM_ID", StandInDB.toInt(coll.platform));
        put(p, "COLLECTION_TYPE", StandInDB.toInt(f.get("collectionType")));
        put(p, "TARGET_TYPE", StandInDB.toInt(f.get("targetType")));
        put(p, "CONFIG_CATEGORY", StandInDB.toInt(f.get("configCategory")));
        put(p, "ENABLE_RETRY", f.get("enableRetry") == null ? null : Boolean.valueOf(f.get("enableRetry").toString()));
        put(p, "NO_OF_RETRIES", StandInDB.toInt(f.get("noOfRetries")));
        put(p, "REFRESH_MIN_RETRY", StandInDB.toInt(f.get("refreshMinRetry")));
        put(p, "LOGON_STARTUP_MIN_RETRY", StandInDB.toInt(f.get("logonStartupMinRetry")));
        put(p, "deployAction", f.get("deployAction"));
        List<Long> policyIds = new ArrayList<>();
        if (f.get("configDetails") instanceof List) {
            for (Object entry : (List) f.get("configDetails")) {
                Object details = entry instanceof Map ? ((Map) entry).get("details") : null;
                if (!(details instanceof List)) continue;
                for (Object d : (List) details) {
                    Object id = d instanceof Map ? ((Map) d).get("policyID") : null;
                    if (id != null) policyIds.add(StandInDB.toLong(id));
                }
            }
        }
        p.put("policyIds", policyIds);
        List<Long> cgList = new ArrayList<>();
        if (coll.targetData != null && !coll.targetData.isEmpty()) {
            JSONArray cgs = new JSONObject(coll.targetData).optJSONArray("cgList");
            for (int i = 0; cgs != null && i < cgs.length(); i++) cgList.add(Long.parseLong(cgs.get(i).toString()));
        }
        p.put("cgList", cgList);
        return p;
    }

    /** Stores a new collection from the properties; puts collectionId and collectionDO into them. */
    public Properties persistCollection(Properties props) throws SyMException {
        long now = System.currentTimeMillis();
        Long collId = StandInDB.insertReturning("INSERT INTO Collection (COLLECTION_NAME, PLATFORM_ID, CREATION_TIME, MODIFIED_TIME, IS_DELETED,"
                + " COLLECTION_TYPE, CONFIG_TYPE, TARGET_TYPE, CONFIG_CATEGORY) VALUES (?, ?, ?, ?, FALSE, ?, ?, ?, ?) RETURNING COLLECTION_ID",
                props.get("COLLECTION_NAME"), props.get("PLATFORM_ID"), now, now, props.get("COLLECTION_TYPE"), props.get("CONFIG_TYPE"),
                props.get("TARGET_TYPE"), props.get("CONFIG_CATEGORY"));
        StandInDB.update("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collId, props.get("customerId"));
        Long cfgDataId = StandInDB.insertReturning("INSERT INTO ConfigData (CONFIG_ID) VALUES (?) RETURNING CONFIG_DATA_ID", props.get("configId"));
        StandInDB.update("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", cfgDataId, collId);
        writePolicies(cfgDataId, (List<Long>) props.get("policyIds"));
        writeTargets(collId, (List<Long>) props.get("cgList"));
        writeRetryAndUser(collId, props);
        props.put("collectionId", collId);
        putCollectionDO(props, collId);
        LOGGER.info("collection " + collId + " (" + props.get("COLLECTION_NAME") + ") stored for config " + props.get("configId"));
        return props;
    }

    /** Stores the changes of an existing collection (collectionId in the properties): name, platform, policies, retry settings, modifying user, modified time; the targets are kept. */
    public Properties persistModifiedCollection(Properties props) throws SyMException {
        Long collId = StandInDB.toLong(props.get("collectionId"));
        StandInDB.update("UPDATE Collection SET MODIFIED_TIME = ? WHERE COLLECTION_ID = ?", System.currentTimeMillis(), collId);
        if (props.get("COLLECTION_NAME") != null) {
            StandInDB.update("UPDATE Collection SET COLLECTION_NAME = ? WHERE COLLECTION_ID = ?", props.get("COLLECTION_NAME"), collId);
        }
        if (props.get("PLATFORM_ID") != null) {
            StandInDB.update("UPDATE Collection SET PLATFORM_ID = ? WHERE COLLECTION_ID = ?", props.get("PLATFORM_ID"), collId);
        }
        List<Object> cfgDataIds = StandInDB.column("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collId);
        if (cfgDataIds.isEmpty()) {
            Long cfgDataId = StandInDB.insertReturning("INSERT INTO ConfigData (CONFIG_ID) VALUES (?) RETURNING CONFIG_DATA_ID", props.get("configId"));
            StandInDB.update("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", cfgDataId, collId);
            cfgDataIds.add(cfgDataId);
        }
        for (Object cfgDataId : cfgDataIds) {
            StandInDB.update("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID = ?", cfgDataId);
            writePolicies(StandInDB.toLong(cfgDataId), (List<Long>) props.get("policyIds"));
        }
        if (!"false".equals(String.valueOf(props.get("generateTargetData"))) && props.get("cgList") != null && !((List) props.get("cgList")).isEmpty()) {
            deleteTargets(collId);
            writeTargets(collId, (List<Long>) props.get("cgList"));
        }
        writeRetryAndUser(collId, props);
        putCollectionDO(props, collId);
        LOGGER.info("collection " + collId + " modified: policies " + props.get("policyIds"));
        return props;
    }

    /** Deploys a stored collection: the agent-side configuration files are only logged; puts collectionDO and CONFIG_TYPE into the properties. */
    public Properties deployCollection(Properties props) throws SyMException {
        Long collId = StandInDB.toLong(props.get("collectionId"));
        if (props.get("CONFIG_TYPE") == null) {
            put(props, "CONFIG_TYPE", StandInDB.value("SELECT CONFIG_TYPE FROM Collection WHERE COLLECTION_ID = ?", collId));
        }
        putCollectionDO(props, collId);
        LOGGER.info("collection " + collId + " deployed (agent configuration files not written by the stand-in)");
        return props;
    }

    /** Deletes the collection and its rows (policy mapping, config data, filters and targets, retry, user mapping, customer). */
    public Properties deleteCollection(Long collectionId) throws SyMException {
        List<Object> cfgDataIds = StandInDB.column("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collectionId);
        deleteTargets(collectionId);
        StandInDB.update("DELETE FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collectionId);
        for (Object cfgDataId : cfgDataIds) {
            StandInDB.update("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID = ?", cfgDataId);
            StandInDB.update("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = ?", cfgDataId);
        }
        StandInDB.update("DELETE FROM CollectionRetry WHERE COLLECTION_ID = ?", collectionId);
        StandInDB.update("DELETE FROM DCUsersCollectionMapping WHERE COLLECTION_ID = ?", collectionId);
        StandInDB.update("DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID = ?", collectionId);
        int n = StandInDB.update("DELETE FROM Collection WHERE COLLECTION_ID = ?", collectionId);
        LOGGER.info("collection " + collectionId + " deleted (" + n + " row)");
        Properties p = new Properties();
        p.put("collectionId", collectionId);
        return p;
    }

    /** Agent files: logged. */
    public void deleteCollectionMetaDataFolders(List folders) {
        LOGGER.info("collection folders to delete (not written by the stand-in): " + folders);
    }

    /** Agent files: logged. */
    public void addorUpdateCollectionMetaData(Long collectionId, String folderPath, String domainName) {
        LOGGER.info("collection meta data of " + collectionId + " for domain " + domainName + " at " + folderPath + " (not written by the stand-in)");
    }

    /** Agent files: logged. */
    public void updateVersionsAndGenerateXml(ArrayList collectionIds) {
        LOGGER.info("collection versions/XML regenerated for " + collectionIds + " (not written by the stand-in)");
    }

    private static void writePolicies(Long cfgDataId, List<Long> policyIds) {
        if (policyIds == null) return;
        for (Long policyId : policyIds) {
            StandInDB.update("INSERT INTO CFGDataToPolicy (CONFIG_DATA_ID, POLICY_ID) VALUES (?, ?)", cfgDataId, policyId);
        }
    }

    private static void writeTargets(Long collId, List<Long> cgList) {
        if (cgList == null || cgList.isEmpty()) return;
        Long filterId = StandInDB.insertReturning("INSERT INTO Filter DEFAULT VALUES RETURNING FILTER_ID");
        StandInDB.update("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filterId, collId);
        for (Long cg : cgList) {
            StandInDB.update("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", filterId, cg);
        }
    }

    private static void deleteTargets(Long collId) {
        List<Object> filterIds = StandInDB.column("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ?", collId);
        StandInDB.update("DELETE FROM FilterToCollection WHERE COLLECTION_ID = ?", collId);
        for (Object filterId : filterIds) {
            StandInDB.update("DELETE FROM FilterToCustomGroupRel WHERE FILTER_ID = ?", filterId);
            StandInDB.update("DELETE FROM Filter WHERE FILTER_ID = ?", filterId);
        }
    }

    private static void writeRetryAndUser(Long collId, Properties props) {
        Object[] retry = {props.getOrDefault("ENABLE_RETRY", Boolean.FALSE), props.getOrDefault("NO_OF_RETRIES", 0),
                props.get("REFRESH_MIN_RETRY"), props.get("LOGON_STARTUP_MIN_RETRY"), collId};
        if (StandInDB.update("UPDATE CollectionRetry SET ENABLE_RETRY = ?, NO_OF_RETRIES = ?, REFRESH_MIN_RETRY = ?, LOGON_STARTUP_MIN_RETRY = ? WHERE COLLECTION_ID = ?", retry) == 0) {
            StandInDB.update("INSERT INTO CollectionRetry (ENABLE_RETRY, NO_OF_RETRIES, REFRESH_MIN_RETRY, LOGON_STARTUP_MIN_RETRY, COLLECTION_ID) VALUES (?, ?, ?, ?, ?)", retry);
        }
        Object userId = props.get("userId");
        if (StandInDB.update("UPDATE DCUsersCollectionMapping SET LAST_MODIFIED_USER_ID = ? WHERE COLLECTION_ID = ?", userId, collId) == 0) {
            StandInDB.update("INSERT INTO DCUsersCollectionMapping (LAST_MODIFIED_USER_ID, COLLECTION_ID) VALUES (?, ?)", userId, collId);
        }
    }

    private static void putCollectionDO(Properties props, Long collId) {
        try {
            DataObject dobj = DataAccess.get("CollnToCustomerRel", new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collId, 0));
            if (dobj != null) props.put("collectionDO", dobj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "collection DataObject of " + collId + " not read", e);
        }
    }
}
