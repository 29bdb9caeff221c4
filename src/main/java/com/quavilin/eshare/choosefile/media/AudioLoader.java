/*
 * Loads external MediaStore audio with positive duration, newest id first, into row maps, and
 * groups the rows by directory only while no directory list exists yet. Each row shows a fixed
 * music icon with its name and size, and checked rows yield their file paths.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.eshare.R;
import com.quavilin.util.FileStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioLoader extends AbstractMediaLoader {

    public AudioLoader(Context context) {
        super();
        this.context = context;
    }

    public void start(String dir) {
        super.start(dir);
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE};
        String selection=MediaStore.Audio.Media.DURATION + ">0";
        String[] selectionArgs = null;
        // A null or empty dir, which is what the "all" entry supplies, leaves out the directory
        // filter.
        if(dir!=null&&!dir.equals("")){
             // In SQLite "||" concatenates and binds tighter than "=", so DATA must equal the
             // bound "dir/" plus DISPLAY_NAME; "/sdcard/Music" matches "/sdcard/Music/a.mp3" named
             // "a.mp3" but not files in subfolders.
             selection+=" and "+MediaStore.Audio.Media.DATA+"=?||"+MediaStore.Audio.Media.DISPLAY_NAME;
             selectionArgs = new String[]{dir + "/"};
        }
        Log.d("start","selection="+selection);
        String sortOrder = MediaStore.Audio.Media._ID + " desc";
        Cursor cursor = context.getContentResolver().query(uri, projection,selection  , selectionArgs, sortOrder);
        cursorToList(cursor);
        // Grouping runs only while the directory list is empty, so a later start for one directory
        // keeps the full list.
        if(mediaDirList.size()==0){
            computeDirs(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA);
        }
    }

    //根据每个条目设置
    @Override
    public void load(int position, View v) {
        // Nothing to bind before rows are loaded.
        if (list == null || list.size() == 0) {
            return;
        }
        setLogoAndText(position, v);
    }

    //设置标题与大小
    private void setLogoAndText(int position, View view) {
        ImageView logoImageView = (ImageView) view.findViewById(R.id.logoImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView infoTextView = (TextView) view.findViewById(R.id.infoTextView);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Tag and listener are set before setChecked, so the recycled checkbox's callback writes
        // to this row rather than the row it showed before.
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        checkBox.setChecked(isChecked(position));
        Map<String, Object> map = list.get(position);
        Drawable musicDrawable = new ColorDrawable(context.getResources().getColor(R.color.buttonbg5));
        logoImageView.setBackground(musicDrawable);
        logoImageView.setImageResource(R.drawable.music);
        titleTextView.setText((String) map.get(MediaStore.Audio.Media.DISPLAY_NAME));
        // SIZE must be stored as an Integer, as cursorToList does for integer columns.
        infoTextView.setText(FileStringUtils.fileLength((Integer) map.get(MediaStore.Audio.Media.SIZE)));
    }

    public Bitmap getThumbNailBitmap(int mediaId) {
        // Audio has no thumbnails, so its directory entries carry no bitmap and DirsSpinner hides
        // the image.
        return null;
    }
    @Override
    public List<String> getSelectedFiles() {
        // Walks every loaded row, so the result follows the query's descending id order.
        List<String> files = new ArrayList<String>();
        for (Map<String, Object> map : list) {
            Boolean checked = (Boolean) map.get(CHECKED_KEY);

            if (checked != null && checked) {
                files.add((String) map.get(MediaStore.Audio.Media.DATA));
            }
        }
        return files;
    }
}
