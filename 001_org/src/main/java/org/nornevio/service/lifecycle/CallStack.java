/*
 * Tracks nested service operation calls as a stack of Call links. addOperation pushes a call whose
 * parent is the current top, and callFinished pops it, so the two must be paired. Queries read the
 * top (current call), its parent (caller) or the bottom (origin), and raise InvocationException on
 * an empty stack. The last failure recorded with failedWithException is kept apart from the stack
 * and is not cleared by pops.
 */
package org.nornevio.service.lifecycle;

import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.service.exception.InvocationException;

public class CallStack extends Stack<Call> {

    private Exception exception;

    public void addOperation(final ServiceOpMeta operation) {

        Call current = null;

        if (!this.isEmpty()) {

            // the current call becomes the parent of the new one
            current = getCurrentCall();
        }

        Call newCall = new Call(operation, current);
        // the new call becomes the top of stack
        this.push(newCall);
    }

    public void callFinished() {

        try {
            // Popping an empty stack means callFinished ran more often than addOperation; the
            // EmptyStackException is rewrapped as InvocationException.
            this.pop();
        } catch (EmptyStackException ex) {

            throw new InvocationException(ex);
        }
    }

    protected Call getCaller() {

        if (getCurrentCall() == null)
            throw new InvocationException("Caller not present in stack.");

        // Null when the current call is the origin; getCallerOperation turns that case into an
        // exception.
        return getCurrentCall().getParent();
    }

    public ServiceOpMeta getCallerOperation() {

        Call caller = getCaller();

        if (caller != null) {

            return caller.getOperation();
        } else {

            throw new InvocationException("Caller not present in stack.");
        }
    }

    protected Call getCallOfOrigin() {

        Call origin = null;
        try {
            // The bottom element is the first call pushed, whose parent is null.
            origin = this.firstElement();
        } catch (NoSuchElementException ex) {
            throw new InvocationException(ex);
        }

        return origin;
    }

    public Call getCurrentCall() {

        if (!this.isEmpty()) {
            return this.peek();
        } else {
            throw new InvocationException("Cannot fetch current call, stack is empty.");
        }
    }

    public ServiceOpMeta getCurrentOperation() {

        return getCurrentCall().getOperation();
    }


    public ServiceOpMeta getOperationOfOrigin() {

        return getCallOfOrigin().getOperation();
    }


    public void failedWithException(Exception e) {

        // Overwrites any earlier failure, so only the most recent one is kept.
        this.exception = e;
    }


    /**
     * Gets the cause of failure of the last failed call.
     * @return : The {@link Exception} which caused the failure of the operation.
     */
    public Exception getFailureCause() {

        return this.exception;
    }
}
