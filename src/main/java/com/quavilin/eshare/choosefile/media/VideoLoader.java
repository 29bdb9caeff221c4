/*
 * Lists videos from the media store and fills recycled row views with their thumbnails and check
 * state, following the same flow as the image loader. start queries videos with a positive width,
 * optionally only those directly inside one directory, and hands the cursor to cursorToList. load
 * tags the row view and runs an AsyncTask for the thumbnail. Only the media store's mini thumbnail
 * is used, the file is never decoded, and the thumbnail gets no click handler. getSelectedFiles
 * reports checked rows by media ID.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.quavilin.eshare.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoLoader extends AbstractMediaLoader {
    public VideoLoader(Context context){
        this.context =context;
    }
    @Override
    public void start(String dir) {
        super.start(dir);
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA
        };
        String selection = MediaStore.Video.Media.WIDTH + ">0";
        String[] selectionArgs = null;
        if(dir!=null && !dir.equals("")){
            // Since || binds tighter than =, this reads DATA = ('dir/' || DISPLAY_NAME): for dir
            // "/sdcard/Movies" and name "clip.mp4" only "/sdcard/Movies/clip.mp4" matches, not
            // files in subfolders.
            selection +=" and "+MediaStore.Video.Media.DATA+"=?||"+MediaStore.Video.Media.DISPLAY_NAME;
            selectionArgs = new String[]{dir+"/"};
        }

        Log.d("start", "selection="+selection);
        String sorted = MediaStore.Video.Media._ID+" desc";

        ContentResolver contentResolver = context.getContentResolver();

        final Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sorted);
        cursorToList(cursor);
        // computeDirs runs only when mediaDirList is still empty after cursorToList.
        if(mediaDirList.size()==0){
            computeDirs(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA);
        }
    }

    @Override
    public void load(int position, View v) {
        // An empty or missing list leaves the view untouched.
        if(list==null || list.size()==0) return;
        // The tag is set before the task is built, because the constructor casts it to Integer for
        // the checkbox.
        synchronized (v){
            v.setTag(position);
        }
        final VideoLoader.AsyncTaskLoader myAsyncTaskLoader = new VideoLoader.AsyncTaskLoader(v);
        myAsyncTaskLoader.execute(position);
    }

    private class AsyncTaskLoader extends AsyncTask<Integer, Integer, Bitmap> {
        private int position;
        private View v;
        ImageView thumbnailImageView;
        private CheckBox checkBox;

        /**
         * Clears the previous bitmap so a reused row shows nothing stale, then ties the checkbox
         * to this row; the listener is attached before setChecked, so that call fires it when the
         * state changes.
         */
        public AsyncTaskLoader(View v) {
            super();
            this.v=v;
            thumbnailImageView = (ImageView) v.findViewById(R.id.thumbnailImageView);
            thumbnailImageView.setImageBitmap(null);
            checkBox = v.findViewById(R.id.checkBox);
            checkBox.setTag(v.getTag());
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            checkBox.setChecked(isChecked((Integer) v.getTag()));
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            // Worker thread; position is kept for the check made in onPostExecute.
            position = integers[0];
            return getImageBitmap(position, v);
        }

        @Override
        protected void onPostExecute(Bitmap aBitmap) {
            // UI thread; the bitmap is applied only if isStillPosition passes while holding the
            // view's lock, the same lock load takes when it retags the view.
            if(aBitmap==null) return;
            synchronized (v){
                if(isStillPosition(position,v)){
                    thumbnailImageView.setImageBitmap(aBitmap);
                }
            }
        }
    }

    /**
     * Returns null without querying when isStillPosition fails, otherwise the mini thumbnail for
     * the row's _ID, which the media store may itself return as null.
     */
    public Bitmap getImageBitmap(int position, final View convertView){
        Bitmap   bitmap = null;
        if(!isStillPosition(position, convertView)){
            return bitmap;
        }
        final Map<String, Object> item = list.get(position);
        int mediaId =  (Integer)item.get(MediaStore.Video.Media._ID);
        String path = (String)item.get(MediaStore.Video.Media.DATA);

        bitmap = getThumbNailBitmap(mediaId);
        return bitmap;
    }

    @Override
    public Bitmap getThumbNailBitmap(int mediaId){
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MINI_KIND, options);
    }

    @Override
    public List<String> getSelectedFiles(){
        final List<String> files = new ArrayList<>();
        for(final Map<String,Object> map:list){
            final Boolean b = (Boolean)map.get(CHECKED_KEY);
            if(b==null || b==false) continue;
            final String id = map.get(MediaStore.Video.Media._ID).toString();
            files.add(id);
        }
        return files;
    }
}
