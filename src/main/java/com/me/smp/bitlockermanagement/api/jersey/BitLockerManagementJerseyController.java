package com.me.smp.bitlockermanagement.api.jersey;

import com.me.smp.bitlockermanagement.api.v1.controller.BitLockerManagementController;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the module's JAX-RS resource classes for the host JerseyControllerLoader
 * (registered from BLMService.synchronousCreate as a Supplier).
 */
public class BitLockerManagementJerseyController {

    public static Set<Class<?>> getBitLockerManagementJerseyControllers() {
        Set<Class<?>> controllers = new HashSet<>();
        controllers.add(BitLockerManagementController.class);
        return controllers;
    }
}
