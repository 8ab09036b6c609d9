/*
 * Takes queued BitLocker agent data, checks the resource ID it carries, and routes it by queue
 * data type to exactly one BLMAgentDataHandler method.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.bitlockermanagement.core.agent.BLMAgentDataHandler;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BitLockerDataProcessor extends DCQueueDataProcessor {

	@Override
	public void processData(DCQueueData qData) {
		try {
			// The logger is inherited and may be unset, so it is created here on first use under
			// DCQueueDataProcessor's class name.
			if (logger == null) {
				logger = Logger.getLogger(DCQueueDataProcessor.class.getName());
			}
			logger.log(Level.INFO, "Entering to BLM Queue ProcessData");
			
			//if resource validation is not successful, ignore the queue data
			if (!SMPUtil.getInstance().validateQueueResourceID(qData,"resource_id")) {
				return;
			}
			
			int dataType = qData.queueDataType;
			logger.log(Level.FINEST, "Queue Data Type is : " + dataType);
			// Only types 1, 2, 4, 7, 9, 10, 11 and 12 are handled; any other value, such as 3 or
			// 8, reaches the default branch and is ignored, but the exit message is still logged.
			switch(dataType) {
				case 2:
					BLMAgentDataHandler.getInstance().processBitLockerData(qData);
					break;
					
				case 1:
					BLMAgentDataHandler.getInstance().processTPMData(qData);
					break;
					
				case 4:
					BLMAgentDataHandler.getInstance().processRecoveryKeyData(qData);
					break;
									
				case 7:
					BLMAgentDataHandler.getInstance().processBitLockerPolicyStatus(qData);
					break;
					
				case 9:
					BLMAgentDataHandler.getInstance().deleteCompPolicyRel(qData);
					break;
					
				case 10:
					BLMAgentDataHandler.getInstance()
							.blmErrorStatus(qData);
					break;
				
				case 11:
					BLMAgentDataHandler.getInstance().removeChangeRecEntry(qData);
					break;
					
				case 12:
					BLMAgentDataHandler.getInstance().blmResourceDetails(qData);
					break;
				default:
					;// Do Nothing.
			}
			logger.log(Level.INFO, "Exiting from BitLocker ProcessData");
		} catch (Exception ex) {
			// Handler failures are logged at SEVERE and not rethrown, so the caller only sees a
			// normal return.
			logger.log(Level.SEVERE, "BitLocker processData Exception", ex);
		}
	}
}
