/*
 * Runs one HandleSocket on an AsyncTask background thread: only the first argument is handled, and
 * its socket is closed afterwards.
 */
package com.quavilin.eshare.handle;

import android.os.AsyncTask;

public class HandleSocketTask extends AsyncTask<HandleSocket, Void, Void> {
    @Override
    protected Void doInBackground(HandleSocket... handleSockets) {
        HandleSocket hs = handleSockets[0];
        hs.handle();
        hs.close();
        return null;
    }



}
