/*
 * Turns raw BitLocker encryption data into display text for table cells. After superclass
 * rendering, renderCell chooses a path by column alias. Disk sizes go through a byte-to-unit
 * conversion, drive and device type ids go through deviceType and I18N, and key protector ids go
 * through BitLockerBeanUtil. The ENC_MIN_STATUS column combines four aggregate values of the same
 * row into one status label, with an optional CSS class and icon. Null values show "--", or an
 * unknown label for ENC_MIN_STATUS, and any exception sets "--".
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.common.api.v1.model.StatusBean;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BLMEncStatusTransformer extends NewViewRolecheckerTransformer
{
    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = BLMEncStatusTransformer.class.getName();

    public void renderCell(TransformerContext tableContext)
    {
        String sourceMethod = "renderCell";
        String columnAlias = null;
        // Fetched before the try so the catch block can still write the "--" fallback.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        try
        {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();
            Object presentValue = tableContext.getPropertyValue();
            String displayColumn = tableContext.getDisplayName();
            String i18nValue = null;
            StatusBean statusBean;
            HttpServletRequest request = viewCtx.getRequest();
            request.getParameter("isExport");
            logger.info(sourceClass+" : "+sourceMethod+":: Entered into the viewName: "+viewName+"and displayColumn: "+displayColumn);
            if (presentValue == null) {
                columnProperties.put("VALUE", "--");
            } else if (!columnAlias.equalsIgnoreCase("TOTAL_DISK_SIZE") && !columnAlias.equalsIgnoreCase("BitLockerStatus.DRIVE_SIZE")) {
                if (!columnAlias.equalsIgnoreCase("DRIVE_TYPE") && !columnAlias.equalsIgnoreCase("BLMResourceDetail.DEVICE_TYPE")) {
                    if (columnAlias.equalsIgnoreCase("AUTHENTICATION_ID")) {
                        Integer kptId = (Integer) presentValue;
                        if (kptId != null) {
                            columnProperties.put("VALUE", BitLockerBeanUtil.getInstance().getKeyProtectorType(kptId));
                        } else {
                            columnProperties.put("VALUE", "--");
                        }
                    }
                } else {
                    columnProperties.put("VALUE",I18N.getMsg(deviceType((Integer) presentValue)));
                }
            } else {
                // The cast needs a Long byte count; any other numeric type throws
                // ClassCastException and ends in the catch's "--".
                columnProperties.put("VALUE", BitLockerBeanUtil.getInstance().convertByteToHigherDecimalUnits((Long) presentValue));
            }
            // Runs after the chain above, so for ENC_MIN_STATUS its result replaces the "--"
            // written there for a null value.
            if(columnAlias.equalsIgnoreCase("ENC_MIN_STATUS"))
            {
                if (presentValue != null) {
                    Integer encMinValue = (Integer)presentValue;
                    // Missing associated values default to 0. The average and the percentage are
                    // parsed from their string form, so any value whose toString is numeric is
                    // accepted.
                    Integer encMaxValue = tableContext.getAssociatedPropertyValue("ENC_MAX_STATUS") != null ?(Integer)tableContext.getAssociatedPropertyValue("ENC_MAX_STATUS"): 0;
                    double encAvgStatus=tableContext.getAssociatedPropertyValue("ENC_AVG_STATUS") != null ? Double.parseDouble(tableContext.getAssociatedPropertyValue("ENC_AVG_STATUS")+""):0;

                    int encMaxPercentage = tableContext.getAssociatedPropertyValue("ENC_MAX_PERCENTAGE") != null ? Integer.parseInt(tableContext.getAssociatedPropertyValue("ENC_MAX_PERCENTAGE")+""):0;
                    i18nValue = BitLockerBeanUtil.getInstance().getManagedSystemEncStatus(encMinValue, encMaxValue, encAvgStatus, encMaxPercentage);
                    statusBean = BitLockerBeanUtil.getInstance().getEncryptionStatusBean(i18nValue);
                    // Without a CSS class the status is plain text. With one, VALUE is emptied and
                    // the text moves to PREFIX_TEXT so the class can style it.
                    if (statusBean.getClassPath() == null) {
                        columnProperties.put("VALUE",statusBean.getStatus());
                    } else {
                        columnProperties.put("VALUE","");
                        columnProperties.put("PREFIX_TEXT", statusBean.getStatus());
                        columnProperties.put("PREFIX_TEXT_CSS", statusBean.getClassPath());
                    }
                    if (statusBean.getImagePath() != null) {
                        tableContext.getRenderedAttributes().put("ICON", statusBean.getImagePath());
                    }
                } else {
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,sourceClass+" : "+sourceMethod+":: Exception while using transformer for the column name: "+columnAlias,e);
            columnProperties.put("VALUE","--");
        }
    }
    /**
     * Maps a device type id to an I18N key, which the caller resolves with I18N.getMsg. The
     * physical machine and VM ids get their own keys, and any other id gets the UNKNOWN key.
     */
    private String deviceType(int presentValue){
        String deviceI18nValue;
        if(presentValue == BLMDataDictConstants.BitLockerDeviceType.PHYSICALMACHINE.getBitLockerDeviceTypeId()) {
            deviceI18nValue = BLMDataDictConstants.BitLockerDeviceType.PHYSICALMACHINE.getBitLockerDeviceTypeI18N();
        }
        else if(presentValue == BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeId()){
            deviceI18nValue = BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeI18N();
        }
        else{
            deviceI18nValue = BLMDataDictConstants.BitLockerDeviceType.UNKNOWN.getBitLockerDeviceTypeI18N();
        }
        return deviceI18nValue;
    }
}
