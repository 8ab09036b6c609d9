/*
 * Replaces raw BitLocker status values in table cells with readable text. After the superclass
 * renders the cell, renderCell reads the column alias and value from the TransformerContext. For
 * the volume type, encryption method and encryption flag columns, it replaces the "VALUE"
 * attribute with a localized label from the BitLockerBeanUtil singleton. Null values show as "--",
 * other columns keep what the superclass rendered, and any exception also leaves "--".
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMDataDictTransformer extends NewViewRolecheckerTransformer {

    private static String sourceClass = BLMDataDictTransformer.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");

    public void renderCell(TransformerContext tableContext){

        String sourceMethod = "renderCell";
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        logger.log(Level.INFO,"{0} : {1} :: Entered into BLMDataDictTransformer.renderCell() for the viewName: {2} and displayColumn: {3}",
                new Object[]{sourceClass, sourceMethod, viewName, displayColumn});

        try {
            // The superclass runs first so its rendered attributes already exist; this method then
            // only overwrites "VALUE" for the columns it knows.
            super.renderCell(tableContext);
            String columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            logger.log(Level.INFO, "{0} : {1} :: Entered into BLMVolumeTransformer.renderCell() for the viewName: {2}", new Object[]{sourceClass, sourceMethod, columnAlias});
            // A null cell skips every column branch, so the lookups below never receive null.
            if (presentValue == null) {
                columnProperties.put("VALUE", "--");
            } else {
                if (columnAlias.equals("BitLockerStatus.VOLUME_TYPE")) {
                    Integer driveTypeId = (Integer) presentValue;
                    if (driveTypeId != null) {
                        String driveTypeI18N = BitLockerBeanUtil.getInstance().getDriveType(driveTypeId);
                        columnProperties.put("VALUE", driveTypeI18N);
                    }
                } else if (columnAlias.equals("BitLockerStatus.ENCRYPTION_METHOD")) {
                    Integer encryptionMethodId = (Integer) presentValue;
                    if (encryptionMethodId != null) {
                        String encryptionMethodI18N = BitLockerBeanUtil.getInstance().getEncryptionMethod(encryptionMethodId);
                        columnProperties.put("VALUE", encryptionMethodI18N);
                    }
                }else if(columnAlias.equals("BitLockerStatus.ENCRYPTION_FLAG_ID")){
                    // An empty string falls back to the UNKNOWN flag id. For example, a value of 3
                    // becomes "3" and is parsed back to 3, while a non-numeric string makes
                    // parseInt throw and the catch block show "--".
                    String encryptionFlagId = presentValue.toString().isEmpty() ? String.valueOf(BLMDataDictConstants.EncryptionFlag.UNKNOWN.getEncryptionFlagId()) : presentValue.toString();
                    columnProperties.put("VALUE", BitLockerBeanUtil.getInstance().getEncryptionFlag(Integer.parseInt(encryptionFlagId)));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occured while rendering cell value for BLMDataDictTransformer: " + viewName, e);
            // Overwrites any partial result, so a failed lookup or cast shows "--" rather than the
            // raw stored value.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
