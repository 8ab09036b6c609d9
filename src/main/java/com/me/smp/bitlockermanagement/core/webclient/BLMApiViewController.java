/*
 * Adjusts the select queries behind two API report views, TPMReportView and BitLockerReportView,
 * chosen by the view configuration's CV name (compared ignoring case). In updateSelectQuery, the
 * query is reshaped, passed through BitLockerDataProvider and given a default sort. In
 * setCriteria, optional domain and resource-id filters from the request parameters are ANDed onto
 * the existing criteria. When there is no view configuration, or the CV name is another one, both
 * hooks return the query they received.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMApiViewController extends ApiViewController{
	
	 private Logger logger= Logger.getLogger("BLMLogger");
	 private String sourceClass = BLMApiViewController.class.getName();

    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) {
        String sourceMethod ="updateSelectQuery";
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();

        HashMap queryParams = apiRequest.getParameterList();
        if(viewConfiguration != null){
            String cvName = viewConfiguration.getCvName();
            logger.info(this.sourceClass+" : "+sourceMethod+":: CV Name "+cvName+" invoked");

            if(cvName.equalsIgnoreCase("TPMReportView")) {
            		selectQuery = selectQueryForTPMReport(selectQuery);
            		selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
            		selectQuery= verifyAndAddResourceOrderByClause(selectQuery);
            }
            else if (cvName.equalsIgnoreCase("BitLockerReportView"))
            {
            	selectQuery = selectQueryForBitLockerReport(selectQuery);
            	selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
            	selectQuery= verifyAndAddResourceOrderByClause(selectQuery);
            }
    }
    return selectQuery;
	    }
    
    /**
     * Adds a Resource.RESOURCE_ID sort column only when the query has none, so rows come back in a
     * set order when the request chose none, while any existing sort is kept.
     */
    private SelectQuery verifyAndAddResourceOrderByClause(SelectQuery query)
    {
        logger.info(this.sourceClass+" : verifyAndAddResourceOrderByClause:: invoked");

        List sortColumnLists=query.getSortColumns();
        if (sortColumnLists.size()<1)
        {
            query.addSortColumn(new SortColumn("Resource","RESOURCE_ID",false));
            logger.log(Level.INFO,"SortColumn added manually");
        }

        return query;
    }
    
    /**
     * Changes nothing on the BitLocker report query apart from a log line, and returns the same
     * object it received.
     */
    private SelectQuery selectQueryForBitLockerReport(SelectQuery selectQuery){
        String sourceMethod = "selectQueryForBitLockerReport";
        logger.info(this.sourceClass+" : "+sourceMethod+":: invoked");
        
        return selectQuery;
    }
    
    private SelectQuery selectQueryForTPMReport(SelectQuery selectQuery){
        String sourceMethod = "selectQueryForTPMReport";
        logger.info(this.sourceClass+" : "+sourceMethod+":: invoked");
        
        // The TPM report drops the BLMResourceDetail.IS_AVAILABLE column before updateSelectQuery
        // hands the query to the provider.
        selectQuery.removeSelectColumn(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"));
        
        return selectQuery;
    }
    
    @Override
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest){
        String sourceMethod = "setCriteria";
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        HashMap params =apiRequest.getParameterList();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        
        if (viewConfiguration!= null )
            {
            String cvName = viewConfiguration.getCvName(); 
            logger.info(this.sourceClass+" : "+sourceMethod+":: CV Name "+cvName+" invoked");
            if ("BitLockerReportView".equalsIgnoreCase(cvName)){
                selectQuery= setCriteriaForBitLockerReport(selectQuery,params);
                }
            else if (cvName.equalsIgnoreCase("TPMReportView"))
            {
            	selectQuery= setCriteriaForTPMReport(selectQuery,params);
            }
            
            }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForTPMReport(SelectQuery selectQuery,HashMap params)
    {
    	logger.info(this.sourceClass+" : setCriteriaForTPMReport::  invoked");
        // fc may be null here, because getJoinedCriteria accepts a null on either side. For
        // example, with domainfilter=CORP and no residfilter, fc becomes existing AND domain=CORP,
        // and the null resource filter then leaves it as is.
        Criteria fc=selectQuery.getCriteria();
        fc= this.getJoinedCriteria(fc, getFilterCri(params, Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), "domainfilter"));
        fc=this.getJoinedCriteria(fc,getFilterCri(params,Column.getColumn("Resource", "RESOURCE_ID"), "residfilter")); 
        selectQuery.setCriteria(fc);
        return selectQuery;
    }
    private SelectQuery setCriteriaForBitLockerReport(SelectQuery selectQuery,HashMap params){
        logger.info(this.sourceClass+" : setCriteriaForBitLockerReport::  invoked");
        // Applies the same filter chain as the TPM report, over the same two Resource columns and
        // parameter names.
        Criteria fc=selectQuery.getCriteria();
        fc= this.getJoinedCriteria(fc, getFilterCri(params, Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), "domainfilter"));
        fc=this.getJoinedCriteria(fc,getFilterCri(params,Column.getColumn("Resource", "RESOURCE_ID"), "residfilter")); 
        selectQuery.setCriteria(fc);
        return selectQuery;
    }
    
    /**
     * Merges two optional criteria. If both are present the result is criteria AND joiningCri, if
     * only one is present that one is returned, and if both are null the result is null.
     */
    private Criteria getJoinedCriteria(Criteria criteria,Criteria joiningCri){
        Criteria result=null;
        if(criteria!=null && joiningCri !=null){
            result = criteria.and(joiningCri);
        }else if(criteria!=null){
            result = criteria;
        }else{
            result = joiningCri;
        }
        return result;
    }
    
    /**
     * Builds a filter on the given column from a request parameter, looked up by its lower-cased
     * name.
     */
    private Criteria getFilterCri(HashMap params, Column column,String paramName){
        Criteria cri = null;
        // String.valueOf turns an absent key into the text "null". The check below therefore
        // treats a missing parameter, and the literal value "null" in any case, like an empty
        // value, and returns no criteria.
        String cvvalue = 			String.valueOf(params.get(paramName.toLowerCase()));
        if (!("null".equalsIgnoreCase(cvvalue))&&(!("".equalsIgnoreCase(cvvalue))))
        {
             // The value is compared as the text from the request. For example, residfilter=42
             // gives a criteria comparing RESOURCE_ID with "42".
             cri = new Criteria(column, cvvalue, 0, false);
        }
      return cri;
    }

}
