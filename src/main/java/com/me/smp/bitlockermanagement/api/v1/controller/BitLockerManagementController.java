/*
 * Serves the BitLocker REST API: policy create, edit, rename, trash, restore, delete, publish and
 * decline; mapping published policies to custom groups through collections; listings and drive
 * summaries; and recovery key lookup, reveal and rotation. Endpoints check input and the caller's
 * scope, then delegate to BitLockerDataProvider, BitLockerBeanUtil, SMPPolicyDataProvider and
 * BitLockerDeployService. Two private helpers carry the create and edit flows for policies and for
 * group mappings. Most mutating calls start with a success event ID and one-line log name. Their
 * catch blocks switch these to failure values, then write the event log, and finally emits a
 * SecurityOneLineLogger record.
 */
package com.me.smp.bitlockermanagement.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtilCore;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.server.factory.BLMMetaDataApi;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.smp.bitlockermanagement.api.v1.model.BLMGroupPolicyBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPolicyCollectionWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPolicyList;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyResourceBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyViewBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryPasswordBean;
import com.me.smp.bitlockermanagement.api.v1.model.BitLockerCreatedWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BitLockerPolicyBean;
import com.me.smp.bitlockermanagement.api.v1.model.BitLockerSummaryWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.CGNameWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.CollectionCreatedWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.PolicyDeployGetWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.PolicyStatusBean;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerDeployService;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;
import com.me.smp.bitlockermanagement.core.utils.IBitLockerDataProvider;
import com.me.smp.common.api.v1.model.CreatedWrapperBean;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.restapi.annotations.ValidSMPPolicy;
import com.me.smp.common.restapi.annotations.ValidSMPResourceUser;
import com.me.smp.common.restapi.annotations.ValidScopeCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.common.util.SMPPolicyUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPTransactionUtil;
import com.me.smp.common.util.SMPUtil;
import com.me.smp.common.util.UESParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * Resource class for the bitlocker path. Its fields hold no per-request state, so every endpoint
 * builds its own event IDs, remarks and log objects in locals and concurrent calls do not share
 * them.
 */
@Path("bitlocker")
public class BitLockerManagementController {
    /**
     * Shared by every endpoint. Each message starts with sourceClass and the method's own
     * sourceMethod string so entries can be traced back to one endpoint.
     */
    private static Logger logger = Logger.getLogger("ApiLogger");
    private static String sourceClass = BitLockerManagementController.class.getName();
    /**
     * Used only by addUpdateBitLockerPolicyToCollection, which reads the MIME version from the
     * request's content type before deploying or redeploying a configuration.
     */
    private ConfigCollectionUtilCore cfgUtil = ConfigCollectionUtilCore.getInstance();
    
    /**
     * Creates a policy. Common_Write or CA_Write on the DCUser principal makes the caller a
     * general admin, and DataEncryption_Admin makes them a BitLocker admin.
     * addUpdateBitLockerPolicy uses both flags to decide which action types are allowed. The
     * body's policyID is not compared with anything here; creation relies on addBitlocker being
     * called with isModify false.
     */
    @POST
    @Path("/blmpolicies")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Write")
    public BitLockerCreatedWrapperBean addBitlockerPolicy(BitLockerPolicyBean bitLockerPolicyBean,@Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "addBitlockerPolicy";
        logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
        DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        boolean isAdmin = user.isUserInRole("Common_Write") || user.isUserInRole("CA_Write");
        boolean isBLMAdmin = user.isUserInRole("DataEncryption_Admin");
        return addUpdateBitLockerPolicy(bitLockerPolicyBean, Boolean.FALSE, isBLMAdmin, isAdmin);
    }

    @PUT
    @Path("/blmpolicies/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Write")
    @ValidSMPPolicy(checkCustomerRel = true, policyType = "BitLocker")
    public BitLockerCreatedWrapperBean updateBitlockerPolicy(@PathParam("policyID") Long policyID,BitLockerPolicyBean bitLockerPolicyBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "updateBitlockerPolicy";
        // The role flags are computed before the mismatch test but are used only after it, to pick
        // the rename-only path or the full update.
        DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        boolean isAdmin = user.isUserInRole("Common_Write") || user.isUserInRole("CA_Write");
        boolean isBLMAdmin = user.isUserInRole("DataEncryption_Admin");
        logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
        if (bitLockerPolicyBean.getPolicyID() == null || !(bitLockerPolicyBean.getPolicyID().equals(policyID))) {
            logger.log(Level.WARNING, "{0} : {1} :: PolicyID : {2} mismatch {3}", new Object[]{sourceClass, sourceMethod, policyID, bitLockerPolicyBean.getPolicyID()});
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyID mismatch");
        }
        // Only BitLocker admins get the rename-only path. A summary request from anyone else falls
        // through to addUpdateBitLockerPolicy, with its action-type and scope checks.
        if (bitLockerPolicyBean.getSummaryRequest() && isBLMAdmin) {
            logger.log(Level.FINEST, "{0} : {1} :: Method just to update name and description", new Object[]{sourceClass, sourceMethod});
            return updateBitLockerPolicySummary(bitLockerPolicyBean);
        }
        return addUpdateBitLockerPolicy(bitLockerPolicyBean, Boolean.TRUE, isBLMAdmin, isAdmin);
    }
    /**
     * method to update policy name and description only
     * @param bitLockerPolicyBean
     * @return
     * @throws DCAPIException 
     */

    private BitLockerCreatedWrapperBean updateBitLockerPolicySummary(BitLockerPolicyBean bitLockerPolicyBean) throws DCAPIException {
        String sourceMethod = "updateBitLockerPolicySummary";
        BitLockerCreatedWrapperBean statusBean = new BitLockerCreatedWrapperBean();
        IBitLockerDataProvider bitLockerDataProvider = BitLockerDataProvider.getInstance();
        String i18n = "blm.event.POLICY_RENAME_SUCCESS";
        int eventId = 16106;
        // loginUser, customerID and remarksArgs start empty or null so that the failure event in
        // the catch blocks can still be written when the lookups below throw first.
        String loginUser = "";
        Long customerID = null;
        Object remarksArgs = null;
        String oneLineMethodName = "POLICY_RENAME_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        try {
                    logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
                    customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    remarksArgs = bitLockerPolicyBean.getPolicyName();
                    oneLineLoggerObj.put("POLICY_ID", bitLockerPolicyBean.getPolicyID());
                    oneLineLoggerObj.put("POLICY_NAME", bitLockerPolicyBean.getPolicyName());
                    // The event is added only after the summary update returns, so a throw from
                    // the data provider produces the failure event and never the success one.
                    statusBean.setPolicyID(bitLockerDataProvider.updateBitLockerPolicySummary(bitLockerPolicyBean.fetchProperties()));
                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
        } catch (DCAPIException sme){
                    logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming " + sourceMethod + " response", sme);
                    i18n = "blm.event.POLICY_RENAME_FAILED";
                    eventId = 16107;
                    oneLineMethodName = "POLICY_RENAME_FAILED";
                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                    throw sme;
        } catch(Exception ex){
                   logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming " + sourceMethod + " response", ex);
                   i18n = "blm.event.POLICY_RENAME_FAILED";
                   eventId = 16107;
                   oneLineMethodName = "POLICY_RENAME_FAILED";
                   DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                   throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        } finally{
           // Runs on every exit, so each call writes exactly one security record, carrying either
           // the success name or the failure name set by a catch block.
           SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        return statusBean;
    }
    
    /**
     * Restores trashed policies. The checks run in order: a non-empty ID list, then an
     * availability test over the raw IDs with the same true flag that deletePolicyDetails passes,
     * then validatePoliciesPerCustomer, which narrows the list to this customer's policies. Only
     * the narrowed list is named, restored and returned. An empty list after narrowing fails as
     * out of scope.
     */
    @PUT
    @Path("/policy/restore")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public List restorePolicyDetails(BLMPolicyList blmPolicyList) throws DCAPIException {
        String sourceMethod = "restorePolicyDetails";
        List<Long> policyIDs = new ArrayList<>();
        String regex = "\\d+";
        String i18n = "blm.event.POLICY_RESTORE_SUCCESS";
        int eventId = 16108;
        String loginUser = "";
        Object remarksArgs = null;
        Long customerID = null;
        String oneLineMethodName = "POLICY_RESTORE_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        try{
               logger.log(Level.INFO, "{0} : {1} :: Invoked with policyID: {2}", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
               // A null or empty ID list is refused before any database call.
               if (blmPolicyList.getIds() == null || blmPolicyList.getIds().isEmpty()) {
                            logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} Not a valid digit", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyID should be a digit");
               }
               // A failed availability test is reported with the text that only trashed policies
               // can be restored.
               if (!SMPPolicyDataProvider.getInstance().isPolicyAvailable(blmPolicyList.getIds(), "BitLocker", true, null)) {
                            logger.log(Level.INFO, "{0} : {1} :: Published policies present in provided policy list which cannot be restore", new Object[]{sourceClass, sourceMethod});
                            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, " Trashed policies can only be restored");
               }
               // Later steps read policyIDs rather than the request list, so IDs of other
               // customers are dropped silently as long as at least one ID remains.
               policyIDs = SMPPolicyDataProvider.getInstance().validatePoliciesPerCustomer(blmPolicyList.getIds());
               if (policyIDs.isEmpty()) {
                            logger.log(Level.WARNING, "{0} : {1} :: PolicyIDs : {2} not in scope", new Object[]{sourceClass, sourceMethod, blmPolicyList});
                            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected policies are not in your scope");
               }
               customerID = CustomerInfoUtil.getInstance().getCustomerId();
                          loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
               // The names from getPolicyNames pass through trimTrialingComma before they become
               // both the event remarks and the POLICY_NAME log field.
               remarksArgs =  BitLockerBeanUtil.getInstance().trimTrialingComma(SMPPolicyDataProvider.getInstance().getPolicyNames(policyIDs));
               oneLineLoggerObj.put("POLICY_ID", policyIDs);
               oneLineLoggerObj.put("POLICY_NAME", remarksArgs);
               BitLockerBeanUtil.getInstance().restorePolicy(policyIDs);
               // The success event 16108 is written only after restorePolicy returns, so a throw
               // from restorePolicy leads to the failure event 16109 instead.
               DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
          } catch (DCAPIException sme) {
               logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming  response", sme);
               i18n = "blm.event.POLICY_RESTORE_FAILED";
               eventId = 16109;
               oneLineMethodName = "POLICY_RESTORE_FAILED";
               DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
               throw sme;
          } catch (Exception ex) {
               logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
               i18n = "blm.event.POLICY_RESTORE_FAILED";
               eventId = 16109;
               oneLineMethodName = "POLICY_RESTORE_FAILED";
               DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
               throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
          } finally {
                SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
          }
          return policyIDs;
      }
    
    /**
     * Moves policies to trash. Unlike restore, the IDs are first narrowed to this customer, and
     * only then is availability tested on the raw list, with flag false. The caller's scope then
     * decides access. If access is denied, failure event 16105 is written and FORBIDDEN is thrown.
     * On success no event is written here; trashPolicy receives the names and the login user
     * instead.
     */
    @PUT
    @Path("/policy/trash")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Write")
    public List trashPolicyDetails(BLMPolicyList blmPolicyList,@Context ContainerRequestContext requestContext) throws DCAPIException {
          String sourceMethod = "trashPolicyDetails";
          List<Long> policyIds = new ArrayList<>();
          Long customerID = null;
          boolean scopeVal = false;
          String oneLineMethodName = "POLICY_TRASH_SUCCESS";
          JSONObject oneLineLoggerObj = new JSONObject();
          try {
                     logger.log(Level.INFO, "{0} : {1} :: API Invoked with policyID: {2}", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                     if (blmPolicyList.getIds() == null || blmPolicyList.getIds().isEmpty()) {
                                logger.log(Level.WARNING, "{0} : {1} :: policyID: {2} Not a valid digit", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyID should be a digit");
                      }

                      // loginID drives the scope checks and the login scope lookup below; userID
                      // is used only for the creator match on a single policy.
                      Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                      Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                      DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
                      boolean isAdmin = user.isUserInRole("Common_Write") || user.isUserInRole("CA_Write");
                      boolean isBLMAdmin = user.isUserInRole("DataEncryption_Admin");
                      //Get PolicyIds per customer only
                      policyIds = SMPPolicyDataProvider.getInstance().validatePoliciesPerCustomer(blmPolicyList.getIds());
                      if (policyIds.isEmpty()) {
                                logger.log(Level.WARNING, "{0} : {1} :: policyID: {2} not in scope", new Object[]{sourceClass, sourceMethod, blmPolicyList});
                                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected policies are not in your scope");
                      }

                      // The raw request IDs are tested here, not the narrowed list, and a failure
                      // answers BAD_REQUEST with INCORRECT_REQUEST_DATA.
                      if (!SMPPolicyDataProvider.getInstance().isPolicyAvailable(blmPolicyList.getIds(), "BitLocker", false, null)) {
                                 logger.log(Level.WARNING, "{0} : {1} :: policyID: {2} not available", new Object[]{sourceClass, sourceMethod, blmPolicyList});
                                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "policyID provided not available");
                      }
                             customerID = CustomerInfoUtil.getInstance().getCustomerId();
                             String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                             ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
                             String remarksArgs =  BitLockerBeanUtil.getInstance().trimTrialingComma(smpPolicyDataProvider.getPolicyNames(policyIds));
                             oneLineLoggerObj.put("POLICY_ID", blmPolicyList.getIds());
                             oneLineLoggerObj.put("POLICY_NAME",remarksArgs);
                             // The login scope from DMUserHandler matters only for BitLocker
                             // admins, where a scope of 0 selects the per-policy loop.
                             Long scopeId = DMUserHandler.getLoginScope(loginID);
                             // Access trace, where scopeVal true means denied. General admins skip
                             // every check. A BitLocker admin with scope 0 is denied if
                             // validateScope fails for any one policy. Every other caller is
                             // denied outright for two or more policies. For one policy,
                             // validateScope must pass, and a caller who is not a BitLocker admin
                             // must also be the creator; a missing CREATED_BY is denied. Example:
                             // a plain writer trashing IDs [4, 7] is refused without any lookup.
                             if(!isAdmin) {
                                 if (isBLMAdmin && scopeId == 0) {
                                         for (Long policyId : policyIds) {
                                               if (BitLockerBeanUtil.getInstance().validateScope(policyId, loginID, isBLMAdmin, isAdmin, 5)) {
                                                     continue;
                                               }
                                               scopeVal = true;
                                               break;
                                         }
                                   } else if(policyIds.size() > 1) {
                                           scopeVal = true;
                                     } else {

                                             // The trailing 5 fills validateScope's action-type
                                             // slot, the slot where addUpdateBitLockerPolicy
                                             // passes the bean's own action type.
                                             scopeVal = !BitLockerBeanUtil.getInstance().validateScope(policyIds.get(0), loginID, isBLMAdmin, isAdmin, 5);

                                              if(!scopeVal && !isBLMAdmin) {
                                                     Object createdBy = smpPolicyDataProvider.policyDetails(policyIds.get(0), null, "CREATED_BY", "BitLocker");
                                                     if (createdBy != null) {
                                                       // createdBy is compared with equals against the Long
                                                       // user ID, so it matches only when it comes back as
                                                       // a Long of the same value.
                                                       scopeVal = !createdBy.equals(userID);
                                                     }else{
                                                          scopeVal = true;
                                                     }
                                               }
                                     }
                             }
                             // The denial path writes its own failure event because the catch
                             // blocks of this method only relabel the security record and write no
                             // event.
                             if (scopeVal) {
                                    logger.log(Level.WARNING, "{0} : {1} :: PolicyIDs: {2} You don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, policyIds});
                                    String i18n = "blm.event.POLICY_TRASH_FAILED";
                                    int eventId = 16105;
                                    oneLineMethodName = "POLICY_TRASH_FAILED";
                                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                                    throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(403L), "You don't have access to the selected policy");
                             }
                      // Reached only after every check passes, and always with the
                      // customer-narrowed list; that same list is the response body.
                      BitLockerBeanUtil.getInstance().trashPolicy(policyIds,remarksArgs,loginUser);
                     } catch (DCAPIException sme) {
                            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming " + sourceMethod + " response", sme);
                            oneLineMethodName = "POLICY_TRASH_FAILED";
                            throw sme;
                     } catch (Exception ex) {
                          logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming " + sourceMethod + " response", ex);
                          oneLineMethodName = "POLICY_TRASH_FAILED";
                          throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
                     } finally {
                                SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
                      }
                     return policyIds;
      }
    
    /**
     * Publishes one policy and pushes it out. If publishPolicy returns false, this is treated as
     * no access and answered with FORBIDDEN. After publishing, the policy JSON is regenerated, the
     * collections that carry the policy get new versions and XML, their metadata is rebuilt once,
     * and the customer's policy meta JSON is refreshed. The event is written in finally, so each
     * call logs exactly one event: 16114 on success, or 16115 after either catch.
     */
    @PUT
    @Path("/policy/publish/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    @RolesAllowed("DataEncryption_Admin")
    @ValidSMPPolicy(checkCustomerRel = true, policyType = "BitLocker")
    public CreatedWrapperBean publishPolicyDetails(@PathParam("policyID") Long policyID) throws DCAPIException {
        CreatedWrapperBean createdWrapperBean = new CreatedWrapperBean();
        String sourceMethod = "publishPolicyDetails";
        int eventId = 16114;
        String loginUser = "";
        Object remarksArgs = null;
        String i18n = "blm.event.POLICY_PUBLISH_SUCCESS";
        // Starts at -1 and keeps that value if no collection's resources resolve to a type.
        int targetResourceType = -1;
        Long customerID = null;
        String oneLineMethodName = "POLICY_PUBLISH_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        try {
                 logger.log(Level.INFO, "{0} : {1} :: Invoked API with policyID: {2}", new Object[]{sourceClass, sourceMethod, policyID});
                 ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
                 BitLockerBeanUtil bitLockerBeanUtil = BitLockerBeanUtil.getInstance();
                 customerID = CustomerInfoUtil.getInstance().getCustomerId();
                 Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                 loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                 // The single ID is wrapped in a list because getPolicyNames and
                 // getCollectionAssociatedToPolicy both take lists.
                 ArrayList<Long> policyIDs = new ArrayList<>();
                 policyIDs.add(policyID);
                 // Here remarksArgs holds the raw string from getPolicyNames; unlike trash,
                 // restore and delete, no trimTrialingComma step is applied.
                 remarksArgs = smpPolicyDataProvider.getPolicyNames(policyIDs);
                 oneLineLoggerObj.put("POLICY_ID", policyID);
                 oneLineLoggerObj.put("POLICY_NAME",remarksArgs);
                 // publishPolicy receives the caller's user ID and the customer. Only its boolean
                 // result is checked, and false is the sole way this method reports refusal from
                 // the publish step itself.
                 boolean result = smpPolicyDataProvider.publishPolicy(policyID, userID, customerID);
                 if (!result) {
                                  logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} You don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, policyID});
                                  eventId = 16115;
                                  oneLineMethodName = "POLICY_PUBLISH_FAILED";
                                  i18n = "blm.event.POLICY_PUBLISH_FAILED";
                                  throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(403L), "You don't have access to the selected policy");
                    }
            
                    logger.log(Level.FINEST, "{0} : {1} :: PolicyID: {2} status converted to published", new Object[]{sourceClass, sourceMethod, policyID});
                    // The policy JSON is generated before any collection work, using the customer
                    // ID read at the start of the try.
                    bitLockerBeanUtil.generateBitLockerPolicyJSON(policyID, customerID);
                    // getCollectionAssociatedToPolicy returns a map keyed by collection ID, and
                    // only the keys are kept. addUpdateBitLockerPolicy passes the same false flag
                    // for the same lookup.
                    ArrayList<Long> collectionList = new ArrayList<>(smpPolicyDataProvider.getCollectionAssociatedToPolicy(policyIDs, false).keySet());
                    
                    ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
                    // Versions and XML for all affected collections are updated in one call before
                    // the metadata loop. An exception here skips the metadata rebuild and the meta
                    // JSON, and the call ends as a publish failure even though publishPolicy has
                    // already run.
                    configHandlerCore.updateVersionsAndGenerateXml(collectionList);
                    HashMap<String,Object> metaHashMap = null;
                    HashMap<String,List<Long>> domainResourceMap = new HashMap<>();
                    // Each pass merges the collection's groups into domainResourceMap, which grows
                    // across collections. targetResourceType is overwritten by every lookup that
                    // succeeds; a failed lookup is logged and keeps the earlier value. Metadata
                    // comes from the first collection that returns any. Example: for collections
                    // [12, 15], the domain entries come from both, the type comes from 15 if it
                    // resolves, and the metadata comes from 12.
                    for (Long collnID : collectionList) {
                          List<Long> resourceIds = smpPolicyDataProvider.getGroupIDAssociatedToCollection(collnID);
                          domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(customerID, resourceIds, domainResourceMap);
                          try{
                             targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
                          }catch (DCAPIException e) {
                              logger.log(Level.SEVERE,sourceClass + " : " + sourceMethod + "::" + "Exception occurred while processing Resources Does Not belong to a Type",e);
                          }
                         if (metaHashMap == null) {
                                  metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collnID);
                          }
                    }
                    // generateMetaData runs once for all collections, and only when at least one
                    // collection exists and some metadata was found. A policy with no collections
                    // goes straight to the meta JSON.
                    if (collectionList.size() > 0 && metaHashMap != null) {
                               oneLineLoggerObj.put("COLLECTION_IDS", collectionList);
                               SMPPolicyUtil.getInstance().generateMetaData(metaHashMap, domainResourceMap, customerID, targetResourceType, "BitLocker");
                               logger.log(Level.FINEST, "{0} : {1} :: Updated collection version and recreated files corresponding to Bitlocker policy", new Object[]{sourceClass, sourceMethod});
                    }
                    logger.log(Level.WARNING, "{0} : {1} :: Edited Collection related to PolicyID: {2} ", new Object[]{sourceClass, sourceMethod, policyID});
                    // The meta JSON takes only the customer ID, so it is rebuilt for the whole
                    // customer after every successful publish.
                    bitLockerBeanUtil.generateBitLockerPolicyMetaJSON(customerID);
                    createdWrapperBean.setiD(policyID);
        } catch (DCAPIException sme) {
                         logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming  response", sme);
                         eventId = 16115;
                         oneLineMethodName = "POLICY_PUBLISH_FAILED";
                         i18n = "blm.event.POLICY_PUBLISH_FAILED";
                         throw sme;
        } catch (Exception ex) {
                         logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
                         eventId = 16115;
                         oneLineMethodName = "POLICY_PUBLISH_FAILED";
                         i18n = "blm.event.POLICY_PUBLISH_FAILED";
                         throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        } finally {
                           DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                           SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        return createdWrapperBean;
    }
    
    /**
     * Permanently removes policies. The order is: a non-empty list, narrowing to the customer,
     * then availability of the raw IDs with flag true, the same test restore uses. deletePolicy
     * works on the narrowed list, which is also the response body. Success event 16110 is written
     * after deletion; any failure writes 16111.
     */
    @PUT
    @Path("/policy/delete")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public List deletePolicyDetails(BLMPolicyList blmPolicyList) throws DCAPIException {
        List<Long> policyIDs = new ArrayList<>();
        String i18n = "blm.event.POLICY_DELETE_SUCCESS";
        int eventId = 16110;
        String loginUser = "";
        Object remarksArgs = null;
        Long customerID = null;
        String oneLineMethodName = "POLICY_DELETE_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        String sourceMethod = "deletePolicyDetails";
        try {
                logger.log(Level.INFO, "{0} : {1} :: Invoked API with policyID: {2} ", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                if (blmPolicyList.getIds() == null || blmPolicyList.getIds().isEmpty()) {
                                logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} Not a valid digit", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyID should be a digit");
                }
                // The customer ID is fetched before the checks so that any failure event,
                // including one for an empty scope, carries it.
                customerID = CustomerInfoUtil.getInstance().getCustomerId();
                policyIDs = SMPPolicyDataProvider.getInstance().validatePoliciesPerCustomer(blmPolicyList.getIds());
                if (policyIDs.isEmpty()) {
                                 logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2}not in scope", new Object[]{sourceClass, sourceMethod, blmPolicyList});
                                 throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected policies are not in your scope");
                }
                if (!SMPPolicyDataProvider.getInstance().isPolicyAvailable(blmPolicyList.getIds(), "BitLocker", true, null)) {
                                                logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} not available", new Object[]{sourceClass, sourceMethod, blmPolicyList.getIds()});
                                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "policyID provided not available");
                }
                loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                remarksArgs =  BitLockerBeanUtil.getInstance().trimTrialingComma(SMPPolicyDataProvider.getInstance().getPolicyNames(policyIDs));
                oneLineLoggerObj.put("POLICY_ID", blmPolicyList.getIds());
                oneLineLoggerObj.put("POLICY_NAME",remarksArgs);
                // Deletion happens before the success event, so a throw from deletePolicy is
                // logged only as a failure.
                BitLockerBeanUtil.getInstance().deletePolicy(policyIDs);
                DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
         } catch (DCAPIException sme) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming  response", sme);
                i18n = "blm.event.POLICY_DELETE_FAILED";
                eventId = 16111;
                oneLineMethodName = "POLICY_DELETE_FAILED";
                DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                throw sme;
         } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
                i18n = "blm.event.POLICY_DELETE_FAILED";
                eventId = 16111;
                oneLineMethodName = "POLICY_DELETE_FAILED";
                DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
         } finally {
            SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
         }
         return policyIDs;
    }
   
    @PUT
    @Path("/policy/decline/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    @RolesAllowed("DataEncryption_Admin")
    @ValidSMPPolicy(checkCustomerRel = true, policyType = "BitLocker", policyStatus = 1)
    public CreatedWrapperBean declinePolicyDetails(@PathParam("policyID") Long policyID) throws DCAPIException {
        CreatedWrapperBean createdWrapperBean = new CreatedWrapperBean();
        String sourceMethod = "declinePolicyDetails";
        String i18n = "blm.event.POLICY_DECLINE_SUCCESS";
        int eventId = 16112;
        String loginUser = "";
        Object remarksArgs = null;
        Long customerID = null;
        String oneLineMethodName = "POLICY_DECLINED_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        try {
                   logger.log(Level.INFO, "{0} : {1} :: API Invoked with policyID: {2}", new Object[]{sourceClass, sourceMethod, policyID});
                   ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
                   // The published check comes before any name or user lookup, so for a published
                   // policy the failure event is written with empty remarks.
                   if (smpPolicyDataProvider.isPolicyPublished(policyID, "BitLocker")) {
                                               logger.log(Level.INFO, "{0} : {1} :: PolicyID : {2} Published policy cannot be declined", new Object[]{sourceClass, sourceMethod, policyID});
                                               throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, " Published policy cannot be declined");
                   }
                   loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                   remarksArgs = SMPPolicyDataProvider.getInstance().getPolicyName(policyID);
                   oneLineLoggerObj.put("POLICY_ID", policyID);
                   oneLineLoggerObj.put("POLICY_NAME",remarksArgs);
                   Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                   customerID = CustomerInfoUtil.getInstance().getCustomerId();
                   // declinePolicy receives the caller's user ID and the customer, and its Boolean
                   // result alone decides whether the response carries the ID.
                   Boolean result = smpPolicyDataProvider.declinePolicy(policyID, userID, customerID);
                   if (result) {
                                createdWrapperBean.setiD(policyID);
                                DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                   }
        } catch (DCAPIException sme) {
                   logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming  response", sme);
                   i18n = "blm.event.POLICY_DECLINE_FAILED";
                   eventId = 16113;
                   oneLineMethodName = "POLICY_DECLINED_FAILED";
                   DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                   throw sme;
        } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
                i18n = "blm.event.POLICY_DECLINE_FAILED";
                eventId = 16113;
                oneLineMethodName = "POLICY_DECLINED_FAILED";
                DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        } finally {
                SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        return createdWrapperBean;
    }
    
    /**
     * Reads one policy for the current customer into a new bean through insertProperties. If the
     * resulting policy ID is below 1, nothing was found, and the endpoint answers NO_CONTENT
     * instead of returning an empty bean.
     */
    @GET
    @Path("/blmpolicies/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Read")
    @ValidSMPPolicy(checkCustomerRel = true, policyType = "BitLocker")
    public BitLockerPolicyBean getPolicyDetails(@PathParam("policyID") Long policyID) throws DCAPIException {
        BitLockerPolicyBean bitLockerPolicyBean = null;
        String sourceMethod = "getPolicyDetails";
        Long customerID = 0L; 
        try {
                   logger.log(Level.INFO, "{0} : {1} :: Invoked API with policyID: {2}", new Object[]{sourceClass, sourceMethod, policyID}); 
                   IBitLockerDataProvider bitLockerDataProvider = BitLockerDataProvider.getInstance();
                   bitLockerPolicyBean = new BitLockerPolicyBean();
                   customerID = CustomerInfoUtil.getInstance().getCustomerId();
                   bitLockerPolicyBean.insertProperties(bitLockerDataProvider.getBitlockerPolicy(policyID,customerID));
                   if (bitLockerPolicyBean.getPolicyID() < 1) {
                                     logger.log(Level.WARNING, "{0} : {1} :: No data available for the provided policy ID: {2}", new Object[]{sourceClass, sourceMethod, policyID});
                                     throw new DCAPIException(DCAPIErrorCodes.NO_CONTENT, "No data available for the provided policy ID");
                   }
            
        } catch (DCAPIException sme) {
                   logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response for " + sourceMethod, sme);
                   throw sme;
        } catch (Exception ex) {
                   logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response for " + sourceMethod, ex);
                   throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
        return bitLockerPolicyBean;
    }
    
    /**
     * Maps a published policy to a custom group for the first time, and action type 2 makes the
     * deployment immediate. A caller without Common_Write or CA_Write must have the group in the
     * CG list that getLoginIdBasedCGList returns for their login; otherwise RESOURCE_NOT_IN_SCOPE
     * is thrown. A group that already has a BitLocker collection is refused, so edits must use the
     * PUT endpoint. addUpdateBitLockerPolicyToCollection then runs the remaining checks with
     * modify false.
     */
    @POST
    @Path("/policy/collections")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @Consumes({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public CollectionCreatedWrapperBean addBitLockerPolicyToCollection(BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean,  @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        String sourceMethod = "addBitLockerPolicyToCollection";
        boolean modify = false;
        Long techId = null;
        Long loginId = null;
        Boolean isImmediate = Boolean.FALSE;
        try {
                logger.log(Level.INFO, "{0} : {1} :: Invoked API with policyID: {2}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getPolicyID()});
                // techId and loginId both hold the login ID; techId appears only in the warning
                // message.
                techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
                boolean isAdmin = user.isUserInRole("Common_Write") || user.isUserInRole("CA_Write");
                if (blmPolicyCollectionWrapperBean.getActionType().intValue() == 2) {
                   isImmediate = Boolean.TRUE;
                }
                if (!isAdmin && !(SMPResourceService.getInstance().getLoginIdBasedCGList(loginId, "BitLocker", false).contains(blmPolicyCollectionWrapperBean.getResourceID()))) {
                     logger.log(Level.WARNING, "CG User: {0} don't have access to the selected group", techId);
                     throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected group");
                }
        } catch (DCAPIException sme) {
                    logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", sme);
                    throw sme;
        } catch (Exception ex) {
                    logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
         // This lookup and its check sit outside the try, so a failure here propagates without the
         // SEVERE log written for the checks above. Any collection ID above 0 counts as an
         // existing mapping.
         Long collectionID = smpPolicyDataProvider.getCollectionIDAssociatedToGroup(blmPolicyCollectionWrapperBean.getResourceID(), "BitLocker");
         if (collectionID != null && collectionID > 0L) {
              logger.log(Level.INFO, "{0} : {1} :: Group: {2} already mapped with collection: {3}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getName(), collectionID});
              throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "GroupID already mapped with policies.Please edit existing instead on creating.");
         }
         return addUpdateBitLockerPolicyToCollection(blmPolicyCollectionWrapperBean, modify, requestContext, isImmediate);
    }
    
    @PUT
    @Path("/policy/collections/{groupID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @Consumes({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    @ValidScopeCGUser(checkCustomerRel = true, paramKey = "groupID", moduleName = "BitLocker")
    public CollectionCreatedWrapperBean updateBitLockerPolicyToCollection(@PathParam("groupID") Long groupID ,BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        boolean modify=true;
        String sourceMethod = "updateBitLockerPolicyToCollection";
        Boolean isImmediate = Boolean.FALSE;
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API with policyID: {2}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getPolicyID()});
            if (!groupID.equals(blmPolicyCollectionWrapperBean.getResourceID())) {
                   logger.log(Level.WARNING, "{0} : {1} :: Invalid groupId: {2}", new Object[]{sourceClass, sourceMethod, groupID});
                   throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "GroupID is not valid");
            }
           // As in the POST endpoint, only action type 2 sets immediate deployment; every other
           // value deploys without the on-demand push.
           if (blmPolicyCollectionWrapperBean.getActionType().intValue() == 2) {
                    isImmediate = Boolean.TRUE;
           }
        } catch (DCAPIException sme) {
                    logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", sme);
                    throw sme;
        } catch (Exception ex) {
                    logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while forming response", ex);
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
        // Rejects zero or negative IDs, such as a path and body that both carry 0, which pass the
        // equality check above.
        Long groupId = blmPolicyCollectionWrapperBean.getResourceID();
         if (groupId == null || groupId < 1) {
               logger.log(Level.WARNING, "{0} : {1} :: Invalid groupId: {2}", new Object[]{sourceClass, sourceMethod, groupId});
               throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "GroupID is not valid");
         }
         return addUpdateBitLockerPolicyToCollection(blmPolicyCollectionWrapperBean, modify, requestContext, isImmediate);
    }
           
    /**
     * Returns the policy deployment for one group, built by constructGroupPolicyBean. A group
     * without a BitLocker collection (null or below 1) is answered with BAD_REQUEST rather than an
     * empty result.
     */
    @GET
    @Path("/policy/collections/{groupID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Read")
    @ValidCGUser(checkCustomerRel = true, paramKey = "groupID", moduleName = "BITLOCKER")
    public BLMPolicyCollectionWrapperBean getGroupPolicyDeployDetails(@PathParam("groupID") Long groupID) throws DCAPIException {
        BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean = null;
        String sourceMethod = "getGroupDeployDetails";
        try {
                  logger.log(Level.INFO, "{0} : {1} :: Invoked API with groupID: {2}", new Object[]{sourceClass, sourceMethod, groupID});
                  ISMPPolicyDataProvider policyDataProvider = SMPPolicyDataProvider.getInstance();
                  Long collectionID = policyDataProvider.getCollectionIDAssociatedToGroup(groupID, "BitLocker");
                  if (collectionID == null || collectionID < 1) {
                                   logger.log(Level.WARNING, "{0} : {1} :: Group: {2} not mapped with collection", new Object[]{sourceClass, sourceMethod, groupID});
                                   throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "GroupID has no polices mapped.");
                   }
                   blmPolicyCollectionWrapperBean = BitLockerBeanUtil.getInstance().constructGroupPolicyBean(groupID, "BitLocker");
           } catch (DCAPIException sme) {
                logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", sme);
                throw sme;
           } catch (Exception ex) {
                logger.log(Level.SEVERE,  sourceClass + " : " + sourceMethod +  "::Exception while forming response", ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,  "Exception while forming response");
           }
        return blmPolicyCollectionWrapperBean;
    }
    
    /**
     * Lists BitLocker policies for the customer, filtered by searchStr. When missing or empty,
     * startIndex defaults to 0 and limit to 5. A non-numeric value throws in parseInt and is
     * reported as INTERNAL_ERROR. Each Properties row becomes one PolicyStatusBean, in the order
     * returned.
     */
    @GET
    @Path("/policy/allpolicies")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public PolicyDeployGetWrapperBean getAllBitLockerPolicies(@QueryParam("searchStr") String searchString, @QueryParam("startIndex") String start, @QueryParam("limit") String count) throws DCAPIException {
        PolicyDeployGetWrapperBean policyDeployGetWrapperBean = new PolicyDeployGetWrapperBean();
        String sourceMethod = "getAllBitLockerPolicies";
        try {
             logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
             Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
             if (start == null || start.equals("")) {
                      start = "0";
             }
             if (count == null || count.equals("")) {
                      count = "5";
             }
             List<Properties> properties = SMPPolicyDataProvider.getInstance().getAllPolicies(null, "BitLocker", customerID, searchString, Integer.parseInt(start), Integer.parseInt(count));
             List<PolicyStatusBean> policyStatusBeans = new ArrayList<>();
             for (Properties prop : properties) {
                        PolicyStatusBean policyStatusBean = new PolicyStatusBean();
                        policyStatusBean.setProperties(prop);
                        policyStatusBeans.add(policyStatusBean);
             }
             policyDeployGetWrapperBean.setPolicyStatusBeans(policyStatusBeans);
             logger.log(Level.FINEST, "{0} : {1} :: Policy data retrived. Total: {2}", new Object[]{sourceClass, sourceMethod, String.valueOf(policyDeployGetWrapperBean.getPolicyStatusBeans().size())});
        } catch (Exception ex) {
             logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", ex);
             throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,  "Exception while forming response");
        }
    return policyDeployGetWrapperBean;
   }

    /**
     * Lists the custom groups available to the caller's login ID through getCustomGroupForUser,
     * with the same 0 and 5 paging defaults and parseInt behaviour as getAllBitLockerPolicies.
     */
    @GET
    @Path("/customgroups")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public CGNameWrapperBean getCustomGroups(@QueryParam("searchStr") String searchString, @QueryParam("startIndex") String start, @QueryParam("limit") String count) throws DCAPIException {
        String sourceMethod = "getCustomGroups";
        CGNameWrapperBean cgDetailsBean = new CGNameWrapperBean();
        try {
              logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
              Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
              if(start==null||start.equals(""))
              {
                    start="0";
              }
             if(count==null||count.equals(""))
             {
                    count="5";
             }
              cgDetailsBean.setCgroGroupBeanList(BitLockerBeanUtil.getInstance().getCustomGroupForUser(searchString, techId, Integer.parseInt(start), Integer.parseInt(count)));
      } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,  "Exception while forming response");
      }
    return cgDetailsBean;
    }
       
    @GET
    @Path("/blmdrivereports/{groupID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Read")
    @ValidSMPResourceUser(checkCustomerRel = true, paramKey = "groupID")
    public BitLockerSummaryWrapperBean getBitLockerSummaryDetails(@PathParam("groupID") Long groupID) throws DCAPIException {
        BitLockerSummaryWrapperBean bitLockerSummaryBean = null;
        String sourceMethod = "getBitLockerSummaryDetails";
        try {
               logger.log(Level.INFO, "{0} : {1} :: Invoked API with resourceId: {2}", new Object[]{sourceClass, sourceMethod, groupID}); 
               bitLockerSummaryBean = BitLockerBeanUtil.getInstance().construceBitLockerSummary(groupID);
        } catch (DCAPIException apiEx) {
               logger.log(Level.SEVERE,  sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", apiEx);
               throw apiEx;
        } catch (Exception ex) {
               logger.log(Level.SEVERE,  sourceClass +  " : "  + sourceMethod + "::Exception while forming response", ex);
               throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
        return bitLockerSummaryBean;
    }
    
   /**
    * Searches key protector IDs by a fragment. The includeAudit query value is overwritten with
    * TRUE, so both the lookup and the security record always run with auditing on. The search runs
    * only when the trimmed kptID is longer than 4 characters. For example, "12345" searches, while
    * "1234" or a missing value returns keyprotectorids as null with no error. The response also
    * carries the proceed flag and the SAML state of the session.
    */
   @GET
    @Path("/keyprotectorids")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
      @RolesAllowed("DataEncryptionRecoveryKey_Admin")
    public HashMap<String, Object> getBitlockerRecoveryKey(@QueryParam("kptID") String kptId,@QueryParam("includeAudit") Boolean includeAudit, @Context HttpServletRequest request) throws DCAPIException { 
        HashMap<String, Object> hashMap = new HashMap<>();
        List list = null;
        String sourceMethod = "getBitlockerRecoveryKey";
        String oneLineMethodName = "RECOVERY_KEY_EXPORT";
        includeAudit = Boolean.TRUE; 
        JSONObject oneLineLoggerObj = new JSONObject();
        oneLineLoggerObj.put("INCLUDE_RECOVERY_KEY_AUDIT", includeAudit);
        try {
                  logger.log(Level.INFO, "{0} : {1} :: Invoked API with KptId {2}", new Object[]{sourceClass, sourceMethod, kptId});
                  // The length test uses the trimmed value, but the untrimmed kptId is what gets
                  // passed to getKeyProtectorIds.
                  if (kptId != null && kptId.trim().length() > 4 ) {
                           list = BitLockerDataProvider.getInstance().getKeyProtectorIds(kptId,includeAudit);
                  }
        } catch (Exception ex) {
                  logger.log(Level.SEVERE,  sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", ex);
                  throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        } finally {
                  SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        hashMap.put("keyprotectorids", list);
       // proceed reflects the blm_ondemand_change_recovery_key SyM parameter. A missing parameter,
       // or any value other than "true" in any letter case, reads as false.
       // getBitlockerRecoveryKeyDetails and changeRecoveryKey use the same expression.
       hashMap.put("proceed", Boolean.parseBoolean(BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key") == null ? "false" : BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key")));
       // secAuth is true only when the session's saml attribute is the string "true", ignoring
       // case. getRecoveryKey uses the same attribute to skip the password login.
       String secAuth = (String) request.getSession().getAttribute("saml");
       hashMap.put("secAuth", secAuth != null && secAuth.equalsIgnoreCase("true"));
        return hashMap;
   }
   
    /**
     * Searches recovery key records by up to six filters: resource ID and name, bldID and drive
     * name, key protector ID, and key text. Missing values become trimmed empty strings. Paging
     * defaults to start 0 and limit 30. Auditing is forced on, as in getBitlockerRecoveryKey.
     */
    @GET
    @Path("/keyprotectorlist")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
      @RolesAllowed("DataEncryptionRecoveryKey_Admin")
    public HashMap<String, Object> getBitlockerRecoveryKeyDetails(@QueryParam("resourceID") String resourceID,@QueryParam("resourceName") String resourceName,@QueryParam("bldID")String bldID,@QueryParam("driveName") String driveName,@QueryParam("kptID")String kptID,@QueryParam("key") String key,@QueryParam("startIndex") String start, @QueryParam("limit")String limit,@QueryParam("includeAudit") Boolean includeAudit, @Context HttpServletRequest request) throws DCAPIException {

        HashMap<String, Object> hashMap = new HashMap<>();
        Long resourceId = 0L;
        Long bldId = 0L;
        Long kptId = 0L;
        boolean validReq = false;
        int count = 0;
        List <BLMRecKeyResourceBean> blmRecKeyResourceBeanList = new ArrayList<>();
        String sourceMethod = "getBitlockerRecoveryKeyDetails";
        includeAudit = Boolean.TRUE; 
        String oneLineMethodName = "RECOVERY_KEY_EXPORT";
        JSONObject oneLineLoggerObj = new JSONObject();
        oneLineLoggerObj.put("INCLUDE_RECOVERY_KEY_AUDIT", includeAudit);
        try {
                 // Normalising every filter to a trimmed, non-null string lets the emptiness tests
                 // below use isEmpty without null checks.
                 resourceID = (resourceID == null) ? "" : resourceID.trim();
                 resourceName = (resourceName == null) ? "" : resourceName.trim();
                 bldID = (bldID == null) ? "" : bldID.trim();
                 driveName = (driveName == null) ? "" : driveName.trim();
                 kptID = (kptID == null) ? "" : kptID.trim();
                 key = (key == null) ? "" : key.trim();
                 start = (start == null) ? "0" : start.trim();
                 limit = (limit == null) ? "30" : limit.trim();

                 // count tallies the empty filters. Numeric IDs are parsed only when present, so a
                 // non-numeric ID throws NumberFormatException and is reported as INTERNAL_ERROR.
                 if (!resourceID.isEmpty()) {
                            resourceId = Long.parseLong(resourceID);
                 } else {
                            count = count + 1;
                 }
                 count = (resourceName.isEmpty()) ? count + 1 : count;
                

            
                 if (!bldID.isEmpty()) {
                            bldId = Long.parseLong(bldID);
                 } else {
                            count = count + 1;
                 }
                 count = (driveName.isEmpty()) ? count + 1 : count;
                
                 if (!kptID.isEmpty()) {
                            kptId = Long.parseLong(kptID);
                 } else {
                            count = count + 1;
                 }
                 count = (key.isEmpty()) ? count + 1 : count;
                 // count reaches 6 only when all six filters are empty, and that case is rejected
                 // before anything else.
                 if (count == 6) {
                            logger.log(Level.WARNING, "{0} : {1} :: data is empty", new Object[]{sourceClass, sourceMethod});
                            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Input data is not empty");
                 }
                 logger.log(Level.INFO, "{0} : {1} :: Invoked API with KptId {2}", new Object[]{sourceClass, sourceMethod, key});
      
                // A request must name a resource ID above 0, a resource name or a key. For
                // example, bldID=7 alone gives count 5, passes the test above, then fails here;
                // key=ab alone gives count 5 and proceeds.
                validReq = resourceId > 0L || !resourceName.isEmpty() || !key.isEmpty();
            
                 if (!validReq) {
                           logger.log(Level.INFO, "{0} : {1} :: data is empty", new Object[]{sourceClass, sourceMethod});
                           throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Input data is not valid");
                 }
                 // IDs that were not given are passed as 0, along with the trimmed strings, the
                 // parsed paging values and the forced audit flag.
                 blmRecKeyResourceBeanList =  BitLockerDataProvider.getInstance().getKeyProtectorIds(resourceId,resourceName,bldId,driveName,kptId,key,Integer.parseInt(start),Integer.parseInt(limit),includeAudit);
       } catch (DCAPIException sme) {
                 logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +"::Exception while forming response", sme);
                 throw sme;
       } catch (Exception ex) {
                 logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", ex);
                 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
       } finally {
                 SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
       }
       hashMap.put("resourceList", blmRecKeyResourceBeanList);
       hashMap.put("proceed", Boolean.parseBoolean(BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key") == null ? "false" : BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key")));
       String secAuth = (String) request.getSession().getAttribute("saml");
       hashMap.put("secAuth", secAuth != null && secAuth.equalsIgnoreCase("true"));
       return hashMap;
    }

    /**
     * Reveals a recovery key after re-authenticating the caller. A valid SAML session skips the
     * password. Otherwise, outside SAS, the decoded body password is checked by the auth handler's
     * login; a failure logs event 16303 and throws UNAUTHORIZED. The key is fetched only when the
     * body carries an ID, after an access check that depends on the resource status. Every failure
     * path, including scope denials, writes 16303 and the block name; success writes 16302.
     */
    @POST
    @Path("/recoverypasswords")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryptionRecoveryKey_Admin")
    public HashMap<String, BLMRecoveryKeyBean> getRecoveryKey(BLMRecoveryPasswordBean passwordBean, @Context HttpServletRequest request) throws DCAPIException{
        String password = null;
        Long recoveryKeyId = 0l;
        Long resourceId = 0l;
        int resourceStatus = 0;
        BLMRecoveryKeyBean blmRecoveryKeyBean = null;
        String i18n = "blm.event.DRIVE_RECOVERY_KEY_VIEW";
        int eventId = 16302;
        HashMap<String, BLMRecoveryKeyBean> hashMap = new HashMap<>();
        Object remarksArgs = null;
        String sourceMethod = "getRecoveryKey";
        org.json.JSONObject authDetails = new org.json.JSONObject();
        int authMod = 0;
        String loginName = "";
        String oneLineMethodName = "RECOVERY_KEY_EXPORT";
        // Read before the try so that the failure events in the catch blocks carry the customer
        // even when the first step fails.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        JSONObject oneLineLoggerObj = new JSONObject();
        boolean isValid = false;
        try {
               logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
               if (passwordBean==null) {
                         logger.log(Level.WARNING, "{0} : {1} :: recovery password bean is null. ", new Object[]{sourceClass, sourceMethod});
                         throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Input shouldNot be a null");
               }
                          // remarksArgs joins the computer name (or "Unknown") and the caller's
                          // host with "@@@"; in demo mode the host is masked as "xxx.xxx.xxx.xxx".
                          Object computerName = (passwordBean.getComputer() != null) ? passwordBean.getComputer() : "Unknown";
                          String remoteHost =  ApiFactoryProvider.getDemoUtilAPI().isDemoMode() ? "xxx.xxx.xxx.xxx" : request.getRemoteHost();
                          remarksArgs = computerName + "@@@" + remoteHost;
                          // Missing resource ID, key ID and status default to 0, and a missing
                          // audit flag defaults to false, so the security log fields below always
                          // get a value.
                          resourceId = passwordBean.getResourceId() != null ? passwordBean.getResourceId() : 0l;
                          boolean isAudit = passwordBean.getAuditEnabled() != null ? passwordBean.getAuditEnabled() : false;
                          recoveryKeyId =  passwordBean.getId() != null ? passwordBean.getId() : 0l;
                          loginName =  ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                          String domainName = ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
                          resourceStatus = passwordBean.getResourceStatus() != null ? passwordBean.getResourceStatus() : 0;
                          // The password is decoded with decodeAsUTF16LE only when supplied;
                          // otherwise password stays null and goes into the login details that
                          // way.
                          if(passwordBean.getPassword()!=null&& passwordBean.getPassword()!=""){
                                    password = SyMUtil.decodeAsUTF16LE(passwordBean.getPassword());
                          }
                          oneLineLoggerObj.put("RESOURCE_ID", resourceId);
                          oneLineLoggerObj.put("RECOVERY_KEY_ID", recoveryKeyId);
                          oneLineLoggerObj.put("RECOVERY_KEY_AUDIT", isAudit);
                          oneLineLoggerObj.put("RESOURCE_STATUS", resourceStatus);


                          String secAuth = (String)request.getSession().getAttribute("saml");
                          if (secAuth != null && secAuth.equalsIgnoreCase("true")) {
                                       isValid = true;
                                       logger.log(Level.INFO, "{0} : {1} :: User authenticated via SAML Authentication ", new Object[]{sourceClass, sourceMethod});
                                       oneLineLoggerObj.put("AUTH_MODE", "SAML");
                          }
                          // In SAS mode no login runs, and the rejection test below is skipped
                          // too, so such requests go straight on to the access checks.
                          if (!isValid && !CustomerInfoUtil.isSAS()){
                                    // A domain name other than "-" selects mode 2 and is passed to
                                    // login. A missing name or "-" selects mode 1 and clears the
                                    // domain to null.
                                    if(domainName!=null&&!domainName.equalsIgnoreCase("-")){
                                          authMod =2;
                                    }else{
                                          authMod =1;
                                          domainName=null;
                                   }
                                  authDetails.put("UserName", loginName);
                                  authDetails.put("Password", password);
                                  authDetails.put("AuthMode", authMod);
                                  authDetails.put("HTTPRequest", request);
                                  authDetails.put("DomainName", domainName);
                                  // login may throw LoginException. Its catch logs 16303 and
                                  // answers UNAUTHORIZED, the same outcome as a false return.
                                  isValid = ApiFactoryProvider.getAuthHandlerAPI().login(authDetails);
                          }
                          // This replaces the "SAML" value stored above, so SAML-authenticated and
                          // SAS requests log mode 0.
                          oneLineLoggerObj.put("AUTH_MODE", authMod);
                          if (!isValid && !CustomerInfoUtil.isSAS()) {
                                logger.log(Level.SEVERE, "{0} : {1} :: Invalid credentials", new Object[]{sourceClass, sourceMethod});
                                eventId = 16303;
                                i18n = "blm.event.DRIVE_RECOVERY_KEY_UNAUTH";
                                oneLineMethodName = "RECOVERY_KEY_EXPORT_BLOCK";
                                DCEventLogUtil.getInstance().addEvent(eventId, loginName, null, i18n, remarksArgs, true, customerId);
                                throw new DCAPIException(Response.Status.UNAUTHORIZED, Long.valueOf(401L), "Invalid credentials");
                           }
                           // Without an ID the call only authenticates: no key is fetched, the
                           // response carries recoverypassword as null, and the view event 16302
                           // is still written.
                           if (passwordBean.getId() != null) {
                                  logger.log(Level.WARNING, "{0} : {1} :: recKeyId = {2} isAudit {3}", new Object[]{sourceClass, sourceMethod, recoveryKeyId, isAudit});
                                  Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                                  // Access depends on the resource status sent in the body.
                                  // Managed or unmanaged computers need isAuthorizedBLMResource
                                  // for the caller's login. Removed computers need the
                                  // All_Managed_Computer role. Any other status is refused as out
                                  // of range.
                                  if (resourceStatus != BLMConstants.REMOVED_COMPUTER && (resourceStatus == BLMConstants.MANAGED_COMPUTER || resourceStatus == BLMConstants.UNMANAGED_COMPUTER) ) {
                                        if (!BitLockerBeanUtil.getInstance().isAuthorizedBLMResource(techId, resourceId)) {
                                               logger.log(Level.WARNING, "{0} : {1} :: User:{2} don't have access to the selected computer", new Object[]{sourceClass, sourceMethod, techId});
                                               throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected computer");
                                        }
                                  } else if (resourceStatus != BLMConstants.REMOVED_COMPUTER) {
                                        throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Resource status is not in range of validation");
                                  } else {
                                        Boolean allComputerUser =SoMUserHandler.isUserInRole(techId, "All_Managed_Computer");
                                        if (!allComputerUser) {
                                                   throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to all computers");
                                        }
                                  }
                                  // retrieveRecKey receives the audit flag and status from the
                                  // body along with both IDs; the bean it returns becomes the
                                  // response value.
                                  blmRecoveryKeyBean = BitLockerBeanUtil.getInstance().retrieveRecKey(resourceId,recoveryKeyId,isAudit,resourceStatus);
                                  // meTrackRecoveryKeyViewed takes the customer as a string: "-1"
                                  // on MSP setups, otherwise the numeric ID appended to an empty
                                  // string. For example, customer 3 gives "3".
                                  String customerID = "";
                                  if (CustomerInfoUtil.getInstance().isMSP()) {
                                      customerID = "-1";
                                  } else {
                                      customerID += customerId;
                                  }
                                  BitLockerBeanUtil.getInstance().meTrackRecoveryKeyViewed(customerID, Boolean.FALSE);
                           }
              DCEventLogUtil.getInstance().addEvent(eventId, loginName, null, i18n, remarksArgs, true, customerId);
       } catch (LoginException ex) {
              logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", ex);
              eventId = 16303;
              i18n = "blm.event.DRIVE_RECOVERY_KEY_UNAUTH";
              oneLineMethodName = "RECOVERY_KEY_EXPORT_BLOCK";
              DCEventLogUtil.getInstance().addEvent(eventId, loginName, null, i18n, remarksArgs, true, customerId);
              throw new DCAPIException(Response.Status.UNAUTHORIZED, Long.valueOf(401L), "dc.admin.servicenow.authfailed");
       } catch (DCAPIException sme) {
              logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", sme);
              eventId = 16303;
              i18n = "blm.event.DRIVE_RECOVERY_KEY_UNAUTH";
              oneLineMethodName = "RECOVERY_KEY_EXPORT_BLOCK";
              DCEventLogUtil.getInstance().addEvent(eventId, loginName, null, i18n, remarksArgs, true, customerId);
              throw sme;
       } catch (Exception e) {
              logger.log(Level.SEVERE, sourceClass +  " : " + sourceMethod +  "::Exception while forming response", e);
              eventId = 16303;
              i18n = "blm.event.DRIVE_RECOVERY_KEY_UNAUTH";
              oneLineMethodName = "RECOVERY_KEY_EXPORT_BLOCK";
              DCEventLogUtil.getInstance().addEvent(eventId, loginName, null, i18n, remarksArgs, true, customerId);
              throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_AUTHENTICATION_FAILED, "Exception while forming response");
       } finally {
              SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
       }
       hashMap.put("recoverypassword", blmRecoveryKeyBean);
       return hashMap;
    }
    
    /**
     * Returns deployment counts for a group and category from BitLockerBeanUtil, scoped by the
     * caller's login ID. Both query values are required. A negative category is rejected with the
     * same message text used for the group ID.
     */
    @GET
    @Path("/policy/collections/deploymentCount")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Read")
    @ValidCGUser(checkCustomerRel = true, paramType = "query",paramKey = "groupID", cgCategory = "cgCategory",  moduleName = "BITLOCKER")
    public HashMap getDeploymentCount(@QueryParam("groupID") Long groupID, @QueryParam("cgCategory") Integer cgCategory) throws DCAPIException {
        String sourceMethod = "getDeploymentCount";
        try {
               logger.log(Level.INFO, "{0} : {1} :: Invoked API with groupID: {2}", new Object[]{sourceClass, sourceMethod, groupID});
               if (groupID == null) {
                    logger.log(Level.WARNING, "{0} : {1} :: Invalid groupId: {2}", new Object[]{sourceClass, sourceMethod, groupID});
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "groupID should be a digit");
               }
               if (cgCategory == null || cgCategory < 0) {
                  logger.log(Level.WARNING, "{0} : {1} :: Invalid cgCategory: {2}", new Object[]{sourceClass, sourceMethod, cgCategory});
                  throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "groupID should be a digit");
               }
              Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
              return BitLockerBeanUtil.getInstance().getDeploymentCount(groupID,cgCategory,techId);
      } catch (DCAPIException sme) {
              logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +   "::Exception while forming response", sme);
              throw sme;
      } catch (Exception ex) {
              logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +   "::Exception while forming response", ex);
              throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
      }
    }
    
    
    
    /**
     * Schedules rotation of one drive's recovery key. Nothing happens unless
     * blm_ondemand_change_recovery_key reads true; otherwise the bean comes back with proceed
     * false and no other change. When enabled, the checks run in order: resource ID present,
     * caller authorized for the resource, drive ID among the resource's drives, recovery details
     * found, and stored drive letter equal to the one sent. Only then is the change stored and the
     * customer's change-recovery-key JSON regenerated.
     */
    @POST
    @Path("/changeRecoveryKey")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryptionRecoveryKey_Admin")
    public BLMRecoveryKeyViewBean changeRecoveryKey(BLMRecoveryKeyViewBean blmRecoveryKeyViewBean) throws DCAPIException {
         String sourceMethod = "changeRecoveryKey";
         // These reads sit before the try, so a null body throws outside the logged error
         // handling.
         Long resourceID = blmRecoveryKeyViewBean.getResourceId();
         Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
         IBitLockerDataProvider bitLockerDataProvider = BitLockerDataProvider.getInstance();
         logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
         try {
                  blmRecoveryKeyViewBean.setProceed(Boolean.parseBoolean(BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key") == null ? "false" : BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key")));
                  if (blmRecoveryKeyViewBean.isProceed()) {
                             // The viewed time is set to the current epoch milliseconds on every
                             // enabled call, before any validation runs.
                             blmRecoveryKeyViewBean.setViewedTime(System.currentTimeMillis());
                             if (resourceID == null) {
                                       logger.log(Level.WARNING, "{0} : {1} :: resourceID: {2}", new Object[]{sourceClass, sourceMethod, resourceID});
                                       throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "resourceID should not be empty");
                             }
                             Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                             if(!BitLockerBeanUtil.getInstance().isAuthorizedResource(techId, resourceID)){
                                        logger.log(Level.WARNING, "{0} : {1} :: User: {2} don't have access to the selected computer", new Object[]{sourceClass, sourceMethod, techId});
                                        throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected computer");
                              }
                              // getResourceDriveID maps each drive ID of the resource to the value
                              // that is then passed to getBitLockerDriveKeyProtectorID and
                              // getDriveLetter.
                              HashMap<String,Long> driveBldIdMap = bitLockerDataProvider.getResourceDriveID(blmRecoveryKeyViewBean.getResourceId());
                              if (!driveBldIdMap.containsKey(blmRecoveryKeyViewBean.getDriveId())) {
                                        logger.log(Level.FINEST, "{0} : {1} :: driveId: {2}", new Object[]{sourceClass, sourceMethod, blmRecoveryKeyViewBean.getDriveId()});
                                        throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "no such driveID found");
                              }
                              // The trailing 3 is a fixed argument to
                              // getBitLockerDriveKeyProtectorID. The ID it returns, together with
                              // the kptId from the body, selects recovery details that must exist
                              // and be non-empty.
                              Long bld2kptId = bitLockerDataProvider.getBitLockerDriveKeyProtectorID(driveBldIdMap.get(blmRecoveryKeyViewBean.getDriveId()),3);
                              DataObject dataObject = bitLockerDataProvider.getRecoveryDetails(bld2kptId,blmRecoveryKeyViewBean.getKptId());
                              if (dataObject == null || dataObject.isEmpty()) {
                                   logger.log(Level.FINEST, "{0} : {1} :: kptId: {2}", new Object[]{sourceClass, sourceMethod, blmRecoveryKeyViewBean.getKptId()});
                                   throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "no such kptId found");
                              }
                              
                              // The drive letter comparison is exact and case-sensitive, with the
                              // stored value on the left.
                              if (!bitLockerDataProvider.getDriveLetter(driveBldIdMap.get(blmRecoveryKeyViewBean.getDriveId())).equals(blmRecoveryKeyViewBean.getDriveLetter())) {
                                    logger.log(Level.FINEST, "{0} : {1} :: driveLetter: {2}", new Object[]{sourceClass, sourceMethod, blmRecoveryKeyViewBean.getDriveLetter()});
                                    throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "no such driveLetter found");
                              }
                             // The change is stored first and the JSON is generated afterwards for
                             // the whole customer, so a failure in generation still leaves the
                             // stored change in place and the call reports INTERNAL_ERROR.
                             bitLockerDataProvider.setBitLockerChangeRecoveryKey(blmRecoveryKeyViewBean);
                             BitLockerBeanUtil.getInstance().generateChangeRecoveryKeyJSON(customerId);
               }
        } catch (DCAPIException sme) {
              logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", sme);
              throw sme;
        } catch (Exception ex) {
              logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", ex);
              throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
      return blmRecoveryKeyViewBean;
    }
    
    /**
     * Sends an on-demand request for a group and returns the result as plain text. moduleID must
     * be exactly 2, which selects code 804; any other value is rejected with INCORRECT_PATH_PARAM.
     * The request is sent only when isNIOEnabled and getLiveStatusFromNS both return true;
     * otherwise the endpoint returns false without an error.
     */
    @GET
    @Path("/ondemand")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"text/plain"})
    @RolesAllowed("DataEncryption_Admin")
    @ValidSMPResourceUser(checkCustomerRel = true,paramType="query", paramKey = "groupID")
    public boolean getOnDemandStatus(@QueryParam("moduleID") Integer moduleID, @QueryParam("groupID") Long resourceID) throws DCAPIException {
        String sourceMethod = "getOnDemandStatus";
        int onDemandCode = 0;
        boolean state = false;
        boolean isLiveInNS=false;
        logger.log(Level.INFO, "{0} : {1} :: API Invoked", new Object[]{sourceClass, sourceMethod});
        try {
             if (moduleID == null) {
                       logger.log(Level.WARNING, "{0} : {1} :: Invalid StatusID: {2}", new Object[]{sourceClass, sourceMethod, moduleID});
                       throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "StatusID should be a digit");
             }
             if (!moduleID.equals(2)) {
                      logger.log(Level.WARNING, "{0} : {1} :: Invalid StatusID: {2}", new Object[]{sourceClass, sourceMethod, moduleID});
                      throw new DCAPIException(DCAPIErrorCodes.INCORRECT_PATH_PARAM, "StatusID should be a 1 or 2");
             }
             if (resourceID == null) {
                      logger.log(Level.WARNING, "{0} : {1} :: Invalid groupId: {2}", new Object[]{sourceClass, sourceMethod, resourceID});
                      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "groupID should be a digit");
             }
             if (moduleID.equals(2)) {
                       onDemandCode = 804;
             } else if (moduleID.equals(1)) {
                        onDemandCode = 803;
                      } 
             BLMMetaDataApi blmMetaDataApi = BLMApiFactoryProvider.getBLMMetaDataApi();
             isLiveInNS = BLMApiFactoryProvider.getBLMMetaDataApi().getLiveStatusFromNS(resourceID);
             logger.finest(sourceClass +  " : "  + sourceMethod +  "::"+ blmMetaDataApi.isNIOEnabled() +"--"+ isLiveInNS+"--"+onDemandCode);
             // The onDemandCode test keeps a code of 0 from ever being sent; sendRequest gets
             // empty Properties and FALSE as its last arguments.
             if (blmMetaDataApi.isNIOEnabled() && isLiveInNS && onDemandCode != 0) {
                       state = blmMetaDataApi.sendRequest(resourceID,onDemandCode,new Properties(),Boolean.FALSE);
             }
        } catch (DCAPIException sme) {
             logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", sme);
             throw sme;
        } catch (Exception ex) {
             logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", ex);
             throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        }
    return state;
    }
    
    
    /**
     * Returns prerequisite-failure details for the customer and the caller's login from
     * BitLockerDataProvider. Any error becomes INTERNAL_ERROR with the
     * dc.rest.api_internal_error_occured key.
     */
    @GET
    @Path("/prerequisite/categories")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json", "text/plain"})
    @RolesAllowed("DataEncryption_Read")
    public BLMPrerequisitesWrapperBean getPrerequisitesFailedDetails() throws DCAPIException {
        String sourceMethod = "getPrerequisitesFailedDetails";
        BLMPrerequisitesWrapperBean blmPrerequisitesWrapperBean = null;
        try {
              logger.logp(Level.INFO, sourceClass, sourceMethod, "Invoked API ");
              Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
              Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
              blmPrerequisitesWrapperBean = BitLockerDataProvider.getInstance().getPrerequisiteDetails(customerId, loginID);
    } catch (Exception ex) {
             logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while forming response", ex);
             throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error_occured");
       }
    return blmPrerequisitesWrapperBean;
    }
    
    @GET
    @Path("/exportAllRecKey")
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public String exportAllRecKey() throws DataAccessException, DCAPIException {
        String sourceMethod = "exportAllRecKey";
        String result = "";
        try {
              String isCustomerAllowed = BLMSyMUtil.getSyMParameter("blm_export_all_rec_key");
              if (isCustomerAllowed != null && isCustomerAllowed.equalsIgnoreCase("true")) {
                        logger.log(Level.INFO, "{0} Entered into : {1} ", new Object[]{sourceClass,sourceMethod});
                        result = BitLockerBeanUtil.getInstance().generateRecoveryKeyAllComputer();
                        if (result == null) {
                                  throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
                        }
             } else {
                       result = "This operation is not allowed";
             }
            
       } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception occurred in "+sourceMethod+" ", e);
             throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
       }
       return result;
   }

    /**
     * Shared by create and edit; isModify selects the event IDs and names, 16100/16101 for create
     * and 16102/16103 for edit. Before saving, the bean's creator is set to the current user and
     * TPM-with-PIN is forced off, on both paths. Only the addBitlocker write sits between the
     * transaction start and the commit. The JSON and collection regeneration after the commit runs
     * outside the transaction, and either catch calls rollBackTransaction on the manager.
     */
    private BitLockerCreatedWrapperBean addUpdateBitLockerPolicy(BitLockerPolicyBean bitLockerPolicyBean, Boolean isModify, boolean isBLMAdmin, boolean isAdmin) throws DCAPIException {
        String sourceMethod = "addUpdateBitLockerPolicy";
        BitLockerCreatedWrapperBean statusBean = new BitLockerCreatedWrapperBean();
        int targetResourceType = -1;
        CreatedWrapperBean createdWrapperBean = new CreatedWrapperBean();
        TransactionManager transactionManager = SMPTransactionUtil.startTransaction();
        BitLockerBeanUtil bitLockerBeanUtil = BitLockerBeanUtil.getInstance();
        IBitLockerDataProvider bitLockerDataProvider = BitLockerDataProvider.getInstance();
        String i18n = isModify ? "blm.event.POLICY_UPDATION_SUCCESS" : "blm.event.POLICY_CREATION_SUCCESS";
        int eventId = isModify ? 16102 : 16100;
        String oneLineMethodName = isModify ? "POLICY_UPDATION_SUCCESS" : "POLICY_CREATION_SUCCESS";
        String loginUser = "";
        Object remarksArgs = null;
        Long customerID = null;
        JSONObject oneLineLoggerObj = new JSONObject();
        // A null manager is only logged. The method still proceeds and passes the null manager to
        // commit and rollback.
        if (transactionManager == null) {
                       logger.log(Level.SEVERE, "{0} : {1} :: Unable to get Transaction Manager Instance", new Object[]{sourceClass, sourceMethod});   
        }
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API Method", new Object[]{sourceClass, sourceMethod});
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            remarksArgs = bitLockerPolicyBean.getPolicyName();
           bitLockerPolicyBean.setCreatedUserToPolicy(userId);
           bitLockerPolicyBean.setTPMWithPinEnabled(false);
            // On create, this is whatever ID the body carried, so the security record's POLICY_ID
            // is the request's value, not the ID addBitlocker assigns.
            Long policyID = bitLockerPolicyBean.getPolicyID();
           oneLineLoggerObj.put("POLICY_ID", policyID);
           oneLineLoggerObj.put("POLICY_NAME",bitLockerPolicyBean.getPolicyName());
           oneLineLoggerObj.put("POLICY_STATUS", bitLockerPolicyBean.getActionType());
           oneLineLoggerObj.put("ACTION_TYPE", bitLockerPolicyBean.getAction());

          // Action types 0 and 1 are open to every writer. Any other value, including 2, which
          // triggers JSON generation below, needs DataEncryption_Admin; otherwise the caller gets
          // 401.
          if (!isBLMAdmin && !bitLockerPolicyBean.getActionType().equals(1) && !bitLockerPolicyBean.getActionType().equals(0)) { //Other action types are allowed only for BitLocker Admin
                     throw new DCAPIException(Response.Status.UNAUTHORIZED, Long.valueOf(401L), "You don't have access to the selected policy");
          }
          // Edits also need validateScope to pass for the caller's login and the requested action
          // type. A BitLocker admin who fails gets CONFIG_TARGET_OUT_OF_SCOPE; anyone else gets a
          // 401. Creation skips this check.
          if (isModify && !BitLockerBeanUtil.getInstance().validateScope(policyID, techId, isBLMAdmin, isAdmin, bitLockerPolicyBean.getActionType())) {
                    logger.log(Level.WARNING, "{0} : {1} :: PolicyID {2} You don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, policyID});
                    if (isBLMAdmin) {
                                throw new DCAPIException(DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE, "You don't have access to the selected policy");
                            } else {
                                       throw new DCAPIException(Response.Status.UNAUTHORIZED, Long.valueOf(401L), "You don't have access to the selected policy");
                           }
           }
           // Blank or whitespace-only names are checked after the scope checks, so a scope failure
           // is reported ahead of a bad name.
           if (bitLockerPolicyBean.getPolicyName().trim().equals("")) {
                         logger.log(Level.WARNING, "{0} : {1} :: Invalid policyName: ", new Object[]{sourceClass, sourceMethod});  
                         throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyName should be a empty");
         }
            // addBitlocker receives the bean's properties, the mode, the customer and the admin
            // flag, and returns the created or edited policy ID, which becomes the response ID.
            createdWrapperBean.setiD(bitLockerDataProvider.addBitlocker(bitLockerPolicyBean.fetchProperties(), isModify, customerID,isBLMAdmin));
           logger.log(Level.FINEST, "{0} : {1} :: Bitlocker policy created/updated", new Object[]{sourceClass, sourceMethod});
           SMPTransactionUtil.commitTransaction(transactionManager);
            // Only action type 2 regenerates the policy JSON. For edits, it also repeats the
            // collection refresh from publishPolicyDetails: version and XML update for every
            // collection using the policy, the domain map merged across collections, the target
            // type from the last lookup that resolves, metadata from the first collection that
            // returns some, and one generateMetaData call.
            if (bitLockerPolicyBean.getActionType().intValue() == 2) { 
                bitLockerBeanUtil.generateBitLockerPolicyJSON(createdWrapperBean.getiD(),customerID);
                logger.log(Level.FINEST, "{0} : {1} :: Bitlocker policy json created", new Object[]{sourceClass, sourceMethod});
                if (isModify) {
                    ArrayList<Long> policyIDs = new ArrayList<>();
                    policyIDs.add(createdWrapperBean.getiD());
                    ArrayList<Long> collectionIds = new ArrayList<>(SMPPolicyDataProvider.getInstance().getCollectionAssociatedToPolicy(policyIDs, false).keySet());
                    ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
                    configHandlerCore.updateVersionsAndGenerateXml(collectionIds);
                    HashMap<String, Object> metaHashMap = null;
                    HashMap<String, List<Long>> domainResourceMap = new HashMap<>();
                    ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
                    for (Long collnID : collectionIds) {
                        List<Long> resourceIds = smpPolicyDataProvider.getGroupIDAssociatedToCollection(collnID);
                        domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(customerID, resourceIds, domainResourceMap);
                        try {
                            targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
                        } catch (DCAPIException e) {
                            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod  +"::"
                                + "Exception occurred while processing Resources Does Not belong to a Type", e);
                            }
                            if (metaHashMap == null) {
                            metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collnID);
                        }
                    }
                    if (collectionIds.size() > 0 && metaHashMap != null) {
                        oneLineLoggerObj.put("COLLECTION_IDS", collectionIds);
                        SMPPolicyUtil.getInstance().generateMetaData(metaHashMap, domainResourceMap, customerID, targetResourceType, "BitLocker");
                        logger.log(Level.FINEST, "{0} : {1} :: Updated collection version and recreated files corresponding to Bitlocker policy", new Object[]{sourceClass, sourceMethod});
                    }

                }
            }
           // The customer-wide meta JSON is rebuilt after every successful save, whatever the
           // action type, before the success event is written.
           bitLockerBeanUtil.generateBitLockerPolicyMetaJSON(customerID);
                 statusBean.setPolicyID(createdWrapperBean.getiD());
                 DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                 logger.log(Level.FINEST, "{0} : {1} :: Bitlocker policy Meta json generated", new Object[]{sourceClass, sourceMethod});
       } catch (DCAPIException sme){
                     logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", sme);
                     SMPTransactionUtil.rollBackTransaction(transactionManager);
                     i18n = isModify ? "blm.event.POLICY_UPDATION_FAILED" : "blm.event.POLICY_CREATION_FAILED";
                     eventId = isModify ? 16103 : 16101;
                     oneLineMethodName = isModify ? "POLICY_UPDATION_FAILED" : "POLICY_CREATION_FAILED";
                     DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                     throw sme;
       } catch (Exception ex) {
                     logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod + "::Exception while forming response", ex);
                     SMPTransactionUtil.rollBackTransaction(transactionManager);
                     i18n = isModify ? "blm.event.POLICY_UPDATION_FAILED" : "blm.event.POLICY_CREATION_FAILED";
                     eventId = isModify ? 16103 : 16101;
                     oneLineMethodName = isModify ? "POLICY_UPDATION_FAILED" : "POLICY_CREATION_FAILED";
                     DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                     throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
       } finally {
                     SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
       }
        return statusBean;
    }
    
    /**
     * Shared by the POST and PUT mapping endpoints; the customer and user come from the request
     * context. The checks run in order: policy ID at least 1, policy published for the customer,
     * group category equal to the stored one, and category limits for callers without
     * All_Managed_Computer. Create deploys a new configuration and reads back its collection;
     * modify requires an existing collection and redeploys into it. Event IDs are 16200/16201 for
     * create and 16202/16203 for modify.
     */
    private CollectionCreatedWrapperBean addUpdateBitLockerPolicyToCollection(BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean, Boolean modify, @Context ContainerRequestContext requestContext, Boolean isImmediate) throws DCAPIException {
        CollectionCreatedWrapperBean collectionCreatedWrapperBean = new CollectionCreatedWrapperBean();
        String sourceMethod = "addUpdateBitLockerPolicyToCollection";
        // A null modify is treated as create.
        modify = modify == null ? Boolean.FALSE : modify;
        Map configFieldsMap= new HashMap<>();
        Long collectionId = 0L;
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        String mimeVersion = cfgUtil.getMimeVersionFromContentType(requestContext);
        int configId = BLMConstants.CONFIG_BITLOCKER;
        String configType = "Computer";
        String i18n = modify ? "blm.event.POLICY_DEPLOYMENT_UPDATION_SUCCESS" : "blm.event.POLICY_DEPLOYMENT_CREATION_SUCCESS";
        int eventId = modify ? 16202 : 16200;
        String oneLineMethodName = modify ? "POLICY_DEPLOYMENT_UPDATION_SUCCESS": "POLICY_DEPLOYMENT_CREATION_SUCCESS";
        String loginUser = "";
        Long loginID=0l;
        Object remarksArgs = null;
        JSONObject oneLineLoggerObj = new JSONObject();
        try {
               loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
               loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
               // remarksArgs is filled before the policy ID is validated, and again once it is, so
               // a failure after this point logs the policy and group names joined by "@@@".
               remarksArgs = SMPPolicyDataProvider.getInstance().getPolicyName(blmPolicyCollectionWrapperBean.getPolicyID()) + "@@@" + blmPolicyCollectionWrapperBean.getName();
               logger.log(Level.INFO, "{0} : {1} :: Invoked API Method", new Object[]{sourceClass, sourceMethod});
               if (blmPolicyCollectionWrapperBean.getPolicyID() == null || blmPolicyCollectionWrapperBean.getPolicyID()< 1) {
                           logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} Not a valid digit", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getPolicyID()});
                           throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyId should be a digit");
               }
               String policyName = SMPPolicyDataProvider.getInstance().getPolicyName(blmPolicyCollectionWrapperBean.getPolicyID());
                         remarksArgs = policyName + "@@@" + blmPolicyCollectionWrapperBean.getName();
                         oneLineLoggerObj.put("POLICY_ID", blmPolicyCollectionWrapperBean.getPolicyID());
                         oneLineLoggerObj.put("POLICY_NAME",policyName);
                         oneLineLoggerObj.put("CUSTOM_GROUP_ID",blmPolicyCollectionWrapperBean.getResourceID());
                         oneLineLoggerObj.put("CUSTOM_GROUP_NAME",blmPolicyCollectionWrapperBean.getName());
                         oneLineLoggerObj.put("CUSTOM_GROUP_CATEGORY", blmPolicyCollectionWrapperBean.getCgCategory());
                         if (!SMPPolicyDataProvider.getInstance().isPolicyPublished(blmPolicyCollectionWrapperBean.getPolicyID(), "BitLocker", customerID)) {
                                          // For an unpublished policy, its stored STATUS value is
                                          // added to the security record before the request is
                                          // rejected.
                                          oneLineLoggerObj.put("POLICY_STATUS", SMPPolicyDataProvider.getInstance().policyDetails(blmPolicyCollectionWrapperBean.getPolicyID(), null, "STATUS", "BitLocker"));
                                          logger.log(Level.WARNING, "{0} : {1} :: PolicyID: {2} Not published", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getPolicyID()});
                                          throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyId should be published");
                         }
                         Integer cgCategory = ResourceDataProvider.getInstance().getCGCategoryID(blmPolicyCollectionWrapperBean.getResourceID(),customerID);
                         // The body's cgCategory must equal the category stored for the group
                         // under this customer; a missing or negative stored category also fails.
                         // For example, a body with category 5 for a group stored as 1 is
                         // rejected.
                         if (cgCategory == null || cgCategory.intValue() < 0 || cgCategory.intValue() != blmPolicyCollectionWrapperBean.getCgCategory()) {
                                  logger.log(Level.WARNING, "{0} : {1} :: Provided CG : {2} category is different {3}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getResourceID(), blmPolicyCollectionWrapperBean.getCgCategory()});
                                  throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected CG category is different");
                         }
                         // Callers without the All_Managed_Computer role may target only
                         // categories 5 and 1; any other category is out of scope for them.
                         if ((!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) && blmPolicyCollectionWrapperBean.getCgCategory()!=5 && blmPolicyCollectionWrapperBean.getCgCategory()!=1) {
                                  logger.log(Level.WARNING, "{0} : {1} :: Provided CG : {2}  is out of scope - cg category  {3}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getResourceID(), blmPolicyCollectionWrapperBean.getCgCategory()});
                                  throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected CG is not in your scope");
                         }
 
                         if(!modify){
                                     // createMapField builds the fields with config type
                                     // "Computer", and deployConfiguration creates the
                                     // configuration under CONFIG_BITLOCKER. The collection ID is
                                     // then read back through the group, so it reflects whatever
                                     // mapping the deployment left behind.
                                     configFieldsMap = BitLockerDeployService.getInstance().createMapField(blmPolicyCollectionWrapperBean, configType);
                                     BitLockerDeployService.getInstance().deployConfiguration(configId , isImmediate, configFieldsMap, customerID, dcUser, mimeVersion);
                                     collectionId =  SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(blmPolicyCollectionWrapperBean.getResourceID(), "BitLocker"); 
                         }else{
                          // modify of configuration
                              collectionId =  SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(blmPolicyCollectionWrapperBean.getResourceID(), "BitLocker");
                              // Modify needs an existing collection above 0; otherwise it answers
                              // BAD_REQUEST and directs the caller to create instead.
                              if (collectionId == null || collectionId < 1) {
                                     logger.log(Level.WARNING, "{0} : {1} :: Group: {2}  Not yet mapped with collection: {3}", new Object[]{sourceClass, sourceMethod, blmPolicyCollectionWrapperBean.getName(), collectionId});
                                     throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "GroupID not yet mapped with policies.Please creating instead of edit existing  .");
                              }
                             BitLockerDeployService.getInstance().deployModifiedConfiguration(customerID, dcUser, mimeVersion,collectionId,isImmediate,blmPolicyCollectionWrapperBean);
                         }
                         
                         collectionCreatedWrapperBean.setCollectionID(collectionId);
                         collectionCreatedWrapperBean.setResourceID(blmPolicyCollectionWrapperBean.getResourceID());
                          //Generating bitlocker policy meta data json
                         BitLockerBeanUtil.getInstance().generateBitLockerPolicyMetaJSON(customerID);
                         oneLineLoggerObj.put("COLLECTION_IDS", collectionId);
                         oneLineLoggerObj.put("DEPLOY_IMMEDIATELY", isImmediate);
                         // An immediate deployment sends an on-demand agent request
                         // (BLMApplyPolicyTask, pool bitlockerPool, code 801) for the body's
                         // resource list. When that list is empty, it is first filled from
                         // getResourceListForCustomGroup for the group, the caller's login and the
                         // category. That call also receives the branch office IDs returned by
                         // getBranchOfficeIds with FALSE, and the fixed values 0 and 210.
                         if(isImmediate){
                            if (blmPolicyCollectionWrapperBean.getResourceList().isEmpty()) {
                                List<Long> branchOfficeIDsWithoutDs = SMPResourceService.getInstance().getBranchOfficeIds(customerID, Boolean.FALSE);
                                List<Long> resourceList = BitLockerBeanUtil.getInstance().getResourceListForCustomGroup(customerID, loginID, blmPolicyCollectionWrapperBean.getResourceID(), blmPolicyCollectionWrapperBean.getCgCategory(), null, 0, 210, branchOfficeIDsWithoutDs);
                                blmPolicyCollectionWrapperBean.setResourceList(resourceList);
                            }
                            SMPUtil.getInstance().invokeAgentOnDemandRequest("BLMApplyPolicyTask", "bitlockerPool", 801, blmPolicyCollectionWrapperBean.getResourceList());
                       }
                         // The success event is written last, after the meta JSON and any agent
                         // request, so a failure in either step is logged as a deployment failure.
                         DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
        } catch (DCAPIException sme){
                     logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +   "::Exception while forming response", sme);
                     i18n = modify ? "blm.event.POLICY_DEPLOYMENT_UPDATION_FAILED" : "blm.event.POLICY_DEPLOYMENT_CREATION_FAILED";
                     eventId = modify ? 16203 : 16201;
                     oneLineMethodName = modify ? "POLICY_DEPLOYMENT_UPDATION_FAILED": "POLICY_DEPLOYMENT_CREATION_FAILED";
                     DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                     throw sme;
        } catch (Exception ex) {
                    logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +   "::Exception while forming response", ex);
                    i18n = modify ? "blm.event.POLICY_DEPLOYMENT_UPDATION_FAILED" : "blm.event.POLICY_DEPLOYMENT_CREATION_FAILED";
                    eventId = modify ? 16203 : 16201;
                    oneLineMethodName = modify ? "POLICY_DEPLOYMENT_UPDATION_FAILED": "POLICY_DEPLOYMENT_CREATION_FAILED";
                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
        } finally {
            SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        return collectionCreatedWrapperBean;
    }

    /**
     * Removes a group's BitLocker policy mapping. Both IDs must be at least 1, the group and the
     * policy must belong to the current customer, and a caller without Common_Write or CA_Write
     * must have the group in their CG list. Removal is keyed by the group ID alone, passed as a
     * string; policyID serves only the ownership check and the logs. Events 16204 and 16205 mark
     * success and failure.
     */
    @PUT
    @Path("/policy/collection/trash")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    @RolesAllowed("DataEncryption_Admin")
    public CreatedWrapperBean deleteBitLockerToCollectionMapping(BLMGroupPolicyBean blmGroupPolicyBean, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
          CreatedWrapperBean createdWrapperBean = null;
          String i18n = "blm.event.POLICY_DEPLOYMENT_DELETE_SUCCESS";
          int eventId = 16204;
          String loginUser = "";
          Object remarksArgs = null;
          String sourceMethod = "deleteBitLockerToCollectionMapping";
          Long techId=0L;
          Long customerId = 0L;
          String oneLineMethodName = "POLICY_DEPLOYMENT_DELETE_SUCCESS";
          JSONObject oneLineLoggerObj = new JSONObject();
          try {
                   Long groupID = blmGroupPolicyBean.getGroupID();
                   Long policyID = blmGroupPolicyBean.getPolicyID();
                   loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                              DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
                              boolean isAdmin = user.isUserInRole("Common_Write") || user.isUserInRole("CA_Write");
                   logger.log(Level.INFO, "{0} : {1} :: Invoked API with groupID: {2}", new Object[]{sourceClass, sourceMethod, groupID});
                   if (groupID == null || groupID < 1) {
                              logger.log(Level.WARNING, "{0} : {1} :: Invalid groupId: {2}", new Object[]{sourceClass, sourceMethod, groupID});
                              throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "GroupID is not valid");
                   }
                  if (policyID == null || policyID < 1) {
                            logger.log(Level.WARNING, "{0} : {1} :: Invalid policyID: {2}", new Object[]{sourceClass, sourceMethod, policyID});
                            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "policyID is not valid");
                  }
                  oneLineLoggerObj.put("POLICY_ID", policyID);
                             oneLineLoggerObj.put("CUSTOM_GROUP_ID",groupID);
                   customerId = CustomerInfoUtil.getInstance().getCustomerId();
                   if (!ResourceDataProvider.getInstance().getCustomerIdForResource(groupID).equals(customerId)) {
                             logger.log(Level.WARNING, "{0} : {1} :: Provided CG : {2} is out of scope", new Object[]{sourceClass, sourceMethod, groupID});
                             throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected CG is not in your scope");
                   }
                           // customerId sits on the left of equals, so a policy whose customer ID
                           // cannot be found fails the comparison and is answered as out of scope.
                           if (!customerId.equals(SMPPolicyDataProvider.getInstance().getPolicyCustomerId(policyID))) {
                                  logger.log(Level.WARNING, "{0} : {1} :: Customer : {2} don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, customerId});
                                  throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected policy");
                   }
                           String policyName =SMPPolicyDataProvider.getInstance().getPolicyName(policyID);
                           // The group name comes from the framework's ResourceDataProvider, a
                           // different class from the imported SMP ResourceDataProvider used just
                           // above.
                           String cgName = com.me.devicemanagement.framework.server.resource.ResourceDataProvider.getResourceName(groupID);
                           oneLineLoggerObj.put("POLICY_NAME",policyName);
                           oneLineLoggerObj.put("CUSTOM_GROUP_NAME",cgName);
                           remarksArgs = policyName + "@@@" + cgName;
                   techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                   if (!isAdmin && !(SMPResourceService.getInstance().getLoginIdBasedCGList(techId, "BitLocker", false).contains(groupID))) {
                                  logger.log(Level.WARNING, "CG User: {0} don't have access to the selected group", techId);
                                  throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected group");
                   }
                   // deletePolicyCollectionMapping supplies the response bean; the success event
                   // follows only if it returns without throwing.
                   createdWrapperBean = SMPPolicyUtil.getInstance().deletePolicyCollectionMapping(groupID+"", "BitLocker");
                   DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerId);
          } catch (DCAPIException sme) {
                   logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", sme);
                   i18n = "blm.event.POLICY_DEPLOYMENT_DELETE_FAILED";
                   eventId = 16205;
                   oneLineMethodName = "POLICY_DEPLOYMENT_DELETE_FAILED";
                   DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerId);
                   throw sme;
           } catch (Exception ex) {
                   logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  "::Exception while forming response", ex);
                   i18n = "blm.event.POLICY_DEPLOYMENT_DELETE_FAILED";
                   eventId = 16205;
                   oneLineMethodName = "POLICY_DEPLOYMENT_DELETE_FAILED";
                   DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerId);
                   throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
            } finally {
                   SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
            }
          return createdWrapperBean;
    }
    
    @GET
    @Path("/retainRecoveryKey")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public HashMap getStatusForRetainingRecoveryKey() {
        String sourceMethod = "getStatusForRetainingRecoveryKey";
        logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        HashMap result = new HashMap();
        try {
                String paramValue = UESParamUtil.getUESParameterFromDBWithCusID("RETAIN_RECOVERYKEY_ENABLED", customerID);
                boolean value = paramValue == null ? true :Boolean.parseBoolean(paramValue);
                result.put("retainRecoveryKeyEnabled", value);
        } catch (Exception e) {
                logger.log(Level.SEVERE, "com.me.smp.bitlockermanagement.api.v1.controller.BitLockerManagementController : getStatusForRetainingRecoveryKey :: Exception while forming response", e);
        }
    return result;
    }
    
    /**
     * Stores the retain-keys setting. Disabling with removeOldRecKey true also calls
     * updateResRemovedTimeForRecKey for the customer with a null second argument. The same event
     * ID 16309 is used for every outcome, and the i18n key tells the outcomes apart. Any error,
     * including a malformed body, is answered as INTERNAL_ERROR.
     */
    @POST
    @Path("/retainRecoveryKey")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed("DataEncryptionRecoveryKey_Admin")
    public HashMap addOrUpdateRecKeyStatus( HashMap retainRecoveryKeyMap, @Context HttpServletRequest httpServletRequest) throws Exception {
            String sourceMethod = "addOrUpdateRecKeyStatus";
            logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
            HashMap result =new HashMap();
            int eventId = 16309;
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String oneLineMethodName = "RETAINED_REC_KEY_REMOVAL";
            JSONObject oneLineLoggerObj = new JSONObject();
       try {
               // Both values are cast to Boolean and unboxed, so each key must be present with a
               // boolean value in every request, even when enabling.
               boolean isEnabled = (Boolean)retainRecoveryKeyMap.get("retainRecoveryKeyEnabled");
               boolean isDelete   = (Boolean)retainRecoveryKeyMap.get("removeOldRecKey");
               String i18n = "blm.event.RETAIN_RECOVERY_KEY_ENABLED";
               // Enabling uses RETAIN_RECOVERY_KEY_ENABLED. Disabling without removal uses
               // RETAIN_RECOVERY_KEY_DISABLED, and disabling with removal uses
               // REC_KEY_DISABLED_WITH_KEYS_REMOVED. Enabling adds no RETAINED_REC_KEY field to
               // the security record.
               if(!isEnabled){
                      i18n = "blm.event.RETAIN_RECOVERY_KEY_DISABLED";
                      if(isDelete) {
                          i18n = "blm.event.REC_KEY_DISABLED_WITH_KEYS_REMOVED";
                          BitLockerDataProvider.getInstance().updateResRemovedTimeForRecKey(customerID,null);
                          oneLineLoggerObj.put("RETAINED_REC_KEY","Retained recovery keys are removed.");
                      } else {
                          oneLineLoggerObj.put("RETAINED_REC_KEY","Retained recovery keys are not removed.");
                      }
               }
               result.put("retainRecoveryKeyEnabled", isEnabled);
               // The setting is stored as the string "true" or "false", matching the parseBoolean
               // reading in getStatusForRetainingRecoveryKey.
               UESParamUtil.addOrUpdateUESParameterWithCusID("RETAIN_RECOVERYKEY_ENABLED", isEnabled ? "true" : "false", customerID);
               DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, null, true, customerID);
               // The value is read back after the write. If none is found, the response says
               // "false", unlike the GET endpoint, which treats an absent value as true.
               String paramValue = UESParamUtil.getUESParameterFromDBWithCusID("RETAIN_RECOVERYKEY_ENABLED", customerID);
               result.put("paramValue", paramValue == null ? "false" :paramValue );
   } catch (Exception ex) {
               logger.log(Level.SEVERE, sourceClass +  " : "  + sourceMethod +  " :: Exception while forming response", ex);
               throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
          } finally {
               SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
          }
          return result;
   }

}
