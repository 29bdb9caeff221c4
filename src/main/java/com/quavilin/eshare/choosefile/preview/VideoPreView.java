/*
 * Inflates the video preview layout into the parent and keeps its image and surface views; show
 * leaves the display unchanged for every position.
 */
package com.quavilin.eshare.choosefile.preview;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavilin.eshare.R;

public class VideoPreView extends AbstractMediaPreview {
    private ImageView previewImageView;
    private SurfaceView previewSurfaceView;

    /**
     * The views are looked up in the layout that the base constructor has already added to the
     * parent.
     */
    public VideoPreView(Context context, ViewGroup parent) {
        super(context,parent,R.layout.video_preview);
        previewImageView = (ImageView)layout.findViewById(R.id.previewImageView);
        previewSurfaceView = (SurfaceView)layout.findViewById(R.id.previewSurfaceView);
    }

    @Override
    public void show(int position) {

    }
}
