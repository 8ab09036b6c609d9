/* Stand-in of the server's shared SMP layer: policies, their collections and targets, read and written on the server's tables. */
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.smp.common.util.SMPDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyDataProvider implements ISMPPolicyDataProvider {
    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProvider.class.getName());
    private static final SMPPolicyDataProvider INSTANCE = new SMPPolicyDataProvider();

    /** Collection -> its policies (aliases c, cc, cp, p). */
    static final String COLLECTION_POLICY = " Collection c JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = c.COLLECTION_ID"
            + " JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID JOIN Policy p ON p.POLICY_ID = cp.POLICY_ID ";
    /** Custom group -> its collections (aliases fg, fc, then COLLECTION_POLICY). */
    static final String GROUP_COLLECTION_POLICY = " FilterToCustomGroupRel fg JOIN FilterToCollection fc ON fc.FILTER_ID = fg.FILTER_ID"
            + " JOIN Collection c ON c.COLLECTION_ID = fc.COLLECTION_ID JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = c.COLLECTION_ID"
            + " JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID JOIN Policy p ON p.POLICY_ID = cp.POLICY_ID ";

    public static SMPPolicyDataProvider getInstance() {
        return INSTANCE;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- policies ----

    @Override
    public boolean isPolicyAvailable(List<?> policyIds, String policyType, boolean isTrashed, Object customerId) {
        List<Long> ids = SMPDB.ids(policyIds);
        if (ids.isEmpty()) return false;
        String sql = "SELECT COUNT(DISTINCT p.POLICY_ID) FROM Policy p WHERE p.POLICY_ID IN (" + SMPDB.marks(ids.size()) + ") AND p.POLICY_TYPE = ? AND p.IS_DELETED = ?";
        Object[] args = SMPDB.args(ids, policyType, isTrashed);
        if (customerId instanceof Number) {
            sql += " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = p.POLICY_ID AND r.CUSTOMER_ID = ?)";
            args = SMPDB.args(ids, policyType, isTrashed, SMPDB.toLong(customerId));
        }
        return SMPDB.toLong(SMPDB.value(sql, args)) == ids.size();
    }

    /** The given policies that belong to the current customer, in the given order. */
    @Override
    public List<Long> validatePoliciesPerCustomer(List<?> policyIds) {
        List<Long> ids = SMPDB.ids(policyIds);
        List<Long> valid = new ArrayList<>();
        if (ids.isEmpty()) return valid;
        List<Long> found = SMPDB.longs("SELECT POLICY_ID FROM PolicyToCustomerRel WHERE POLICY_ID IN (" + SMPDB.marks(ids.size()) + ") AND CUSTOMER_ID = ?",
                SMPDB.args(ids, SMPDB.customerId()));
        for (Long id : ids) if (found.contains(id)) valid.add(id);
        return valid;
    }

    /** "name1,name2," in the order of the ids (the caller trims the last comma). */
    @Override
    public StringBuilder getPolicyNames(List<?> policyIds) {
        StringBuilder names = new StringBuilder();
        for (Long id : SMPDB.ids(policyIds)) {
            String name = getPolicyName(id);
            if (name != null) names.append(name).append(',');
        }
        return names;
    }

    @Override
    public String getPolicyName(Object policyId) {
        if (policyId == null) return null;
        return (String) SMPDB.value("SELECT POLICY_NAME FROM Policy WHERE POLICY_ID = ?", SMPDB.toLong(policyId));
    }

    /** One column of the policy row (columnName is a Policy column, e.g. CREATED_BY or STATUS); null when there is no such policy. */
    @Override
    public Object policyDetails(Object policyId, Object customerId, String columnName, String policyType) {
        if (policyId == null || columnName == null || !columnName.matches("[A-Za-z_]+")) return null;
        String sql = "SELECT p." + columnName + " FROM Policy p WHERE p.POLICY_ID = ?";
        List<Object> args = new ArrayList<>();
        args.add(SMPDB.toLong(policyId));
        if (policyType != null) {
            sql += " AND p.POLICY_TYPE = ?";
            args.add(policyType);
        }
        if (customerId != null) {
            sql += " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = p.POLICY_ID AND r.CUSTOMER_ID = ?)";
            args.add(SMPDB.toLong(customerId));
        }
        return SMPDB.value(sql, args.toArray());
    }

    /** AAAUser.FIRST_NAME of the user ("" when the user is unknown). */
    @Override
    public String getAppUserName(Long userId) {
        if (userId == null) return "";
        Object name = SMPDB.value("SELECT FIRST_NAME FROM AAAUser WHERE USER_ID = ?", userId);
        return name == null ? "" : name.toString();
    }

    /** Sets STATUS 2 (published) on a non-trashed policy of the customer. */
    @Override
    public boolean publishPolicy(Long policyId, Long userId, Long customerId) {
        return setStatus(policyId, userId, customerId, 2);
    }

    /** Sets STATUS 5 (declined) on a non-trashed, not published policy of the customer. */
    @Override
    public Boolean declinePolicy(Long policyId, Long userId, Long customerId) {
        return !isPolicyPublished(policyId, null, customerId) && setStatus(policyId, userId, customerId, 5);
    }

    private boolean setStatus(Long policyId, Long userId, Long customerId, int status) {
        int n = SMPDB.update("UPDATE Policy SET STATUS = ?, MODIFIED_BY = ?, MODIFIED_TIME = ? WHERE POLICY_ID = ? AND IS_DELETED = false"
                        + " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = Policy.POLICY_ID AND r.CUSTOMER_ID = ?)",
                status, userId, now(), policyId, customerId);
        LOGGER.log(Level.INFO, "policy {0} status set to {1}: {2}", new Object[]{policyId, status, n > 0});
        return n > 0;
    }

    /** Published (STATUS 2) and not trashed. */
    @Override
    public boolean isPolicyPublished(Long policyId, String policyType) {
        return isPolicyPublished(policyId, policyType, null);
    }

    @Override
    public boolean isPolicyPublished(Object policyId, String policyType, Long customerId) {
        Object status = policyDetails(policyId, customerId, "STATUS", policyType);
        Object deleted = policyDetails(policyId, customerId, "IS_DELETED", policyType);
        return status != null && SMPDB.toInt(status) == 2 && Boolean.FALSE.equals(deleted);
    }

    /** Moves the policies to the trash (IS_DELETED true). */
    @Override
    public boolean trashPolicy(List<?> policyIds) {
        return setDeleted(policyIds, null, true);
    }

    @Override
    public boolean restorePolicy(List<?> policyIds, Long customerId) {
        return setDeleted(policyIds, customerId, false);
    }

    private boolean setDeleted(List<?> policyIds, Long customerId, boolean deleted) {
        List<Long> ids = SMPDB.ids(policyIds);
        if (ids.isEmpty()) return false;
        String sql = "UPDATE Policy SET IS_DELETED = ?, MODIFIED_TIME = ? WHERE POLICY_ID IN (" + SMPDB.marks(ids.size()) + ")";
        List<Object> args = new ArrayList<>(List.of(deleted, now()));
        args.addAll(ids);
        if (customerId != null) {
            sql += " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = Policy.POLICY_ID AND r.CUSTOMER_ID = ?)";
            args.add(customerId);
        }
        int n = SMPDB.update(sql, args.toArray());
        LOGGER.log(Level.INFO, "policies {0} IS_DELETED={1}: {2} rows", new Object[]{ids, deleted, n});
        return n > 0;
    }

    /** Deletes the customer's policies; their child rows go by cascade. */
    @Override
    public boolean deletePolicy(List<?> policyIds, Long customerId) {
        List<Long> ids = SMPDB.ids(policyIds);
        if (ids.isEmpty()) return false;
        int n = SMPDB.update("DELETE FROM Policy WHERE POLICY_ID IN (" + SMPDB.marks(ids.size()) + ")"
                + " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = Policy.POLICY_ID AND r.CUSTOMER_ID = ?)", SMPDB.args(ids, customerId));
        LOGGER.log(Level.INFO, "policies {0} deleted: {1} rows", new Object[]{ids, n});
        return n > 0;
    }

    /**
     * Non-trashed policies of the type and customer, newest change first; search is a case-insensitive part of the name;
     * limit 0 = all. Keys: policyID, policyName, description, policyType, status (Boolean, true = published),
     * policyStatus (Integer STATUS), platformID, policyVersion, createdBy, createdUser, createdTime, modifiedBy,
     * modifiedUser, modifiedTime (absent keys: no value). A List as first argument restricts to those policy ids.
     */
    @Override
    public List<Properties> getAllPolicies(Object policyIds, String policyType, Long customerId, String search, int start, int limit) {
        StringBuilder sql = new StringBuilder("SELECT p.POLICY_ID, p.POLICY_NAME, p.DESCRIPTION, p.POLICY_TYPE, p.STATUS, p.PLATFORM_ID, p.POLICY_VERSION,"
                + " p.CREATED_BY, p.CREATED_TIME, p.MODIFIED_BY, p.MODIFIED_TIME FROM Policy p JOIN PolicyToCustomerRel r ON r.POLICY_ID = p.POLICY_ID"
                + " WHERE r.CUSTOMER_ID = ? AND p.POLICY_TYPE = ? AND p.IS_DELETED = false");
        List<Object> args = new ArrayList<>(List.of(customerId, policyType));
        if (search != null && !search.trim().isEmpty()) {
            sql.append(" AND LOWER(p.POLICY_NAME) LIKE ?");
            args.add("%" + search.trim().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        if (policyIds instanceof List) {
            List<Long> ids = SMPDB.ids((List<?>) policyIds);
            if (ids.isEmpty()) return new ArrayList<>();
            sql.append(" AND p.POLICY_ID IN (").append(SMPDB.marks(ids.size())).append(")");
            args.addAll(ids);
        }
        sql.append(" ORDER BY p.MODIFIED_TIME DESC NULLS LAST, p.POLICY_ID DESC");
        if (limit > 0) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(limit);
            args.add(Math.max(start, 0));
        }
        List<Properties> policies = new ArrayList<>();
        for (Object[] row : SMPDB.rows(sql.toString(), args.toArray())) {
            Properties prop = new Properties();
            put(prop, "policyID", SMPDB.toLong(row[0]));
            put(prop, "policyName", row[1]);
            put(prop, "description", row[2]);
            put(prop, "policyType", row[3]);
            put(prop, "status", row[4] != null && SMPDB.toInt(row[4]) == 2);
            put(prop, "policyStatus", row[4]);
            put(prop, "platformID", row[5]);
            put(prop, "policyVersion", row[6]);
            put(prop, "createdBy", row[7]);
            put(prop, "createdUser", row[7] == null ? null : getAppUserName(SMPDB.toLong(row[7])));
            put(prop, "createdTime", row[8]);
            put(prop, "modifiedBy", row[9]);
            put(prop, "modifiedUser", row[9] == null ? null : getAppUserName(SMPDB.toLong(row[9])));
            put(prop, "modifiedTime", row[10]);
            policies.add(prop);
        }
        return policies;
    }

    private static void put(Properties prop, String key, Object value) {
        if (value != null) prop.put(key, value);
    }

    @Override
    public Long getPolicyCustomerId(Long policyId) {
        return SMPDB.toLong(SMPDB.value("SELECT CUSTOMER_ID FROM PolicyToCustomerRel WHERE POLICY_ID = ? ORDER BY CUSTOMER_ID", policyId));
    }

    @Override
    public void setMetaFileForPolicy(Long policyId, String metaFile) {
        SMPDB.update("UPDATE Policy SET POLICY_META_FILE = ? WHERE POLICY_ID = ?", metaFile, policyId);
    }

    /** Published, non-trashed policies of the type and customer (Policy rows: id, name, version, meta file, times). */
    @Override
    public DataObject getPolicyMetaData(String policyType, Long customerId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Policy"));
        sq.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, 0)
                .and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0))
                .and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0))
                .and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, 0));
        sq.setCriteria(criteria);
        for (String col : new String[]{"POLICY_ID", "POLICY_NAME", "POLICY_TYPE", "POLICY_VERSION", "POLICY_META_FILE", "MODIFIED_TIME"}) {
            sq.addSelectColumn(Column.getColumn("Policy", col));
        }
        return get(sq);
    }

    private static DataObject get(SelectQuery sq) {
        try {
            return DataAccess.get(sq);
        } catch (Exception e) {
            throw new IllegalStateException("query failed", e);
        }
    }

    @Override
    public boolean isSecurityManagedResource(Long resourceId) {
        return SMPDB.value("SELECT RESOURCE_ID FROM SecurityManagedResource WHERE RESOURCE_ID = ?", resourceId) != null;
    }

    // ---- collections and targets ----

    /**
     * The live collections of the policies. With isTrash, a collection maps to true (delete it) when the given policies
     * are all its live policies, else false (keep and republish); without isTrash every value is false.
     */
    @Override
    public HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<?> policyIds, boolean isTrash) {
        HashMap<Long, Boolean> map = new LinkedHashMap<>();
        List<Long> ids = SMPDB.ids(policyIds);
        if (ids.isEmpty()) return map;
        String in = SMPDB.marks(ids.size());
        for (Long collectionId : SMPDB.longs("SELECT DISTINCT c.COLLECTION_ID FROM" + COLLECTION_POLICY + "WHERE p.POLICY_ID IN (" + in + ") AND c.IS_DELETED = false ORDER BY c.COLLECTION_ID", ids.toArray())) {
            boolean delete = false;
            if (isTrash) {
                Object others = SMPDB.value("SELECT COUNT(*) FROM" + COLLECTION_POLICY + "WHERE c.COLLECTION_ID = ? AND p.IS_DELETED = false AND p.POLICY_ID NOT IN (" + in + ")",
                        SMPDB.args(List.of(collectionId), ids.toArray()));
                delete = SMPDB.toLong(others) == 0;
            }
            map.put(collectionId, delete);
        }
        return map;
    }

    /** The live collection of the type that targets the custom group, or null. */
    @Override
    public Long getCollectionIDAssociatedToGroup(Long groupId, String policyType) {
        return getCollectionIDAssociatedToGroup(groupId, null, policyType);
    }

    @Override
    public Long getCollectionIDAssociatedToGroup(Long groupId, Long customerId, String policyType) {
        String sql = "SELECT c.COLLECTION_ID FROM" + GROUP_COLLECTION_POLICY + "WHERE fg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ? AND c.IS_DELETED = false";
        Object[] args = {groupId, policyType};
        if (customerId != null) {
            sql += " AND EXISTS (SELECT 1 FROM PolicyToCustomerRel r WHERE r.POLICY_ID = p.POLICY_ID AND r.CUSTOMER_ID = ?)";
            args = new Object[]{groupId, policyType, customerId};
        }
        return SMPDB.toLong(SMPDB.value(sql + " ORDER BY c.COLLECTION_ID LIMIT 1", args));
    }

    /** Custom groups targeted by the collection. */
    @Override
    public List<Long> getGroupIDAssociatedToCollection(Long collectionId) {
        return SMPDB.longs("SELECT fg.GROUP_RESOURCE_ID FROM FilterToCollection fc JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
                + " WHERE fc.COLLECTION_ID = ? ORDER BY fg.GROUP_RESOURCE_ID", collectionId);
    }

    /** Custom groups the policy is deployed to through live collections (a new, changeable list). */
    @Override
    public List<Long> getCustomGroupIDAssociatedToPolicy(Long policyId, String policyType) {
        return SMPDB.longs("SELECT fg.GROUP_RESOURCE_ID FROM" + GROUP_COLLECTION_POLICY + "WHERE p.POLICY_ID = ? AND p.POLICY_TYPE = ? AND c.IS_DELETED = false ORDER BY fg.GROUP_RESOURCE_ID",
                policyId, policyType);
    }

    /** Live collections of the type and customer that target dynamic custom groups (GROUP_CATEGORY 2): maps with COLLECTION_ID, GROUP_RESOURCE_ID, POLICY_ID. */
    @Override
    public List<HashMap<String, Object>> getCollectionIDsForDynamicCGs(Long customerId, String policyType) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (Object[] row : SMPDB.rows("SELECT DISTINCT c.COLLECTION_ID, fg.GROUP_RESOURCE_ID, p.POLICY_ID FROM" + GROUP_COLLECTION_POLICY
                + " JOIN CustomGroup g ON g.RESOURCE_ID = fg.GROUP_RESOURCE_ID JOIN PolicyToCustomerRel r ON r.POLICY_ID = p.POLICY_ID"
                + " WHERE g.GROUP_CATEGORY = 2 AND p.POLICY_TYPE = ? AND r.CUSTOMER_ID = ? AND c.IS_DELETED = false ORDER BY c.COLLECTION_ID", policyType, customerId)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("COLLECTION_ID", SMPDB.toLong(row[0]));
            map.put("GROUP_RESOURCE_ID", SMPDB.toLong(row[1]));
            map.put("POLICY_ID", SMPDB.toLong(row[2]));
            list.add(map);
        }
        return list;
    }

    /**
     * Meta data of a collection: collectionId, customerId, platFormID, targetType (1 for a "Computer"
     * configuration, else 2), applyType 2, configID (from ConfigData when present, else 1020); null when there is no collection.
     */
    @Override
    public HashMap<String, Object> getCollectionMetaData(Long collectionId) {
        List<Object[]> rows = SMPDB.rows("SELECT PLATFORM_ID, CONFIG_TYPE FROM Collection WHERE COLLECTION_ID = ?", collectionId);
        if (rows.isEmpty()) return null;
        Object platform = rows.get(0)[0];
        Object configId = SMPDB.value("SELECT cd.CONFIG_ID FROM CfgDataToCollection cc JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID WHERE cc.COLLECTION_ID = ? ORDER BY cd.CONFIG_DATA_ID LIMIT 1", collectionId);
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("collectionId", collectionId);
        Long customerId = getCustomerIDFromCollection(collectionId);
        if (customerId != null) meta.put("customerId", customerId);
        meta.put("platFormID", platform == null ? 1 : SMPDB.toInt(platform));
        meta.put("targetType", "Computer".equalsIgnoreCase((String) rows.get(0)[1]) ? 1 : 2);
        meta.put("applyType", 2);
        meta.put("configID", configId == null ? 1020 : SMPDB.toInt(configId));
        return meta;
    }

    /**
     * The live collections of the customer (of the policy type of configId, BitLocker for 1020) whose target groups have
     * members in the domain: rows of Collection, Policy and the member Resource rows.
     */
    @Override
    public DataObject getCollectionMetaData(Long customerId, String domainName, Integer targetType, Integer applyType, Integer platformId, Integer configId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
        sq.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0))
                .and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), false, 0))
                .and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0));
        if (configId != null && configId == 1020) {
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0));
        }
        if (platformId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), platformId, 0));
        }
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));
        sq.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        sq.addSelectColumn(Column.getColumn("Policy", "POLICY_META_FILE"));
        sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("Resource", "NAME"));
        sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        return get(sq);
    }

    /** CollnToCustomerRel.CUSTOMER_ID, else the customer of the collection's policy. */
    @Override
    public Long getCustomerIDFromCollection(Long collectionId) {
        Object customer = SMPDB.value("SELECT CUSTOMER_ID FROM CollnToCustomerRel WHERE COLLECTION_ID = ?", collectionId);
        if (customer == null) {
            customer = SMPDB.value("SELECT r.CUSTOMER_ID FROM" + COLLECTION_POLICY + "JOIN PolicyToCustomerRel r ON r.POLICY_ID = p.POLICY_ID WHERE c.COLLECTION_ID = ? ORDER BY r.CUSTOMER_ID LIMIT 1", collectionId);
        }
        return SMPDB.toLong(customer);
    }

    /** Domain -> computers of the targets (custom groups' members, all managed computers for category 10, computers themselves). */
    @Override
    public HashMap<String, List<Long>> getDomainNameResourceMap(List<?> resourceIds) {
        return getDomainNameResourceMap(null, resourceIds, new HashMap<>());
    }

    @Override
    public HashMap<String, List<Long>> getDomainNameResourceMap(Long customerId, List<?> resourceIds, HashMap<String, List<Long>> domainResourceMap) {
        HashMap<String, List<Long>> map = domainResourceMap == null ? new HashMap<>() : domainResourceMap;
        List<Long> ids = SMPDB.ids(resourceIds);
        if (ids.isEmpty()) return map;
        String in = SMPDB.marks(ids.size());
        String customer = customerId == null ? "" : " AND r.CUSTOMER_ID = ?";
        Object[] args = customerId == null ? ids.toArray() : SMPDB.args(ids, customerId);
        String sql = "SELECT r.DOMAIN_NETBIOS_NAME, r.RESOURCE_ID FROM CustomGroupMemberRel m JOIN Resource r ON r.RESOURCE_ID = m.MEMBER_RESOURCE_ID"
                + " WHERE m.GROUP_RESOURCE_ID IN (" + in + ")" + customer
                + " UNION SELECT r.DOMAIN_NETBIOS_NAME, r.RESOURCE_ID FROM CustomGroup g JOIN Resource gr ON gr.RESOURCE_ID = g.RESOURCE_ID"
                + " JOIN Resource r ON r.CUSTOMER_ID = gr.CUSTOMER_ID JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE g.GROUP_CATEGORY = 10 AND g.RESOURCE_ID IN (" + in + ")" + customer
                + " UNION SELECT r.DOMAIN_NETBIOS_NAME, r.RESOURCE_ID FROM Resource r WHERE r.RESOURCE_TYPE = 1 AND r.RESOURCE_ID IN (" + in + ")" + customer
                + " ORDER BY 1, 2";
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < 3; i++) all.addAll(List.of(args));
        for (Object[] row : SMPDB.rows(sql, all.toArray())) {
            if (row[0] == null) continue;
            List<Long> list = map.computeIfAbsent(row[0].toString(), k -> new ArrayList<>());
            Long id = SMPDB.toLong(row[1]);
            if (!list.contains(id)) list.add(id);
        }
        return map;
    }

    /** Policy joined down to the custom groups it is deployed to (Policy, CFGDataToPolicy, CfgDataToCollection, Collection (live), FilterToCollection, FilterToCustomGroupRel). */
    @Override
    public SelectQuery getPolicyCustomGroupAssociationQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Policy"));
        sq.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CfgDataToCollection", "Collection", liveCollection("CfgDataToCollection"), Join.INNER_JOIN));
        sq.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        return sq;
    }

    /** Adds to a query that holds FilterToCustomGroupRel the joins up to Policy. */
    @Override
    public SelectQuery getPolicyCustomGroupAssociationQuery(SelectQuery selectQuery) {
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "Collection", liveCollection("FilterToCollection"), Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    private static Criteria liveCollection(String fromTable) {
        return new Criteria(Column.getColumn(fromTable, "COLLECTION_ID"), Column.getColumn("Collection", "COLLECTION_ID"), 0)
                .and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), false, 0));
    }

    /** Removes the policy mappings (CFGDataToPolicy) of the collection's configurations. */
    @Override
    public void deleteConfigIDToPolicyMapping(Long collectionId) {
        int n = SMPDB.update("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID IN (SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?)", collectionId);
        LOGGER.log(Level.INFO, "collection {0}: {1} policy mappings deleted", new Object[]{collectionId, n});
    }
}
