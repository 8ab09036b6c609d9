/*
 * Builds the raw SQL for a view listing BitLocker policies deployed to one custom group, with a
 * device count per policy and a count from ResourcePolicy rows with STATUS_ID 1. getSQLString
 * assembles column, join, condition and grouping fragments and hands them to
 * BLMDynamicCGSystemGroupAction.getDCGQueryForCG to form the query. It then swaps the SCRITERIA
 * placeholder for the view's filter text from getVariableValue. Users outside the
 * All_Managed_Computer role only see resources mapped to their login.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BLMDynamicCGDeployAction extends DMSqlViewRetrieverAction {
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = BLMDynamicCGSystemGroupAction.class.getName();
    
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
    	return super.processPreRendering(viewCtx, request, response, viewUrl);           
    }
    
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
		String sourceMethod = "getSQLString";    	
		String customGroupStr = viewCtx.getRequest().getParameter("customGroupId");
		// customGroupId must be a numeric string. A missing or non-numeric value makes
		// Long.parseLong throw NumberFormatException out of this method. The parsed number is what
		// gets concatenated into the SQL below.
		Long cgId = Long.parseLong(customGroupStr);		    	
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		logger.log(Level.INFO,"{0} : {1} ",new Object[]{sourceClass,sourceMethod});
		// Every selected column except DEVICE_COUNT is repeated in groupByStr, so
		// COUNT(Resource.RESOURCE_ID) yields one device count per policy row.
		String columnStr= "SELECT DISTINCT Policy.POLICY_ID AS \"Policy.POLICY_ID\" ,Policy.POLICY_NAME AS \"Policy.POLICY_NAME\" ,Policy.CREATED_BY AS \"Policy.CREATED_BY\" ,Policy.CREATED_TIME as \"Policy.CREATED_TIME\",Policy.MODIFIED_TIME AS \"Policy.MODIFIED_TIME\", Policy.STATUS AS \"Policy.STATUS\" ,Policy.POLICY_TYPE AS \"Policy.POLICY_TYPE\" ,Policy.IS_DELETED AS \"Policy.IS_DELETED\" ,AU.FIRST_NAME AS \"AU.FIRST_NAME\" ,FilterToCustomGroupRel.GROUP_RESOURCE_ID AS \"FilterToCollection.GROUP_RESOURCE_ID\" ,BitLockerMgmtPolicy.ACTION AS \"BitLockerMgmtPolicy.ACTION\" ,COUNT(Resource.RESOURCE_ID) AS \"DEVICE_COUNT\" ,AppliedResourceCountQuery.\"APPLIED_COUNT\" ";
        // AppliedResourceCountQuery counts ResourcePolicy rows with STATUS_ID 1 per policy and
        // collection. It is LEFT JOINed on both keys, so a policy with no such rows still appears,
        // with a null APPLIED_COUNT.
        String joinStr = " LEFT JOIN BLMResourceDetail ON Resource.RESOURCE_ID = BLMResourceDetail.RESOURCE_ID INNER JOIN SecurityManagedResource ON Resource.RESOURCE_ID = SecurityManagedResource.RESOURCE_ID INNER JOIN FilterToCustomGroupRel ON FilterToCustomGroupRel.GROUP_RESOURCE_ID =" +cgId+ " INNER JOIN filter ON FilterToCustomGroupRel.FILTER_ID = Filter.FILTER_ID INNER JOIN FilterToCollection ON Filter.FILTER_ID = FilterToCollection.FILTER_ID INNER JOIN CfgDataToCollection ON FilterToCollection.COLLECTION_ID = CfgDataToCollection.COLLECTION_ID INNER JOIN CFGDataToPolicy ON CfgDataToCollection.CONFIG_DATA_ID = CFGDataToPolicy.CONFIG_DATA_ID INNER JOIN policy ON CFGDataToPolicy.POLICY_ID = Policy.POLICY_ID INNER JOIN PolicyToCustomerRel ON Policy.POLICY_ID = PolicyToCustomerRel.POLICY_ID INNER JOIN AAAUser AU ON Policy.CREATED_BY = AU.USER_ID INNER JOIN BitLockerMgmtPolicy ON Policy.POLICY_ID = BitLockerMgmtPolicy.POLICY_ID LEFT JOIN (    SELECT COUNT(ResourcePolicy.resource_id) AS \"APPLIED_COUNT\" ,policy.policy_id ,filterTocollection.collection_id  FROM policy  INNER JOIN CFGDataToPolicy ON CFGDataToPolicy.POLICY_ID = Policy.POLICY_ID INNER JOIN CfgDataToCollection ON CFGDataToPolicy.CONFIG_DATA_ID = CfgDataToCollection.CONFIG_DATA_ID INNER JOIN FilterToCollection ON CfgDataToCollection.COLLECTION_ID = FilterToCollection.COLLECTION_ID INNER JOIN FilterToCustomGroupRel ON FilterToCollection.FILTER_ID = FilterToCustomGroupRel.FILTER_ID INNER JOIN ResourcePolicy ON resourcepolicy.policy_id = policy.policy_id WHERE ((Policy.IS_DELETED = 'false') AND (Policy.POLICY_TYPE = 'BitLocker') AND (Policy.STATUS = 2) AND (ResourcePolicy.STATUS_ID = 1))GROUP BY policy.policy_id ,filterTocollection.collection_id ) AppliedResourceCountQuery ON AppliedResourceCountQuery.policy_id = policy.policy_id AND FilterToCollection.collection_id = AppliedResourceCountQuery.collection_id  ";
        // Users without the All_Managed_Computer role get an extra inner join to
        // UserResourceMapping on their login id, which drops resources not mapped to that login.
        if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")){ 
			joinStr = joinStr +"INNER JOIN UserResourceMapping ON  ( ( SecurityManagedResource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID ) AND ( UserResourceMapping.LOGIN_ID = "+loginID+" ) )";
	    }
        // This fragment begins with "and" and is placed by getDCGQueryForCG. SCRITERIA stays a
        // literal token until the replace below fills it.
        String whereCriteriaStr="and ( (Policy.IS_DELETED = 'false') and ( Policy.POLICY_TYPE = 'BitLocker') and ( Policy.STATUS = 2 ) and ( PolicyToCustomerRel.CUSTOMER_ID = " +customerId+ " ) and ( Computer.OS_PLATFORM = 1 ) and ( FilterToCustomGroupRel.GROUP_RESOURCE_ID = " +cgId+ " ) AND ( SCRITERIA ) )";        
        String groupByStr = " GROUP BY Policy.POLICY_NAME ,Policy.CREATED_BY ,Policy.CREATED_TIME ,Policy.MODIFIED_TIME ,Policy.STATUS ,Policy.POLICY_TYPE ,Policy.IS_DELETED ,AU.FIRST_NAME ,FilterToCustomGroupRel.GROUP_RESOURCE_ID ,BitLockerMgmtPolicy.ACTION ,AppliedResourceCountQuery.\"APPLIED_COUNT\" ,Policy.POLICY_ID  ";
		@SuppressWarnings("deprecation")		
		String sql =new BLMDynamicCGSystemGroupAction().getDCGQueryForCG(cgId, columnStr, joinStr, whereCriteriaStr,groupByStr);    	
        String placeHolder = "SCRITERIA";		
        // String.replace swaps every occurrence of the token. With no view filter the clause
        // becomes AND ( (1=1) ), which matches all rows.
        sql = sql.replace(placeHolder, getVariableValue(viewCtx, placeHolder));    	
        logger.log(Level.INFO,"Query after applying filter criteria  : {0}",sql);
        return sql;
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
    	// Only SCRITERIA is looked up from the parent. Any other name, or a null or empty result,
    	// yields (1=1), so the placeholder never leaves an empty pair of parentheses in the SQL.
    	String crit = "";
    	if(variableName.equalsIgnoreCase("SCRITERIA")){
			crit = super.getVariableValue(viewCtx, variableName);			
		}
    	if(crit == null || crit.equals("")) {
            crit = "(1=1)";         
        }
    	return crit;
    }
    
}
