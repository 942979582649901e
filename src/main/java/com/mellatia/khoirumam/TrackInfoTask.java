package com.mellatia.khoirumam;

import android.os.AsyncTask;

/**
 * The common base of the tasks that fetch a track's info, which the activity keeps and cancels.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
