/*
 * Holds a service operation and the call that made it; the parent is null for a call with no
 * caller, so following getParent walks back to the origin.
 */
package org.nornevio.service.lifecycle;

import org.nornevio.core.service.meta.ServiceOpMeta;

public class Call {

    private Call parent = null;
    private ServiceOpMeta operation = null;

    public Call(ServiceOpMeta op) {
        this(op, null);
    }

    public Call(ServiceOpMeta op, Call parent) {
        this.parent = parent;
        this.operation = op;
    }

    public Call getParent() {
        return parent;
    }

    public ServiceOpMeta getOperation() {
        return operation;
    }
}
