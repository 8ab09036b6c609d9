/*
 * Turns domain-added and computers-deleted events into BitLocker work items on the
 * "blm-som-listener-data" queue. domainsAdded groups the NetBIOS names of the added domains by
 * customer and posts one DOMAIN_ADDED_LISTNER item per customer. computersDeleted posts a single
 * COMPUTER_DELETED_LISTNER item for the whole array, with the resource IDs and the customer's
 * recovery-key retention setting. Both return early on a null or empty array and log, rather than
 * rethrow, any exception.
 */
package com.me.smp.bitlockermanagement.core.listener;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.util.UESParamUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLMDomainListenerImpl extends AbstractSoMListenerImpl {

	private Logger logger = Logger.getLogger("BLMLogger");
	private static String sourceClass = BLMDomainListenerImpl.class.getName();

	public void domainsAdded(SoMEvent[] somEventArr) {
		String sourceMethod = "domainAdded";
		logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
		if (somEventArr == null || somEventArr.length == 0) {
			logger.info(sourceClass + " : " + sourceMethod + "::  Array is null / empty ");
			return;
		}
		try {
			// Maps each customer ID to a JSONArray of domain names. Events for customer 1 with
			// domains A and B and for customer 2 with domain C give two queue items:
			// {domains:[A,B],customerID:1} and {domains:[C],customerID:2}.
			HashMap<Long, Object> customerDomainMap = new HashMap<>();
			
			for(SoMEvent soMEvent : somEventArr) {
				Properties resourceProperties = soMEvent.resourceProperties;
				Long customerID = soMEvent.customerID;
				if(customerID == null) {
					// A CUSTOMER_ID property that is not a Long throws ClassCastException. Since
					// posting happens after this loop, no customer's item is queued then.
					customerID = (Long) resourceProperties.get("CUSTOMER_ID");
				}
				JSONArray domainArray;
				if(customerDomainMap.containsKey(customerID)) {
					domainArray = (JSONArray) customerDomainMap.get(customerID);
				}
				else {
					domainArray = new JSONArray();
				}
				domainArray.put(resourceProperties.get("DOMAIN_NETBIOS_NAME"));
				customerDomainMap.put(customerID, domainArray);
			}
			
			DCQueue queue = DCQueueHandler.getQueue("blm-som-listener-data");
			for(Long customerID : customerDomainMap.keySet()) {
				Long postTime = System.currentTimeMillis();
				DCQueueData qData = new DCQueueData();
				JSONObject queueData = new JSONObject();
				queueData.put("domains", customerDomainMap.get(customerID));
				queueData.put("customerID", customerID);
				qData.postTime = postTime;
				qData.queueDataType = BLMConstants.DOMAIN_ADDED_LISTNER;
				qData.queueData = queueData.toString();
				// Adding the customer ID keeps file names distinct for items posted in the same
				// millisecond of this loop.
				qData.fileName = "blm-som-listener-data-domain-" + postTime +"-"+customerID+ ".txt";
				qData.customerID = customerID;
				queue.addToQueue(qData);
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : {1} :: Exception while performing post new domain added for BitLocker {2}",
					new Object[] { sourceClass, sourceMethod, e });
		}

	}
	
	/**
	 * Queues the resource IDs of the deleted computers for BitLocker processing.
	 * 
	 * @param somEventArr
	 */
	@Override
	public void computersDeleted(SoMEvent[] somEventArr) {

		String sourceMethod = "computersDeleted";
		logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[] { sourceClass, sourceMethod });

		if (somEventArr == null || somEventArr.length == 0) {
			logger.log(Level.WARNING, "{0} : {1} :: Array is null / empty",
					new Object[] { sourceClass, sourceMethod });
			return;
		}

		try {
			// The customer ID of the first event is used for every computer in the array; a null
			// ID throws, so nothing is queued.
			Long customerId = somEventArr[0].customerID;
			if (customerId == null) {
				throw new Exception("CustomerID is null");
			}

			DCQueue queue = DCQueueHandler.getQueue("blm-som-listener-data");
			
			JSONArray resourceArray = new JSONArray();
			for (int i = 0; i < somEventArr.length; i++) {
				resourceArray.put(somEventArr[i].resourceID);
			}
			Long postTime = System.currentTimeMillis();
			String paramValue = UESParamUtil.getUESParameterFromDBWithCusID("RETAIN_RECOVERYKEY_ENABLED", customerId);
			// A missing parameter counts as enabled. Otherwise the text is compared ignoring case,
			// so "TRUE" gives true and "no" gives false.
			boolean isRetainEnabled = paramValue == null ? true : paramValue.equalsIgnoreCase("true");
			
			DCQueueData qData = new DCQueueData();
			JSONObject queueData = new JSONObject();
			queueData.put("customerID", customerId);
			queueData.put("resources", resourceArray);
			queueData.put("RETAIN_RECOVERYKEY_ENABLED", isRetainEnabled);
			qData.postTime = postTime;
			qData.queueDataType = BLMConstants.COMPUTER_DELETED_LISTNER;
			qData.queueData = queueData.toString();
			qData.fileName = "blm-som-listener-data-computers-deleted-" + postTime +"-"+customerId+ ".txt";
			qData.customerID = customerId;
			queue.addToQueue(qData);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"com.me.smp.bitlockermanagement.core.listener.BLMDomainListenerImpl : computersDeleted :: Exception while forming response",
					e);
		}
	}
}
