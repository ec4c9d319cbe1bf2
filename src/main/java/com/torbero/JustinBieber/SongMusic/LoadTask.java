/*
 * Subclasses supply load; doInBackground runs it on the first parameter only and turns any
 * exception into a null result with error set, which onPostExecute implementations pass on.
 */
package com.torbero.JustinBieber.SongMusic;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks: runs one load off the main thread. The activity keeps the
 * running task so it can cancel it; a cancelled task reports nothing.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** The failure of the last load, handed to the callback with a null result. */
    protected Exception error;

    @Override
    @SafeVarargs
    protected final R doInBackground(P... params) {
        try {
            return load(params[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    protected abstract R load(P param) throws Exception;
}
