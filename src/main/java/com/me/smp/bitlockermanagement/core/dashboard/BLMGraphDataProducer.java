/*
 * Produces counts and chart entries for a BitLocker dashboard. It builds SelectQuery objects over
 * managed-computer, policy, TPM and drive-status tables, runs them through RelationalAPI or the
 * persistence layer, and turns the results into GraphEntry lists. Most query methods join
 * ManagedComputer, Resource and SecurityManagedResource and filter by customer when the ID is
 * above zero. They also limit rows to the technician's UserResourceMapping entries unless the
 * technician has the All_Managed_Computer role or an isMeTrack flag skips that check. Graph
 * methods read custId and techId from Properties, combine the lower-level counts and drop
 * zero-valued slices.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;
import com.me.smp.bitlockermanagement.core.utils.IBitLockerDataProvider;
import com.me.smp.common.dashboard.SMPGraphUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, so every method works only from its arguments, the static logger and
 * the database connections it opens itself.
 */
public class BLMGraphDataProducer {
    private static Logger logger = Logger.getLogger("DashboardLogger");
    /**
     * Text placed before the method name in each log message written by this class.
     */
    private static String sourceClass = BLMCountDataProducer.class.getName();
    /**
     * Created lazily by getInstance and reused afterwards, and the private constructor keeps other
     * classes from calling new.
     */
    private static BLMGraphDataProducer blmGraphDataProducer = null;

    private BLMGraphDataProducer() {
    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BLMGraphDataProducer getInstance() {
        if (blmGraphDataProducer == null) {
            blmGraphDataProducer = new BLMGraphDataProducer();
        }
        return blmGraphDataProducer;
    }
    /**
     * Shortcut for the member-level variant, which getMachineWithPolicy uses to reach individual
     * computers.
     */
    private SelectQuery getResourceToPolicyRelSelectQuery(){
        return getResourceToPolicyRelSelectQuery(false);
    }
    private SelectQuery getResourceToPolicyRelSelectQuery(boolean isAllCompCG) {
        String sourceMethod = "getResourceToPolicyRelSelectQuery";
        logger.finest(sourceClass + " : " + sourceMethod + "::All Computer CG "+isAllCompCG);
        // Starts from Policy and follows inner joins through configuration data, collections and
        // filters to the custom groups a policy targets, so a policy missing any link in this
        // chain produces no rows.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
        query.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // With isAllCompCG false the chain continues to each member computer and its Resource and
        // SecurityManagedResource rows, so each row is one policy-member pair and Resource columns
        // describe the computer.
        if(!isAllCompCG) {
            query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        } else{
            query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }

        // No select columns or criteria are set here, and each caller adds its own before running
        // the query.
        return query;
    }

    /**
     * Matches Policy rows of type BitLocker with STATUS 2 and IS_DELETED false; both callers of
     * the policy-chain query share it, so they agree on which policies count.
     */
    private Criteria getActiveBitLockerPolicyCriteria() {
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, 0));
        return criteria;
    }

    /**
     * Calls the public overload with isMeTrack false, so technician scoping applies.
     */
    private List<Long> getMachineWithPolicy(Long customerId,Long techId) {
        return getMachineWithPolicy(customerId,techId,false);
    }
    /**
     * Returns distinct resource IDs of managed computers with RESOURCE_TYPE 1 that belong to a
     * custom group targeted by an active BitLocker policy. On a query or SQL failure the error is
     * logged and the list gathered so far, usually empty, is returned instead of an exception.
     */
    public List<Long> getMachineWithPolicy(Long customerId,Long techId, boolean isMeTrack) {
        String sourceMethod = "getMachineWithPolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        List<Long> resourceWithPolicyList = new ArrayList<>();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = getResourceToPolicyRelSelectQuery();
            Criteria criteria = getActiveBitLockerPolicyCriteria();
            // These criteria name ManagedComputer and Resource, which exist in this query only
            // because the member-level chain was requested above.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(1), 0));
            // A null, zero or negative customerId adds no customer filter, so computers of every
            // customer are included.
            if (customerId != null && customerId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            // With isMeTrack true the role lookup is never made because of short-circuit
            // evaluation; otherwise a technician without the All_Managed_Computer role sees only
            // computers mapped to their login through UserResourceMapping.
            if (!isMeTrack&&!DMUserHandler.isUserInRole(techId, "All_Managed_Computer")){
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                query.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // DISTINCT is needed because a computer in several targeted groups, or targeted by
            // several policies, appears once per matching chain.
            query.setDistinct(true);
            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            while (ds.next()) {
                // The cast requires the driver to return RESOURCE_ID as a Long.
                resourceWithPolicyList.add((Long) ds.getValue("RESOURCE_ID"));
            }

        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the list to machine with policy:", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the list to machine with policy", ex);
            }
        }

        return resourceWithPolicyList;
    }
    /**
     * Calls the public overload with isMeTrack false, so technician scoping applies.
     */
    private List<Long> getAllMachineWithPolicy(Long customerId,Long techId){
        return getAllMachineWithPolicy(customerId,techId,false);
    }
    /**
     * Returns distinct resource IDs of all in-scope managed computers with RESOURCE_TYPE 1, with
     * no policy condition. getCompWithOrWithoutPolicy uses this list as the with-policy set when
     * getAllMachineWithPolicy(Long) finds a targeted group.
     */
    public List<Long> getAllMachineWithPolicy(Long customerId,Long techId,boolean isMeTrack){
        String sourceMethod = "getAllMachineWithPolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        List<Long> resourceWithPolicyList = new ArrayList<>();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(1), 0));
            // Customer and technician scoping match getMachineWithPolicy, so the lists from the
            // two methods can stand in for each other in getCompWithOrWithoutPolicy.
            if (customerId != null && customerId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            if (!isMeTrack&&!DMUserHandler.isUserInRole(techId, "All_Managed_Computer")){
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                query.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // DISTINCT keeps each resource ID once even if the joins yield several rows for it.
            query.setDistinct(true);
            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            while (ds.next()) {
                resourceWithPolicyList.add((Long) ds.getValue("RESOURCE_ID"));
            }

        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the list to machine with policy:", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the list to machine with policy", ex);
            }
        }

        return resourceWithPolicyList;


    }
    /**
     * Calls the public overload with isMeTrack false, so technician scoping applies.
     */
    private Long getMachineCountWithoutPolicy(Long customerId,Long techId,List machineIds){
        return getMachineCountWithoutPolicy(customerId,techId,machineIds,false);
    }
    /**
     * Counts distinct in-scope managed computers, applying a RESOURCE_ID criterion built from
     * machineIds, the list produced by getMachineWithPolicy or getAllMachineWithPolicy. It returns
     * 0 when the query fails or yields no value. A null machineIds throws NullPointerException at
     * toArray, which is not one of the caught exceptions.
     */
    public Long getMachineCountWithoutPolicy(Long customerId,Long techId,List machineIds,boolean isMeTrack){
        String sourceMethod = "getMachineCountWithoutPolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        Long count = 0L;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery superQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            superQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            superQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Every ID from machineIds goes into this one criterion as an array, and the remaining
            // conditions are ANDed onto it.
            Criteria mainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), machineIds.toArray(), 9);
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0));
            if (customerId != null && customerId > 0) {
                mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            if(!isMeTrack&&!DMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                superQuery.addJoin(userMapJoin);
                mainCriteria = mainCriteria.and(loginCrit);
            }
            superQuery.setCriteria(mainCriteria);
            // Only a COUNT(DISTINCT RESOURCE_ID) column is selected and no group-by is set, so the
            // result is a single row.
            superQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").distinct().count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(superQuery, conn);
            while (ds.next()) {
                // Column 1 is that count; converting through toString and parseLong accepts
                // whichever numeric type the driver returns, and a null value leaves count at 0.
                Object value = ds.getValue(1);
                if (value != null) {
                    count = Long.parseLong(value.toString());
                }
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the Count to machine without policy:", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the Count to machine without policy", ex);
            }
        }
        return count;
    }

    /**
     * Looks for a custom group with GROUP_CATEGORY 10 and GROUP_TYPE 1 that an active BitLocker
     * policy targets and returns that group's resource ID. It returns -1 when no group matches or
     * any exception occurs, and its caller only checks whether the result is above 0.
     */
    public Long getAllMachineWithPolicy(Long customerId){
        String sourceMethod = "getMachineWithPolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        Long groupID = -1L;
        try {
            // The group-level chain is used, so Resource here is the group's own row and not a
            // computer, and no technician scoping is added.
            SelectQuery query = getResourceToPolicyRelSelectQuery(true);
            Criteria criteria = getActiveBitLockerPolicyCriteria();
            if (customerId != null && customerId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(10), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // This method loads a DataObject through the persistence layer instead of a DataSet,
            // so no connection is opened or closed here.
            DataObject dataObject = BLMSyMUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                // getRow returns only the first Resource row; the query sets no order, but any
                // positive ID gives the caller the same outcome.
                Row resourceRow = dataObject.getRow("Resource");
                if (resourceRow != null) {
                    groupID = (Long) resourceRow.get("RESOURCE_ID");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the all computer with policy:", ex);
        }
        return groupID;

    }

    /**
     * Picks one count from the map built by the three-argument overload: tpmAvailability 0 reads
     * key 0, 1 reads key 1 and 2 reads key 3. Example: sums of 7 available, 2 unavailable and 4
     * unknown with tpmAvailability 2 return 2. Any other value returns 0, and a null
     * tpmAvailability throws NullPointerException when the switch unboxes it.
     */
    public Long getCompWithOrWithoutTPM(Long customerId,Long techId,Integer tpmAvailability,boolean isMETrack) {
        long count = 0L;
        
        HashMap<Integer, Long> tpmDetails = getCompWithOrWithoutTPM(customerId, techId, isMETrack);
        switch (tpmAvailability) {
            case 0: //unknown
                // getOrDefault covers the empty map that the overload returns when its query
                // fails.
                count = tpmDetails.getOrDefault(0, 0L);
                break;
            case 1: //available
                count = tpmDetails.getOrDefault(1, 0L);
                break;
            case 2: //unavailable
                count = tpmDetails.getOrDefault(3, 0L);
                break;
        }
        return count;
    }
    
    /**
     * Runs one aggregate query over in-scope managed Windows computers and returns three counts:
     * key 1 for TPM_STATUS 1 or 2, key 3 for TPM_STATUS 3, and key 0 for TPM_STATUS 0 or no value.
     * The map stays empty when the query fails.
     */
    public HashMap getCompWithOrWithoutTPM(Long customerId, Long techId, Boolean isMETrack) {
        String methodName = "getCompWithOrWithoutTPM";
        logger.logp(Level.INFO, sourceClass, methodName, "invoked");
        Long count = 0L;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Criteria mainCriteria = null;
        HashMap<Integer, Long> tpmDetails = new HashMap<Integer, Long>();
        try {
            SelectQuery superQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            superQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            superQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            superQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The LEFT JOIN keeps computers that have no BLMResourceDetailsExt row; their
            // TPM_STATUS reads as null, so they fall into the unknown sum.
            superQuery.addJoin(new Join("Resource", "BLMResourceDetailsExt", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            mainCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            if (customerId != null && customerId > 0) {
                mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }

            // Each CaseExpression yields 1 when its condition holds, and summing it over all rows
            // counts the matching computers without a group-by. Example: statuses 1, 2, 3 and 0
            // plus one computer with no row give available 2, unavailable 1 and unknown 2.
            CaseExpression tpmAvailExp = new CaseExpression("tpm_Avail_Sum");
            Criteria tpmAvailCriteria = ( new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(1), 0)
                            .or(new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(2), 0))
            );
            tpmAvailExp.addWhen(tpmAvailCriteria, 1);
            Column tpm_AvailCol = tpmAvailExp.summation();
            tpm_AvailCol.setColumnAlias("tpm_Avail_Sum");
            CaseExpression tpmUnAvailExp = new CaseExpression("tpm_UnAvail_Sum");
            tpmUnAvailExp.addWhen(new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(3), 0), 1);
            Column tpm_UnAvailCol = tpmUnAvailExp.summation();
            tpm_UnAvailCol.setColumnAlias("tpm_UnAvail_Sum");
            CaseExpression tpmUnknownExp = new CaseExpression("tpm_Unknown_Sum");
            Criteria tpmUnknownCriteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(0), 0).or(
                    new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), null, 0));
            tpmUnknownExp.addWhen(tpmUnknownCriteria, 1);
            Column tpm_UnknownCol = tpmUnknownExp.summation();
            tpm_UnknownCol.setColumnAlias("tpm_Unknown_Sum");
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));
            if (!isMETrack && !DMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"} , 
                        new String[]{"RESOURCE_ID"} , Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                superQuery.addJoin(userMapJoin);
                mainCriteria = mainCriteria.and(loginCrit);
            }
            superQuery.setCriteria(mainCriteria);
            superQuery.addSelectColumn(tpm_AvailCol);
            superQuery.addSelectColumn(tpm_UnAvailCol);
            superQuery.addSelectColumn(tpm_UnknownCol);
            conn = relApi.getConnection();
            ds = relApi.executeQuery(superQuery, conn);
            // An aggregate query with no group-by still returns one row when no computer matches;
            // its sums are then null and are stored as 0.
            if (ds.next()) {
                // Keys 1, 3 and 0 are the ones read by the overload above and by
                // getCompWithOrWithoutTPM(Properties), so they have to stay in step with both.
                tpmDetails.put(1, ds.getValue("tpm_Avail_Sum") != null ? Long.parseLong(ds.getValue("tpm_Avail_Sum").toString()) : 0);
                tpmDetails.put(3, ds.getValue("tpm_UnAvail_Sum") != null ? Long.parseLong(ds.getValue("tpm_UnAvail_Sum").toString()) : 0);
                tpmDetails.put(0, ds.getValue("tpm_Unknown_Sum") != null ? Long.parseLong(ds.getValue("tpm_Unknown_Sum").toString()) : 0);
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.logp(Level.SEVERE, sourceClass, methodName, "Unable to fetch the Count to machine with/without/unknown TPM" , ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.logp(Level.SEVERE, sourceClass, methodName, "Unable to fetch the Count to machine with/without/unknown TPM", ex);
            }
        }
        return tpmDetails;
    }

    /**
     * Derives the without-policy count as the scoped total from
     * BitLockerDataProvider.getAllComputerCount minus withPolicyCount, floored at zero. Example:
     * 120 total and 30 with policy give 90, while 40 total and 45 with policy give -5, which is
     * returned as 0.
     */
    public Long getCompWithOutPolicyCount(Long customerId,Long techId,Long withPolicyCount) {
        String sourceMethod = "getDeployWithOrWithOutPolicyCount";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        Long computerCount=0L;
        IBitLockerDataProvider bitLockerDataProvider=BitLockerDataProvider.getInstance();
        Long totalComputerCount =bitLockerDataProvider.getAllComputerCount(customerId,techId);
        computerCount=totalComputerCount-withPolicyCount;
        return computerCount>0?computerCount:0;
    }

    /**
     * Counts BitLockerDrive rows with VOLUME_TYPE 0 for each available KPT_ID on the customer's
     * managed computers and names each slice with BitLockerBeanUtil.getKeyProtectorType. It
     * returns null on failure or when no rows match. properties must hold custId and a Long
     * techId.
     */
    public LinkedList<GraphEntry> getAvailableKeyProtectorGraphEntries(Properties properties) {
        String sourceMethod = "getAvailableKeyProtectorGraphEntries";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        GraphEntry graphEntry = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("BLMAvailableKeyProtector"));
        query.addJoin(new Join("BLMAvailableKeyProtector", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(query);
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), properties.get("custId"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("BitLockerStatus", "VOLUME_TYPE"), Integer.valueOf(0), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("BLMAvailableKeyProtector", "KPT_ID"), Integer.valueOf(3), 1));

        // There is no isMeTrack switch here, so the role check always runs for techId.
        if (!DMUserHandler.isUserInRole((Long)properties.get("techId"), "All_Managed_Computer")){
            Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), properties.get("techId"), 0);
            criteria = criteria.and(loginCrit);
            query.addJoin(userMapJoin);
        }

        query.setCriteria(criteria);
        Column availableKptId = Column.getColumn("BLMAvailableKeyProtector", "KPT_ID");
        query.addSelectColumn(availableKptId);
        // The COUNT over BitLockerDrive.RESOURCE_ID is not DISTINCT, so a computer with several
        // matching drives adds one to the count per drive.
        Column resourceCountCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID").count();
        resourceCountCol.setColumnAlias("RESOURCE_COUNT");
        query.addSelectColumn(resourceCountCol);
        List list = new ArrayList();
        list.add(availableKptId);
        // Grouping by KPT_ID gives one row per protector type, with the type in column 1 and its
        // count in column 2.
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try{
            conn = relApi.getConnection();
            dataSet = relApi.executeQuery(query, conn);
            // Colors come from SMPGraphUtil's color map starting at index 3 and advancing by one
            // per slice, so the row order from the database decides each slice's color.
            int index = 3;
            while (dataSet != null && dataSet.next()){
                graphEntry = new GraphEntry();
                Integer availableKPTid = (Integer) dataSet.getValue(1);
                String availableKPTName = BitLockerBeanUtil.getInstance().getKeyProtectorType(availableKPTid);
                // The casts assume the driver returns both KPT_ID and the count as Integer; any
                // other type throws, and the catch below turns that into a null result.
                Long resourceCount = new Long((Integer) dataSet.getValue(2));
                graphEntry.setLabel(availableKPTName);
                graphEntry.setName(availableKPTName);
                graphEntry.setValue(resourceCount);
                graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(index++));

                graphEntries.add(graphEntry);
            }

        } catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while fetching the linkedlist<graphentry> ", ex);
            // On any exception the partial list is discarded and null is returned.
            graphEntries = null;
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the Count :", ex);
            }
        }

        // Callers receive null rather than an empty list when no slice was built.
        if(graphEntries != null && graphEntries.isEmpty()) {
            graphEntries = null;
        }

        return graphEntries;

    }

    /**
     * Counts BitLockerDrive rows per ENCRYPTION_METHOD on the customer's managed computers, after
     * BitLockerDataProvider.getBitLockerInstalledAndAvailableQuery adjusts the query. Each group
     * becomes a slice named through BitLockerBeanUtil.getEncryptionMethod. It returns null on
     * failure or when no group is found.
     */
    public LinkedList<GraphEntry> getEncryptionMethodGraphEntries (Properties properties){
        String sourceMethod = "getEncryptionMethodGraphEntries";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        GraphEntry graphEntry = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
        query.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(query, true);
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), properties.get("custId"), 0));
        if (!DMUserHandler.isUserInRole((Long)properties.get("techId"), "All_Managed_Computer")){
            Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), properties.get("techId"), 0);
            criteria = criteria.and(loginCrit);
            query.addJoin(userMapJoin);
        }
        query.setCriteria(criteria);
        Column encMethodId = Column.getColumn("BitLockerStatus", "ENCRYPTION_METHOD");
        query.addSelectColumn(encMethodId);
        Column resourceCountCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID").count();
        resourceCountCol.setColumnAlias("RESOURCE_COUNT");
        query.addSelectColumn(resourceCountCol);
        List list = new ArrayList();
        list.add(encMethodId);
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try{
            conn = relApi.getConnection();
            dataSet = relApi.executeQuery(query, conn);
            // Colors start at index 1 of the color map here, while the key protector chart starts
            // at 3.
            int index = 1;
            while (dataSet !=null && dataSet.next()){
                graphEntry = new GraphEntry();
                Integer encId = (Integer) dataSet.getValue(1);
                String encMethod = BitLockerBeanUtil.getInstance().getEncryptionMethod(encId);
                Long resourceCount = new Long((Integer) dataSet.getValue(2));
                graphEntry.setLabel(encMethod);
                graphEntry.setName(encMethod);
                graphEntry.setValue(resourceCount);
                graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(index++));
                // The raw encryption method ID goes into the report link, so the drill-down
                // filters on the same value that was grouped.
                graphEntry.setActionLink("#/uems/bitlocker/reports/bitlocker?encryptionMethod="+encId);
                graphEntries.add(graphEntry);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while fetching the linkedlist<graphentry> :", ex);
            graphEntries = null;
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Unable to fetch the Count :", ex);
            }
        }

        if(graphEntries != null && graphEntries.isEmpty()) {
            graphEntries = null;
        }

        return graphEntries;

    }

    /**
     * Builds the with-policy and without-policy slices. If getAllMachineWithPolicy(Long) finds a
     * targeted group, every in-scope managed computer counts as having a policy; otherwise only
     * members of targeted groups count. The without-policy value comes from
     * getMachineCountWithoutPolicy with that same ID list.
     */
    public LinkedList<GraphEntry> getCompWithOrWithoutPolicy(Properties properties) {
        String sourceMethod = "getCompWithOrWithoutPolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        GraphEntry graphEntry = null;
        Long customerId = 0L;
        Long techId = 0L;
        List<Long> machineIds = null;
        try {
            customerId = (Long) properties.get("custId");
            techId = (Long) properties.get("techId");
            // Example: a returned group ID of 5000 switches to the full managed-computer list,
            // while -1 falls back to group membership.
            if(getAllMachineWithPolicy(customerId)>0){
                machineIds=getAllMachineWithPolicy(customerId,techId);
            } else{
                 machineIds = getMachineWithPolicy(customerId,techId);
            }
            graphEntry = new GraphEntry();
            graphEntry.setName("computer_with_policy");
            graphEntry.setLabel(I18N.getMsg("blm.computer_with_policy", new Object[0]));
            graphEntry.setColor("60bd68");
            // Both possible lists are distinct, so the list size counts each computer once.
            graphEntry.setValue((long) machineIds.size());
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?managedComputers=withPolicy");
            // Zero-valued slices are left out, and if both are zero the method returns null below.
            if (graphEntry.getValue() != 0L) {
                graphEntries.add(graphEntry);
            }

            graphEntry = new GraphEntry();
            graphEntry.setName("computer_without_policy");
            graphEntry.setLabel(I18N.getMsg("blm.computer_without_policy", new Object[0]));
            graphEntry.setColor("00c6e4");
            // Passing machineIds ties this count to the exact set counted in the first slice.
            graphEntry.setValue(getMachineCountWithoutPolicy(customerId,techId,machineIds));
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?managedComputers=withOutPolicy");
            if (graphEntry.getValue() != 0L) {
                graphEntries.add(graphEntry);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while fetching the linkedlist<graphentry> :", e);
            // A failure in any step, including a ClassCastException from reading custId or techId,
            // returns null for the whole chart.
            graphEntries = null;
        }

        if (graphEntries != null && graphEntries.isEmpty()) {

            graphEntries = null;

        }

        return graphEntries;
    }

    /**
     * Builds the same two slices as getCompWithOrWithoutPolicy. The with-policy count comes from
     * BitLockerDataProvider.getComputerCountWithPolicy, and the without-policy count is the scoped
     * total minus that value, computed through getCompWithOutPolicyCount.
     */
    public LinkedList<GraphEntry> getDeployedCompWithOrWithoutPolicy(Properties properties) {

        String sourceMethod = "getDeployedCompWithOrWithoutPolicy";

        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");

        LinkedList<GraphEntry> graphEntries = new LinkedList<>();

        GraphEntry graphEntry = null;

        Long customerId = 0L;
        Long techId = 0L;

        Long withPolicyCount=0L;


        try {
            customerId = (Long) properties.get("custId");
            techId = (Long) properties.get("techId");

            // This count is fetched once and reused for both slices, so the two values add up to
            // the scoped total whenever the total is not smaller than it.
            withPolicyCount=BitLockerDataProvider.getInstance().getComputerCountWithPolicy(customerId,techId);

            graphEntry = new GraphEntry();
            graphEntry.setName("computer_with_policy");
            graphEntry.setLabel(I18N.getMsg("blm.computer_with_policy", new Object[0]));
            graphEntry.setColor("60bd68");
            graphEntry.setValue(withPolicyCount);
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?managedComputers=withPolicy");
            if (graphEntry.getValue() != 0L) {
                graphEntries.add(graphEntry);
            }

            graphEntry = new GraphEntry();
            graphEntry.setName("computer_without_policy");
            graphEntry.setLabel(I18N.getMsg("blm.computer_without_policy", new Object[0]));
            graphEntry.setColor("00c6e4");
            graphEntry.setValue(getCompWithOutPolicyCount(customerId,techId,withPolicyCount));
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?managedComputers=withOutPolicy");
            if (graphEntry.getValue() != 0L) {
                graphEntries.add(graphEntry);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while fetching the linkedlist<graphentry> :", e);
            graphEntries = null;
        }

        if (graphEntries != null && graphEntries.isEmpty()) {

            graphEntries = null;

        }

        return graphEntries;
    }

    /**
     * Builds up to three TPM slices from one call to the map-returning overload, with isMETrack
     * false so technician scoping applies. Map key 1 feeds the with-TPM slice, key 3 the
     * without-TPM slice and key 0 the unknown slice. The tpmAvailable values 1, 2 and 0 in the
     * links match the tpmAvailability codes accepted by the four-argument overload.
     */
    public LinkedList<GraphEntry> getCompWithOrWithoutTPM(Properties properties) {
        String methodName = "getCompWithOrWithoutTPM";
        logger.info(sourceClass + " : " + methodName + ":: invoked");
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        GraphEntry graphEntry = null;
        Long customerId = 0L;
        Long techId = 0L;
        try {
            customerId = (Long) properties.get("custId");
            techId = (Long) properties.get("techId");
            HashMap<Integer, Long> tpmDetails = getCompWithOrWithoutTPM(customerId, techId, false);
            //available TPM
            graphEntry = new GraphEntry();
            graphEntry.setName("computer_with_TPM");
            graphEntry.setLabel(I18N.getMsg("blm.computer_with_TPM", new Object[0]));
            graphEntry.setColor("60bd68");
            graphEntry.setValue(tpmDetails.get(1));
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?tpmAvailable=1");
           if (graphEntry.getValue() != 0L) {
               graphEntries.add(graphEntry);
           }
            //not available TPM
            graphEntry = new GraphEntry();
            graphEntry.setName("computer_without_tpm");
            graphEntry.setLabel(I18N.getMsg("blm.computer_without_TPM", new Object[0]));
            graphEntry.setColor("00c6e4");
            graphEntry.setValue(tpmDetails.get(3));
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?tpmAvailable=2");
           if (graphEntry.getValue() != 0L) {
               graphEntries.add(graphEntry);
           }
            //unknown TPM
            graphEntry = new GraphEntry();
            graphEntry.setName("unknown");
            graphEntry.setLabel(I18N.getMsg("blm.status.unknown", new Object[0]));
            graphEntry.setColor("FAA872");
            graphEntry.setValue(tpmDetails.get(0));
            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?tpmAvailable=0");
           if (graphEntry.getValue() != 0L) {
               graphEntries.add(graphEntry);
           }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + methodName + "::Exception while fetching the linkedlist<graphentry> :", e);
            graphEntries = null;
        }
        if (graphEntries != null && graphEntries.isEmpty()) {
            graphEntries = null;
        }
        return graphEntries;
    }

    /**
     * Assigns each in-scope computer one encryption status and returns a slice for every status
     * with a non-zero count, in the insertion order of encryptionStatus. Computers without status
     * data are counted first by the unknown-status query. Each remaining computer is classified by
     * BitLockerBeanUtil.getManagedSystemEncStatus from its aggregated drive values.
     */
    public LinkedList<GraphEntry> getEncryptionStatusData (Properties properties){
        String methodName = "getEncryptionStatusData";
        logger.info(sourceClass + " : " + methodName + ":: invoked");

        LinkedList<GraphEntry> graphEntries = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // i18n key of each encryption status mapped to its filter value
            HashMap<String, String> encryptionStatus = new LinkedHashMap<>();
            // LinkedHashMap insertion order fixes the slice order; a status key from
            // BitLockerBeanUtil that is not listed here is counted but never shown.
            encryptionStatus.put("blm.status.fully_encrypted", "FullyEncrypted");
            encryptionStatus.put("blm.status.fully_decrypted", "FullyDecrypted");
            encryptionStatus.put("blm.status.partially_encrypted", "PartiallyEncrypted");
            encryptionStatus.put("blm.status.encryption_inprogress", "EncryptionInprogress");
            encryptionStatus.put("blm.status.decryption_inprogress", "DecryptionInprogress");
            encryptionStatus.put("blm.status.unknown", "Unknown");
            SelectQuery selectQuery;
            // count for encryption Status
            HashMap<String, Long> encStatusCount = new HashMap<>();
            //default value is set for unknown status
            selectQuery = getEncryptionStatusQuery(properties,true);
            // The unknown key is seeded with this record count, so a computer later classified as
            // unknown adds to it instead of replacing it.
            long count = DBUtil.getRecordCount(selectQuery);
            encStatusCount.put("blm.status.unknown", count);
            // color for encryption Status
            HashMap<String, String> colorMap = new HashMap<>();
            colorMap.put("blm.status.fully_encrypted", "8EE28E");
            colorMap.put("blm.status.fully_decrypted", "E77979");
            colorMap.put("blm.status.partially_encrypted", "3FAEE5");
            colorMap.put("blm.status.encryption_inprogress", "9FCCE3");
            colorMap.put("blm.status.decryption_inprogress", "FAA872");
            colorMap.put("blm.status.unknown", "8B72C7");

            connection = RelationalAPI.getInstance().getConnection();
            // Each row of this grouped query is one computer, with status and percentage values
            // aggregated across its drives.
            selectQuery=getEncryptionStatusQuery(properties,false);
            dataSet=RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()){
                // The int casts need the driver to return these aggregates as Integer; the average
                // is parsed from its text form because AVG may come back as a decimal type.
                int encMinStatus=(int)dataSet.getValue("ENC_MIN_STATUS");
                int encMaxStatus=(int)dataSet.getValue("ENC_MAX_STATUS");
                double encAvgStatus=Double.parseDouble(dataSet.getValue("ENC_AVG_STATUS").toString());
                int encMaxPercentage=(int) dataSet.getValue("ENC_MAX_PERCENTAGE");
                String i18NValue = BitLockerBeanUtil.getInstance().getManagedSystemEncStatus(encMinStatus, encMaxStatus, encAvgStatus,encMaxPercentage);
                // Example: unknown seeded with 4, then three rows classified as fully encrypted,
                // fully encrypted and unknown, give fully encrypted 2 and unknown 5.
                if (!encStatusCount.containsKey(i18NValue)) {
                    encStatusCount.put(i18NValue, 1L);
                } else {
                    count = encStatusCount.get(i18NValue);
                    count += 1L;
                    encStatusCount.put(i18NValue, count);
                }
            }
            dataSet.close();
                // The unknown key is always seeded, so this map is never empty here and a list is
                // created whenever no exception occurs; statuses with a count of 0 are skipped,
                // which can leave that list empty rather than null.
                if (encStatusCount.size() > 0) {
                    graphEntries = new LinkedList<>();
                    Set<String> encStatusSet = encryptionStatus.keySet();
                    for (String i18NValue : encStatusSet) {
                        count = encStatusCount.containsKey(i18NValue) ? encStatusCount.get(i18NValue) : 0;
                        if (count > 0) {
                            String encStatus = I18N.getMsg(i18NValue, new Object[0]);
                            GraphEntry graphEntry = new GraphEntry();
                            graphEntry.setName(encStatus);
                            graphEntry.setLabel(encStatus);
                            graphEntry.setValue(count);
                            graphEntry.setColor(colorMap.get(i18NValue));
                            // The link carries the filter value mapped to the key rather than the
                            // translated label, so the drill-down does not depend on the display
                            // language.
                            graphEntry.setActionLink("#/uems/bitlocker/insights/managed-systems/view?encStatus=" + encryptionStatus.get(i18NValue));
                            graphEntries.add(graphEntry);
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, sourceClass + " : " + methodName + "::Exception while fetching the linkedlist<graphentry> :", e);
                graphEntries = null;
            } finally {
                try {
                    // The isClosed check avoids closing the data set a second time after the
                    // normal path has already closed it.
                    if (dataSet != null && !dataSet.isClosed()) {
                        dataSet.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }

                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Caught exception while closing database connection", e);
                }
            }
            return graphEntries;
        }

    /**
     * Builds both queries used by getEncryptionStatusData. With isEncStatusUnknown true it counts
     * distinct computers whose left-joined BitLockerStatus.BLD_ID is null; with false it returns
     * one grouped row per computer that has drives with status rows. Both variants are then scoped
     * by BitLockerDataProvider.setScopeCriteria using custId and loginId.
     */
    public SelectQuery getEncryptionStatusQuery(Properties properties,Boolean isEncStatusUnknown) {
        String methodName="getEncryptionStatusQuery";
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            if (isEncStatusUnknown) {
                selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.LEFT_JOIN));
                // After the left joins, a null BLD_ID matches computers with no BitLockerDrive row
                // and drives with no BitLockerStatus row.
                Criteria criteria = new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), null, 0);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").distinct().count());
            } else {
                // Inner joins keep only computers that have at least one drive with a status row.
                selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
                // Minimum and maximum ENCRYPTION_STATUS plus average and maximum
                // ENCRYPTION_PERCENTAGE summarise all of a computer's drives, and
                // getEncryptionStatusData reads them by the aliases below, so the alias strings
                // must match there.
                Column encStatusColumn = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
                Column encStatusMinColumn = encStatusColumn.minimum();
                Column encStatusMaxColumn = encStatusColumn.maximum();
                Column encPercentageColumn = Column.getColumn("BitLockerStatus", "ENCRYPTION_PERCENTAGE");
                Column encPercentageAvgColumn = encPercentageColumn.average();
                Column encPercentageMaxColumn = encPercentageColumn.maximum();
                String encStatusMinColAlias ="ENC_MIN_STATUS";
                String encStatusMaxColAlias ="ENC_MAX_STATUS";
                String encPercentageAvgColAlias = "ENC_AVG_STATUS";
                String encPercentageMaxColAlias="ENC_MAX_PERCENTAGE";
                encStatusMinColumn.setColumnAlias(encStatusMinColAlias);
                encStatusMaxColumn.setColumnAlias(encStatusMaxColAlias);
                encPercentageAvgColumn.setColumnAlias(encPercentageAvgColAlias);
                encPercentageMaxColumn.setColumnAlias(encPercentageMaxColAlias);
                selectQuery.addSelectColumn(encStatusMinColumn);
                selectQuery.addSelectColumn(encStatusMaxColumn);
                selectQuery.addSelectColumn(encPercentageAvgColumn);
                selectQuery.addSelectColumn(encPercentageMaxColumn);
                List grpList = new ArrayList();
                // Grouping by BitLockerDrive.RESOURCE_ID yields one row per computer, and
                // getEncryptionStatusData counts each row as one computer.
                grpList.add(Column.getColumn("BitLockerDrive", "RESOURCE_ID"));
                GroupByClause groupBy = new GroupByClause(grpList);
                selectQuery.setGroupByClause(groupBy);
            }
            // The casts to long need custId and loginId to be stored in properties as Long values;
            // this method reads loginId, while the graph methods above read techId.
            selectQuery = BitLockerDataProvider.getInstance().setScopeCriteria(selectQuery, (long)properties.get("custId"),
                    (long)properties.get("loginId"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + methodName + ":: Exception while getting Encryption Status Query ", e);
        }
        return selectQuery;

    }
    }
