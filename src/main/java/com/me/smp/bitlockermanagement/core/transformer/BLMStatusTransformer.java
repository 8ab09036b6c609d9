/*
 * Renders BitLocker status-style table cells. After the parent renderer runs, the raw column value
 * is mapped by column alias to a StatusBean, and the bean's text, CSS class and icon are then
 * written into the cell's rendered attributes. A null value shows "--", and any exception while
 * mapping or writing is logged and also leaves "--". When the bean has a CSS class, the text goes
 * to PREFIX_TEXT with VALUE emptied; otherwise the text goes straight into VALUE.
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.common.api.v1.model.StatusBean;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BLMStatusTransformer extends NewViewRolecheckerTransformer {
	private static String sourceClass = BLMStatusTransformer.class.getName();
	private static Logger logger = Logger.getLogger("WebClientLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
		String sourceMethod = "renderCell";
		ViewContext viewCtx = tableContext.getViewContext();
		String viewName = viewCtx.getUniqueId();
		String displayColumn = tableContext.getDisplayName();
		String columnAlias = tableContext.getPropertyName();

		HttpServletRequest request = viewCtx.getRequest();
		// Only the exact string "true" counts as an export in the icon check further down; a
		// missing parameter leaves this null.
		String isExport = request.getParameter("isExport");

		logger.log(Level.INFO,
				"{0} : {1} :: Entered into BLMStatusTransformer.renderCell() for the viewName: {2} and displayColumn: {3}",
				new Object[]{sourceClass, sourceMethod, viewName, displayColumn});

		try {

			// The parent renders first, so every attribute put below overwrites what it set for
			// this cell.
			super.renderCell(tableContext);
			Object status = tableContext.getPropertyValue();
			HashMap columnProperties = tableContext.getRenderedAttributes();


			// A null TPM availability is turned into "false", so the cell shows the unavailable
			// label with the failed class instead of "--".
			if (columnAlias.equals("BLMTPMDetail.IS_AVAILABLE")) {
				status = status == null ? "false" : status;
			}

			if (status == null) {
				columnProperties.put("VALUE", "--");

			} else {

				String statusID = status.toString();
				StatusBean statusBean = null;
				switch (columnAlias) {

				case "Policy.STATUS":
					// A non-numeric status makes parseInt throw, and the catch block then shows
					// "--".
					statusBean = BitLockerBeanUtil.getInstance().getPolicyStatus(Integer.parseInt(statusID));
					break;
					
				case "ResourcePolicy.STATUS_ID":
					// The cell shows "yet to apply" when there is no last contact time or the id
					// is not all digits, because flag stays 1 in both cases. For example, a
					// contact time with id "3" looks up getSystemPolicyStatus(3).
					Object lastContactValue = tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME");
					String lastContact = lastContactValue != null ? lastContactValue.toString() : null;
					int flag = 1;
					if (lastContact != null && statusID.matches("\\d+")) {
						statusBean = BitLockerBeanUtil.getInstance().getSystemPolicyStatus(Integer.parseInt(statusID));
						flag = 2;
					}
					if (lastContact == null || flag == 1) {
						statusBean = new StatusBean();
						statusBean.setStatusID(-1);
						statusBean.setStatus(I18N.getMsg("blm.yet_to_apply"));
					}
					break;
					
				case "BitLockerStatus.PROTECTION_STATUS":
					statusBean = new StatusBean();
					statusBean.setStatusID(-1);
					// Only UNPROTECTED and PROTECTED get a CSS class. Any other id keeps a null
					// class path, so its text lands in VALUE.
					int protectionId = Integer.parseInt(statusID);
					statusBean.setStatus(BitLockerBeanUtil.getInstance().getProtectionStatus(protectionId));
					if (protectionId == BLMDataDictConstants.ProtectionStatus.UNPROTECTED.getProtectionStatusId()) {
						statusBean.setClassPath("smp-status--failed");
					}
					else if (protectionId == BLMDataDictConstants.ProtectionStatus.PROTECTED.getProtectionStatusId()) {
						statusBean.setClassPath("smp-status--success");
					}
					break;
					
				case "BLMResourceDetail.IS_AVAILABLE":
				case "BLMTPMDetail.IS_AVAILABLE":
					statusBean = new StatusBean();
					statusBean.setStatusID(-1);
					// parseBoolean is true only for "true" in any case. Values such as "1" or
					// "yes" render as unavailable.
					boolean isAvailable = Boolean.parseBoolean(statusID);
					if(isAvailable) {
						statusBean.setStatus(I18N.getMsg("dc.common.AVAILABLE"));
						statusBean.setClassPath("smp-status--success");
					}
					else {
						statusBean.setStatus(I18N.getMsg("blm.unavailable"));
						statusBean.setClassPath("smp-status--failed");
					}
					break;
					
				case "Computer.OS_NAME":
					statusBean = new StatusBean();
					// The match is case-sensitive. Names without "Windows" get "--" and no icon.
					if(statusID.contains("Windows")) {
						statusBean.setStatus(statusID);
						statusBean.setImagePath("/images/bitlocker/windows.png");
					}
					else {
						statusBean.setStatus("--");
					}
					break;
				case "BitLockerStatus.ENCRYPTION_STATUS":
					if (statusID.matches("\\d+")) {
						// The numeric code is swapped for its status string, and that string, not
						// the number, selects the bean.
						statusID = BitLockerBeanUtil.getInstance().getEncryptionStatus(Integer.valueOf(statusID));
						statusBean = BitLockerBeanUtil.getInstance().getEncryptionStatusBean(statusID);
					}
					
					break;
				case "BitLockerStatus.LOCK_STATUS":
					statusBean = new StatusBean();
					
					// Only the UNLOCKED and LOCKED ids get a label and an icon; other numeric ids
					// show "--". A non-numeric value leaves the bean's status unset.
					if (statusID.matches("\\d+")) {
						Integer lockId = Integer.parseInt(statusID);
						if(lockId.equals(BLMDataDictConstants.LockStatus.UNLOCKED.getLockStatusId())) {
							statusBean.setStatus(BitLockerBeanUtil.getInstance().getLockStatus(lockId));
							statusBean.setImagePath("/images/bitlocker/unlocked.png");
						}
						else if(lockId.equals(BLMDataDictConstants.LockStatus.LOCKED.getLockStatusId())) {
							statusBean.setStatus(BitLockerBeanUtil.getInstance().getLockStatus(lockId));
							statusBean.setImagePath("/images/bitlocker/locked.png");
						}
						else {
							statusBean.setStatus("--");
						}
					}
					
					break;

				// Any alias not listed above is rendered as "yet to apply" with the ytp class,
				// whatever its value.
				default: //Yet To Apply
					statusBean = new StatusBean();
					statusBean.setStatusID(-1);
					statusBean.setStatus(I18N.getMsg("blm.yet_to_apply"));
					statusBean.setClassPath("smp-status--ytp");
					break;
				}

				// The class path chooses the layout: plain VALUE text, or an empty VALUE with
				// styled prefix text.
				if (statusBean.getClassPath() == null) {
					columnProperties.put("VALUE", statusBean.getStatus());
				} else {
					columnProperties.put("VALUE", "");
					columnProperties.put("PREFIX_TEXT", statusBean.getStatus());
					columnProperties.put("PREFIX_TEXT_CSS", statusBean.getClassPath());
				}

				// Icons are left out of exports in SAS mode
				if (statusBean.getImagePath() != null && (!CustomerInfoUtil.isSAS() || isExport == null || !isExport.equals("true"))) {
					tableContext.getRenderedAttributes().put("ICON", statusBean.getImagePath());
				}

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod
					+ ":: Exception occured while rendering cell value for BLMStatusTransformer: " + viewName, e);
			// Any earlier attributes from the parent or this method stay in place, but VALUE is
			// forced to "--".
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}

	}
}
