/* Stand-in of the server's CustomGroupListener: told when a custom group is added, modified or deleted. */
package com.me.devicemanagement.framework.server.customgroup;

public interface CustomGroupListener {
    void customGroupAdded(CustomGroupEvent event);

    void customGroupDeleted(CustomGroupEvent event);

    void customGroupModified(CustomGroupEvent event);
}
