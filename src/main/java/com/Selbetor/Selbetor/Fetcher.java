package com.Selbetor.Selbetor;

import android.os.AsyncTask;

/**
 * A track-info task: works off the main thread, delivers on it, and delivers nothing once
 * cancelled. The screens keep the running one in a field to cancel it.
 */
public abstract class Fetcher<P, R> extends AsyncTask<P, Void, R> {
}
