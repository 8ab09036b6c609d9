/*
 * Turns custom group modifications into work items on the "blm-cg-listener-data" queue, while
 * added and deleted groups are ignored. customGroupModified copies the domain-change properties of
 * the event and adds the customer and group IDs. It then posts the JSON as a CG_MODIFIED_LISTNER
 * item, leaving the processing to the queue's consumer.
 */
package com.me.smp.bitlockermanagement.core.listener;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BLMCGListenerImpl implements CustomGroupListener{

	private static Logger logger = Logger.getLogger("BLMLogger");
	
	private static String sourceClass = BLMCGListenerImpl.class.getName();
	
	public BLMCGListenerImpl() {
	}

	@Override
	public void customGroupAdded(CustomGroupEvent customGroupEvent) {
	}

	@Override
	public void customGroupDeleted(CustomGroupEvent customGroupEvent) {
	}

	@Override
	public void customGroupModified(CustomGroupEvent customGroupEvent) {
		String sourceMethod = "customGroupModified";
		logger.info(sourceClass + " : " + sourceMethod + "::invoked");
		
		try {
			JSONObject queueData = fillCGJSON(customGroupEvent.cgProperties);
			Long postTime = System.currentTimeMillis();
			// A null result from fillCGJSON means the event carried no properties, or copying them
			// failed, and nothing is queued.
			if (queueData != null) {
				queueData.put("customerID", customGroupEvent.customerID);
				queueData.put("customGroupID", customGroupEvent.customGroupID);
				// Need to add to queue to regenerate the file
				DCQueue queue = DCQueueHandler.getQueue("blm-cg-listener-data");
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				qData.queueDataType = BLMConstants.CG_MODIFIED_LISTNER;
				qData.queueData = queueData.toString();
				// The file name carries the post time in milliseconds, such as
				// blm-cg-listener-data-cg-modified-1000.txt for a postTime of 1000.
				qData.fileName = "blm-cg-listener-data-cg-modified-" + postTime + ".txt";
				qData.customerID = customGroupEvent.customerID;
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} : {1} : Exception while Regenerating Meta Files While modifying CG {2}", new Object[]{sourceClass,sourceMethod,e});
		}

	}

	/**
	 * Copies the four domain-change properties as they are. org.json drops a key whose value is
	 * null, so properties the event lacks are left out of the JSON.
	 */
	private JSONObject fillCGJSON(Properties properties) {
		JSONObject jsonObject = null;
		try {
			if (properties != null) {
				jsonObject = new JSONObject();
				jsonObject.put("newDomainAdded", properties.get("newDomainAdded"));
				jsonObject.put("domainRemoved", properties.get("domainRemoved"));
				jsonObject.put("newlyAddedDomains", properties.get("newlyAddedDomains"));
				jsonObject.put("removedDomains", properties.get("removedDomains"));
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "DCM processData Exception", ex);
			jsonObject = null;
		}
		return jsonObject;
	}

}
