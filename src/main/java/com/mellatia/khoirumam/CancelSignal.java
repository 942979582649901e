package com.mellatia.khoirumam;

/**
 * Tells long work that it should stop.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
