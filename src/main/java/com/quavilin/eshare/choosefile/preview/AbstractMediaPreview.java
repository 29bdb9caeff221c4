/*
 * Base for media previews: the constructor inflates the given layout and adds it to the parent at
 * once, and close removes it again. Subclasses show an entry, chosen by position, from the list
 * passed to setList.
 */
package com.quavilin.eshare.choosefile.preview;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public abstract class AbstractMediaPreview {
    protected Context context;
    protected View layout;
    protected List<Map<String, Object>> list;
    protected ViewGroup parent;

    public AbstractMediaPreview(Context context, ViewGroup parent, @LayoutRes int layoutResourceId){
        this.context = context;
        layout = LayoutInflater.from(context).inflate(layoutResourceId,null);
        this.parent = parent;
        parent.addView(layout);
    }

    public void setList(List<Map<String, Object>> list){
        this.list = list;
    }

    public void close(){
        parent.removeView(layout);
    }

    public abstract void show(int position);
}
