/*
 * Holds MediaStore query rows as maps from column name to value, and keeps each row's checked
 * state in its map under CHECKED_KEY. Subclasses run the query in start, calling super first to
 * clear old rows, then pass the cursor to cursorToList. computeDirs groups the rows by parent
 * directory on a background task; back on the UI thread it prepends an "all" entry and hands the
 * list to the host through spinnerUpdate. close marks the loader closed, drops the rows and asks
 * the host to hide its parent.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.quavilin.eshare.choosefile.SelectedInterface;
import com.quavilin.eshare.choosefile.group.GroupUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractMediaLoader implements LoaderInterface,SelectedInterface{

    protected Context context;
    protected List<Map<String, Object>> list = new ArrayList<>();
    protected boolean isClosed = false;
    public static String CHECKED_KEY = "checkbox_checked";
    protected List<MediaDir> mediaDirList=new LinkedList<>();
    /**
     * Each checkbox's tag must be its Integer row position; the state is stored in that row's map,
     * so it survives view recycling.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            list.get(position).put(CHECKED_KEY, isChecked);
        }
    };
    /**
     * Shared static decode options: no dithering and 32-bit ARGB output.
     */
    public static BitmapFactory.Options options=new BitmapFactory.Options();
    static{ options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    public String getSelectedDir(int positon){
        // Returns null past the end of the list, and a negative position throws. After
        // showBottomDirsPanel, position 0 is the "all" entry, whose dir is "".
        return mediaDirList != null&&positon<mediaDirList.size() ? mediaDirList.get(positon).dir: null;
    }
    @Override
    @CallSuper
    public void start(String dir) {
        // Clearing first stops a repeat start from appending to the previous result.
        if (list != null) {
            list.clear();
        }
    }



    protected void cursorToList(Cursor cursor) {

        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < columnCount; i++) {
                int type = cursor.getType(i);
                String columnName = cursor.getColumnName(i);
                // An integer column is stored as Integer and a float column as Float; every other
                // type is read with getString. For example, _id becomes an Integer and _data a
                // String.
                map.put(columnName, type == Cursor.FIELD_TYPE_INTEGER ? cursor.getInt(i) : type == Cursor.FIELD_TYPE_FLOAT ? cursor.getFloat(i) : cursor.getString(i));
            }
            list.add(map);
        }
        // The cursor is consumed and closed here, so callers must not use it afterwards.
        cursor.close();
    }
    public  void computeDirs(String idColumnName,String pathColumnName) {
       new AsyncComputeDir().execute(idColumnName,pathColumnName);
    }
    private void showBottomDirsPanel(){
        // If no directories were found, no "all" entry is added and the host is not notified.
        if(mediaDirList.size()==0){
            return;
        }
        MediaDir firstDir= mediaDirList.get(0);
        MediaDir allDir=new MediaDir();
        // A count of -1 stops DirsSpinner from showing a count, and an empty dir lets start run
        // without a directory filter.
        allDir.count=-1;
        allDir.bitmap=firstDir.getBitmap();
        allDir.dir="";
        allDir.dirname="全部";
        // Inserting at index 0 keeps spinner positions equal to the mediaDirList indexes that
        // getSelectedDir reads.
        mediaDirList.add(0,allDir);
        GroupUpdate groupUpdate=(GroupUpdate)context;
        groupUpdate.spinnerUpdate(mediaDirList);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public Object getItem(int positon) {
        return list.get(positon);
    }


    /**
     * True only while not closed and when the view's tag equals the position, for example tag 5
     * with position 5; a view recycled for another row returns false.
     */
    public boolean isStillPosition(int position, View convertView) {
        boolean ret = false;
        if (!isClosed) {
            Object tag = convertView.getTag();
            if (tag != null) {
                ret = tag.equals(position);
            }
        }

        return ret;
    }

    @Override
    public void close() {
        isClosed = true;
        list.clear();
        GroupUpdate groupUpdate=(GroupUpdate)context;
        groupUpdate.hideParent();
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public List<String> getSelectedDirs() {
        return null;
    }

    public boolean isChecked(int position) {
        // A row that was never toggled has no key, which reads as unchecked.
        Boolean checked = (Boolean) list.get(position).get(CHECKED_KEY);
        return checked != null && checked;
    }


    public void addMediaDir(int mediaid,String path) throws Exception {

        // Null or empty paths, and paths without a slash, add nothing.
        if(path==null||path.equals("")){
            return;
        }
        int pos=path.lastIndexOf("/");
        if(pos<0){ return;}
        // For example, "/sdcard/Music/a.mp3" gives dir "/sdcard/Music" and first file name
        // "a.mp3"; matching against existing entries uses the exact directory string.
        String dir=path.substring(0,pos);
        MediaDir existMd=null;
        for(MediaDir md: mediaDirList){
            if(md.dir.equals(dir)){
                existMd=md;
                break;
            }
        }
        if(existMd==null){
            MediaDir md=new MediaDir();
            // setDir rejects a dir with no slash or ending in a slash, such as "" from "/a.mp3",
            // so those rows are dropped and never counted.
            if(md.setDir(dir)){
                md.firstFilename=path.substring(pos+1);
                md.count=1;
                // The thumbnail comes from the first media id seen in this directory.
                md.bitmap=getThumbNailBitmap(mediaid);
                mediaDirList.add(md);
            }
        }else{
            existMd.count++;
        }
       }
       public abstract Bitmap getThumbNailBitmap(int mediaId);
    /**
     * Groups a snapshot of the rows with addMediaDir in the background, then publishes the
     * directory list in onPostExecute on the UI thread.
     */
    private class AsyncComputeDir extends AsyncTask<String,Void,Void> {
        // copied on the UI thread, which may clear and refill list while this runs
        private List<Map<String, Object>> rows = new ArrayList<>(list);
        @Override
        protected Void doInBackground(String... strings) {
            String idColumnName=strings[0];
            String pathColumnName=strings[1];
                        for (Map<String, Object> map : rows) {
                String path = (String) map.get(pathColumnName);
                // Expects the id column to be an Integer, as cursorToList stores it.
                int mediaid = (Integer) map.get(idColumnName);
                try {
                 addMediaDir(mediaid,path);
                } catch (Exception e) {
                    // A failing row is logged and skipped, so the remaining rows are still
                    // grouped.
                    Log.e("addMediaDir error","e="+e.getMessage());
                    e.printStackTrace();
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            showBottomDirsPanel();
        }
    }

    /**
     * One spinner entry: full directory path, last path segment as the display name, first file
     * name, item count and thumbnail.
     */
    public static class MediaDir{
        private String dir;
        private String dirname;

        private String firstFilename;
        private int count;
        private Bitmap bitmap;

        public String getDir() {
            return dir;
        }

        public boolean setDir(String dir) {
            this.dir = dir;
            int pos=dir.lastIndexOf("/");
            boolean ret=false;
            if(pos>-1&&pos<dir.length()-1){
                dirname=dir.substring(pos+1);
                ret = true;
            }
            return ret;
        }

        public String getFirstFilename() {
            return firstFilename;
        }

        public int getCount() {
            return count;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getDirname() {
            return dirname;
        }
    }
}
