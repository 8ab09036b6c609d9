/* Stand-in of the server's shared SMP layer: constants (module -> its admin role). */
package com.me.smp.common.constants;

import java.util.Map;

public class SMPCoreConstants {
    /** The admin role of each SMP module the stand-in hosts. */
    public static final Map<String, String> SMP_MODULE_ADMINS = Map.of("BitLocker", "DataEncryption_Admin");
}
