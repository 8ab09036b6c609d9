package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.api.v1.model.BLMKeyProtectorIdBean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads BitLocker recovery key protector rows for the current customer, limited to the resources
 * the logged-in technician may see.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

	private static String sourceClass = BitLockerDataProvider.class.getName();
	private static Logger logger = Logger.getLogger("BLMLogger");

	
	@Override
	public List getKeyProtectorIds(String kptId, final Boolean includeAudit) throws Exception {
		final String sourceMethod = "getKeyProtectorIds";		
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
		final List keyProtectorIds = new ArrayList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		Connection connection1 = null;
		DataSet dataSet1 = null;
		SelectQuery selectQuery = null;
		Criteria criteria = null;
	    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    Long techId = Long.valueOf(0L);
	    

		try {
			techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
			selectQuery.addJoin(new Join("BLMRecoveryKeyDetail", "BitLockerDriveToProtectorType", new String[] { "BLD2KPT_ID" }, new String[] { "BLD2KPT_ID" }, 2));		
			selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[] { "BLD_ID" }, new String[] { "BLD_ID" }, 2));	
			
			
			selectQuery.addJoin(new Join("BitLockerDrive",  "BitLockerStatus", new String[] { "BLD_ID" }, new String[] { "BLD_ID" }, 1));
			
			selectQuery.addJoin(new Join("BitLockerDrive",  "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			selectQuery.addJoin(new Join("Resource",  "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

			criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), kptId, 12, false);
			criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "CUSTOMER_ID"), customerID, 0));
			
			// Technicians without the All_Managed_Computer role only get rows whose resource is
			// mapped to their login ID in UserResourceMapping. The audit query repeats this check
			// so both lists are scoped the same way.
			if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
		           Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);	
		           Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
		                
		        /* Limit to resources mapped to the technician */           
		           selectQuery.addJoin(userMapJoin);
		           criteria = criteria.and(loginCrit);                    
		    }
		 
			
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DEVICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "PERSISTENT_VOLUME_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));			
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "CREATED_TIME"));	
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "MODIFIED_TIME"));		
			selectQuery.setCriteria(criteria);
			
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			BLMKeyProtectorIdBean blmKeyProtectorIdBean;
			while (dataSet.next()) {
				blmKeyProtectorIdBean = new BLMKeyProtectorIdBean();
				blmKeyProtectorIdBean.setId((Long) dataSet.getValue("RECOVERY_KEY_ID"));
				blmKeyProtectorIdBean.setResourceId((Long) dataSet.getValue("RESOURCE_ID"));
				// Appending "" turns a null value into the text "null" instead of throwing.
				blmKeyProtectorIdBean.setKey(dataSet.getValue("KEY_PROTECTOR_ID")+"");
				blmKeyProtectorIdBean.setName(dataSet.getValue("NAME")+"");
				blmKeyProtectorIdBean.setFriendlyName(dataSet.getValue("FRIENDLY_NAME") != null ? dataSet.getValue("FRIENDLY_NAME")+"" : "");
				
				// Resource status mapping: a null MANAGED_STATUS gives -1. A value of 61 gives 61
				// only when a SecurityManagedResource row exists, and 62 otherwise. Any other
				// value gives 62.
				if (dataSet.getValue("MANAGED_STATUS") != null) {
					if (((Integer) dataSet.getValue("MANAGED_STATUS")).intValue() == 61) {
						blmKeyProtectorIdBean.setResourceStatus(dataSet.getValue("SECURITY_MNGD_RESOURCE_ID") != null ? 61 : 62);
					} else {
						blmKeyProtectorIdBean.setResourceStatus(62);
					}
				} else {
					blmKeyProtectorIdBean.setResourceStatus(-1);
				}	
							
				// A null volume ID becomes the text "null" after concatenation, so both that and
				// an empty value are stored as "{--}". For example, null → "null" → "{--}".
				blmKeyProtectorIdBean.setVolumeId((dataSet.getValue("PERSISTENT_VOLUME_ID")+"").equals("")
						|| (dataSet.getValue("PERSISTENT_VOLUME_ID")+"").equalsIgnoreCase("null") ? "{--}"
								: dataSet.getValue("PERSISTENT_VOLUME_ID")+"");
				// A null drive letter becomes the text "null" here. The audit rows below keep it
				// as null because they cast instead.
				blmKeyProtectorIdBean.setDriveName(dataSet.getValue("DRIVE_LETTER")+"");
				
				blmKeyProtectorIdBean.setCreatedTime((Long) dataSet.getValue("CREATED_TIME"));
				blmKeyProtectorIdBean.setModifiedTime((Long) dataSet.getValue("MODIFIED_TIME"));	
				// Live rows read the drive ID from DEVICE_ID, while audit rows read it from
				// DRIVE_ID.
				blmKeyProtectorIdBean.setDriveId((String) dataSet.getValue("DEVICE_ID"));		
				// The ID comes from RECOVERY_KEY_ID here and from RECOVERY_KEY_AUDIT_ID for audit
				// rows. The audit flag is therefore needed to tell which table an ID belongs to.
				blmKeyProtectorIdBean.setAudit(false);
				keyProtectorIds.add(blmKeyProtectorIdBean);
			}
			dataSet.close();	
				
		    // Unboxing includeAudit here throws NullPointerException when it is null.
		    if(includeAudit) {
		    	// The audit table holds its own resource, volume and drive columns, so it joins
		    	// only to the resource tables.
		    	selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetailAudit"));
				selectQuery.addJoin(new Join("BLMRecoveryKeyDetailAudit",  "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				selectQuery.addJoin(new Join("Resource",  "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				// This applies the same key protector and customer filters as the live query, but
				// on the audit table's own columns.
				criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), kptId, 12, false);
				criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "CUSTOMER_ID"), customerID, 0));
				
				if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
			           Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);	
			           Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
			       /* Limit to resources mapped to the technician */           
			           selectQuery.addJoin(userMapJoin);
			           criteria = criteria.and(loginCrit);                    
			    }
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
				selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY_AUDIT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"));			
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "CREATED_TIME"));	
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "MODIFIED_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "PERSISTENT_VOLUME_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_LETTER"));
				
				// The audit query runs on a second connection, which the finally block closes
				// alongside the first.
				connection1 = relationalAPI.getConnection();
				dataSet1 = relationalAPI.executeQuery(selectQuery, connection1);
		
				while (dataSet1.next()) {
					blmKeyProtectorIdBean = new BLMKeyProtectorIdBean();
					blmKeyProtectorIdBean.setId((Long) dataSet1.getValue("RECOVERY_KEY_AUDIT_ID"));
					blmKeyProtectorIdBean.setResourceId((Long) dataSet1.getValue("RESOURCE_ID"));
					blmKeyProtectorIdBean.setKey(dataSet1.getValue("KEY_PROTECTOR_ID")+"");
					blmKeyProtectorIdBean.setName(dataSet1.getValue("NAME")+"");
					blmKeyProtectorIdBean.setFriendlyName(dataSet1.getValue("FRIENDLY_NAME") != null ? dataSet1.getValue("FRIENDLY_NAME")+"" : "");
					
					if (dataSet1.getValue("MANAGED_STATUS") != null) {
						// This is the same status mapping as for live rows: -1, 61 or 62.
						if (((Integer) dataSet1.getValue("MANAGED_STATUS")).intValue() == 61) {
							blmKeyProtectorIdBean.setResourceStatus(dataSet1.getValue("SECURITY_MNGD_RESOURCE_ID") != null ? 61 : 62);
						} else {
							blmKeyProtectorIdBean.setResourceStatus(62);
						}
					} else {
						blmKeyProtectorIdBean.setResourceStatus(-1);
					}	
								
					blmKeyProtectorIdBean.setVolumeId((dataSet1.getValue("PERSISTENT_VOLUME_ID")+"").equals("")
							|| (dataSet1.getValue("PERSISTENT_VOLUME_ID")+"").equalsIgnoreCase("null") ? "{--}"
									: dataSet1.getValue("PERSISTENT_VOLUME_ID")+"");
					
					
					blmKeyProtectorIdBean.setCreatedTime((Long) dataSet1.getValue("CREATED_TIME"));
					blmKeyProtectorIdBean.setModifiedTime((Long) dataSet1.getValue("MODIFIED_TIME"));
					blmKeyProtectorIdBean.setDriveId((String) dataSet1.getValue("DRIVE_ID"));
					blmKeyProtectorIdBean.setDriveName((String) dataSet1.getValue("DRIVE_LETTER"));
					blmKeyProtectorIdBean.setAudit(true);
					keyProtectorIds.add(blmKeyProtectorIdBean);
				}
				dataSet1.close();	
		    }
				
	
		} catch (Exception e) {
			// The exception is rethrown, so callers never receive a partly filled list.
			logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod +":: Exception...", e);
			throw e;
		} finally {
			// Result sets are closed before their connections. A failure while closing is only
			// logged, so it never replaces the exception rethrown above.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (dataSet1 != null) {
					dataSet1.close();
				}
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}	
				if (connection1 != null && !connection1.isClosed()) {
					connection1.close();
				}			
			} catch (Exception ex) {
				logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod +":: Exception in closing connection...", ex);
			}
		}
		return keyProtectorIds;
	}



}
