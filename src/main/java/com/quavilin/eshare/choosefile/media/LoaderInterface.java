/*
 * Contract for loaders that query media, bind row views by position, count rows and close.
 */
package com.quavilin.eshare.choosefile.media;

import android.view.View;

public interface LoaderInterface {
    void start(String dir);
    void load(int position, View v);
    public int getCount();
    void close();
}
