/*
 * Fills empty deployment cells with a summary. DEPLOY_STATUS and DEPLOY_REMARKS are derived from
 * the agent's last contact time and from the total and applied policy counts in associated
 * columns. Work happens only when the cell's own value is null; otherwise the parent's rendering
 * stands. VALUE is set to "--" first and then replaced per alias. Any resulting text longer than
 * 20 characters gets a trimmed form with the full text shown on hover. On an exception, VALUE
 * becomes "--".
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemarksTransformer extends NewViewRolecheckerTransformer {

	private static String sourceClass = RemarksTransformer.class.getName();
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("WebClientLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {

		String sourceMethod = "renderCell";
		ViewContext viewCtx = tableContext.getViewContext();
		String viewName = viewCtx.getUniqueId();
		String displayColumn = tableContext.getDisplayName();
		String columnAlias = tableContext.getPropertyName();

		logger.log(Level.INFO,
				"{0} : {1} :: Entered into RemarksTransformer.renderCell() for the viewName: {2} and displayColumn: {3}",
				new Object[]{sourceClass, sourceMethod, viewName, displayColumn});

		try {
			super.renderCell(tableContext);
			Object presentValue = tableContext.getPropertyValue();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			// Non-null values skip all of this and keep what the parent rendered.
			if (presentValue == null) {
				// This default remains for any other alias with a null value.
				columnProperties.put("VALUE", "--");

				// Aliases are compared ignoring case, so "deploy_status" also matches.
				if (columnAlias.equalsIgnoreCase("DEPLOY_STATUS")) {
					String lastContact = (tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME") != null
							? tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME").toString()
							: null);
					// A missing count is treated as 0. A non-numeric count makes parseInt throw,
					// and the catch then shows "--".
					Integer policyCount = ((tableContext.getAssociatedPropertyValue("policy_count") != null)
							? Integer.parseInt(tableContext.getAssociatedPropertyValue("policy_count").toString())
							: 0);
					Integer appliedPolicyCount = ((tableContext.getAssociatedPropertyValue("applied_policy_count") != null)
							? Integer.parseInt(tableContext.getAssociatedPropertyValue("applied_policy_count").toString())
							: 0);
					// With no contact time the status is always "yet to apply". Otherwise, for
					// example, 3 policies with 0 applied shows yet to apply, 3 with 1 applied
					// shows in progress, and 3 with 3 (or fewer policies than applied) shows
					// success.
					if (lastContact != null) {
						if (appliedPolicyCount == 0) {
							columnProperties.put("VALUE", I18N.getMsg("blm.yet_to_apply"));
						} else if (policyCount <= appliedPolicyCount) {
							columnProperties.put("VALUE", I18N.getMsg("blm.applied_success"));
						} else if (policyCount > appliedPolicyCount) {
							columnProperties.put("VALUE", I18N.getMsg("dc.common.status.in_progress"));
						} else {
							columnProperties.put("VALUE", "--");
						}
					} else {
						columnProperties.put("VALUE", I18N.getMsg("blm.yet_to_apply"));
					}
				}

				else if (columnAlias.equalsIgnoreCase("DEPLOY_REMARKS")) {

					String lastContact = (tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME") != null
							? tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME").toString()
							: null);
					Integer policyCount = ((tableContext.getAssociatedPropertyValue("policy_count") != null)
							? Integer.parseInt(tableContext.getAssociatedPropertyValue("policy_count").toString())
							: 0);
					Integer appliedPolicyCount = ((tableContext.getAssociatedPropertyValue("applied_policy_count") != null)
							? Integer.parseInt(tableContext.getAssociatedPropertyValue("applied_policy_count").toString())
							: 0);

					// The same comparisons as the status column, but with remark messages; no
					// contact time means the agent-not-installed message.
					if (lastContact != null) {
						if (appliedPolicyCount == 0) {
							columnProperties.put("VALUE", I18N.getMsg("blm.none_policy_applied"));
						} else if (policyCount <= appliedPolicyCount) {
							columnProperties.put("VALUE", I18N.getMsg("blm.all_policy_applied"));
						} else if (policyCount > appliedPolicyCount) {
							columnProperties.put("VALUE", I18N.getMsg("blm.partially_apply"));
						} else {
							columnProperties.put("VALUE", "--");
						}
					} else {
						columnProperties.put("VALUE",
								I18N.getMsg("desktopcentral.webclient.tools.remotecontrol.agent_not_installed"));
					}
				}

				// The localized message itself can be trimmed. For example, a 30-character remark
				// shows its first 20 characters plus "...", with the full text in ACTUAL_VALUE.
				if (String.valueOf(columnProperties.get("VALUE")).length() > 20) {
					columnProperties.put("TRIMMED_VALUE", String.valueOf(columnProperties.get("VALUE")).substring(0, 20) + "...");
					columnProperties.put("ACTUAL_VALUE", columnProperties.get("VALUE"));
					columnProperties.put("MESSAGE_DISPLAYER", "showMessageOnTextMouseOver");
				}

			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod
					+ ":: Exception occured while rendering cell value RemarksTransformer : " + viewName, e);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			// This overwrites VALUE even if the parent had already rendered a non-null value.
			columnProperties.put("VALUE", "--");
		}
	}

}
