/*
 * Keeps the ChecksumValues row for the BitLocker agent component zip in step with the file on
 * disk. addUpdateBLMComponentCheckSumValue resolves the zip path under the client data agent
 * directory and hands it to checkAndSetCheckSumValueTable. That method looks up any existing row
 * through getCheckSumDO, then updates that row by its CHECKSUM_ID or adds a new one through
 * ChecksumUtil's SHA-256 routine. Failures are logged and never thrown to callers.
 */
package com.me.smp.bitlockermanagement.core.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddOnUtil
{
    private static String sourceClass = "AddOnUtil";

    public static final String CHECKSUM_TABLE = "ChecksumValues";
    public static final String CHECKSUM_ID = "CHECKSUM_ID";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";

	private static final Logger LOGGER = Logger.getLogger("BLMLogger");
	/**
	 * Lazily created shared instance; getInstance is not synchronized.
	 */
	private static AddOnUtil addOnUtil=null;
	public static AddOnUtil getInstance()
	{
		 if(addOnUtil==null){
			 addOnUtil=new AddOnUtil();
		 }
		  return addOnUtil;
	 }
    public void addUpdateBLMComponentCheckSumValue( )
    {
        final String sourceMethod = "addUpdateBLMComponentCheckSumValue";
        String fileName = "";
        LOGGER.info( sourceClass + " : " + sourceMethod + "::  invoked" );
        try {
            // Add or update the checksum record of the BLM agent component zip
            fileName = BLMSyMUtil.getBLMProductProperty("blmName");
            // Only an exactly empty property value falls back to the default name. For example, ""
            // gives <clientDataParentDir>/agent/BitLockerMgmt.zip.
            String downloadUrl = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + ((fileName.equals("")) ? "BitLockerMgmt.zip" : fileName);
            checkAndSetCheckSumValueTable( downloadUrl );
        }
        catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, " {0} {1} Error while Regenerating BLM AddOn Meta  {2}", new Object[] { sourceClass, sourceMethod, e.getMessage() } );
        }
    }

    /**
     * When a row exists it is updated by its ID, and when no row exists a new one is added with a
     * null ID. Exceptions are swallowed after logging only the path.
     */
    public void checkAndSetCheckSumValueTable( String downloadURL ) {
        final String sourceMethod = "checkAndSetCheckSumValueTable";
        try {
            DataObject checkSumDo = getCheckSumDO(downloadURL);
            if (!checkSumDo.isEmpty()) {
                Row checkSumRow = checkSumDo.getRow(CHECKSUM_TABLE);
                // The query found data but no ChecksumValues row, so the method returns without
                // adding one.
                if (checkSumRow == null) {
                    return;
                }
                Long checkSuMID = (Long) checkSumRow.get(CHECKSUM_ID);
                LOGGER.info(sourceClass + " : " + sourceMethod + ":: " + downloadURL + " Updating Check Sum Value with CheckSuMID " + checkSuMID);
                // The same path is passed for both string arguments of the checksum call.
                checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checkSuMID, downloadURL, downloadURL);
            } else {
                LOGGER.info(sourceClass + " : " + sourceMethod + ":: " + downloadURL + " Adding Check Sum Value with CheckSuMID ");
                checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, downloadURL);
            }
            // A null or empty result from either branch counts as a failure, but it is only
            // logged.
            if (checkSumDo == null || checkSumDo.isEmpty()) {
                LOGGER.severe(sourceClass + " : " + sourceMethod + ":: " + downloadURL + " Check sum value updation failed. ");
            }
        } catch (Exception ex) {
            LOGGER.severe(sourceClass + " : " + sourceMethod + ":: " + downloadURL + " Exception");
        }
    }

    /**
     * Package-private so BLMAddOnHandler can read the stored checksum with the same lookup.
     */
    DataObject getCheckSumDO( String downloadURL ) throws DataAccessException {
        final String sourceMethod = "getCheckSumDO";
        LOGGER.log(Level.INFO, " {0} {1} invoked", new Object[] { sourceClass, sourceMethod });
        // Backslashes are normalised before matching, so a Windows path like C:\data\agent\x.zip
        // is compared as C:/data/agent/x.zip.
        downloadURL = downloadURL.replace('\\', '/');
        final Criteria crit = new Criteria(new Column(CHECKSUM_TABLE, DOWNLOAD_URL), downloadURL, 0, false);
        final SelectQuery query = new SelectQueryImpl(Table.getTable(CHECKSUM_TABLE));
        query.setCriteria(crit);
        // All columns are selected so callers can read both CHECKSUM_ID and CHECKSUM_VAL from the
        // returned row.
        query.addSelectColumn(new Column(CHECKSUM_TABLE, "*"));
        return DataAccess.get(query);
    }
}
