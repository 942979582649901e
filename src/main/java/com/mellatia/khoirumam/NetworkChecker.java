/*
 * Gets the current application from ActivityThread, asks its connectivity service for the active
 * network, and is true only if such a network exists and is connected.
 */
package com.mellatia.khoirumam;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, as its connectivity service reports it.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        Application application = android.app.ActivityThread.currentApplication();
        // Without a current application, the answer is false.
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
