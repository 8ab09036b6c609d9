/* Stand-in of the server's shared SMP layer: deployment (collection) removal and meta data of policies. */
package com.me.smp.common.util;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.smp.common.api.v1.model.CreatedWrapperBean;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import javax.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyUtil {
    private static final Logger LOGGER = Logger.getLogger(SMPPolicyUtil.class.getName());
    private static final SMPPolicyUtil INSTANCE = new SMPPolicyUtil();
    /** Custom-group categories the free edition may target (11: the free-edition computers group). */
    public static final Set<Integer> FREE_EDITION_CG_CATEGORIES = Set.of(11);

    public static SMPPolicyUtil getInstance() {
        return INSTANCE;
    }

    static String policyTypeOf(int configId) {
        return configId == 1020 ? "BitLocker" : null;
    }

    /**
     * Deletes a deployment: the configuration handler registered for the collection's config id
     * (blm-module.properties config.&lt;id&gt;) runs its deleteCollection (files, meta data), then the rows go
     * ({@link #deleteCollectionRows}).
     */
    public void deleteCollection(Long collectionId, String policyType) {
        if (collectionId == null) return;
        HashMap<String, Object> meta = SMPPolicyDataProvider.getInstance().getCollectionMetaData(collectionId);
        Object configId = meta == null ? null : meta.get("configID");
        if (configId != null && ModuleRegistry.get("config." + configId) != null) {
            try {
                ConfigHandlerCore.getConfigHandler((Integer) configId).deleteCollection(collectionId);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "config handler of config " + configId + " failed to delete collection " + collectionId, e);
            }
        }
        deleteCollectionRows(collectionId);
        LOGGER.log(Level.INFO, "{0} collection {1} deleted", new Object[]{policyType, collectionId});
    }

    /**
     * Stand-in helper: deletes a collection's rows on the server's tables (its CFGDataToPolicy mappings, the Collection
     * row with its CfgDataToCollection, FilterToCollection, CollectionRetry, DCUsersCollectionMapping, CollnToCustomerRel
     * rows by cascade, then its Filter rows (with FilterToCustomGroupRel) and ConfigData rows no other collection uses).
     * Harmless when the collection is already gone.
     */
    private void deleteCollectionRows(Long collectionId) {
        List<Long> filters = SMPDB.longs("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ?", collectionId);
        List<Long> configs = SMPDB.longs("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collectionId);
        SMPPolicyDataProvider.getInstance().deleteConfigIDToPolicyMapping(collectionId);
        SMPDB.update("DELETE FROM Collection WHERE COLLECTION_ID = ?", collectionId);
        if (!filters.isEmpty()) {
            SMPDB.update("DELETE FROM Filter WHERE FILTER_ID IN (" + SMPDB.marks(filters.size()) + ")"
                    + " AND NOT EXISTS (SELECT 1 FROM FilterToCollection f WHERE f.FILTER_ID = Filter.FILTER_ID)", filters.toArray());
        }
        if (!configs.isEmpty()) {
            SMPDB.update("DELETE FROM ConfigData WHERE CONFIG_DATA_ID IN (" + SMPDB.marks(configs.size()) + ")"
                    + " AND NOT EXISTS (SELECT 1 FROM CfgDataToCollection x WHERE x.CONFIG_DATA_ID = ConfigData.CONFIG_DATA_ID)", configs.toArray());
        }
    }

    /**
     * Removes the group's deployment of the policy type: the whole collection when the group is its only target,
     * else only the group from its targets. The bean carries the collection id.
     */
    public CreatedWrapperBean deletePolicyCollectionMapping(String groupId, String policyType) throws DCAPIException {
        Long group = Long.valueOf(groupId.trim());
        Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(group, policyType);
        if (collectionId == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "The group has no " + policyType + " deployment");
        }
        List<Long> groups = SMPPolicyDataProvider.getInstance().getGroupIDAssociatedToCollection(collectionId);
        if (groups.size() > 1) {
            SMPDB.update("DELETE FROM FilterToCustomGroupRel WHERE GROUP_RESOURCE_ID = ? AND FILTER_ID IN (SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ?)",
                    group, collectionId);
            SMPDB.update("UPDATE Collection SET MODIFIED_TIME = ? WHERE COLLECTION_ID = ?", System.currentTimeMillis(), collectionId);
            LOGGER.log(Level.INFO, "group {0} removed from the targets of collection {1}", new Object[]{group, collectionId});
        } else {
            deleteCollection(collectionId, policyType);
        }
        CreatedWrapperBean bean = new CreatedWrapperBean();
        bean.setiD(collectionId);
        return bean;
    }

    /** Free edition: deletes the customer's deployments of the config that target any group outside FREE_EDITION_CG_CATEGORIES. */
    public void clearAllCollectionWithoutFreeEditionCGTarget(int configId, Long customerId) {
        String policyType = policyTypeOf(configId);
        if (policyType == null) return;
        List<Long> collections = SMPDB.longs("SELECT DISTINCT c.COLLECTION_ID FROM FilterToCustomGroupRel fg JOIN FilterToCollection fc ON fc.FILTER_ID = fg.FILTER_ID"
                        + " JOIN Collection c ON c.COLLECTION_ID = fc.COLLECTION_ID JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = c.COLLECTION_ID"
                        + " JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID JOIN Policy p ON p.POLICY_ID = cp.POLICY_ID"
                        + " JOIN PolicyToCustomerRel r ON r.POLICY_ID = p.POLICY_ID LEFT JOIN CustomGroup g ON g.RESOURCE_ID = fg.GROUP_RESOURCE_ID"
                        + " WHERE p.POLICY_TYPE = ? AND r.CUSTOMER_ID = ? AND c.IS_DELETED = false"
                        + " AND (g.GROUP_CATEGORY IS NULL OR g.GROUP_CATEGORY NOT IN (" + SMPDB.marks(FREE_EDITION_CG_CATEGORIES.size()) + "))"
                        + " ORDER BY c.COLLECTION_ID",
                SMPDB.args(List.of(policyType, customerId), FREE_EDITION_CG_CATEGORIES.toArray()));
        for (Long collectionId : collections) deleteCollection(collectionId, policyType);
        LOGGER.log(Level.INFO, "free edition: collections {0} of config {1} removed for customer {2}", new Object[]{collections, configId, customerId});
    }

    /** Agent-side meta data files of collections: logged, not built. */
    public void generateMetaData(HashMap metaData, HashMap domainResourceMap, Long customerId, int targetResourceType, String policyType) {
        LOGGER.log(Level.INFO, "{0} meta data for customer {1}, target type {2}, collection meta {3}, domains {4} (not generated by the stand-in)",
                new Object[]{policyType, customerId, targetResourceType, metaData, domainResourceMap == null ? null : new ArrayList<>(domainResourceMap.keySet())});
    }
}
