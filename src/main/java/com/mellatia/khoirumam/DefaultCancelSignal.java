package com.mellatia.khoirumam;

/**
 * A cancel signal that may be raised from another thread.
 */
public class DefaultCancelSignal implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
