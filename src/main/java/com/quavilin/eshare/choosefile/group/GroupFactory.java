/*
 * Turns a position into a new chooser group built on the stored context and parent; each call
 * inflates a fresh layout into that parent.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.ViewGroup;

public class GroupFactory {
    private Context context;
    private ViewGroup parent;

    public GroupFactory(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    public ChooseBaseGroup getGroup(int position) {
        // -1 gives the file-type menu, 0 image, 1 video and 2 audio; any other value, such as 3 or
        // -5, gives the file browser.
        return position == -1 ? new ChooseFileTypeGroup(context, parent) :
                position == 0 ? new ChooseMediaGroup(context, parent, "image") :
                        position == 1 ? new ChooseMediaGroup(context, parent, "video") :
                                position == 2 ? new ChooseAudioGroup(context, parent) :

                                        new ChooseFileGroup(context, parent);
    }
}
