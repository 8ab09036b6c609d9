/* Stand-in of the server's SecurityAddOnFlags: licence flags; no add-on licence, the free edition, and no way to change either. */
package com.me.ems.framework.featureflags;

public class SecurityAddOnFlags {
    private static final SecurityAddOnFlags INSTANCE = new SecurityAddOnFlags();

    public static SecurityAddOnFlags getInstance() {
        return INSTANCE;
    }

    public boolean isAddonApplicable(String addOnName) {
        return false;
    }

    public boolean isSecurityFreeEdition() {
        return true;
    }
}
