/*
 * Base for the chooser screens: each subclass inflates its layout into the shared parent with
 * initLayout, and can then wire OK and cancel with initButton. Button clicks go to the hosting
 * context, which must implement GroupUpdate; OK passes the group's type string together with
 * getSelectedDirs and getSelectedFiles. close detaches the layout from the parent, while hide and
 * show only toggle its visibility. The media hooks and back do nothing here, for subclasses to
 * override.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.BackInterface;
import com.quavilin.eshare.choosefile.SelectedInterface;
import com.quavilin.eshare.choosefile.media.AbstractMediaLoader;

import java.util.List;

public abstract class ChooseBaseGroup implements BackInterface,SelectedInterface, View.OnClickListener {
    protected Context context;
    protected ViewGroup parent;
    protected View layout;
    protected View cancelButton;
    protected View okbutton;
    protected String type;

    public ChooseBaseGroup(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    public void init() {

    }

    /**
     * Needs initLayout to have run first, since layout must already exist and contain both
     * okButton and cancelButton.
     */
    protected void initButton() {
        okbutton = layout.findViewById(R.id.okButton);
        cancelButton = layout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okbutton.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Matches by identity against the two stored buttons; any other view is ignored, and the
        // cast throws if the context does not implement GroupUpdate.
        if(v==cancelButton){
            ((GroupUpdate)context).cancelChoose();
        }else if(v==okbutton){
            ((GroupUpdate)context).okChoose(type,getSelectedDirs(),getSelectedFiles());
        }
    }

    public void close() {
        Log.d("group close","layout="+layout+" parent="+parent);
        if (layout != null) {
            parent.removeView(layout);
            // Nulling layout turns a second close, and any later hide or show, into a no-op.
            layout =null;
        }
    }

    public void hide() {
        if(layout!=null)
            layout.setVisibility(View.GONE);
    }
    public void show(){
        if(layout!=null)
            layout.setVisibility(View.VISIBLE);
    }

    public void initLayout(@LayoutRes int id) {
        // Inflated with a null root, so the XML root's layout params are not applied before
        // addView.
        layout = LayoutInflater.from(context).inflate(id, null);
        parent.addView(layout);
        Log.d("group initLayout","layout="+layout+" parent="+parent);
    }

    public void initComplete() {

    }

    public void initMediaDirs(List<AbstractMediaLoader.MediaDir> list) {
    }
    public void changeDir(int positon){

    }

    /**
     * Returning false tells the caller this group did not handle back itself.
     */
    public boolean back(){
        return false;
    }
}
