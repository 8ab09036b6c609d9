package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Read-only counts and aggregates over BitLocker policies, machines and TPM details. Most methods
 * log errors and return a default value instead of throwing.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

	private static Logger logger = Logger.getLogger("BLMLogger");
	private static String sourceClass = BitLockerDataProvider.class.getName();

	@Override
	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID) {
		// Passes 0L for tpmDetails. Only the TPM-and-PIN and TPM-and-enhanced-PIN protector ids
		// add a KPT_WITH_TPM filter.
		return getAssociatedPolicyCount(blmPolicyType, customerID, 0L);
	}
	
	@Override
	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID, Long tpmDetails) {
		final String sourceMethod = "getAssociatedPolicyCount";
		Criteria selectCriteria = null;
		Long associatedPolicyCount = 0L;
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectCriteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0);
			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "STATUS"), 2, 0));
			// A null or non-positive customerID skips the customer join and counts policies of all
			// customers. A null blmPolicyType skips the ACTION filter.
			if (customerID != null && customerID > 0L) {
				selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectCriteria = selectCriteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
			}

			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "BitLocker", 0));

			if (blmPolicyType != null) {
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ACTION"), blmPolicyType, 0));
			}
			
			if(tpmDetails == BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId()){
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId(), 0));
			}
			else if(tpmDetails == BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId()){
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId(), 0));
			}
			
			selectQuery.setCriteria(selectCriteria);
			// Joins to CFGDataToPolicy can return several rows per policy, so distinct POLICY_ID
			// values are counted to count each policy once.
			selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID").distinct().count());
			associatedPolicyCount = (long) DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		}
		return associatedPolicyCount;
	}
	
	
	
	@Override
	public HashMap<String, Integer> getPolicyCountByStatus(Long blmPolicyType, Long customerID, String meTrackKey) {
		final String sourceMethod = "getPolicyCountByStatus";
		DataSet ds = null;
		Connection con = null;
		HashMap<String, Integer> policyCountStatusMap = new HashMap<>();
		Criteria selectCriteria = null;
		String statusType = "enc_published_policy";
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectCriteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0);
			if (customerID != null && customerID > 0L) {
				selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
			}

			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "STATUS"), 2, 0));
			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "BitLocker", 0));

			if (blmPolicyType != null) {
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ACTION"), blmPolicyType, 0));
			}
			Column targetColumn = new Column("Policy", "POLICY_ID");
			Column groupByColumn = targetColumn.distinct().count();
			// A null or unknown key keeps "enc_published_policy" and the plain distinct policy
			// count. Each other key adds one filter or changes the aggregate and is echoed back as
			// the map key.
			if(meTrackKey != null) {
				switch (meTrackKey) {
				case "enc_published_policy":
					statusType = meTrackKey;
					break;
				case "used_space":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ENCRYPTION_LEVEL"), 2, 0));
					break;
				case "os_only":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "DRIVE_TYPE"), 1, 0));
					break;
				case "passphrase":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "MACHINES_WITHOUT_TPM"), true, 0));
					break;
				case "rotate_rec_key":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "IS_ROTATE_REC_KEY_ENABLED"), false, 0));
					break;
				case "DC_sync":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "DOMAIN_CONTROLLER_SYNC"), true, 0));
					break;						
				case "tpm_and_pin_policy":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId(), 0));
					break;						
				case "tpm_and_enhanced_pin_policy":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId(), 0));
					break;
				// These cases replace the distinct policy count with MIN or MAX of a
				// BitLockerMgmtPolicy column. Adding distinct does not change a minimum or
				// maximum.
				case "min_grace_period":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "PASSWORD_GRACE_PERIOD");
					// The data type is set to INTEGER to match the Integer cast when the result is
					// read.
					targetColumn.setDataType("INTEGER");
					groupByColumn= targetColumn.distinct().minimum();
					break;
				case "max_grace_period":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "PASSWORD_GRACE_PERIOD");
					targetColumn.setDataType("INTEGER");
					groupByColumn= targetColumn.distinct().maximum();
					break;
				case "rec_key_min_interval":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "REC_KEY_EXPIRY_PERIOD");
					targetColumn.setDataType("INTEGER");
					groupByColumn= targetColumn.distinct().minimum();
					break;
				case "rec_key_max_interval":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "REC_KEY_EXPIRY_PERIOD");
					targetColumn.setDataType("INTEGER");
					groupByColumn= targetColumn.distinct().maximum();
					break;
				default:
					break;
				}
			}
			
			selectQuery.setCriteria(selectCriteria);
			selectQuery.addSelectColumn(groupByColumn);
			ds = relAPI.executeQuery(selectQuery,con);				
			// The key is always present, preset to 0, so a query that returns no row or a null
			// aggregate still reports 0. A failure before this line leaves the map empty.
			policyCountStatusMap.put(statusType, 0);
			// No group-by is set, so one aggregate row is expected. If more come back, the last
			// non-null value wins.
			while (ds.next()) {
				Object policyCount = ds.getValue(1);	
				if (policyCount != null) {
					policyCountStatusMap.put(statusType, (Integer)policyCount);
				}					
			}
			ds.close();
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		} finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception exp) {
				logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
			}
		}
		return policyCountStatusMap;
	}
	
	
	
	@Override
	public Integer getVMMachineCount(Long customerID, boolean isEncrypt) {
		final String sourceMethod = "getVMMachineCount";
		Criteria selectCriteria = null;
		int totalVMCount = 0;
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			if (customerID != null && customerID > 0L) {
				selectCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			}
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());

			//Join using derived table
			Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID");
			Criteria deviceDerivedCri = null;
			// The customer filter goes on both the inner and the outer query. With a null or
			// non-positive customerID, neither query is filtered and machines of all customers
			// count.
			if (customerID != null && customerID > 0L) {
				deviceDerivedCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			}				
			
			String driveTypeColAlias = "DRIVE_TYPE", encMinColAlias = "ENC_MIN_STATUS", encMaxColAlias = "ENC_MAX_STATUS",derivedQueryName = "deriveTypeSubQuery";
			SelectQuery dervQry = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
			dervQry.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
			dervQry.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			if (deviceDerivedCri != null) {
				dervQry.setCriteria(deviceDerivedCri);
			}
			dervQry.addSelectColumn(resIdCol);
			Column driveTypeCol = Column.getColumn("BitLockerStatus", "DRIVE_TYPE");
			Column driveTypeMinCol = driveTypeCol.minimum();
			dervQry.addSelectColumn(driveTypeMinCol);
			driveTypeMinCol.setColumnAlias(driveTypeColAlias);
			if (isEncrypt) {
				Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
				Column encStatusMinCol = encCol.minimum();	
				Column encStatusMaxCol = encCol.maximum();	
				dervQry.addSelectColumn(encStatusMinCol);					
				encStatusMinCol.setColumnAlias(encMinColAlias);
				dervQry.addSelectColumn(encStatusMaxCol);					
				encStatusMaxCol.setColumnAlias(encMaxColAlias);
				// With isEncrypt, a machine counts only when both the lowest and highest status of
				// its drives equal FULLYENCRYPTED, so every drive must be fully encrypted. Two
				// drives, one fully encrypted and one not, give different minimum and maximum
				// values and leave the machine out.
				if(selectCriteria == null) {
					selectCriteria = new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0);						
				}
				else {
					selectCriteria = selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));
				}									
				selectCriteria =selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, encMaxColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));
			}
			List grpList = new ArrayList();
			grpList.add(resIdCol);
			GroupByClause groupBy = new GroupByClause(grpList);
			dervQry.setGroupByClause(groupBy);
			DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, dervQry);
			// Inner query: one row per resource that has drives, with its lowest drive type and,
			// when encrypting, its lowest and highest encryption status. The outer query counts
			// resources only through this derived table.
			selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			// The drive type is compared after taking MIN across all of the resource's drives, so
			// the machine counts only when its lowest drive type equals the VM id.
			if(selectCriteria == null) {
				selectCriteria = new Criteria(Column.getColumn(derivedQueryName, driveTypeColAlias), BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeId(), 0);
			}				
			else {			
				selectCriteria = selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, driveTypeColAlias), BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeId(), 0));
			}

			selectQuery.setCriteria(selectCriteria);
			totalVMCount = DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		}
		return totalVMCount;
	}
	
	@Override
	public boolean getTPMAvailable(Long groupID) throws DataAccessException {
		String sourceMethod = "getBitLockerDriveKeyProtectorID";
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
		boolean isTPMAvailable = false;
		SelectQuery sQuery = null;
		Criteria resourceCrit = null;
		try {
			sQuery = new SelectQueryImpl(Table.getTable("BLMTPMDetail"));		
			sQuery.addJoin(new Join("BLMTPMDetail", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			sQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			sQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			resourceCrit = new Criteria(Column.getColumn("BLMTPMDetail", "RESOURCE_ID"), groupID, 0);
			sQuery.setCriteria(resourceCrit);
			sQuery.addSelectColumn(Column.getColumn("BLMTPMDetail", "ID"));		
			DataObject dataObj = BLMSyMUtil.getPersistence().get(sQuery);
			if (!dataObj.isEmpty()) {
				isTPMAvailable = true;
			}
			return isTPMAvailable;
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
		
			throw e;
		}
	}
}
