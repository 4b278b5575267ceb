/*
 * Base for resolvers: lookup wraps the subclass's resolve with a resolving flag and hands the
 * result to the callback set by setCallback before returning it. interrupt only acts during a
 * lookup; it sets cancelled and interrupts the worker thread registered through setWorker.
 */
package com.tencent.msdk.dns.resolver;

import com.tencent.msdk.dns.core.resolver.result.DnsResult;

public abstract class BaseResolver<T extends DnsResult> implements Resolver<T> {

    private Resolver.ResultCallback<T> callback;
    private volatile boolean resolving = false;
    private volatile boolean cancelled = false;
    private Thread worker = null;

    @Override
    public void setCallback(Resolver.ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public T lookup(String domain) {
        resolving = true;

        T result = resolve(domain);

        resolving = false;

        // The field is read once, so a concurrent setCallback cannot make the null check and the
        // call see different callbacks.
        Resolver.ResultCallback<T> callback = this.callback;
        if (null != callback) {
            callback.onResult(result);
        }

        return result;
    }

    public void interrupt() {
        if (!resolving) {
            return;
        }

        cancelled = true;

        Thread worker = this.worker;
        if (null != worker) {
            worker.interrupt();
        }
    }

    public void setWorker(Thread worker) {
        this.worker = worker;
    }

    protected abstract T resolve(String domain);
}
