/*
 * Grid picker for a media type chosen by the caller (GroupFactory passes "image" or "video"). It
 * is wired like the audio group but uses a GridView, and the type string goes both to the adapter
 * and to the OK callback.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.media.DirsSpinner;
import com.quavilin.eshare.choosefile.media.MediaListAdapter;

import java.util.List;

public class ChooseMediaGroup extends ChooseBaseMediaGroup {
    protected GridView gridView;
    public  ChooseMediaGroup(Context context, ViewGroup parent,String type) {
        super(context, parent);
        initLayout(R.layout.choose_media);
        initButton();
        gridView = (GridView) layout.findViewById(R.id.gridView);
        dirSpinner=(DirsSpinner)layout.findViewById(R.id.dirsSpinner);

        mediaListAdapter = new MediaListAdapter(context);
        mediaListAdapter.setType(type);
        gridView.setAdapter(mediaListAdapter);
        dirSpinner.setChooseGroup(this);
        this.type=type;
    }
    @Override
    public List<String> getSelectedFiles() { return mediaListAdapter.getSelectedFiles();    }
}
