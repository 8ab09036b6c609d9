package com.me.smp.bitlockermanagement.core.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies BitLocker queries and lookup maps. Every method logs an INFO entry when invoked,
 * catches all exceptions and logs them at SEVERE. Callers never see an exception and must instead
 * handle a null or incomplete query, or an empty or partial map.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    /**
     * Source class name and logger used for all log statements in this class.
     */
    private static String sourceClass = BitLockerDataProvider.class.getName();
    /**
     * Logger.getLogger returns the same instance for the same name, so this shares level and
     * handlers with every other class logging to BLMLogger.
     */
    private static Logger logger = Logger.getLogger("BLMLogger");

    /**
     * Builds the SelectQuery that retrieves the BitLocker summary details of a
     * managed resource.
     *
     * @param groupID resource id of the computer whose BitLocker details are required
     * @return SelectQuery built for fetching the BitLocker summary details,
     *         or null when the id is invalid
     */
    @Override
    public SelectQuery getBitLockerSummary(Long groupID) {
        String sourceMethod = "getBitLockerSummary";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        SelectQuery selectQuery = null;
        try {
            // Ids of zero or below yield null. A null groupID fails on unboxing here; the
            // exception is caught below, logged at SEVERE, and null is returned as well.
            if (groupID < 1) {
                return null;
            }

            // These conditions are attached to the ResourcePolicy-to-Policy join, not to the WHERE
            // clause. A computer with no matching policy therefore still comes back, with null
            // Policy and BitLockerMgmtPolicy columns. Only a Policy of type BitLocker with STATUS
            // 2 that is not deleted is joined.
            Criteria policyCriteria = new Criteria(Column.getColumn("ResourcePolicy",
                    "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), 0);
            Criteria policyConfCriteria = new Criteria(new Column("Policy", "POLICY_TYPE"),
                    "BitLocker", 0);
            policyConfCriteria = policyConfCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, 0));
            policyConfCriteria = policyConfCriteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0));       // Policy not deleted.
            policyCriteria = policyCriteria.and(policyConfCriteria);

            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

            // Because of these two inner joins, a resource lacking a ManagedComputer or
            // SecurityManagedResource row returns no rows at all, even if it has BitLocker data.
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2)); //Inner join
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2)); //Inner join
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the computer's BitLocker Availability
            selectQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the computer's LastContactTime
            // From here the left joins fan out to one row per drive, protector type and recovery
            // key combination. A computer with 2 drives, each with 2 protector rows holding one
            // key, gives 4 rows. A computer with no drives still gives one row with null drive
            // columns.
            selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the list of BitLocker supported drives in the computer
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1)); //left join: To get the Bitlocker encryption status of the BitLocker drive
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1)); //left join: To get the Bitlocker key protector type for each of the BitLocker supported drive
            selectQuery.addJoin(new Join("BitLockerDrive", "BLMTPMDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the TPM details of the computer
            selectQuery.addJoin(new Join("BLMTPMDetail", "BLMTPMVendor", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1)); //left join: To get the TPM vendor details
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BLMRecoveryKeyDetail", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, 1)); //left join: To get the Bitlocker recovery keys for the computer key protector
            selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 1)); //Left outer join
            // Joining on the criteria rather than on the POLICY_ID columns keeps the left join
            // intact. Moving these conditions into setCriteria would drop every computer without
            // such a policy.
            selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyCriteria, 1)); //Left outer join
            selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"},
                    new String[]{"POLICY_ID"}, 1)); //Left outer join
            // Each add-on status entry of the resource adds a row, multiplying the drive rows
            // above.
            selectQuery.addJoin(new Join("Resource", "UESAgentStatusToResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", new String[]{"ADD_ON_ID"}, new String[]{"ADD_ON_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetailsExt", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //Left outer join

            Criteria polCri = new Criteria(new Column("Policy", "POLICY_TYPE"),
                    "BitLocker", 0);
            // The resource id is the only WHERE condition; every other table is constrained
            // through its join.
            Criteria criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), groupID, 0);                     	//Condition @ Computer level.
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "BRD_ID"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "IS_AVAILABLE"));
            selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "BLD_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "DRIVE_LETTER"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "DEVICE_INSTANCE_PATH"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "IS_AUTOUNLOCK_ENABLED"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_PERCENTAGE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "DRIVE_SIZE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BLD_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "LOCK_STATUS"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_STATUS"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_FLAG_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_METHOD"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "VOLUME_TYPE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "UPDATED_TIME"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "PROTECTION_STATUS"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "MANUFACTURER_ID_TXT"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "PHYSICAL_PRESENCE_VERSION_INFO"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "SPEC_VERSION"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "IS_AVAILABLE"));
            selectQuery.addSelectColumn(new Column("BLMTPMVendor", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMVendor", "MANUFACTURER_NAME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_NAME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));
            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "BITLOCKER_POLICY_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "ACTION"));
            // All columns of the mapping table are selected, so it gets no explicit column list.
            selectQuery.addSelectColumn(new Column("BitLockerDriveToProtectorType", "*"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "BLD2KPT_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "STATUS_ID"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "STATUS"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetailsExt", "*"));


            List sortColumns = new ArrayList();
            sortColumns.add(new SortColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"), true));            //Sorted by drive letter, ascending.
            selectQuery.addSortColumns(sortColumns);
        } catch (Exception e) {
            // On failure the query built so far is returned. It is null if the failure came before
            // the base table was set; otherwise it may lack later joins, columns or the sort.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return selectQuery;
    }

    /**
     * Builds a lookup map of the available encryption status for the
     * BitLocker-managed computers visible to the logged in user.
     *
     * @return HashMap of encryption status id vs its status
     */
    @Override
    public HashMap getEncryptionStatus() {
        String sourceMethod = "getEncryptionStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            // Results are scoped to the current customer and, further down, to the computers
            // visible to the current login.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.addJoin(new Join("BitLockerStatus", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            // These inner joins keep only drives whose resource is both a managed computer and a
            // security managed resource.
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);

            // Users without the All_Managed_Computer role see only computers mapped to their
            // login, because the inner join to UserResourceMapping drops every other computer.
            // Users with the role see all computers of the customer.
            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_STATUS"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            // With no matching rows the map stays empty; it is never null.
            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BitLockerStatus");
                while (rowItr.hasNext()) {
                    Row encryptionRow = rowItr.next();
                    // The map is keyed by status value, so repeated statuses collapse: drives with
                    // statuses 1, 1 and 2 give two entries. The cast fails on a non-Integer value;
                    // that exception ends the loop and the entries put so far are returned.
                    returnMap.put(encryptionRow.get("ENCRYPTION_STATUS"),
                            BitLockerBeanUtil.getInstance().getEncryptionStatus((Integer) encryptionRow.get("ENCRYPTION_STATUS")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

    /**
     * Builds a lookup map of the available BitLocker key protector (authentication) methods.
     *
     * @return HashMap of key protector id vs its type
     */
    @Override
    public HashMap getAuthenticationMethods() {
        String sourceMethod = "getAuthenticationMethods";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BLMAvailableKeyProtector"));
            selectQuery.addJoin(new Join("BLMAvailableKeyProtector", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            // The inner join to BitLockerStatus is needed for the VOLUME_TYPE filter below, so
            // drives without a status row contribute nothing.
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            // Only drives whose status has VOLUME_TYPE 0 count, and protector type 3 is excluded
            // (comparator 1 is not-equal, 0 is equal).
            custCrit = custCrit.and(new Criteria(Column.getColumn("BitLockerStatus", "VOLUME_TYPE"), Integer.valueOf(0), 0));
            custCrit = custCrit.and(new Criteria(Column.getColumn("BLMAvailableKeyProtector", "KPT_ID"), Integer.valueOf(3), 1));

            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "AVAILABLE_KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "KPT_ID"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BLMAvailableKeyProtector");
                while (rowItr.hasNext()) {
                    Row kpRow = rowItr.next();
                    // Keyed by protector type id, so each type appears once however many drives
                    // carry it.
                    returnMap.put(kpRow.get("KPT_ID"),
                            BitLockerBeanUtil.getInstance().getKeyProtectorType((Integer) kpRow.get("KPT_ID")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

    /**
     * Builds a lookup map of the available BitLocker encryption methods.
     *
     * @return HashMap of encryption method id vs its method
     */
    @Override
    public HashMap getEncryptionMethod() {
        String sourceMethod = "getEncryptionMethod";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.addJoin(new Join("BitLockerStatus", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);

            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_METHOD"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BitLockerStatus");
                while (rowItr.hasNext()) {
                    Row encryptionRow = rowItr.next();
                    // Keyed by encryption method, so duplicates across drives collapse to one
                    // entry, as in getEncryptionStatus.
                    returnMap.put(encryptionRow.get("ENCRYPTION_METHOD"),
                            BitLockerBeanUtil.getInstance().getEncryptionMethod((Integer) encryptionRow.get("ENCRYPTION_METHOD")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

}
