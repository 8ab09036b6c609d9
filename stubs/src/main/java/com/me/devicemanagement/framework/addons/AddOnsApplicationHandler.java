/* Stand-in of the server's AddOnsApplicationHandler: what an add-on module implements for the add-on framework (the members the stand-in calls). */
package com.me.devicemanagement.framework.addons;

import java.util.Set;
import org.json.JSONObject;

public interface AddOnsApplicationHandler {
    boolean addOnPreHandling(int status, JSONObject details);

    void addOnPreHandlingRevert(int status, JSONObject details);

    boolean addOnStatusUpdated(int status, JSONObject details);

    boolean addOnPostHandling(int status, JSONObject details);

    void addOnPostHandlingRevert(int status, JSONObject details);

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    int getLicensedResourceCountForAddon();

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);
}
