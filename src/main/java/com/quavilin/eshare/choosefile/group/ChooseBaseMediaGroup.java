/*
 * Shared behaviour for media pickers that pair a DirsSpinner with a MediaListAdapter: directory
 * lists go to the spinner, a spinner position reloads the adapter for that directory, and
 * selections are read from the adapter. Subclass constructors must assign both fields before any
 * of these methods run.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.ViewGroup;

import com.quavilin.eshare.choosefile.media.AbstractMediaLoader;
import com.quavilin.eshare.choosefile.media.DirsSpinner;
import com.quavilin.eshare.choosefile.media.MediaListAdapter;

import java.util.List;

public abstract class ChooseBaseMediaGroup extends ChooseBaseGroup {
    protected DirsSpinner dirSpinner;
    protected MediaListAdapter mediaListAdapter;

    public ChooseBaseMediaGroup(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public void initMediaDirs(List<AbstractMediaLoader.MediaDir> list) {
        dirSpinner.setMediaDirs(list);
    }
    @Override
    public void changeDir(int position){
        String dir=mediaListAdapter.getSelectedDir(position);
        // Reloads for the chosen directory, then notifies so the list or grid redraws.
        mediaListAdapter.startLoad(dir);
        mediaListAdapter.notifyDataSetChanged();
    }
    public List<String> getSelectedFiles() {
        return mediaListAdapter.getSelectedFiles();
    }

    @Override
    public List<String> getSelectedDirs() {
        return mediaListAdapter.getSelectedDirs();
    }
}
