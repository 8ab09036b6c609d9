/*
 * Builds the criteria and ordering for BitLocker policy deployment views before the inherited view
 * retrieval runs. Each view is limited to one resource type and the current customer. The deploy,
 * deploy summary and policy group views also require non-deleted collections and non-deleted
 * policies with status 2, optionally narrowed by the pid and gid request parameters. The query
 * then gets a default sort, the CustomGroup.GROUP_CATEGORY column and a pass through
 * RBCAQueryProvider with the login id.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BLMDeployPolicyAction extends DCViewRetrieverAction {

	private Logger logger =  Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMDeployPolicyAction.class.getName();
	
	
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    	String sourceMethod = "setCriteria";        
    	try {
        	HttpServletRequest request = viewCtx.getRequest();
        	String viewName = viewCtx.getUniqueId();        	
        	Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        	Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0);
        	// These base conditions apply to every view this action serves, and the view-specific
        	// conditions below are ANDed onto them.
        	criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        	String policyID = request.getParameter("pid");
        	String groupId = request.getParameter("gid");
        	if (viewName.equalsIgnoreCase("BLMDeployPolicyView") || viewName.equalsIgnoreCase("BLMDeployPolicySummeryView") || viewName.equalsIgnoreCase("BLMPolicyGroupView")){        		
        		criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_DELETED"),false, 0));
        		Criteria subcriteria = new Criteria(Column.getColumn("Policy", "STATUS"),2, 0);
        		subcriteria = subcriteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"),false, 0));
        		criteria = criteria.and(subcriteria);
		        // pid is compared as the raw request string. When it is absent, the policy filter
		        // is skipped and every policy matching the other conditions is listed.
		        if (policyID!=null){
		        	criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"),policyID, 0));
		        }
		        // gid narrows only the policy group view; the other two views ignore it even when
		        // it is sent.
		        if (viewName.equalsIgnoreCase("BLMPolicyGroupView") && groupId!=null){
		        	criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"),groupId, 0));	       	
		        }
        	}    		
	        // The built criteria is set on the query directly rather than ANDed with any criteria
	        // the query already had.
	        selectQuery.setCriteria(criteria);
	        List sortColumnLists=selectQuery.getSortColumns();
	        // A default sort is added only when none exists. The policy group view orders by
	        // Policy.MODIFIED_TIME and the others by Collection.MODIFIED_TIME.
	        if (sortColumnLists.size()<1){
	        	if (viewName.equalsIgnoreCase("BLMPolicyGroupView")){
	        		selectQuery.addSortColumn(new SortColumn("Policy","MODIFIED_TIME",false));
	        	}else{
	        		selectQuery.addSortColumn(new SortColumn("Collection","MODIFIED_TIME",false));
	        	}	                
		    	logger.log(Level.INFO,"{0} : {1} :: SortColumn added manually",new Object[]{sourceClass,sourceMethod});
		    }
	        selectQuery.addSelectColumn(new Column("CustomGroup","GROUP_CATEGORY", "CustomGroup.GROUP_CATEGORY"));
	        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, SYMClientUtil.getLoginId(request));
	        logger.log(Level.INFO,"{0} : {1} :: Finished for the viewName: {2}",new Object[]{sourceClass,sourceMethod,viewName});            
    	}catch(Exception e){
    		logger.log(Level.SEVERE,"{0} : {1} :: Exception occurred while setting criteria for View {2}",new Object[]{sourceClass,sourceMethod,e});            
    	}    	
        super.setCriteria(selectQuery, viewCtx);  

    	}
}
