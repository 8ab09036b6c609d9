/*
 * Builds the paths of per-customer BitLocker policy JSON files. One is absolute, inside the
 * "bitlocker-policy" folder of the client data directory given by the inherited getClientDataDir.
 * The other is relative and starts at "client-data".
 */
package com.me.smp.bitlockermanagement.core.filehandling;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitLockerPolicyMetaDataHandling extends DCMetaDataUtil{
    private static Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = "BitLockerPolicyMetaDataHandling";
    
    private static BitLockerPolicyMetaDataHandling bitLockerPolicyMetaDataHandling = null;
    private static final String BITLOCKER_POLICY_DIR_NAME = "bitlocker-policy";
    
    private BitLockerPolicyMetaDataHandling(){}
    
    public static BitLockerPolicyMetaDataHandling getInstance(){
        if(bitLockerPolicyMetaDataHandling == null){
            bitLockerPolicyMetaDataHandling = new BitLockerPolicyMetaDataHandling();
        }
         
        return bitLockerPolicyMetaDataHandling;
    }
    
    public String getJsonPathForBitLockerPolicy(Long customerID , Long policyID){
        // Goes through checkAndCreateBitLockerPolicyDir, so asking for a file path also creates
        // the folder when it is missing.
        return checkAndCreateBitLockerPolicyDir(customerID)+File.separator+policyID+".json";
    }
    
    public String checkAndCreateBitLockerPolicyDir(Long customerID) {
        String sourceMethod = "checkAndCreateBitLockerPolicyDir";
        String metaDataDirStr = getClientDataDir(customerID) + File.separator+ BITLOCKER_POLICY_DIR_NAME;
        try {
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(metaDataDirStr)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(metaDataDirStr);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception while creating domain directory ",e);
        }
        // The path is returned even when creating the folder failed; that error is only logged.
        return metaDataDirStr;
    }
    
    public String getJsonMetaPathForBitLockerPolicy(Long customerID , Long policyID){
        StringBuilder pathStr = new StringBuilder();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(BITLOCKER_POLICY_DIR_NAME);
        // A policyID of 0 or less gives the folder path itself. With customer 7 and policy 12 the
        // result is client-data/7/bitlocker-policy/12.json, using the platform separator. A null
        // policyID throws on unboxing, and nothing is created on disk here.
        if(policyID > 0){
            pathStr.append(File.separator);
            pathStr.append(policyID);
            pathStr.append(".json");
        }
        
        return pathStr.toString();
    }

}
