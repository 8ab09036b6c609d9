/* Stand-in of the server's shared SMP layer: an add-on's usage line on the custom-group page. */
package com.me.smp.common.service;

import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;

public interface SMPCGDeployments {
    CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupId);
}
