/*
 * Each path given to execute is deleted in the background, and the combined result then reaches
 * the listener.
 */
package com.mellatia.khoirumam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface OnTaskCompleted {
        void onTaskCompleted(boolean success);
    }

    private final OnTaskCompleted listener;

    public FileDeleter(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // Missing files count as success, while a failed delete makes the result false; later
            // paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener simply drops the result.
        if (listener != null) {
            listener.onTaskCompleted(success);
        }
    }
}
