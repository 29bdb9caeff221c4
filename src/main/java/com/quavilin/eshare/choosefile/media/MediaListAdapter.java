/*
 * Adapts a media loader to an Android list, choosing image, video or audio rows by type. setType
 * swaps in a new loader and row layout and starts an unfiltered load. startLoad queries again only
 * when the directory differs from the last one loaded. getView inflates a row only when no
 * recycled view is given and lets the loader bind it, and the selection and back calls forward to
 * the loader.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.BackInterface;
import com.quavilin.eshare.choosefile.SelectedInterface;

import java.util.List;

public class MediaListAdapter extends BaseAdapter implements BackInterface, SelectedInterface{
    private Context context;
    private String loadDir = null;
    private int layoutId;
    private String type;
    private AbstractMediaLoader mediaLoader;
    public MediaListAdapter(Context context){
        this.context = context;
    }

    /**
     * On a type change the old loader is closed first; loadDir is reset to null so the
     * startLoad(null) that follows always runs the query.
     */
    public void setType(String type){
        if(this.type!=type){
            this.type = type;
            Log.d("medialistAdapte setType", "type="+type);
            if(mediaLoader!=null) mediaLoader.close();
            if(type.equals("image")){
                layoutId = R.layout.choosefile_imagelist_item;
                mediaLoader = new ImageLoader(context);
            }else if(type.equals("video")){
                layoutId = R.layout.choosefile_videolist_item;
                mediaLoader = new VideoLoader(context);
            }else if(type.equals("audio")){
                layoutId = R.layout.choosefile_audiolist_item;
                mediaLoader = new AudioLoader(context);
            }
            loadDir = null;
            startLoad(null);
        }
    }

    public void startLoad(String dir){
        // null and "" are treated alike, so startLoad(null) after an empty-directory load does
        // nothing; loadDir is recorded only when a loader exists.
        if(dir==null) dir = "";
        Log.d("startLoad", "dir="+dir);
        if(loadDir==null || !loadDir.equals(dir)){
           if(mediaLoader!=null){
               loadDir = dir;
               mediaLoader.start(dir);
           }
        }
    }

    public String getSelectedDir(int position){
        if(mediaLoader!=null){
            return mediaLoader.getSelectedDir(position);
        }
        return null;
    }

    @Override
    public int getCount(){
        return mediaLoader!=null ? mediaLoader.getCount() : 0;
    }

    @Override
    public Object getItem(int index){
        return mediaLoader.getItem(index);
    }

    @Override
    public long getItemId(int index){
        return 0;
    }

    @Override
    public boolean back(){
        clear();
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // layoutId comes from the last setType; a recycled view is reused as it is and the loader
        // rebinds it for the new position.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
        }
        mediaLoader.load(position, convertView);
        return convertView;
    }

    public void clear(){
        if(mediaLoader!=null){
            mediaLoader.close();
        }
    }

    @Override
    public List<String> getSelectedDirs() {
        if(mediaLoader!=null) return mediaLoader.getSelectedDirs();
        return null;
    }

    @Override
    public List<String> getSelectedFiles(){
        if(mediaLoader!=null) return mediaLoader.getSelectedFiles();
        return null;
    }
}
