package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyResourceBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyViewBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Data access contract for BitLocker policies, drives, key protectors and recovery keys. Methods
 * returning SelectQuery only build the query, and the caller runs it.
 */
public interface IBitLockerDataProvider {

	public Long addBitlocker(Properties blmProperties,Boolean isReconfigurePolicy, Long customerId,boolean ownerExclusion) throws DataAccessException, DCAPIException;

	public Long updateBitLockerPolicySummary(Properties blmProps) throws DataAccessException;

	public DataObject getBitLockerPolicyDataFromDB(List<Long> policyId,Long customerID);
	
	public Properties getBitlockerPolicy(Long policyID,Long customerID);

	/**
	 * Argument order differs from getBLMPolicyDeployData, which takes the platform type first.
	 */
	public DataObject getPolicyDeployData(Long collectionID,String platformType);

	public DataObject getBLMPolicyDeployData(String platformType,Long customerID);
	
	public HashMap<String, Long> getResourceDriveID(Long resourceid) throws QueryConstructionException, SQLException;

	/**
	 * One overload takes a single drive type and the other a raw List of them.
	 */
	public void deleteResourceDriveDetails(Long resourceid, String drivetype) throws Exception;

	public void deleteResourceDriveDetails(Long resourceid, List drivetype) throws Exception;

	/**
	 * Raw Map and List types leave element types unfixed by the signature, so callers must cast.
	 */
	public Map auditRecoveryKey(Long resourceid, List driveRecoveryIds) throws Exception ;
	
	public DataObject getBLStatusForDrive(Long drvType) throws DataAccessException;

	public void deleteExistingDriveKeyProtectorOptions(Long driveID) throws DataAccessException;

	public Long getBitLockerDriveKeyProtectorID(Long resourceID,Integer driveType) throws DataAccessException;

	public List getAllBitLockerDriveKeyProtectorIDs(Long resourceID,Integer driveType) throws DataAccessException;

	public void deleteDrivePasswordDetails(Long driveID)	throws DataAccessException;

	/**
	 * The Long overload works on one drive ID and the List overload on recovery IDs.
	 */
	public void deleteBitLockerDriveKeyProtectorID(Long driveID) throws DataAccessException;

	public void deleteBitLockerDriveKeyProtectorID(List recoveryID) throws DataAccessException;

	public Boolean validateRecoveryID(String recoveryID) throws DataAccessException;

	public Boolean validateRecoveryData(String recoveryData,Long resourceID) throws Exception;

	public SelectQuery getRecoveryDetailsWithVolumeId(Long driveid, Long driveKeyProtectorId);

	public DataObject getRecoveryDetails(Long driveid, String rec) throws DataAccessException;

	public SelectQuery getRecoveryDetail(Long peral,String SEARCH_STRING) throws Exception;

	public SelectQuery getUnusedRecoveryDetails(List<String> recoveryID, Long customerID) throws Exception;

	public SelectQuery getUnusedPassPraseDetails(List<String> recoveryID, Long customerID) throws Exception;

	public HashMap<Integer, String> getBitlockerDrives() throws Exception;

	public String getRecovery(Long recoveryID) throws DataAccessException;
	
	public SelectQuery getBitLockerSummary(Long customerID);
	
	public HashMap getEncryptionStatus();
	
	public HashMap getAuthenticationMethods();
	
	public HashMap getEncryptionMethod();
	
	public List getKeyProtectorIds(String resourceID,Boolean isTPMKey) throws Exception;
	
	/**
	 * Paged, searchable and sortable form of the lookup above. Here resourceID is a Long rather
	 * than a String.
	 */
	public List<BLMRecKeyResourceBean> getKeyProtectorIds(Long resourceID,String searchText,Long startIndex,String columnName,Long limit,String sortOrder,Integer driveType,Integer driveTypeValue,Boolean isTPMKey) throws Exception;

	public SelectQuery getManagedSystemQuery(SelectQuery resourceQuery,Long customerId, boolean filtersEnabled);

	public Long getComputerForCountCard(Properties params,String count);

	public ArrayList getBitLockerDriveAvailableKeyProtectorID(Long driveID) throws Exception;

	public void setBitLockerChangeRecoveryKey(BLMRecoveryKeyViewBean recoveryKey) throws Exception;

	public DataObject getBitlockerChangeRecoveryKey(Long driveID) throws DataAccessException;

	public String getDriveLetter(Long keyID) throws DataAccessException;

	public boolean getTPMAvailable(Long driveID) throws DataAccessException;

	public HashMap<String,Integer> getPolicyCountByStatus(Long customer_id, Long collectionID, String deployStatus);

	/**
	 * Both IDs are Longs, so swapping customer and policy still compiles. The three-argument form
	 * also narrows by customized group.
	 */
	public Long getAssociatedPolicyCount(Long customer_id, Long policyID);

	public Long getAssociatedPolicyCount(Long customer_id, Long policyID, Long customizedGroupId);

	public Integer getVMMachineCount(Long customizedGroupId, boolean filtersEnabled);

	public Integer getWithOutTPMMachineCount(Long customizedGroupId);

	public Long getAllComputerCount(Long customerId, Long groupID);

	/**
	 * Adds an explicit filter flag that the two-argument form does not take.
	 */
	public Long getAllComputerCount(Long customerId, Long groupID, boolean filtersEnabled);

	public Long getComputerCountWithPolicy(Long customerId, Long policyId);

	public DataObject getBitLockerResourceDetails(Long resourceID, Long customerID) throws DataAccessException;

	public Long getBitLockerUnAvailableComputerCount(Long customerId, Long groupID);

	public SelectQuery getBitLockerInstalledAndAvailableQuery(SelectQuery resrcQuery, boolean isAvailable);

	public SelectQuery getAllBitLockerResourceQuery(SelectQuery selectQuery);

	public Long getPrerequisitesFailedComputersCount(Long customerId, Long groupID, Integer prerequisiteStatus);

	public Long getComputersAvailableForEncryptionCount(Long customerId, Long groupID);

	public SelectQuery getPrerequisitesQuery();

	public SelectQuery setScopeCriteria(SelectQuery sq, Long customerID, Long selectedCollectionID);

	public BLMPrerequisitesWrapperBean getPrerequisiteDetails(Long resid, Long customerID);

	/**
	 * customerID comes before resourceId. Both are Long, so a swapped call still compiles.
	 */
	public void updateResRemovedTimeForRecKey(Long customerID, Long resourceId);

	/**
	 * The retention count is returned as a String, not a number.
	 */
	public String getRecKeyRetentionCount(Long customerID);
}
