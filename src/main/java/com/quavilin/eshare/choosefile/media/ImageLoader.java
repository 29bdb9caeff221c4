/*
 * Lists images from the media store for a picker list and fills recycled row views with their
 * thumbnails and check state. start queries the image table, optionally limited to files directly
 * inside one directory, and hands the cursor to the inherited cursorToList. load tags a row view
 * with its position and runs an AsyncTask that builds the bitmap off the UI thread. The task calls
 * isStillPosition before and after the background work and applies the bitmap only when it passes.
 * Tapping a loaded thumbnail opens the preview through the hosting context, and getSelectedFiles
 * reports checked rows by media ID.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.group.GroupUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageLoader extends AbstractMediaLoader {
    private String[] pros = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATA};

    /**
     * Reads the position that onPostExecute stored in the thumbnail's tag, falling back to 0, and
     * passes the whole list to the host; the cast throws ClassCastException unless the context
     * implements GroupUpdate.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Object obj = v.getTag();
            int position =0;
            if(obj!=null){
                position = (Integer)obj;
            }
            ((GroupUpdate)context).showPreview("image",list,position);
        }
    };

    public ImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public void start(String dir) {
        super.start(dir);
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MINI_THUMB_MAGIC
        };
        // Rows with no positive width are left out of every query.
        String selection = MediaStore.Images.Media.WIDTH + ">0";
        String[] selectionArgs = null;
        if(dir!=null && !dir.equals("")){
            // Because SQL || binds tighter than =, this reads DATA = ('dir/' || DISPLAY_NAME): for
            // dir "/sdcard/DCIM" and name "a.jpg" only "/sdcard/DCIM/a.jpg" matches, so files in
            // subfolders are excluded.
            selection +=" and "+MediaStore.Images.Media.DATA+"=?||"+MediaStore.Images.Media.DISPLAY_NAME;
            selectionArgs = new String[]{dir+"/"};
        }
        Log.d("start", "selection="+selection);
        String sorted = MediaStore.Images.Media._ID+" desc";

        ContentResolver contentResolver = context.getContentResolver();

        final Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sorted);
        cursorToList(cursor);

        // computeDirs runs only when mediaDirList is still empty after cursorToList.
        if(mediaDirList.size()==0){
            computeDirs(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA);
        }
    }

    @Override
    public void load(int position, View v) {
        // An empty or missing list leaves the view exactly as it was.
        if(list==null || list.size()==0) return;
        // The tag must be set before the task is built, because its constructor casts it to
        // Integer; the view's lock is the same one onPostExecute takes.
        synchronized (v){
            v.setTag(position);
        }
        final AsyncTaskLoader myAsyncTaskLoader = new AsyncTaskLoader(v);
        myAsyncTaskLoader.execute(position);
    }

    private class AsyncTaskLoader extends AsyncTask<Integer, Integer, Bitmap> {
        private int position;
        private View v;
        ImageView thumbnailImageView;
        CheckBox checkBox;
        /**
         * Runs on the caller's thread and clears the old bitmap so a reused row shows nothing
         * stale. The listener is attached before setChecked, so that call fires it whenever the
         * state changes.
         */
        public AsyncTaskLoader(View v) {
            super();
            this.v=v;
            thumbnailImageView = (ImageView) v.findViewById(R.id.thumbnailImageView);
            thumbnailImageView.setImageBitmap(null);
            checkBox = v.findViewById(R.id.checkBox);
            int position = (Integer) v.getTag();
            checkBox.setTag(v.getTag());
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            checkBox.setChecked(ImageLoader.this.isChecked(position));
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            // Runs on a worker thread; position is kept so onPostExecute can test it against a
            // view that may have been reused meanwhile.
            position = integers[0];
            return getImageBitmap(position, v);
        }

        @Override
        protected void onPostExecute(Bitmap aBitmap) {
            // Runs on the UI thread; a null result leaves the cleared image in place.
            if(aBitmap==null) return;
            synchronized (v){
                if(isStillPosition(position,v)){
                    thumbnailImageView.setImageBitmap(aBitmap);
                    // This tag is what onClickListener reads to open the preview at this item.
                    thumbnailImageView.setTag(position);
                    thumbnailImageView.setOnClickListener(onClickListener);
                }
            }
        }
    }

    /**
     * Tries the media store mini thumbnail first, then decodes and shrinks the file itself. Null
     * is returned without any work when isStillPosition fails, and the file is skipped if it fails
     * after the thumbnail lookup.
     */
    public Bitmap getImageBitmap(int position, final View convertView){
        Bitmap   bitmap = null;
        if(!isStillPosition(position, convertView)){
            return bitmap;
        }
        final Map<String, Object> item = list.get(position);
        int mediaId =  (Integer)item.get(MediaStore.Images.Media._ID);
        String path = (String)item.get(MediaStore.Images.Media.DATA);

        bitmap = getThumbNailBitmap(mediaId);
        if(bitmap==null){
            if(!isStillPosition(position, convertView)){
                bitmap = null;
            }else{
                bitmap = getFileBitmap(path,true);

                Log.d("medialistadapter", "nullbitmap path="+path+" bitmap="+bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap getThumbNailBitmap(int mediaId){
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }

    /**
     * Decodes the whole file; with isThumbnail set and the longer side above 300 pixels, both
     * sides scale by one factor: 1200x800 gives 0.25 and a 300x200 bitmap, while a 200x100 image
     * comes back unchanged.
     */
    private Bitmap getFileBitmap(String file, boolean isThumbnail){
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if(bitmap==null){
            Log.d("medialistad","bitmap=null "+file);
            return null;
        }
        if(isThumbnail){
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            int maxLength = 300;
            if(maxLength<(bw>bh?bw:bh)){
                float scale = (float)maxLength/(bw>bh?bw:bh);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
        }
        return bitmap;
    }

    @Override
    public List<String> getSelectedFiles(){
        final List<String> files = new ArrayList<>();
        for(final Map<String,Object> map:list){
            final Boolean b = (Boolean)map.get(CHECKED_KEY);
            if(b==null || b==false) continue;
            final String id = map.get(MediaStore.Images.Media._ID).toString();
            files.add(id);
        }
        return files;
    }

}
