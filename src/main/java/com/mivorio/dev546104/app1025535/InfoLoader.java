package com.mivorio.dev546104.app1025535;

import android.os.AsyncTask;

/**
 * Looks up what is known of a track off the main thread; the screens keep the running lookup so
 * that they can cancel it.
 */
public abstract class InfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
