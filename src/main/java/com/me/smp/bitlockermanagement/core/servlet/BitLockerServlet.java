/*
 * Receives BitLocker and TPM data that agents post over HTTP and either puts it on the
 * "bit-locker-data" queue or answers at once with a JSON result. doPost refuses the request with
 * 403 when the module is off, when identifying parameters fail the file name check, or when no
 * customer can be resolved, and otherwise derives a resource id from computer, domain and unique
 * value when none is given. The actionToCall parameter picks a branch that fills one DCQueueData,
 * and readRequestData drains the body reader into a StringBuilder for the branches that need the
 * body. Actions 3, 14 and 15 reply with a JSON flag instead of queueing, while every other matched
 * action queues the body and replies "Success".
 */
package com.me.smp.bitlockermanagement.core.servlet;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.smp.bitlockermanagement.core.agent.BLMAgentDataHandler;
import com.me.smp.bitlockermanagement.core.utils.BitLockerHandler;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet for receiving  BitLocker Info Posted from agent  
 *
 */
public class BitLockerServlet extends HttpServlet
{
	/**
	 * Shared by every request this servlet handles, and it writes to the queue logger rather than
	 * a logger named after this class.
	 */
	private static Logger logger = Logger.getLogger("BLMQueueLogger");
	private static String sourceClass = "BitLockerServlet";

	/**
	 * Copies every character from the reader into strBuilder in 500-char chunks and closes the
	 * reader afterwards, whether or not the copy succeeded; a null reader leaves strBuilder
	 * unchanged.
	 */
	public void readRequestData(
			Reader requestDataReader,
			StringBuilder strBuilder) throws ServletException, IOException
	{
		int iReadlen = 0;

		try
		{

			if (requestDataReader != null)
			{
				char[] chBuf = new char[500];

				// read returns -1 only at end of stream, so the loop ends only then; appending
				// only iReadlen chars keeps stale buffer contents from a longer earlier read out
				// of the result.
				while ((iReadlen = requestDataReader.read(chBuf)) > -1)
				{
					strBuilder.append(chBuf, 0, iReadlen);
				}
			}

		}
		catch (Exception ex)
		{
			logger.log(
					Level.SEVERE,
					"[readRequestData] : Exception occured while converting InputSource to DataObject. ",
					ex);
			// The exception is logged and rethrown, so doPost's own catch sees the failure after
			// the finally block has closed the reader.
			throw ex;
		}
		finally
		{
			if (requestDataReader != null)
			{
				try
				{
					// Closing here means a later close of the same reader in doPost's finally
					// block acts on an already closed stream.
					requestDataReader.close();
				}
				catch (Exception ex)
				{
					logger.log(
							Level.SEVERE,
							"[readRequestData] : finally Exception occured while converting InputSource to DataObject. ",
							ex);
				}
			}
		}
	}//End of readRequestData

	/**
	 * Every refusal goes out as a 403 with "Request Refused", and any exception thrown after the
	 * checks is only logged by the final catch, with no error status sent.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String actionToCall = null;
		String actions = null;
		String computer = null;
		String domain = null;
		String uniqueValue = null;
		String resourceIdStr = null;
		String remOfficeIdStr = null;
		String customerIdStr = null;
		StringBuilder strBuffer = null;
		Long customerId = null;
		Long postTime = null;
		String osPlatFormStr= null;
		// Cleared by actions 3, 14 and 15, which reply directly; it stays true for all other
		// actions, so the queueing block at the end runs for them.
		boolean IsDataNeedsToBeQueued = true;
		Reader reader = null;

		logger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
		logger.log(Level.INFO, "BitLocker Servlet data post`");
		logger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");

		try
		{

			// The module check comes before anything is read, so a disabled module refuses even
			// failure posts.
			if (!CustomerInfoUtil.isBLMEnabled())
			{
				logger.log(Level.WARNING, "{0} : Going to reject the request: BLM Module is Not Enabled", new Object[] {
						sourceClass});
				response.sendError(403, "Request Refused");
				return;
			}
			// The reader is obtained before the status check so that the finally block closes it
			// on every path, including the failure path that never reads it.
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			String status = request.getParameter("status");
			// A "failed" status is only logged: nothing is parsed or queued, and nothing is
			// written to the response.
			if (status != null && status.trim().equalsIgnoreCase("failed"))
			{
				logger.log(Level.INFO,"Failure data Received");
			}
			else
			{
				
				logger.log(Level.INFO,"Success data received.");
				actionToCall = request.getParameter("actionToCall");
				computer = request.getParameter("computer");
				domain = request.getParameter("domain");
				resourceIdStr = request.getParameter("resourceid");
				remOfficeIdStr = request.getParameter("remoffId");
				customerIdStr = request.getParameter("customerId");
				actions = request.getParameter("actions");
				uniqueValue = request.getParameter("uniqueValue");
				osPlatFormStr = request.getParameter("osPlatform");

				// These three values are captured for the queue entry and are used only when the
				// data ends up being queued.
				String servletContext = request.getServletContext().getRealPath("");
				String requestURI = SecurityUtil.getNormalizedRequestURI(request);
				String contentType = request.getContentType();

				//Reject parameters that fail the file name check
				if (((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer)) ||
						(domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain))) ||
						(uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue)))
				{
					logger.log(Level.WARNING, "{0} : Going to reject the request: computer: {1} domain: {2} uniqueValue : {3}",
							new Object[] { sourceClass, computer, domain, uniqueValue });
					response.sendError(403, "Request Refused");
					return;
				}

				// The ids pass through the same file name check as the names, because customerId
				// ends up in the queued file name.
				if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) ||
						(resourceIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr)))
				{
					logger.log(Level.WARNING, " {2} : Going to reject the request: customerIdStr: {0} & resourceIdStr : {1} ", new Object[] { customerIdStr, resourceIdStr, sourceClass });
					response.sendError(403, "Request Refused");
					return;
				}
				// With no customerId, an MSP installation refuses the request, while a
				// single-customer installation falls back to the default customer id.
				if (customerIdStr == null || customerIdStr.equals(""))
				{
					logger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");

					CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
					if (customerInfoUtil.isMSP())
					{
						logger.log(Level.WARNING, "BitlockerServlet : This is DC MSP installation : Going to reject the request: CustomerId received is NULL");
						response.sendError(403, "Request Refused");
						return;
					}
					else
					{
						customerId = customerInfoUtil.getDefaultCustomer();
						logger.log(Level.INFO, "Default customer Id is : {0}", new Object[] { customerId });
					}
				}
				else
				{
					// A non-numeric customerId throws NumberFormatException here, which the outer
					// catch logs without sending a response.
					customerId = Long.parseLong(customerIdStr);
				}
				logger.log(Level.FINEST,
						"/bitlocker?&actionToCall={0}&actions={1}&computer={2}&domain={3}&customerId={4}&remoffId={5}",
						new Object[] { actionToCall, actions, computer, domain, customerId, remOfficeIdStr });

				// One timestamp taken per request is used both in the file name and in the queue
				// entry, so the two always agree.
				postTime = System.currentTimeMillis();

				//TPM and Bitlocker data has to queued. Preparing queue data
				DCQueueData qData = new DCQueueData();
				if (actionToCall != null)
				{
					// Stays 0 unless it is looked up below; action 15 falls back to it only when
					// resourceIdStr is null.
					Long resourceId = 0l;
					if ((resourceIdStr == null) || resourceIdStr.trim().equalsIgnoreCase(""))
					{
						// A lookup needs a non-blank computer and domain, plus a non-blank
						// uniqueValue when unique IDs are enabled for the customer; for example,
						// with unique IDs on and uniqueValue "", the request is refused below.
						if ((computer != null && !computer.trim().equalsIgnoreCase("")) && (domain != null && !domain.trim().equalsIgnoreCase(""))
								&& !(SoMADUtil.getInstance().getUniqueIDStatus(customerId) && (uniqueValue == null || uniqueValue.trim().equalsIgnoreCase(""))))
						{
							Computer computerObj = new Computer(computer, domain, customerId, uniqueValue);
							if (osPlatFormStr != null && !osPlatFormStr.isEmpty())
							{
								computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
							}
							// The looked-up id replaces the missing resourceid parameter, so every
							// branch below works with a resourceIdStr that is not null.
							resourceId = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj);
							resourceIdStr = resourceId+"";
						}
						else
						{
							logger.log(Level.SEVERE, "{0} Computer name or domain name or unqiue value is empty", sourceClass);
							response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
							return;
						}
					}

					qData.customerID = customerId;

					// Comparing against String.valueOf(n) matches only the exact digits, so "01"
					// or " 1" fall through every branch.
					if (String.valueOf(1).equalsIgnoreCase(actionToCall))
					{
						//Going to process TPM data
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.FINEST, "Received data : {0}",strBuffer.toString());

						logger.log(Level.INFO, "Going to process TPM data post for {0} Resource Name {1}", new Object[] { resourceIdStr, computer });
						//Need to queue the  data received
						qData.queueDataType = 1;
						qData.queueData = strBuffer.toString();
						// With customerId 5, computer PC1, domain CORP and postTime 9000, the name
						// is "5-PC1-CORP-9000.txt"; the same pattern is built in every queueing
						// branch.
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					else if (String.valueOf(2).equalsIgnoreCase(actionToCall))
					{
						//Going to process Bitlocker Status data 
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.FINEST, "Received data : {0}",strBuffer.toString());
						logger.log(Level.INFO, "Going to process BitLocker Status data post for  {0} Resource Name {1}", new Object[] {
								resourceIdStr, computer });
						//Need to queue the  data received
						qData.queueDataType = 2;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
						// Only the status, audit (13) branches attach a RESOURCE_ID row as
						// extension table data for the queue entry.
						if (resourceIdStr != null)
						{
							Map<String, Object> mappingTable = new Hashtable<String, Object>();
							mappingTable.put("RESOURCE_ID", resourceIdStr);
							qData.queueExtnTableData = mappingTable;
						}
					}
					
					else if (String.valueOf(3).equalsIgnoreCase(actionToCall))
					{
						//Going to process VALIDATE RECOVERY ID DATA
								IsDataNeedsToBeQueued = false;
								Boolean responseData = false;
								qData.queueDataType = 3;
								// This branch reads the kp_id parameter rather than the request
								// body.
								qData.queueData = request.getParameter("kp_id");
								logger.log(
										Level.INFO,
										"Going to process VALIDATE RECOVERY ID data post for  {0} Resource Name {1}",
										new Object[] { resourceIdStr, computer });
								
								// Validation is only tried when the handler reports no queued data
								// for this computer; otherwise the reply is is_available false.
								if (BitLockerHandler.getInstance().isComputerDataNotPresentInQueueDB(Long.valueOf(resourceIdStr)))
								{
									responseData = BLMAgentDataHandler.getInstance().validateRecoveryID(qData);
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("is_available", responseData);
								response.getWriter().write(jsonObject.toString());
								logger.fine(jsonObject.toString());
								
							}
					
					else if (String.valueOf(14).equalsIgnoreCase(actionToCall))
					{
						//Going to process Validate recovery key data
								IsDataNeedsToBeQueued = false;
								// Unlike action 3, this branch validates the request body, tagged
								// as queue type 5.
								Boolean responseData = false;
								strBuffer = new StringBuilder();
								readRequestData(reader, strBuffer);
								logger.log(
										Level.INFO,
										"Going to process recovery key post - validate Recovery Key detail for {0} Resource Name {1}",
										new Object[] { resourceIdStr, computer });
								qData.queueDataType = 5;
								qData.queueData = strBuffer.toString();
								
								// As with action 3, is_available stays false unless there is no
								// queued data for this computer.
								if (BitLockerHandler.getInstance().isComputerDataNotPresentInQueueDB(Long.valueOf(resourceIdStr)))
								{
									responseData = BLMAgentDataHandler.getInstance().validateRecoveryID(qData);
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("is_available", responseData);
								response.getWriter().write(jsonObject.toString());
								logger.fine(jsonObject.toString());
								
							}
					
					else if (String.valueOf(13).equalsIgnoreCase(actionToCall))
					{
						//Going to process Recovery key audit data 
								strBuffer = new StringBuilder();
								readRequestData(reader, strBuffer);
								logger.log(Level.INFO,
										"Going to process recovery key post - recovery key post action detail for {0} Resource Name {1}",
										new Object[] { resourceIdStr, computer });
								//Need to queue the  recovery key audit data
								qData.queueDataType = 4;
								qData.queueData = strBuffer.toString();
								qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
								qData.operationValue = actionToCall;
								// resourceIdStr is non-null by this point whenever the lookup
								// above ran, so the mapping is added in that case.
								if (resourceIdStr != null)
								{
									Map<String, Object> mappingTable = new Hashtable<String, Object>();
									mappingTable.put("RESOURCE_ID", resourceIdStr);
									qData.queueExtnTableData = mappingTable;
								}
							}
					else if (String.valueOf(15).equalsIgnoreCase(actionToCall))
					{
						//Going to process recovery key delete data
								IsDataNeedsToBeQueued = false;
								Boolean responseData = false;
								qData.queueDataType = 6;
								logger.log(Level.INFO,
										"Going to process recovery key post - recovery key delete action detail for {0} Resource Name {1}",
										new Object[] { resourceIdStr, computer });
								JSONObject jsonObject = new JSONObject();
								// Builds a JSON payload from the resource id and kp_id parameter
								// and hands it to the audit handler directly instead of queueing
								// it.
								jsonObject.put("resouce_id", resourceIdStr != null?resourceIdStr:resourceId);
								jsonObject.put("kp_id", request.getParameter("kp_id"));
								qData.queueData = jsonObject.toString();
								// Long.valueOf throws on a non-numeric resourceid parameter; that
								// exception reaches the outer catch before any response is
								// written.
								if (BitLockerHandler.getInstance().isComputerDataNotPresentInQueueDB(Long.valueOf(resourceIdStr)))
								{
									responseData = BLMAgentDataHandler.getInstance().auditRecoveryKeyData(qData);
								}
								JSONObject responsejsonObject = new JSONObject();
								responsejsonObject.put("is_deleted", responseData);
								response.getWriter().write(responsejsonObject.toString());
								logger.fine(responsejsonObject.toString());
								
					}
					
					else if (String.valueOf(7).equalsIgnoreCase(actionToCall))
					{
						//Going to process BLM policy applied status data
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.INFO, "Going to process BLM Policy applied status data for {0} Resource Name {1}",
								new Object[] { resourceIdStr, computer });
						logger.log(Level.FINEST, "BLM Policy applied status data : {0}",
								strBuffer.toString());
						qData.queueDataType = 7;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					
					else if (String.valueOf(9).equalsIgnoreCase(actionToCall))
					{
						//Going to process BLM delete policy status data
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.INFO, "Going to process BLM delete policy status data for {0} Resource Name {1}",
								new Object[] { resourceIdStr, computer });
						logger.log(Level.FINEST, "BLM delete policy status data : {0}",
								strBuffer.toString());
						qData.queueDataType = 9;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					
					else if (String.valueOf(10).equalsIgnoreCase(actionToCall))
					{
						//Going to update BLM Agent Error status
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.INFO, "Going to update BLM Agent Error status data for {0} Resource Name {1}",
								new Object[] { resourceIdStr, computer });
						logger.log(Level.FINEST, "BLM Agent Error status data : {0}",
								strBuffer.toString());
						qData.queueDataType = 10;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					else if (String.valueOf(11).equalsIgnoreCase(actionToCall))
					{
						//Going to Remove Change RECOVERY Key status
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.INFO, "Going to Remove Change RECOVERY Key entry for {0} Resource Name {1}",
								new Object[] { resourceIdStr, computer });
						logger.log(Level.FINEST, "BLM Remove Change RECOVERY Key data : {0}",
								strBuffer.toString());
						qData.queueDataType = 11;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					else if (String.valueOf(12).equalsIgnoreCase(actionToCall))
					{
						//Going to Add resource details
						strBuffer = new StringBuilder();
						readRequestData(reader, strBuffer);
						logger.log(Level.INFO, "Going to Add resource details {0} Resource Name {1}",
								new Object[] { resourceIdStr, computer });
						logger.log(Level.FINEST, "BLM Add resource details : {0}",
								strBuffer.toString());
						qData.queueDataType = 12;
						qData.queueData = strBuffer.toString();
						qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
						qData.operationValue = actionToCall;
					}
					// A missing remoffId falls back to the customer's default remote office; a
					// present but non-numeric one throws here.
					qData.remoteOfficeID = remOfficeIdStr == null
							? BLMApiFactoryProvider.getBLMMetaDataApi().getDefaultRemoteOfficeId(customerId)
							: Long.parseLong(remOfficeIdStr);

					// An actionToCall value that matches no branch still reaches this block with
					// strBuffer null, so the queue call throws and the outer catch logs it without
					// writing "Success".
					if (IsDataNeedsToBeQueued)
					{
						// The resource id is parsed only for queued data, so a non-numeric
						// resourceid fails here rather than earlier for the queueing actions.
						qData.resourceId = Long.parseLong(resourceIdStr);
						qData.isAgentQueue = true;
						qData.postTime = postTime;
						qData.servletContextPath = servletContext;
						qData.requestURI = requestURI;
						// An empty or missing request content type is recorded as
						// "application/json".
						qData.contentType = contentType != null && !contentType.isEmpty() ? contentType : "application/json" ;
						// The body text is passed both inside qData.queueData and as a separate
						// argument to the queue.
						DCQueueHandler.addToQueue("bit-locker-data", qData, strBuffer.toString());
						// "Success" is written only after addToQueue returns; if it throws, the
						// client receives no body.
						response.getWriter().write("Success");
					}
				}
			}

		}
		catch (Exception ex)
		{
			// Every failure after the early checks ends here and is only logged, so the client
			// sees no error status for it.
			logger.log(Level.SEVERE, "[doPost] : Exception occurred while updating ", ex);
		}
		finally
		{
			// Also closes the reader when no branch read it, as on the failure-status, refusal and
			// action 3 and 15 paths.
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "[doPost] : Exception occurred while closing reader ", ex);
				}
			}
		}

	}
}
