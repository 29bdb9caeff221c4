/*
 * Builds the audio picker screen: inflates the audio layout into the parent, wires OK and cancel,
 * and puts a media adapter set to the "audio" type behind a list.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.media.DirsSpinner;
import com.quavilin.eshare.choosefile.media.MediaListAdapter;

public class ChooseAudioGroup extends ChooseBaseMediaGroup {
    private ListView listView;

    public ChooseAudioGroup(Context context, ViewGroup parent) {
        super(context, parent);
        initLayout(R.layout.choose_audio);
        initButton();
        listView = (ListView) layout.findViewById(R.id.listView);
        dirSpinner = (DirsSpinner) layout.findViewById(R.id.dirsSpinner);

        mediaListAdapter = new MediaListAdapter(context);
        mediaListAdapter.setType("audio");
        listView.setAdapter(mediaListAdapter);
        // Lets a spinner pick call back into this group's changeDir, which reloads the adapter for
        // that directory.
        dirSpinner.setChooseGroup(this);
        type = "audio";
    }

}
