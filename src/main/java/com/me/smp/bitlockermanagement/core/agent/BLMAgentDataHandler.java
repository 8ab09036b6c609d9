/*
 * Takes payloads that arrive as DCQueueData, reads the customer ID and casts queueData to a
 * String, then hands both to the BitLockerHandler or BitLockerDataProvider singletons, which do
 * the loading, updating, deleting or validating. Some methods pass the raw string on; the audit,
 * error-status, change-recovery-key and resource methods first turn it into a JSONObject with
 * BLMSyMUtil. Every method catches any Exception and only logs it, so callers never see a failure,
 * and the two Boolean methods then return false. The only shared state is the static logger, the
 * class label and the single instance.
 */
package com.me.smp.bitlockermanagement.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;
import com.me.smp.bitlockermanagement.core.utils.BitLockerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BLMAgentDataHandler {
	
	/**
	 * Used by every method; messages put sourceClass in {0} and the method name in {1}, so entries
	 * from all handlers share one tag format.
	 */
	private static Logger logger = Logger.getLogger("BLMLogger");
	private static String sourceClass = "BLMAgentDataHandler";
	/**
	 * Set by the first getInstance call and reused afterwards; the private constructor below keeps
	 * other classes from creating more.
	 */
	private static BLMAgentDataHandler blmAgentDataHandler=null;
	
	private BLMAgentDataHandler() {}
	
	/**
	 * Creates the instance lazily on the first call; every later call returns that same object.
	 */
	public static BLMAgentDataHandler getInstance() {
		if(blmAgentDataHandler == null) {
			blmAgentDataHandler = new BLMAgentDataHandler();
		}
		return blmAgentDataHandler;
	}
	
	/**
	 * Passes the TPM payload string to the handler with the sender's customer ID. A payload that
	 * is not a String fails the cast and, like any handler error, is only logged, and in this
	 * method at INFO rather than SEVERE.
	 */
	public void processTPMData(DCQueueData qData) {
		String sourceMethod = "processTPMData";
		logger.log(Level.INFO, "{0} : {1} :: Going to process tpm detail.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strqData = (String) qData.queueData;
			// Logged at INFO, so the whole payload appears in normal logs; the other handlers
			// write their payload only at FINE.
			logger.log(Level.INFO, "{0} : {1} :: TPM Details load : \n {2}", new Object[] { sourceClass, sourceMethod, strqData });
			BitLockerHandler.getInstance().loadTPMDetailIntoTable(strqData, customerID);
			logger.log(Level.INFO, "{0} : {1} :: TPM detail processing completed.", new Object[] { sourceClass, sourceMethod });
		} catch (Exception ex) {
			logger.log(Level.INFO, "{0} : {1} :: Error while processing TPM details. {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
	}
	
	public void processBitLockerData(DCQueueData qData) {
		String sourceMethod = "processBitLockerData";
		logger.log(Level.INFO, "{0} : {1} :: Going to process BitLocker Status detail.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strqData = (String) qData.queueData;
			logger.log(Level.FINE, "{0} : {1} :: BitLocker Status Details load : \n {2}", new Object[] { sourceClass, sourceMethod, strqData });
			BitLockerHandler.getInstance().loadBitLockerDetailIntoTable(strqData, customerID);
			logger.log(Level.INFO, "{0} : {1} :: BitLocker Status detail processing completed.", new Object[] { sourceClass, sourceMethod });
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker Status details {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
	}
	
	/**
	 * Picks the check by queueDataType: 3 validates the payload string alone, 5 validates it
	 * together with the customer ID, and any other type, such as 4, calls nothing and returns
	 * false. A thrown exception also leaves false, so false covers both a failed check and a
	 * failed call. The primitive result is boxed on return, so the Boolean is never null.
	 */
	public Boolean validateRecoveryID(DCQueueData qData) {
		boolean result = false;
		String sourceMethod = "validateRecoveryID";
		logger.log(Level.INFO, "{0} : {1} :: Going to validate recovery key.", new Object[] { sourceClass, sourceMethod });
		try {
			if (qData.queueDataType == 3) {
				result = BitLockerDataProvider.getInstance().validateRecoveryID((String) qData.queueData);
			} else if (qData.queueDataType == 5) {
				result = BitLockerDataProvider.getInstance().validateRecoveryData((String) qData.queueData, qData.customerID);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing validate recovery key {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
		return result;
	}
	
	public void processRecoveryKeyData(DCQueueData qData) {
		String sourceMethod = "processRecoveryKeyData";
		logger.log(Level.INFO, "{0} : {1} :: Going to process bitlocker RecoveryKey detail.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strqData = (String) qData.queueData;
			// Unlike the other loaders, this FINE message leaves the payload out.
			logger.log(Level.FINE, "{0} : {1} :: BitLocker Details load.", new Object[] { sourceClass, sourceMethod });
			BitLockerHandler.getInstance().loadBitLockerRecoveryKeyDetailIntoTable(strqData, customerID);
			logger.log(Level.INFO, "{0} : {1} :: BitLocker RecoveryKey detail processing completed.", new Object[] { sourceClass, sourceMethod });
			} 
		catch (Exception ex) {
				logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker RecoveryKey detail {2}", new Object[] { sourceClass, sourceMethod, ex });
			}
	}
	
	/**
	 * Adds or updates per-computer policy details from the payload; no completion message is
	 * logged, only the start and any error.
	 */
	public void processBitLockerPolicyStatus(DCQueueData qData) {
		String sourceMethod = "processBitLockerPolicyStatus";
		logger.log(Level.INFO, "{0} : {1} :: Going to process BitLocker applied detail.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strqData = (String) qData.queueData;
			logger.log(Level.FINE, "{0} : {1} :: BitLocker Policy applied status : \n {2}", new Object[] { sourceClass, sourceMethod, strqData });
			BitLockerHandler.getInstance().addOrUpdateComputerPolicyDetails(strqData, customerID);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker applied detail. {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
	}
	
	/**
	 * Removes the stored computer-policy details the payload names for this customer; failures,
	 * including a non-String payload, are logged and dropped.
	 */
	public void deleteCompPolicyRel(DCQueueData qData) {
		String sourceMethod = "deleteCompPolicyRel";
		logger.log(Level.INFO, "{0} : {1} :: Going to delete BitLocker applied policies for given resource.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strqData = (String) qData.queueData;
			logger.log(Level.FINE, "{0} : {1} :: Deleting BitLocker policy Details for given resource: \n {2}", new Object[] { sourceClass, sourceMethod, strqData });
			BitLockerHandler.getInstance().deleteComputerPolicyDetails(strqData, customerID);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while Deleting BitLocker policy Details for given resource. {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
	}
	
	/**
	 * Returns whatever the handler's audit call returns; the handler receives only the parsed
	 * JSON, not the customer ID. The result stays false if parsing or the audit call throws.
	 */
	public Boolean auditRecoveryKeyData(DCQueueData qData) {
		Boolean isProcessed = false;
		String sourceMethod = "auditRecoveryKeyData";
		logger.log(Level.INFO, "{0} : {1} :: Going to process audit BitLocker RecoveryKey detail.", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strBuf = (String) qData.queueData;
			JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
			isProcessed = BitLockerHandler.getInstance().auditRecoveryKeyData(jsonObject);
			logger.log(Level.INFO, "{0} : {1} :: BitLocker RecoveryKey detail deletion completed.", new Object[] { sourceClass, sourceMethod });
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing validate audit recovery key. {2}", new Object[] { sourceClass, sourceMethod, ex });
		}
		return isProcessed;
	}
	
	public void blmErrorStatus(DCQueueData qData) {
		String sourceMethod = "blmErrorStatus";
		logger.log(Level.INFO, "{0} : {1} :: Going to process BitLocker Error Status", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strBuf = (String) qData.queueData;
			// Parsing runs before the FINE log, so a payload that makes the conversion throw is
			// never written out in full; only the exception is logged.
			JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
			logger.log(Level.FINE, "{0} : {1} :: BitLocker Error Status post: \n {2}", new Object[] { sourceClass, sourceMethod, strBuf });
			BitLockerHandler.getInstance().addOrUpdateBLMErrorCodeDetails(jsonObject, customerID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker Error Status details. {2}", new Object[] { sourceClass, sourceMethod, e });
		}
	}
	
	public void removeChangeRecEntry(DCQueueData qData) {
		String sourceMethod = "removeChangeRecEntry";
		logger.log(Level.INFO, "{0} : {1} :: Going to process remove Change RecoveryKey Entry", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strBuf = (String) qData.queueData;
			// As in blmErrorStatus, the JSON is built before logging and handed to the handler
			// together with the customer ID.
			JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
			logger.log(Level.FINE, "{0} : {1} :: Removing Change RecoveryKey Entry: \n {2}", new Object[] { sourceClass, sourceMethod, strBuf });
			BitLockerHandler.getInstance().removeChangeRecKeyEntry(jsonObject, customerID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker remove Change RecoveryKey Entry details. {2}", new Object[] { sourceClass, sourceMethod, e });
		}
	}
	
	public void blmResourceDetails(DCQueueData qData) {
		String sourceMethod = "blmResourceDetails";
		logger.log(Level.INFO, "{0} : {1} :: Going to process BitLocker Resource Details", new Object[] { sourceClass, sourceMethod });
		try {
			Long customerID = qData.customerID;
			String strBuf = (String) qData.queueData;
			JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
			logger.log(Level.FINE, "{0} : {1} :: BitLocker Resource Details post: \n {2}", new Object[] { sourceClass, sourceMethod, strBuf });
			// Like the other void handlers, a failure here shows only as the SEVERE log entry;
			// nothing is returned or rethrown.
			BitLockerHandler.getInstance().addOrUpdateBLMResourceDetails(jsonObject, customerID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : {1} :: Error while processing BitLocker Resource Details {2}", new Object[] { sourceClass, sourceMethod, e });
		}
	}
}
