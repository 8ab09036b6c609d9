/* Stand-in of the server's AbstractServiceImpl: base of a module service, every lifecycle step empty. */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl implements ServiceHandlerAPI {
    public AbstractServiceImpl() {
    }

    public void initialize() {
    }

    public void synchronousCreate(DataObject serviceDO) throws Exception {
    }

    public void synchronousStart() throws Exception {
    }

    public void synchronousInitiate() {
    }

    public void asynchronousStart() throws Exception {
    }

    public void asynchronousInitiate() {
    }

    public void synchronousStop() throws Exception {
    }

    public void synchronousDestroy() {
    }

    public void destroy() {
    }
}
