/* Stand-in of the server's FreeAddOnsComputerListener: told when computers of the free edition change. */
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {
    void computersModified(Long[] resourceIds);
}
