package com.me.smp.bitlockermanagement.core.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyDriveBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyKPTBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyResourceBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a resource → drive → recovery-key tree from one query. The joined rows are then regrouped
 * in memory from the returned DataObject.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider
{
	private static String sourceClass = BitLockerDataProvider.class.getName();
	private static Logger logger = Logger.getLogger("BLMLogger");

	@Override
	public List<BLMRecKeyResourceBean> getKeyProtectorIds(Long resourceId, String resourceName, Long bldId, String driveName, Long kptId, String key, Integer start, Integer limit, Boolean includeAudit) throws Exception
	{
		String sourceMethod = "getAllKeyProtectorIds ";
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]
			{
				sourceClass, sourceMethod
			});
		List<BLMRecKeyResourceBean> blmRecKeyResourceBeanList = new ArrayList<>();
		List<BLMRecKeyDriveBean> blmRecKeyDriveBeanList = new ArrayList<>();
		List<BLMRecKeyKPTBean> blmRecKeyKPTBeanList = new ArrayList<>();

		SelectQuery selectQuery = null;
		Criteria criteria = null;
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		Long techId = 0L;
		try
		{
			techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]
				{
					"RESOURCE_ID"
			}, new String[]
				{
					"RESOURCE_ID"
			}, 2));//To get all the Drives actually present in the client
			selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 2));//To get the managed status and friendly name
			selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 1));//Security managed entry of the resource, if any
			selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]
				{
					"BLD_ID"
				},
				new String[]
				{
					"BLD_ID"
				}, 1));//BitLocker status of the drive
			selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]
				{
					"BLD_ID"
			}, new String[]
				{
					"BLD_ID"
			}, 1));//To get the drive to protector map
			selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BLMRecoveryKeyDetail", new String[]
				{
					"BLD2KPT_ID"
			}, new String[]
				{
					"BLD2KPT_ID"
			}, 1));//To get the recovery keys for the particular drive and protector
			// Audit rows join on RESOURCE_ID only. They are tied to a drive later, by matching
			// their DRIVE_ID against the drive's DEVICE_ID.
			if (includeAudit)//AUDIT Table
			{
				selectQuery.addJoin(new Join("Resource", "BLMRecoveryKeyDetailAudit", new String[]
					{
						"RESOURCE_ID"
					},
					new String[]
					{
						"RESOURCE_ID"
					}, 1));//To get the audited recovery keys of the resource

			}
			// The customer filter is always applied. Every other filter below is only added on top
			// of it.
			criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			if (resourceId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
			}
			if (!resourceName.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), resourceName, 12, false));
			}
			if (bldId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"), bldId, 0));
			}
			if (!driveName.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"), driveName, 12, false));
			}
			if (kptId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"), kptId, 0));
			}
			// With audit included, a resource matches if either its live key or its audited key
			// matches. Because the DataObject can then also carry that resource's other key rows,
			// the same key filter is applied again when keys are read per drive.
			if (!key.isEmpty())
			{
				if (includeAudit)
				{
					criteria = criteria.and((new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false))
							.or(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), key, 12, false)));
				}
				else
				{
					criteria = criteria.and((new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false)));
				}
			}
			// Users without this role only see resources mapped to their own login ID.
			if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer"))
			{
				Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 2);
				Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
				selectQuery.addJoin(userMapJoin);
				criteria = criteria.and(loginCrit);
			}
			// Columns are aliased per table, so the DataObject can be read back table by table
			// with getRows and getRow.
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "RESOURCE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "RESOURCE.NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "RESOURCE.DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "MANAGEDCOMPUTER.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS", "MANAGEDCOMPUTER.MANAGED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "FRIENDLY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "RESOURCE_ID", "SECURITYMANAGEDRESOURCE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID", "SECURITYMANAGEDRESOURCE.SECURITY_MNGD_RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "BLD_ID", "BITLOCKERDRIVE.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "RESOURCE_ID", "BITLOCKERDRIVE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DEVICE_ID", "BITLOCKERDRIVE.DEVICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER", "BITLOCKERDRIVE.DRIVE_LETTER"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "BS_ID", "BITLOCKERSTATUS.BS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "BLD_ID", "BITLOCKERSTATUS.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "PERSISTENT_VOLUME_ID", "BITLOCKERSTATUS.PERSISTENT_VOLUME_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID", "BITLOCKERDRIVETOPROTECTORTYPE.BLD2KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID", "BITLOCKERDRIVETOPROTECTORTYPE.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID", "BITLOCKERDRIVETOPROTECTORTYPE.KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID", "BLMRECOVERYKEYDETAIL.RECOVERY_KEY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID", "BLMRECOVERYKEYDETAIL.BLD2KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID", "BLMRECOVERYKEYDETAIL.KEY_PROTECTOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "CREATED_TIME", "BLMRECOVERYKEYDETAIL.CREATED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "MODIFIED_TIME", "BLMRECOVERYKEYDETAIL.MODIFIED_TIME"));
			if (includeAudit)
			{
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY_AUDIT_ID", "BLMRECOVERYKEYDETAILAUDIT.RECOVERY_KEY_AUDIT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID", "BLMRECOVERYKEYDETAILAUDIT.DRIVE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID", "BLMRECOVERYKEYDETAILAUDIT.KEY_PROTECTOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "CREATED_TIME", "BLMRECOVERYKEYDETAILAUDIT.CREATED_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "MODIFIED_TIME", "BLMRECOVERYKEYDETAILAUDIT.MODIFIED_TIME"));
			}
			selectQuery.setCriteria(criteria);
			// Resources come back ordered by name. The loop below keeps that order.
			final SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol, 0);
			selectQuery.setRange(new Range(start, limit));
			DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty())
			{
				Iterator resourceItr = dataObject.getRows("Resource");
				while (resourceItr.hasNext())
				{
					BLMRecKeyResourceBean blmRecKeyResourceBean = new BLMRecKeyResourceBean();
					Row resourceRow = (Row) resourceItr.next();
					blmRecKeyResourceBean.setResourceID((Long) resourceRow.get("RESOURCE_ID"));
					blmRecKeyResourceBean.setResourceName((String) resourceRow.get("NAME"));
					blmRecKeyResourceBean.setDomainName((String) resourceRow.get("DOMAIN_NETBIOS_NAME"));
					// Looked up in the fetched DataObject by resource ID rather than by a new
					// query.
					Row managedComputer = dataObject.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), 0));
					if (managedComputer != null)
					{
						blmRecKeyResourceBean.setFriendlyName((String) managedComputer.get("FRIENDLY_NAME"));
						// Status 61 is kept only if the resource also has a
						// SecurityManagedResource row. Any other case reports 62.
						if (((Integer) managedComputer.get("MANAGED_STATUS")).intValue() == 61)
						{
							Row securityManagedRow = dataObject.getRow("SecurityManagedResource", new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), 0));
							blmRecKeyResourceBean.setResourceStatus(securityManagedRow != null ? 61 : 62);
						}
						else
						{
							blmRecKeyResourceBean.setResourceStatus(62);
						}
					}
					else
					{
						// With no ManagedComputer row, the friendly name is empty and the status
						// is -1.
						blmRecKeyResourceBean.setFriendlyName("");
						blmRecKeyResourceBean.setResourceStatus(-1);
					}
					Iterator bitLockerDriveItr = dataObject.getRows("BitLockerDrive", new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), blmRecKeyResourceBean.getResourceID(), 0));
					// A new list is needed per resource rather than clearing the old one. The
					// previous list was already handed to the previous resource bean by
					// setDriveList.
					blmRecKeyDriveBeanList = new ArrayList<>();
					while (bitLockerDriveItr.hasNext())
					{
						BLMRecKeyDriveBean blmRecKeyDriveBean = new BLMRecKeyDriveBean();
						Row blmDriveRow = (Row) bitLockerDriveItr.next();
						blmRecKeyDriveBean.setBldID((Long) blmDriveRow.get("BLD_ID"));
						blmRecKeyDriveBean.setDriveID((String) blmDriveRow.get("DEVICE_ID"));
						blmRecKeyDriveBean.setDriveName((String) blmDriveRow.get("DRIVE_LETTER"));
						Iterator bitLockerStatusItr = dataObject.getRows("BitLockerStatus", new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), blmRecKeyDriveBean.getBldID(), 0));
						// "{--}" stands in when there is no status row, or when the volume ID is
						// null or empty. If several status rows exist, the last one read wins.
						if (!bitLockerStatusItr.hasNext())
						{
							blmRecKeyDriveBean.setVolumeID("{--}");
						}
						while (bitLockerStatusItr.hasNext())
						{
							Row bitLockerStatusRow = (Row) bitLockerStatusItr.next();
							blmRecKeyDriveBean.setVolumeID((String) bitLockerStatusRow.get("PERSISTENT_VOLUME_ID"));
							blmRecKeyDriveBean.setVolumeID(blmRecKeyDriveBean.getVolumeID() == null || blmRecKeyDriveBean.getVolumeID().isEmpty() ? "{--}" : blmRecKeyDriveBean.getVolumeID());
						}
						// A fresh list per drive, for the same reason as the drive list: the
						// earlier list belongs to the earlier drive bean.
						blmRecKeyKPTBeanList = new ArrayList<>();
						Criteria bld2KptCriteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), blmRecKeyDriveBean.getBldID(), 0);
						bld2KptCriteria = bld2KptCriteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), 3, 0));//Now Filtering for numerical password selected for given bldId on given resource
						// getRow yields a single row, so only one protector mapping per drive is
						// read for this type.
						Row bld2kptRow = dataObject.getRow("BitLockerDriveToProtectorType", bld2KptCriteria);
						if (bld2kptRow != null)
						{
							Object bld2kptID = bld2kptRow.get("BLD2KPT_ID");
							Criteria blmRecKeyCriteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"), bld2kptID, 0);
							// Re-applies the key filter in memory. Without it, other keys of a
							// matched resource would be listed as well.
							if (!key.isEmpty())
							{
								blmRecKeyCriteria = blmRecKeyCriteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false));
							}
							Iterator blmRecKeyItr = dataObject.getRows("BLMRecoveryKeyDetail", blmRecKeyCriteria);
							while (blmRecKeyItr.hasNext())
							{
								BLMRecKeyKPTBean blmRecKeyKPTBean = new BLMRecKeyKPTBean();
								Row blmRecKeyRow = (Row) blmRecKeyItr.next();
								blmRecKeyKPTBean.setKptID((Long) blmRecKeyRow.get("RECOVERY_KEY_ID"));
								blmRecKeyKPTBean.setKey((String) blmRecKeyRow.get("KEY_PROTECTOR_ID"));
								blmRecKeyKPTBean.setCreatedTime((Long) blmRecKeyRow.get("CREATED_TIME"));
								blmRecKeyKPTBean.setModifiedTime((Long) blmRecKeyRow.get("MODIFIED_TIME"));
								blmRecKeyKPTBean.setAudit(false);
								blmRecKeyKPTBeanList.add(blmRecKeyKPTBean);
							}
						}
						if (includeAudit)
						{
							// Audit keys are matched by the drive's DEVICE_ID string, not by
							// BLD_ID. So they are collected even when the drive has no live
							// mapping row.
							Criteria blmAuditRecKeyCriteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID"), blmRecKeyDriveBean.getDriveID(), 0);
							if (!key.isEmpty())
							{
								blmAuditRecKeyCriteria = blmAuditRecKeyCriteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), key, 12, false));
							}
							Iterator blmAuditRecKeyItr = dataObject.getRows("BLMRecoveryKeyDetailAudit", blmAuditRecKeyCriteria);
							while (blmAuditRecKeyItr.hasNext())
							{
								BLMRecKeyKPTBean blmRecKeyKPTBean = new BLMRecKeyKPTBean();
								Row blmRecKeyRow = (Row) blmAuditRecKeyItr.next();
								// For audit entries, kptID holds RECOVERY_KEY_AUDIT_ID. The audit
								// flag tells it apart from a live RECOVERY_KEY_ID.
								blmRecKeyKPTBean.setKptID((Long) blmRecKeyRow.get("RECOVERY_KEY_AUDIT_ID"));
								blmRecKeyKPTBean.setKey((String) blmRecKeyRow.get("KEY_PROTECTOR_ID"));
								blmRecKeyKPTBean.setCreatedTime((Long) blmRecKeyRow.get("CREATED_TIME"));
								blmRecKeyKPTBean.setModifiedTime((Long) blmRecKeyRow.get("MODIFIED_TIME"));
								blmRecKeyKPTBean.setAudit(true);
								blmRecKeyKPTBeanList.add(blmRecKeyKPTBean);
							}
						}
						blmRecKeyDriveBean.setKeyprotectorList(blmRecKeyKPTBeanList);
						// Drives with no keys are left out. A resource whose drives all lack keys
						// is then dropped below too, so the result never holds empty branches.
						if (!blmRecKeyKPTBeanList.isEmpty())
						{
							blmRecKeyDriveBeanList.add(blmRecKeyDriveBean);
						}
					}
					blmRecKeyResourceBean.setDriveList(blmRecKeyDriveBeanList);
					if (!blmRecKeyDriveBeanList.isEmpty())
					{
						blmRecKeyResourceBeanList.add(blmRecKeyResourceBean);
					}
				}
			}
			return blmRecKeyResourceBeanList;
		}
		catch (Exception e)
		{
			// Logged here and rethrown unchanged, so the caller still sees the failure.
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception...", e);
			throw e;
		}
	}

}
