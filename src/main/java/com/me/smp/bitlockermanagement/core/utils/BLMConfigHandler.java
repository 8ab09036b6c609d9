/*
 * Builds, persists, deploys and deletes BitLocker configuration collections on top of
 * ConfigHandlerCore, and regenerates the policy and metadata files they depend on.
 * constructSingleConfigProps turns the request's cgList into selectedCGList; deployCollection then
 * runs the base deploy and, from the returned properties, writes a per-collection policy JSON file
 * and per-domain metadata. deleteCollection reads the collection's customer, groups, domains and
 * stored metadata first, then deletes mappings, the collection and its folder, and regenerates
 * domain metadata from what it read. Among the generateBLMMetaData overloads, only target resource
 * type 101 reaches the per-domain writer, and only target type 1 selects a named metadata file.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPPolicyUtil;
import com.me.smp.common.util.SMPResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLMConfigHandler extends ConfigHandlerCore{
	
	/**
	 * Class name prefix used in log messages.
	 */
	private static String sourceClass = "BLMConfigHandler";
	
	private static Logger logger = Logger.getLogger("BLMLogger");
	
	/**
	 * Holds the single instance handed out by getInstance; the private constructor keeps other
	 * code from creating more.
	 */
	private static BLMConfigHandler blmConfigHandler =  null;
	
	private BLMConfigHandler() {
		
	}
	
    public static BLMConfigHandler getInstance()
    {
        // Created on the first call and reused afterwards.
        if (blmConfigHandler == null) {
        	blmConfigHandler =  new BLMConfigHandler();
        }
        return blmConfigHandler;
    }
	
	
	@Override
	public Properties constructSingleConfigProps(
			ConfigCollection collnObject,
			String action, Long loginId) throws DCAPIException {
		String sourceMethod = "constructSingleConfigProps";
		logger.info(sourceClass + " : " + sourceMethod +":: invoked");

		// Marked as a user-defined template before the base class builds the common properties.
		collnObject.isUserDefTemplate = Boolean.TRUE;
		Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
		collectionProps.put("platFormID", collnObject.platform);
		collectionProps.put("isBLMConfig", true);
		String targetString = collnObject.targetData;

		try {
			// Null or empty targetData leaves selectedCGList unset.
			if(targetString != null && !targetString.equals("")){
				JSONObject targets  = new JSONObject(targetString);
				// targetData must be a JSON object with a cgList array, and a missing key throws
				// JSONException, reported as INTERNAL_ERROR. Each entry is parsed from its text,
				// so {"cgList":[5,"7"]} gives [5, 7].
				JSONArray jsonArray = (JSONArray) targets.get("cgList");
				List<Long> cgList = new ArrayList<Long>();
				for(int index = 0 ; index < jsonArray.length() ; index++){
					cgList.add(Long.parseLong(jsonArray.get(index).toString()));
				}
				collectionProps.put("selectedCGList", cgList);
			}
			return collectionProps;
		} catch (JSONException e) {
			logger.log(Level.SEVERE,sourceClass + " : " + sourceMethod + ":: Unable to create the collection props for BitLocker . Exception::", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create the collection props for bitlocker. ");
		}
	}


	@Override
	public Properties persistCollection(Properties collectionProps) throws SyMException {
		collectionProps = super.persistCollection(collectionProps);
		return collectionProps;
	}
	
	public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
		// Forces generateTargetData to "false" before the base persist runs, as deployCollection
		// does too.
		collectionProps.put("generateTargetData", "false");
		collectionProps = super.persistModifiedCollection(collectionProps);
		return collectionProps;
	}

	public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException{
		// Deploy is given the properties that persist returns, so it sees whatever the base
		// persist added.
		collectionProps = persistCollection(collectionProps);
		collectionProps = deployCollection(collectionProps);
		return collectionProps;
	}
	
	public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException{
		collectionProps =  persistModifiedCollection(collectionProps);
		collectionProps = deployCollection(collectionProps);
		return collectionProps;
	}
	
	@Override
	public Properties deleteCollection(Long collectionId) throws SyMException {
		String sourceMethod = "deleteCollection";

		Properties props = null;
		// -1 is kept when the groups' type cannot be resolved; the 101-only switch in
		// generateBLMMetaData then writes nothing.
		int targetResourceType = -1;
		HashMap<String, Object> metaHashMap = null;
		try{
			ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
			// Customer, groups, domains, resource type and metadata are all read here, before the
			// mappings and the collection are deleted below.
			Long customerID = smpPolicyDataProvider.getCustomerIDFromCollection(collectionId);
			List<Long> resourceIds = smpPolicyDataProvider.getGroupIDAssociatedToCollection(collectionId);
			logger.info(sourceClass+" : "+sourceMethod+":: invoked");
			HashMap<String,List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
			try {
				targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
			} catch( DCAPIException e ) {
				logger.log(Level.SEVERE,"Exception occurred while processing :  {0} :: {1} Resources Does Not belong to a Type",new Object[]{sourceMethod,sourceClass});
			}
			if(metaHashMap == null) {
				metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
			}
			// Removes the collection's config-to-policy mapping before the base delete.
			deletepolicyMappings(collectionId);
			try {
				// A failure here is logged and thrown on, so the folders and metadata of a
				// collection that still exists are left alone.
				props = super.deleteCollection(collectionId);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"BLMConfigHandler : deleteCollection : Exception occurred while deleting collection in ConfigHandler",e);
				SecurityOneLineLogger.log("BitLocker","COLLECTION_DELETION_ISSUE_IN_CONFIG_HANDLER","COLLECTION ID:{0}", new Object[]{collectionId},Level.SEVERE);
				throw e;
			}

			List collnFolders= new ArrayList<>();
			// The folder removed is <clientDataDir>/collections/<collectionId> for the
			// collection's customer, e.g. .../collections/42 for collection 42.
			collnFolders.add(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "collections" + File.separator + collectionId);
			super.deleteCollectionMetaDataFolders(collnFolders);
			// Rebuilds metadata for the domains of the collection's groups, using target, apply,
			// platform and config ids read from its metadata before deletion.
			if( metaHashMap != null){
				generateBLMMetaData(customerID, domainResourceMap,Integer.parseInt(metaHashMap.get("targetType").toString()),
						Integer.parseInt(metaHashMap.get("applyType").toString()), Integer.parseInt(metaHashMap.get("platFormID").toString()), Integer.parseInt(metaHashMap.get("configID").toString()), targetResourceType);
			}

		}catch(Exception e){
			// Any failure, including the rethrown base delete error, is logged and wrapped in a
			// SyMException that names the collection.
			logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception : ", e);
			throw new SyMException(sourceMethod + " failed for collection " + collectionId, e);
		}
		return props;
	}


	@Override
	public Properties deployCollection(Properties props) throws SyMException {
		
		// Set before the base deploy, as in persistModifiedCollection.
		props.put("generateTargetData", "false");
		
		// The base deploy runs first; the two generators below read collectionId, collectionDO,
		// CONFIG_TYPE, platFormID and selectedCGList from the properties it returns.
		props = super.deployCollection(props);
				
		// Exceptions inside are logged and swallowed, so metadata generation and the deploy go on.
		generateBitLockerPolicyJSON(props);
		
		generateBLMMetaData(props);
		
		return props;
	}
	
	private void deletepolicyMappings(Long collectionID){
		ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
		smpPolicyDataProvider.deleteConfigIDToPolicyMapping(collectionID);
	}
	
	/**
	 * Resolves the collection's config id and customer, loads its BitLocker policy rows and writes
	 * them as JSON; any exception is logged and not rethrown.
	 */
	private void generateBitLockerPolicyJSON(Properties props){
		String sourceMethod = "generateBitLockerPolicyJSON";
		Long collectionID = (Long) props.get("collectionId");
		Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionID);
		DataObject collnDO = (DataObject) props.get("collectionDO");

		Long customerID = null;

		try {
			logger.info(sourceClass+" : "+sourceMethod+":: invoked");
			
			customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
			
			DataObject policyDO = BitLockerDataProvider.getInstance().getPolicyDeployData(collectionID,"BitLocker");
			
			generateBLMPolicyCollnMeta(policyDO, collectionID, customerID, configId);
			
		}catch(Exception e){
			logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception : ", e);
		}
	}
	
	/**
	 * Writes {"collectionId":..,"policy":[{"policyID":..,"policyMetaFile":..},...]} beside the
	 * collection's config XML. A null or empty DO writes nothing and leaves any earlier file in
	 * place.
	 */
	private void generateBLMPolicyCollnMeta(DataObject policyDO,Long collectionID,Long customerID,Integer configId) throws Exception{
		
		String sourceMethod = "generateBLMPolicyCollnMeta";
		if(policyDO == null || policyDO.isEmpty()){
			return;
		}
		logger.info(sourceClass+" : "+sourceMethod+":: invoked");
		// The JSON path is the config XML path with ".xml" replaced by ".json", so a path ending
		// in name.xml becomes name.json; every ".xml" in the path is replaced.
		String policyFileNameComplete = DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, SoMApiFactoryProvider.getDcMetaDataAPI().getConfigFileName(configId)    ).replace(".xml", ".json");	
		
		if(policyDO != null && !policyDO.isEmpty()){
			
			JSONObject resultJSON = new JSONObject();
			
			// collectionId comes from the first Collection row; one array entry is added per
			// Policy row, in iteration order.
			Row row = policyDO.getFirstRow("Collection");
			
			resultJSON.put("collectionId", row.get("COLLECTION_ID"));
			
			JSONArray policyArray = new JSONArray();
			
			Iterator policyIterator = policyDO.getRows("Policy");
			
			while(policyIterator.hasNext()){
				row = (Row)policyIterator.next();
				HashMap<String, Object> policyHashmap = new HashMap<String, Object>();
				policyHashmap.put("policyID", row.get("POLICY_ID"));
				policyHashmap.put("policyMetaFile", row.get("POLICY_META_FILE"));
				
				policyArray.put(policyHashmap);
			}
			
			resultJSON.put("policy", policyArray);
			
			// The old file is deleted before the new bytes are written; getBytes uses the platform
			// default charset.
			ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
			
			ApiFactoryProvider.getFileAccessAPI().writeFile(policyFileNameComplete, resultJSON.toString().getBytes());
		}
	}
	
	private void generateBLMMetaData(Properties props) throws SyMException{
		String sourceMethod = "generateBLMMetaData";

		logger.info(sourceClass+" : "+sourceMethod+":: (properties) invoked ");
		Boolean generateJSON =  (Boolean)props.get("generateJSONFromDO");
		Long collectionID = (Long) props.get("collectionId");
		Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionID);
		String configType  = (String) props.get("CONFIG_TYPE");
		Integer platFormID = (Integer) props.get("platFormID");
		List<Long> cgList = (ArrayList) props.get("selectedCGList");
		// CONFIG_TYPE "Computer" in any case gives targetType 1, anything else 2: "COMPUTER" gives
		// 1, "User" gives 2.
		Integer targetType = configType.compareToIgnoreCase( "Computer" ) == 0 ? 1 : 2;
		Integer applyType = BLMConstants.BITLOCKER_APPLY_TYPE;
		HashMap<String,List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(cgList);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		Long customerID = null;
		try {
			// The resource type decides whether the per-domain writer runs, since only 101 passes
			// the switch in the seven-argument overload.
			int targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(cgList);
			customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
			generateBLMMetaData(customerID, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
		}catch (DataAccessException | DCAPIException e) {
			logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception : ", e);
		}
	}
	
	/**
	 * Rebuilds metadata for an existing collection by reading its groups, their domains and its
	 * stored metadata, then passes them to the shared policy metadata generator under "BitLocker".
	 * If the groups' type cannot be resolved, -1 is passed on; with no stored metadata nothing is
	 * generated.
	 */
	public void generateBLMMetaData(Long collectionId,Long customerID) throws SyMException, DataAccessException {
		String sourceMethod = "generateBLMMetaData";
		int targetResourceType = -1;
		HashMap<String, Object> metaHashMap = null;
		ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
		List<Long> resourceIds = smpPolicyDataProvider.getGroupIDAssociatedToCollection(collectionId);
		HashMap<String,List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
		try {
			logger.info(sourceClass + " : "+ sourceMethod +":: (collectionId,customerID) invoked");
			targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
		} catch( DCAPIException e ) {
				logger.log(Level.SEVERE, "{0} : {1} :: Exception occurred while processing - Resources Does Not belong to a Type",new Object[]{sourceClass,sourceMethod});
		}
		if( metaHashMap == null ) {
			metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
		}
		if( metaHashMap != null ) {
			SMPPolicyUtil.getInstance().generateMetaData(metaHashMap, domainResourceMap, customerID, targetResourceType, "BitLocker");
		}
	}

	/**
	 * Forwards to the per-domain writer only when targetResourceType is 101; any other value,
	 * including -1 for unresolved groups, does nothing.
	 */
	public void generateBLMMetaData(Long customerID,HashMap<String,List<Long>> domainResourceMap,Integer targetType,Integer applyType,Integer platFormID,Integer configId, int targetResourceType) throws SyMException, DataAccessException{
		switch(targetResourceType){
			case 101 :
				generateBLMMetaData(customerID, domainResourceMap, targetType, applyType, platFormID, configId);
				break;
		}
	}

	/**
	 * Writes one metadata XML per domain key of domainResourceMap, then registers and regenerates
	 * that domain's metadata. The resource id lists are not read here, so a domain with an empty
	 * list is still rewritten. targetType 1 selects the BLMComputerMetaData key and file; any
	 * other value leaves both as empty strings.
	 */
	public void generateBLMMetaData(Long customerID,HashMap<String,List<Long>> domainResourceMap,Integer targetType,Integer applyType,Integer platFormID,Integer configId) throws SyMException, DataAccessException{
		
		logger.info(sourceClass+" : generateBLMMetaData:: invoked (generation comp-blm)");
		
		String metaDataFile = "";
		
		String metaDataFileKey = "";

		switch(targetType){
			case 1:
				metaDataFileKey = "BLMComputerMetaData";
				metaDataFile =  SoMApiFactoryProvider.getDcMetaDataAPI().getMetaDataFileNameForKey("BLMComputerMetaData");
				break;
		}
		
		// An empty map writes nothing.
		for(String  nameSpace : domainResourceMap.keySet()){
			
			String configMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, metaDataFile);
			
			DataObject collnMetaDO = SMPPolicyDataProvider.getInstance().getCollectionMetaData(customerID, nameSpace, targetType, applyType, platFormID,configId);
			
			// Resource rows are dropped from the fetched DO so they are not written into the
			// domain XML.
			collnMetaDO.deleteRows("Resource", (Criteria) null);
			
			DCMetaDataUtil.getInstance().generateXML(collnMetaDO, configMetaDataXMLFile);

			// Called for each domain after its XML has been written.
			BLMApiFactoryProvider.getBLMMetaDataApi().addOrUpdateMetaData(metaDataFileKey, customerID, nameSpace);

			BLMApiFactoryProvider.getBLMMetaDataApi().generateMetaData(customerID,nameSpace,false);
		}
	}
}
