/*
 * Lifecycle service for the BitLocker module, driven through the AbstractServiceImpl hooks. On
 * create it registers the BitLocker Jersey controllers with the DC API loader. On synchronous
 * start outside SAS mode, it registers listeners and runs one-off upgrade steps. Each step is
 * gated by a UES or SyM parameter, and for most steps the parameter is deleted once the step
 * reports success. On asynchronous start it runs a policy replication step the same way. Stop and
 * destroy only write log lines.
 */
package com.me.smp.bitlockermanagement.core.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.SoMCoreHandler;
import com.me.dc.common.core.DCProvider;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.bitlockermanagement.api.jersey.BitLockerManagementJerseyController;
import com.me.smp.bitlockermanagement.core.addon.AddOnUtil;
import com.me.smp.bitlockermanagement.core.listener.BLMCGListenerImpl;
import com.me.smp.bitlockermanagement.core.listener.BLMDomainListenerImpl;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.common.util.UESParamUtil;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMService extends AbstractServiceImpl implements ServiceHandlerAPI {
    private static String sourceClass;
    private static Logger logger;

    /**
     * The constructor assigns the static logger and class name. The static methods log through
     * these fields, so they rely on a BLMService having been constructed before they run.
     */
    public BLMService(){
        logger = Logger.getLogger("BLMLogger");
        sourceClass = BLMService.class.getName();
    }

    @Override
    public void synchronousCreate(DataObject dataObject) throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Creating BLMService Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        // Registers a supplier of the BitLocker controller classes under the DC API key.
        JerseyControllerLoader.getInstance().addControllerClasses(
                    DCProvider.DCAPI, 
                        new Supplier[]{BitLockerManagementJerseyController::getBitLockerManagementJerseyControllers});
    }

    @Override
    public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Starting BLMService Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        // Start delegates to synchronousInitiate, so the SAS check there also governs listener
        // registration and the org steps.
        synchronousInitiate();
    }

    @Override
    public void asynchronousStart() throws Exception {
        asynchronousInitiate();
    }

    @Override
    public void synchronousStop() throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Stoping BLMService Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void synchronousInitiate() {
        // In SAS mode, neither the listeners nor any handleOrg steps run from here.
        if (!CustomerInfoUtil.isSAS()) {
            handleSystem();
            handleOrg();
        }
        
    }

    @Override
    public void asynchronousInitiate() {
        logger.log(Level.INFO, "Inside asynchronousInitiate of BLMService");
        String blmPolicyReplicationFix = UESParamUtil.getUESParameter("BLM_POLICY_REPLICATION_FIX"); 
        // The flag must equal yes, compared case-insensitively. The && short-circuits: if updating
        // modify times fails, regeneration is skipped. The flag then stays, so both steps are
        // tried again on the next asynchronous start.
        if (blmPolicyReplicationFix != null && blmPolicyReplicationFix.equalsIgnoreCase("yes")) {
            boolean isUpdate = BLMServiceUtil.updateBLMPolicyListModifyTime() && BLMServiceUtil.regeneratePolicyAndCollections();
            if (isUpdate) {
                UESParamUtil.deleteUESParameter("BLM_POLICY_REPLICATION_FIX");
            }
        }
    }

    @Override
    public void synchronousDestroy() {
        destroyBLMService();
    }

    @Override
    public void destroy() {
       destroyBLMService(); 
    }

    private void destroyBLMService() {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Destroying BLMService Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
    }

    public static void handleSystem() {
        registerListenersForBLM();
    }

    public static void handleOrg() {
        // handleOrg is public, so it repeats the SAS check itself. The steps after this check run
        // in either mode.
        if (!CustomerInfoUtil.isSAS()) {
            AddOnUtil.getInstance().addUpdateBLMComponentCheckSumValue();
        }
        // Role removal runs on every call and is not gated by any parameter.
        BLMServiceUtil.getInstance().removeBitlockerRole();
        String blmTpmAndPinEnabled = UESParamUtil.getUESParameter("BLM_TPM_AND_PIN_INCL");
        if (blmTpmAndPinEnabled != null && blmTpmAndPinEnabled.equalsIgnoreCase("yes")) {
            // The flag is deleted only after updateProtectors returns true, so a failed update is
            // attempted again at the next start. The TPM report filter step below follows the same
            // pattern.
            boolean isUpdate = BLMServiceUtil.updateProtectors();
            if (isUpdate) {
                UESParamUtil.deleteUESParameter("BLM_TPM_AND_PIN_INCL");
            }
        }
        String blmTpmScheduleRepostFilterModify = UESParamUtil.getUESParameter("BLM_TPM_REPORT_FILTER");
        if(blmTpmScheduleRepostFilterModify!=null && blmTpmScheduleRepostFilterModify.equalsIgnoreCase("yes")){
            boolean isUpdate = BLMServiceUtil.updateBLMTPMFilter();
            if(isUpdate){
                UESParamUtil.deleteUESParameter("BLM_TPM_REPORT_FILTER");
            }
        }
        String blmEncKey = BLMSyMUtil.getSyMParameter("BLM_ENC_REC_KEY");
        // Unlike the UES flags, this SyM parameter is compared with true and is not cleared here.
        // The one-time decrypt task is created only for DC or MSP editions.
        if (blmEncKey != null && blmEncKey.equalsIgnoreCase("true") && (CustomerInfoUtil.isDC() || CustomerInfoUtil.getInstance().isMSP())) {
            BLMServiceUtil.getInstance().createBitLockerDecryptOneTimeTask();
        }
        String blmRecKeyRoleFix = UESParamUtil.getUESParameter("BLM_RECKEY_ROLE_MSP_FIX");
        if (blmRecKeyRoleFix!=null && blmRecKeyRoleFix.equalsIgnoreCase("true")) {
            // All four steps share one try block. Deleting the flag comes last, so an exception at
            // any step leaves the flag set for a later retry.
            try {
                DMApplicationHandler.setDCModulesInExtn();
                BLMServiceUtil.mapBLMRecKeyRoleModuleMapping();
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                UESParamUtil.deleteUESParameter("BLM_RECKEY_ROLE_MSP_FIX");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while repopulating Recovery key roles::", e);
            }
        }
    }

    /**
     * The computer and custom group listeners are the only ones attached to a handler; the user
     * and customer methods only log. The customer one is also limited to MSP.
     */
    private static void registerListenersForBLM() {
        registerBLMUserListener();
        registerBLMCompListener();
        registerBLMCGListener();
        if (CustomerInfoUtil.getInstance().isMSP()) {
            registerBLMCustomerListener();
        }
    }

    /**
     * Each register method is static synchronized, so registrations serialize on the BLMService
     * class lock.
     */
    private static synchronized void registerBLMUserListener() {
        String sourceMethod = "registerBLMUserListener";
        logger.info(sourceClass + " : " + sourceMethod + ":: Added user listeners for BLM module");
    }

    private static synchronized void registerBLMCompListener() {
        String sourceMethod = "registerBLMCompListener";
        BLMDomainListenerImpl blmComputerListener = new BLMDomainListenerImpl();
        SoMCoreHandler.getInstance().addSoMListener(blmComputerListener);
        logger.info(sourceClass + " : " + sourceMethod + ":: Added computer listeners for BLM module");
    }

    private static synchronized void registerBLMCGListener() {
        String sourceMethod = "registerBLMCGListener";
        BLMCGListenerImpl blmCGListener = new BLMCGListenerImpl();
        CustomGroupUtil.getInstance().addCustomGroupListener(blmCGListener);
        logger.info(sourceClass + " : " + sourceMethod + ":: Added Custom Group listeners for BLM module");
    }

    private static synchronized void registerBLMCustomerListener() {
        String sourceMethod = "registerBLMCustomerListener";
        logger.info(sourceClass + " : " + sourceMethod + ":: Added Custom Group listeners for BLM module");
    }
}
