/* Stand-in of the server's ServiceHandlerAPI: the lifecycle the server drives a module service through. */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public interface ServiceHandlerAPI {
    void initialize();

    void synchronousCreate(DataObject serviceDO) throws Exception;

    void synchronousStart() throws Exception;

    void synchronousInitiate();

    void asynchronousStart() throws Exception;

    void asynchronousInitiate();

    void synchronousStop() throws Exception;

    void synchronousDestroy();

    void destroy();
}
