/*
 * Declares the data operations for BitLocker management: creating, updating and reading policies,
 * storing and deleting drive and key protector records, checking and fetching recovery keys, and
 * building queries and counts for computers, prerequisites and policy status. Many lookups return
 * a SelectQuery or DataObject instead of plain values, so callers either run the query or read
 * rows from the result. Most count methods take a customer ID and a login ID, the same pair
 * setScopeCriteria uses to narrow a query.
 */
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

public interface IBitLockerDataProvider {

	/**
	 * isReconfigurePolicy is a boxed Boolean while isAdmin is a primitive, so only the first can
	 * be passed as null.
	 */
	public Long addBitlocker(Properties blmProperties,Boolean isReconfigurePolicy, Long customerId,boolean isAdmin) throws DataAccessException, DCAPIException;

	public Long updateBitLockerPolicySummary(Properties blmProps) throws DataAccessException;

	/**
	 * Takes a list of policy IDs and returns them together in one DataObject, whereas
	 * getBitlockerPolicy returns a single policy as Properties.
	 */
	public DataObject getBitLockerPolicyDataFromDB(List<Long> policyIDs,Long customerID);
	
	public Properties getBitlockerPolicy(Long policyID,Long customerID);

	/**
	 * Argument order differs from getBLMPolicyDeployData, which takes the policy type first.
	 */
	public DataObject getPolicyDeployData(Long collectionID,String policyType);

	public DataObject getBLMPolicyDeployData(String policyType,Long groupID);
	
	/**
	 * Unlike most lookups here, this one declares query construction and SQL exceptions instead of
	 * DataAccessException.
	 */
	public HashMap<String, Long> getResourceDriveID(Long resourceid) throws QueryConstructionException, SQLException;

	/**
	 * One overload takes a single device ID and the other a raw List of them.
	 */
	public void deleteResourceDriveDetails(Long resourceid, String deviceID) throws Exception;

	public void deleteResourceDriveDetails(Long resourceid, List deviceIDs) throws Exception;

	/**
	 * Takes the same arguments as the List overload of deleteResourceDriveDetails but returns a
	 * raw Map.
	 */
	public Map auditRecoveryKey(Long resourceid, List deviceIDs) throws Exception ;
	
	public DataObject getBLStatusForDrive(Long driveID) throws DataAccessException;

	public void deleteExistingDriveKeyProtectorOptions(Long driveID) throws DataAccessException;

	public Long getBitLockerDriveKeyProtectorID(Long driveID,Integer kptID) throws DataAccessException;

	/**
	 * Takes a resource ID where getBitLockerDriveKeyProtectorID takes a drive ID, and returns a
	 * raw List instead of one Long.
	 */
	public List getAllBitLockerDriveKeyProtectorIDs(Long resourceID,Integer kptID) throws DataAccessException;

	public void deleteDrivePasswordDetails(Long bld2kptID)	throws DataAccessException;

	/**
	 * The Long overload works on one drive key protector ID and the List overload on several.
	 */
	public void deleteBitLockerDriveKeyProtectorID(Long bld2kptID) throws DataAccessException;

	public void deleteBitLockerDriveKeyProtectorID(List bld2kptIDs) throws DataAccessException;

	public Boolean validateRecoveryID(String recoveryID) throws DataAccessException;

	public Boolean validateRecoveryData(String recoveryData,Long customerID) throws Exception;

	/**
	 * These builders return a SelectQuery rather than rows, so the caller runs the query and can
	 * add criteria first.
	 */
	public SelectQuery getRecoveryDetailsWithVolumeId(Long driveid, Long driveKeyProtectorId);

	public DataObject getRecoveryDetails(Long bld2kptID, String keyProtectorID) throws DataAccessException;

	public SelectQuery getRecoveryDetail(Long resourceID,String keyProtectorID) throws Exception;

	public SelectQuery getUnusedRecoveryDetails(List<String> keyProtectorIDs, Long resourceID) throws Exception;

	public SelectQuery getUnusedPassPraseDetails(List<String> keyProtectorIDs, Long resourceID) throws Exception;

	/**
	 * Returns drives in a map keyed by Integer.
	 */
	public HashMap<Integer, String> getBitlockerDrives() throws Exception;

	public String getRecovery(Long recoveryID) throws DataAccessException;
	
	public SelectQuery getBitLockerSummary(Long resourceID);
	
	public HashMap getEncryptionStatus();
	
	public HashMap getAuthenticationMethods();
	
	public HashMap getEncryptionMethod();
	
	/**
	 * Returns a raw List, while the overload below returns typed beans and accepts paging with
	 * start and limit.
	 */
	public List getKeyProtectorIds(String keyProtectorID,Boolean includeAudit) throws Exception;
	
	/**
	 * Paged, searchable and sortable form of the lookup above.
	 */
	public List<BLMRecKeyResourceBean> getKeyProtectorIds(Long resourceID,String resourceName,Long driveID,String driveLetter,Long recoveryKeyID,String keyProtectorID,Integer start,Integer limit,Boolean includeAudit) throws Exception;

	/**
	 * Takes an existing SelectQuery and returns a SelectQuery, with isView as an extra flag.
	 */
	public SelectQuery getManagedSystemQuery(SelectQuery resourceQuery,Long customerId, boolean isView);

	public Long getComputerForCountCard(Properties params,String cardName);

	public ArrayList getBitLockerDriveAvailableKeyProtectorID(Long driveID) throws Exception;

	public void setBitLockerChangeRecoveryKey(BLMRecoveryKeyViewBean recoveryKey) throws Exception;

	public DataObject getBitlockerChangeRecoveryKey(Long customerID) throws DataAccessException;

	public String getDriveLetter(Long driveID) throws DataAccessException;

	public boolean getTPMAvailable(Long resourceID) throws DataAccessException;

	/**
	 * Returns counts as a map from String keys to Integer values, scoped by customer.
	 */
	public HashMap<String,Integer> getPolicyCountByStatus(Long blmPolicyType, Long customerID, String meTrackKey);

	/**
	 * Policy type and customer ID are both Longs, so swapping them still compiles. The
	 * three-argument form also narrows by the key protector used with TPM.
	 */
	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID);

	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID, Long kptWithTPM);

	public Integer getVMMachineCount(Long customerID, boolean isEncrypt);

	public Integer getWithOutTPMMachineCount(Long customerID);

	public Long getAllComputerCount(Long customerId, Long loginID);

	/**
	 * Same as the two-argument form plus a flag to keep only BitLocker-available computers.
	 */
	public Long getAllComputerCount(Long customerId, Long loginID, boolean onlyBitLockerAvailable);

	public Long getComputerCountWithPolicy(Long customerId, Long loginID);

	public DataObject getBitLockerResourceDetails(Long resourceID, Long customerID) throws DataAccessException;

	public Long getBitLockerUnAvailableComputerCount(Long customerId, Long loginID);

	public SelectQuery getBitLockerInstalledAndAvailableQuery(SelectQuery resrcQuery, boolean isAvailable);

	public SelectQuery getAllBitLockerResourceQuery(SelectQuery selectQuery);

	public Long getPrerequisitesFailedComputersCount(Long customerId, Long loginID, Integer prerequisiteStatus);

	public Long getComputersAvailableForEncryptionCount(Long customerId, Long loginID);

	public SelectQuery getPrerequisitesQuery();

	/**
	 * Takes and returns a SelectQuery, applying the same customer and login pair that the count
	 * methods accept.
	 */
	public SelectQuery setScopeCriteria(SelectQuery sq, Long customerID, Long loginID);

	public BLMPrerequisitesWrapperBean getPrerequisiteDetails(Long customerID, Long loginID);

	/**
	 * BLMDomainListenerDataProcessor calls a method of this name through BitLockerDataProvider
	 * once for each deleted resource ID.
	 */
	public void updateResRemovedTimeForRecKey(Long customerID, Long resourceId);

	/**
	 * Returns the retention count as a String, so callers must parse it before using it as a
	 * number.
	 */
	public String getRecKeyRetentionCount(Long customerID);
}
