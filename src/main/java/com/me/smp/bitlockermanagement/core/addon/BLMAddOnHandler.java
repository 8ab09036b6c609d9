/*
 * Connects the BitLocker add-on to the add-on framework's lifecycle callbacks. Pre-handling
 * switches BitLocker on (status 1 or 2) or off (status 0) for the resolved customer and fails if
 * that switch fails. Post-handling regenerates DS metadata for a concrete customer, refreshes the
 * agent zip checksum on status 1, and adds or removes the add-on parameters cache.
 * computersModified prunes collection targets when the security free edition is active.
 * regenerateBLMMetaJSON writes the component version, zip name and stored checksum as JSON,
 * reusing AddOnUtil's checksum lookup.
 */
package com.me.smp.bitlockermanagement.core.addon;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.bitlockermanagement.core.service.BLMServiceUtil;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.SMPPolicyUtil;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BLMAddOnHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener
{
	private static String sourceClass = "BLMAddOnHandler";
	public static final String CHECKSUM_TABLE = "ChecksumValues";
	public static final String CHECKSUM_ID = "CHECKSUM_ID";
	public static final String CHECKSUM_VAL = "CHECKSUM_VAL";

	private static Logger logger = Logger.getLogger("BLMLogger");

	/**
	 * Lazily created under the synchronized getInstance.
	 */
	private static BLMAddOnHandler blmAddOnHandler = null;

	public static synchronized BLMAddOnHandler getInstance()
	{
		if(blmAddOnHandler == null){
			blmAddOnHandler = new BLMAddOnHandler();
		}
		return blmAddOnHandler;
	}

	/**
	 * Acts only when the BitLocker add-on is applicable and the free edition is active. The
	 * customer is taken from the first resource ID, so the batch is treated as one customer's. An
	 * empty array fails at that index, and the exception is caught and logged like any other
	 * failure here.
	 */
	@Override
	public void computersModified(Long[] resourceIds) {
		try{
			SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
			boolean addonState = securityAddOnFlags.isAddonApplicable("BitLocker");
			if (addonState) {
				logger.log(Level.INFO, "{0} : BLM Addon is in Active State", new Object[]{sourceClass});
				if(securityAddOnFlags.isSecurityFreeEdition()) {
					logger.log(Level.INFO, "BLM Addon license state in free edition");
					Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceIds[0]);
					SMPPolicyUtil.getInstance().clearAllCollectionWithoutFreeEditionCGTarget(1020, customerId);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, " *** Exception in computerModified Method of BLMAddOnHandler *** ", e);
		}
	}

	/**
	 * Always reports success and takes no action.
	 */
	public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
		return true;
	}

	public boolean addOnPreHandling(int status, JSONObject jsonObject) {

		final String sourceMethod = "addOnPreHandling";
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked {2}", new Object[]{sourceClass, sourceMethod, jsonObject.toString()});
			logger.log(Level.FINEST, "{0} : {1} :: Status {2}", new Object[]{sourceClass, sourceMethod, status});

			// An explicit customer_id wins. Otherwise a non-MSP setup uses the current customer
			// ID, and an MSP setup gets -1.
			final Long customerId = jsonObject.optLong("customer_id", (!CustomerInfoUtil.getInstance().isMSP()) ? CustomerInfoUtil.getInstance().getCustomerId() : -1L);
			// A false result from the status update aborts with false. Statuses other than 0, 1
			// and 2 pass through as true with no change.
			if ((status == 1 || status == 2) && !BLMServiceUtil.getInstance().updateBitlockerStatus(true, customerId)) {
				return false;
			}
			if (status == 0 && !BLMServiceUtil.getInstance().updateBitlockerStatus(false, customerId)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while enabling addon", ex);
			return false;
		}
	}

	/**
	 * Resolves the customer the same way as addOnPreHandling. An MSP call without customer_id
	 * resolves to -1, skips the metadata update and leaves the result true.
	 */
	public boolean addOnPostHandling(int status, JSONObject jsonObject) {
		final String sourceMethod = "addOnPostHandling";
		final Long customerId = jsonObject.optLong("customer_id", ((!CustomerInfoUtil.getInstance().isMSP()) ? CustomerInfoUtil.getInstance().getCustomerId() : -1L));
		boolean dsMetaUpdateStatus = true;
		if (customerId > -1L) {
			dsMetaUpdateStatus = SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerId);
		}

		// The checksum is refreshed only for status 1, not for status 2, although both statuses
		// refresh the cache below.
		if(status == 1){
			AddOnUtil.getInstance().addUpdateBLMComponentCheckSumValue();
		}
		if (status == 1 || status ==2 ) {
			AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("BitLocker");
		}
		if (status == 0) {
			AddOnsCacheUtil.removeAddOnInCache("BitLocker");
		}
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
		logger.log(Level.FINEST, "{0} : {1} :: Status of meta data generation: {2}", new Object[]{sourceClass, sourceMethod, dsMetaUpdateStatus});
		// Only logs the trigger; no agent call is made here.
		if (dsMetaUpdateStatus) {
			logger.log(Level.INFO, "{0} : {1} :: Trigger agents to install addOn components (On demand NS call): {2}", new Object[]{sourceClass, sourceMethod, dsMetaUpdateStatus});
		}

		// Reflects only the DS metadata step. Checksum problems are logged inside AddOnUtil, and
		// cache outcomes are not reported.
		return dsMetaUpdateStatus;
	}

	public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
		final String sourceMethod = "addOnPreHandlingRevert";
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
			logger.log(Level.FINEST, "{0} : {1} :: Status {2}", new Object[]{sourceClass, sourceMethod, status});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while reverting addon", ex);
		}
	}

	public void addOnPostHandlingRevert(int status, JSONObject jsonObject) {
	}

	public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
	}

	public boolean isResourceApplicableForAddon(Long resourceId) {
		return true;
	}

	public boolean isGroupApplicableForAddon(Long groupId) {
		return true;
	}

	public void addAddonForResource(Long resourceId) {
	}

	public void removeAddonForResource(Long resourceId) {
	}

	public int getLicensedResourceCountForAddon() {
		// A fixed count, independent of any licence data.
		return 100;
	}

	public void addOnResourceLimitExceedHandling() {
	}

	public String getAddonApplicationName() {
		return "BITLOCKER";
	}

	public String[] getListOfApplicationRolesToBeHandled() {
		// Derives the BitLocker roles from the default admin role.
		List<String> blmRoles = BLMServiceUtil.getInstance().getBLMRoles(DMUserHandler.getDefaultAdminRole());
		return blmRoles.toArray(new String[0]);
	}

	/**
	 * Only refreshes the stored checksum of the agent zip; no meta file is written by this method.
	 */
	public void generateAddonMetaFile() {
		final String sourceMethod = "generateAddonMetaFile";
		try {
			AddOnUtil.getInstance().addUpdateBLMComponentCheckSumValue();

		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while enabling addon", ex);
		}
	}

	@Override
    public void rolesUpdated() {
        
    }

	@Override
	public Set<Long> getViewIdListToBeHandled() {
		return ScheduleReportUtil.getViewIdsUnderCategory(17000);
	}

	/**
	 * Resolves the component version, defaulting to "1.0.0", and keeps the "blm_agent_version"
	 * parameter equal to it. For example, with the property set to "2.1.0" and no parameter yet,
	 * the parameter is first set to "1.0.0" and then to "2.1.0".
	 */
	private void regenerateBLMMetaJSON(String filePath) throws Exception {

		String componentVersion = "";
		componentVersion = BLMSyMUtil.getBLMProductProperty("blmagentversion");
		JSONObject jsonObject = new JSONObject();
		componentVersion = componentVersion.equals("") ? "1.0.0" : componentVersion;
		if (BLMSyMUtil.getSyMParameter("blm_agent_version") == null) {
			BLMSyMUtil.updateSyMParameter("blm_agent_version", "1.0.0");
		}
		if (!componentVersion.equals(BLMSyMUtil.getSyMParameter("blm_agent_version"))) {
			BLMSyMUtil.updateSyMParameter("blm_agent_version", componentVersion);
		}
		jsonObject.put("component_version", componentVersion);

		String fileName = "";
		fileName = BLMSyMUtil.getBLMProductProperty("blmName");
		// Unlike AddOnUtil, this check trims, so a whitespace-only name also falls back to
		// BitLockerMgmt.zip.
		fileName = fileName.trim().isEmpty()?"BitLockerMgmt.zip":fileName;
		jsonObject.put("component_zip", fileName);
		DataObject dataObject = AddOnUtil.getInstance().getCheckSumDO(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + fileName);
		// checksum_value is omitted when no row matches the path. It is "" when data exists
		// without a ChecksumValues row.
		if (!dataObject.isEmpty()) {
			Row checksumRow = dataObject.getRow(CHECKSUM_TABLE);
			String checksum = "";
			if (checksumRow != null) {
				checksum = (String) checksumRow.get(CHECKSUM_VAL);
			}
			jsonObject.put("checksum_value", checksum);
		}
		// getBytes() without arguments encodes the JSON in the platform default charset.
		ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, jsonObject.toString().getBytes());
	}
}
