/*
 * Stand-in for the device's media store (content authority "media"), used by the start (Device)
 * and by the tests; Robolectric has none. It keeps the external tables that eShare reads in an
 * in-memory SQLite database: images/media, video/media, audio/media, images/thumbnails and
 * video/thumbnails, and runs each query's projection, selection, arguments and order on the table
 * that the URI names. insert adds a row as the media scanner would, filling in the name and size
 * of the file named by _data and, for images, its width and height. scan() is the scanner and
 * thumbnailer: it inserts one file by its extension and writes its thumbnail row. It reads no
 * audio or video headers, so those rows get a duration (and video a size) of 1, which only says
 * "playable" to the app's filters.
 */
package com.quavilin.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " width INTEGER, height INTEGER, mini_thumb_magic INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " width INTEGER, height INTEGER, duration INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " duration INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER)");
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER)");
        return true;
    }

    /**
     * /external/images/media gives images, /external/video/thumbnails gives video_thumbnails.
     */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(1);
        return segments.get(2).equals("thumbnails") ? table + "_thumbnails" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null && !table.endsWith("_thumbnails")) {
            File file = new File(path);
            if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            }
            if (!values.containsKey(MediaStore.MediaColumns.SIZE)) {
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            if (table.equals("images") && !values.containsKey(MediaStore.MediaColumns.WIDTH)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
                values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
            }
        }
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Adds a jpg, png or gif to images, an mp4 to video and an mp3 to audio, and writes the
     * thumbnail of an image or video into thumbDir with its row; other files are left out.
     * Returns the new row's id, or -1.
     */
    public static long scan(ContentResolver resolver, File file, Bitmap videoThumb, File thumbDir) throws IOException {
        String name = file.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri media, thumbs;
        String idColumn, prefix;
        Bitmap thumb;
        if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            thumbs = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
            prefix = "i";
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            thumb = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else if (ext.equals("mp4")) {
            values.put(MediaStore.Video.Media.WIDTH, 1);
            values.put(MediaStore.Video.Media.HEIGHT, 1);
            values.put(MediaStore.Video.Media.DURATION, 1);
            media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            thumbs = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
            prefix = "v";
            thumb = videoThumb;
        } else if (ext.equals("mp3")) {
            values.put(MediaStore.Audio.Media.DURATION, 1);
            return ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        } else {
            return -1;
        }
        long id = ContentUris.parseId(resolver.insert(media, values));
        thumbDir.mkdirs();
        File thumbFile = new File(thumbDir, prefix + id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        ContentValues thumbValues = new ContentValues();
        thumbValues.put(MediaStore.MediaColumns.DATA, thumbFile.getAbsolutePath());
        thumbValues.put(idColumn, id);
        resolver.insert(thumbs, thumbValues);
        return id;
    }
}
