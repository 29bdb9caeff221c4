/*
 * Receives one multipart upload from an HTTP POST and saves its file part under the app's folder
 * on external storage, showing progress in a notification. handle checks permission and method,
 * reads the part headers through MyRequest for the file name and their byte length, derives where
 * file data stops from Content-Length and the boundary, then copies the stream into a new file
 * with a name that does not clash. Every path ends with one JSON reply through MyResponse: an
 * error object or an ok object.
 */
package com.quavilin.eshare.handle;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quavilin.eshare.R;
import com.quavilin.util.FileStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HandleUpload {

    Context context;
    private MyRequest myRequest;
    private MyResponse myResponse;
    private NotificationManager manager;
    private Notification.Builder builder;
    private int notificationId;
    /**
     * Next notification id, shared by all instances, so it is only read and advanced through the
     * synchronized createId.
     */
    private static int _createId = 0;
    /**
     * Last percentage shown in the notification; together with proTime it lets
     * showNotificationProgress throttle updates.
     */
    private int progress;
    private long proTime;

    public HandleUpload(Context context, MyRequest req, MyResponse res) {
        this.context = context;
        this.myRequest = req;
        this.myResponse = res;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = createId();
    }

    /**
     * Synchronized so callers on different threads never receive the same id from the static
     * counter.
     */
    private static synchronized int createId() {
        return _createId++;
    }

    public void handle(boolean canUpload) {
        if (!canUpload) {
            showError("对方没有开启上传");
            return;
        }
        if (!"POST".equals(myRequest.getMethod())) {
            showError("method is not POST");
            return;
        }
        // The position must be taken before parseBodyHeader, so the difference afterwards is the
        // byte length of the boundary line, part headers and blank line.
        long startlen = myRequest.getInPosition();
        try {
            myRequest.parseBodyHeader();
            int addlen = (int) (myRequest.getInPosition() - startlen);//head部分 长度
            String conlen = myRequest.getHeader("content-length");
            // A missing or non-numeric Content-Length throws NumberFormatException, which the
            // outer catch turns into an upload error reply.
            long contentLength = Long.parseLong(conlen);
            Log.d("handleUpload", "contentlen=" + contentLength);
            String boundry = getBoundary();
            if (boundry == null) {
                showError("no boundry");
                return;
            }
            Log.d("handleUpload", "boundry=" + boundry);
            String filename = getUploadFilename();
            if (filename == null) {
                // Without a usable name, such as no filename attribute or a base name of . or ..,
                // the current time in milliseconds becomes the name.
                filename = System.currentTimeMillis() + "";
            }
            // Element 0 is used as the base name and element 1 as the extension, which getSaveFile
            // joins back with a dot.
            String[] sarr = FileStringUtils.getFilePreExt(filename);
            String prefilename = sarr[0];
            String ext = sarr[1];
            Log.d("handleUpload", "filename=" + filename);
            File file = getSaveFile(prefilename, ext);
            if (file == null) {
                showError("create dir error");
                return;
            }
            createNotification(context,filename);
            // total counts body bytes consumed so far, starting with the part headers already
            // read.
            long total = addlen;
            // File data ends where the closing delimiter begins, which is the boundary plus 8
            // bytes: two line-break pairs and two pairs of dashes. For Content-Length 1000 and a
            // 20-character boundary, filelastlen is 972; with addlen 150, proMax is 822 file
            // bytes.
            long filelastlen = contentLength - boundry.length() - 8;
            long proMax = filelastlen - total;
            Log.d("handleUpload", "filelastlen=" + filelastlen + " addlen=" + addlen);
            InputStream in = myRequest.getInputStream();
            byte[] bytes = new byte[1024 * 5];
            try (FileOutputStream fos = new FileOutputStream(file)) {
                while (true) {
                    int len = in.read(bytes);
                    if (len == -1) {
                        break;
                    }
                    total += len;
                    // With proMax 822 and 411 file bytes received, pro is 50.
                    int pro = (int) (((total - addlen)*100) / proMax);
                    showNotificationProgress(pro);
                    Log.d("handleUpload", "total=" + total + " len=" + len);
                    // The chunk that crosses filelastlen is cut so the closing delimiter is not
                    // written: if total goes from 900 to 1000 with filelastlen 972, only 72 of the
                    // 100 bytes are kept.
                    if (total >= filelastlen) {
                        fos.write(bytes, 0, len - (int) (total - filelastlen));
                        break;
                    }
                    fos.write(bytes, 0, len);
                    if (total >= contentLength) {
                        break;
                    }
                }
            } catch (IOException e) {
                // a broken upload keeps no partial file and no progress notification
                file.delete();
                manager.cancel(notificationId);
                // Rethrown so the outer catch still sends the upload error reply.
                throw e;
            }
            // Forces the finished state, since throttling may have skipped the last updates.
            showNotificationProgress(100);
            myResponse.showJson("{\"hhh\":\"ok\"}");
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            showError("upload error");
        }
    }

    /**
     * Must run before showNotificationProgress, which shows nothing while builder is null; it also
     * resets the throttle state for this upload.
     */
    private void createNotification( Context context,String filename) {
        Log.d("createNotification","000");
        builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.eshare);
        builder.setContentTitle(filename);
        builder.setContentText("准备下载...");
        builder.setProgress(100, 0, false);
        this.progress = 0;
        this.proTime = System.currentTimeMillis();
        manager.notify(notificationId, builder.build());
        Log.d("createNotification","1111");
    }

    /**
     * Once 100 has been shown, every later call is ignored; at 100 the bar is removed and
     * completion text replaces the percentage.
     */
    private void showNotificationProgress( int pro) {
        if (progress == 100) {
            return;
        }
        if (proSame(pro, progress)) {
            return;
        }
        progress = pro;
        proTime = System.currentTimeMillis();
        Log.d("showNotication","pro="+pro+" builder="+builder+" notificationId="+notificationId);
        if (builder != null) {
            if (pro == 100) {
                builder.setProgress(0,0,false);
                builder.setContentText("接收完成");
                Log.d("show Preo","100pro="+pro);
            }else {
                builder.setProgress(100, pro, false);
                builder.setContentText("已接收" + pro + "%");
            }
            manager.notify(notificationId, builder.build());

        }
    }

    // Skips the update unless it finishes, or the value changed and at least a second has passed
    private boolean proSame(long pro, long progress) {
        // For example, with 40 shown, a call with 41 made 300 ms later is skipped and one made
        // 1200 ms later is shown; a call with 100 is never skipped here.
        return progress != 100 && pro != 100 && (pro == progress || System.currentTimeMillis() - this.proTime < 1000);
    }

    /**
     * Returns null only when the folder is missing and cannot be created.
     */
    private File getSaveFile(String prefilename, String ext) {
        File dir = null;
        boolean ok = false;
        File storageDir = Environment.getExternalStorageDirectory();
        dir = new File(storageDir.getAbsolutePath() + "/quavilin/eshare");
        if (!dir.exists()) {
            ok = dir.mkdirs();
        } else {
            ok = true;
        }
        if (ok) {
            int index = 0;
            while (true) {
                // Tries name.ext, then name(1).ext, name(2).ext and so on, so if a.txt and
                // a(1).txt exist the result is a(2).txt; an empty extension adds no dot.
                File file = new File(dir.getAbsolutePath() + "/" + prefilename + (index == 0 ? "" : "(" + index + ")") + (ext.isEmpty() ? "" : "." + ext));
                if (!file.exists()) {
                    return file;
                }
                index++;
            }
        }
        return null;
    }

    /**
     * Reads the filename attribute of the part's Content-Disposition, so parseBodyHeader must have
     * run; returns null when the header or the attribute is missing.
     */
    private String getUploadFilename() {
        String filename = null;
        String contentDisposition = myRequest.getBodyHeader("content-disposition");
        if (contentDisposition != null) {
            int pos = contentDisposition.indexOf("filename");
            if (pos > 0) {
                // Skipping 9 characters drops the word and the one after it, normally the equals
                // sign, and the next check covers a space before it; filename="dir/a.txt" becomes
                // dir/a.txt after unquoting and then a.txt after getBaseName.
                filename = contentDisposition.substring(pos + 9).trim();
                if (filename.startsWith("=")) {
                    filename = filename.substring(1).trim();
                }
                // Drops the first and last characters on the assumption that the value closes with
                // a quote.
                if (filename.length() > 0 && filename.charAt(0) == '\"') {
                    filename = filename.substring(1, filename.length() - 1);
                }
                filename = getBaseName(filename);
            }
        }
        return filename;
    }

    /**
     * Keeps only the text after the last slash or backslash, so a client path such as C:\dir\a.txt
     * gives a.txt; . and .. give null, and the caller then uses a timestamp name.
     */
    private static String getBaseName(String filename) {
        int pos = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String name = filename.substring(pos + 1);
        if (name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /**
     * Returns null unless Content-Type starts with multipart/form-data; and carries a boundary
     * parameter; multipart/form-data; boundary=abc gives abc.
     */
    private String getBoundary() {
        String conType = myRequest.getHeader("content-type");
        String boundary = null;
        if (conType != null && conType.startsWith("multipart/form-data;")) {
            int pos = conType.indexOf("boundary");
            if (pos != -1) {
                boundary = conType.substring(pos + 9).trim();
                if (boundary.startsWith("=")) {
                    boundary = boundary.substring(1);
                }
            }
        }
        return boundary;
    }

    /**
     * Replies with a JSON object whose error field carries the message; every caller returns right
     * after it.
     */
    private void showError(String error) {
        myResponse.showJson("{\"error\":\"" + error + "\"}");
    }

}
