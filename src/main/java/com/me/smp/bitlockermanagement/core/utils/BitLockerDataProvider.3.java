package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BitLockerDataProvider implements IBitLockerDataProvider {
    private static String sourceClass = BitLockerDataProvider.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

    @Override
    public Boolean validateRecoveryData(String inputData, Long customerId) throws Exception{
        String sourceMethod = "validateRecoveryData";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        boolean isValid=false;
        Long recID=0L;
        try {
            JSONObject recoveryJson = BLMSyMUtil.convertStringToJSONObject(inputData);

            /*Construct SelectQuery with joins to check whether the recovery is valid or not by using resourceId, key_protector_id, deviceId, recovery key*/

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
            selectQuery.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            selectQuery.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));

            // JSONObject.get throws JSONException when a key is absent. All of key_protector_id,
            // recovery_password, resource_id and device_id must therefore be present before any
            // query runs.
            Criteria protectorId = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), recoveryJson.get("key_protector_id"), 0);
            Criteria recoverykey = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY"),recoveryJson.get("recovery_password"),0);
            Criteria resourceId = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"),recoveryJson.get("resource_id"),0);
            Criteria deviceId = new Criteria(Column.getColumn("BitLockerDrive", "DEVICE_ID"),recoveryJson.get("device_id"),0);

            // Only protector rows with KPT_ID 3 count as a match, the same filter
            // getUnusedRecoveryDetails applies.
            Criteria bitlockerType=new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"),Integer.valueOf(3),0);
            // A row must match protector ID, stored key, resource and device together. A change in
            // any one of them sends the call into the insert branch.
            Criteria criteria = protectorId.and(recoverykey).and(resourceId).and(deviceId).and(bitlockerType);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));

            /*Check whether the recovery key details are already available in the database; if not, add them*/

            DataObject recoveryDo = BLMSyMUtil.getPersistence().get(selectQuery);
            if(recoveryDo!=null && !recoveryDo.isEmpty()){
                recID =(Long)recoveryDo.getFirstValue("BLMRecoveryKeyDetail","RECOVERY_KEY_ID");
                // A matching row whose RECOVERY_KEY_ID is not positive leaves isValid false, and
                // the insert branch is not entered for it.
                if(recID > 0){
                    isValid = true;
                    logger.info(sourceClass+" : "+sourceMethod+":: available "+recoveryJson.get("resource_id"));
                    logger.log(Level.FINEST, "{0} : {1} :: Key details available {2}", new Object[]{sourceClass, sourceMethod,recID});
                }
            }else{
                logger.log(Level.FINEST, "{0} : {1} :: Key details Not available. Insertion needed", new Object[]{sourceClass, sourceMethod});
                recoveryDo = addRecoveryDetail(recoveryJson,customerId);

                // The insert counts as valid only when the decrypted input key is non-blank,
                // passes validateRecoveryKey, and the saved row has a positive RECOVERY_KEY_ID and
                // a RECOVERY_KEY equal to that decrypted key. Otherwise the method returns false
                // even though the row may already be written.
                if(recoveryDo != null && !recoveryDo.isEmpty()){
                    String recoveryKey = (String)recoveryJson.get("recovery_password");
                    recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey,9);
                    if(!recoveryKey.trim().isEmpty() && BitLockerBeanUtil.getInstance().validateRecoveryKey(recoveryKey)
                            && (Long) recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID") > 0L
                            && recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY").equals(recoveryKey)){
                        isValid = true;
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "Added {0}",new Object[]{recoveryJson.get("resource_id")});
                        logger.log(Level.INFO, "{0} : {1} :: Key details available {2}", new Object[]{sourceClass, sourceMethod,recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID")});
                    }
                }

            }
        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }catch (JSONException jsex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: JSON Exception : ",jsex);
            throw jsex;
        }catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception : ", e);
            throw e;
        }
        // False means either no match or a failed post-insert check. Every exception is logged and
        // rethrown, so errors never come back as false.
        return isValid;

    }

    /**
     * Builds the recovery key rows for the resource and persists them. A null or empty object from
     * constructRecoveryKeyDO is returned unsaved, which the caller treats as not valid.
     */
    private DataObject addRecoveryDetail(JSONObject fields, Long customerId) throws Exception{
        String sourceMethod = "addRecoveryDetail";
        logger.log(Level.INFO, "{1} :: invoked", new Object[]{sourceMethod});
        DataObject dataObj = DataAccess.constructDataObject();
        HashMap<String, Long> details = null;
        try {
            // resource_id is read as a string and parsed. A non-numeric value raises
            // NumberFormatException, which the last catch logs and rethrows.
            long resourceId = Long.parseLong(fields.getString("resource_id"));
            details =  getInstance().getResourceDriveID(resourceId);
            dataObj = BitLockerHandler.getInstance().constructRecoveryKeyDO(dataObj,fields,details,resourceId, customerId);
            if(dataObj != null && !dataObj.isEmpty()){
                // The returned object replaces dataObj because the caller reads RECOVERY_KEY_ID
                // and RECOVERY_KEY from it.
                dataObj = BLMSyMUtil.getPersistence().update(dataObj);
            }

        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }catch (JSONException jsex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: JSON Exception : ",jsex);
            throw jsex;

        }catch (QueryConstructionException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: QueryConstructionException Exception : ",ex);
            throw ex;
        }
        catch (SQLException sqlex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: SQLException Exception : ",sqlex);
            throw sqlex;
        }catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception Exception : ", e);
            throw e;
        }
        return dataObj;
    }



    /**
     * Returns 0 when no drive matches the resource and device. When several match, only the first
     * BLD_ID is used.
     */
    private Long getBldID(Long resId,Object deviceId) throws DataAccessException
    {
        String sourceMethod = "addRecoveryDetail";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject;
        Long bldId=0L;
        try{
            Criteria resCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"), resId, 0);
            // The device ID is compared as its string form. A null deviceId throws here.
            Criteria devCri = new Criteria(Column.getColumn("BitLockerDrive","DEVICE_ID"),deviceId.toString(),0);
            resCri=resCri.and(devCri);
            dataObject= BLMSyMUtil.getPersistence().get("BitLockerDrive",resCri);
            if(!dataObject.isEmpty())
                bldId=(Long)dataObject.getFirstValue("BitLockerDrive","BLD_ID");

        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
        return bldId;
    }

    @Override
    public SelectQuery getRecoveryDetailsWithVolumeId(Long bldId,Long bitlockerTypeId){

        SelectQuery query = null;
        String sourceMethod="getRecoveryDetailsWithVolumeId";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            query.addJoin(new Join("BitLockerDrive","BitLockerDriveToProtectorType", new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            // BitLockerStatus is joined with a different join type from the other tables.
            query.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BLMRecoveryKeyDetail",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addSelectColumn(new Column("BitLockerStatus", "PERSISTENT_VOLUME_ID"));
            query.addSelectColumn(new Column("BitLockerDrive", "DRIVE_LETTER"));
            query.addSelectColumn(new Column("BitLockerDrive", "DEVICE_ID"));
            query.addSelectColumn(new Column("BitLockerDrive", "DEVICE_INSTANCE_PATH"));
            query.addSelectColumn(new Column("BitLockerDrive", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("BLMRecoveryKeyDetail","*"));
            Criteria bldTpd = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"),bitlockerTypeId,0);
            Criteria bldCriteria = new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"),bldId,0);
            Criteria criteria3=bldTpd.and(bldCriteria);
            query.setCriteria(criteria3);
            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    @Override
    public DataObject getRecoveryDetails(Long bld2kptId, String protectorId) throws DataAccessException{
        DataObject recoveryDO = null;
        String sourceMethod="getRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            Criteria keyId = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"),bld2kptId,0);
            Criteria protectorId1 = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"),protectorId,0);
            keyId = keyId.and(protectorId1);
            recoveryDO = BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail",keyId);
        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
        return recoveryDO;
    }

    @Override
    public SelectQuery getRecoveryDetail(Long resourceId,String protectorId)throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
        query.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
        query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
        query.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},1));


        Criteria resCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"), resourceId, 0);
        Criteria protCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","KEY_PROTECTOR_ID"),protectorId,0);

        resCri = resCri.and(protCri);
        query.setCriteria(resCri);
        query.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail","*"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_INSTANCE_PATH"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerStatus","PERSISTENT_VOLUME_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DRIVE_LETTER"));

        return query;
    }

    @Override
    public SelectQuery getUnusedRecoveryDetails(List<String> keyProtectorIds, Long resourceID) throws Exception {
        SelectQuery query = null;
        String sourceMethod="getUnusedRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
            query.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            query.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},1));
            // The ID list goes in as an array with comparator 9, not the comparator 0 used for
            // single values.
            Criteria keyProtectorIdCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","KEY_PROTECTOR_ID"),keyProtectorIds.toArray(), 9);
            Criteria ResourceCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"),resourceID,0);
            keyProtectorIdCri = keyProtectorIdCri.and(ResourceCri).and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType","KPT_ID"),Integer.valueOf(3),0));

            query.setCriteria(keyProtectorIdCri);
            query.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail","*"));
            query.addSelectColumn(Column.getColumn("BitLockerStatus","PERSISTENT_VOLUME_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DRIVE_LETTER"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_INSTANCE_PATH"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType","BLD2KPT_ID"));
            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    @Override
    public SelectQuery getUnusedPassPraseDetails(List<String> keyProtectorIds, Long resourceID) throws Exception {
        SelectQuery query = null;
        String sourceMethod="getUnusedRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BLMPasswordDetail"));
            query.addJoin(new Join("BLMPasswordDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            Criteria keyProtectorIdCri = new Criteria(new Column("BLMPasswordDetail","KEY_PROTECTOR_ID"),keyProtectorIds.toArray(), 9);
            Criteria ResourceCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"),resourceID,0);
            keyProtectorIdCri = keyProtectorIdCri.and(ResourceCri).and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType","KPT_ID"),Integer.valueOf(8),0));
            query.setCriteria(keyProtectorIdCri);
            query.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType","*"));

            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    @Override
    public HashMap<Integer, String> getBitlockerDrives()throws Exception{
        String sourceMethod="getBitlockerDrives";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        HashMap<Integer,String> types=new HashMap<Integer, String>();
        try{

            for(BLMDataDictConstants.BitLockerDriveType bldType : BLMDataDictConstants.BitLockerDriveType.values()){
                types.put(bldType.getBitLockerDriveTypeId(),bldType.getBitLockerDriveTypeName());
            }
            return types;
        }catch(Exception e){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",e);
            throw e;
        }
    }

    @Override
    public String getRecovery(Long bldId) throws DataAccessException{
        DataObject recoveryDO = null;
        String sourceMethod="getBitlockerDrives";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        String recoveryKey = null;
        try{
            Criteria uniqueField = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","RECOVERY_KEY_ID"),bldId,0);
            recoveryDO=BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail",uniqueField);
            if(!recoveryDO.isEmpty()){
                Iterator bitlockerCache = recoveryDO.getRows("BLMRecoveryKeyDetail");
                while (bitlockerCache.hasNext()) {
                    Row bitData = (Row) bitlockerCache.next();
                    recoveryKey=(String)bitData.get("RECOVERY_KEY");
                    // The stored key is decrypted before returning, so callers get the plain key.
                    recoveryKey=ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey,8);
                }
            }

        }catch(DataAccessException e){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",e);
            throw e;
        }
        return  recoveryKey;
    }
}
