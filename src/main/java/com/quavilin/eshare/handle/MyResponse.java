/*
 * Turns one parsed HTTP request into a complete response written straight to the client's
 * OutputStream: a status line, headers, a blank line, then the body. showPage routes on the path
 * segments. "/" lists the open shares, "/<id>" shows one share, "/<id>/f<n>" serves its n-th file,
 * and "/<id>/d<n>/..." browses inside its n-th folder; single names are served from app assets.
 * Query parameters such as thumb, show, play and download pick between an HTML viewer page and the
 * raw bytes. HTML pages are wrapped in the static topHtml and bottomHtml, so initData must run
 * before any page is written. The request's byte range is kept in fields shared by writeShowFile
 * and inToOs.
 */
package com.quavilin.eshare.handle;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.quavilin.eshare.MyApplication;
import com.quavilin.eshare.R;
import com.quavilin.eshare.dao.ShareFileDao;
import com.quavilin.eshare.dao.SharedFile;
import com.quavilin.util.FileStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MyResponse {
    private MyRequest myRequest;
    private Context context;
    /**
     * Byte range copied from the request in the constructor. writeShowFile treats a negative
     * rangeBegin as "no range" and replaces a rangeEnd of -1 with the last byte index. inToOs
     * treats both values as absolute, inclusive offsets into the file.
     */
    private long rangeBegin;
    private long rangeEnd;

    private OutputStream os;
    /**
     * Path segments of the request URL, without the query. Its length decides the route in
     * showPage and the breadcrumb shape in getNavContent.
     */
    private String[] pathArray;

    /**
     * Filled from the app_name string resource by initAppTitle. It must be set before
     * initHtmlContent, which puts it into the top template.
     */
    public static String appTitle;
    /**
     * Page header and footer loaded once from assets by initData and shared by all instances.
     * writeHtmlContent concatenates them around every HTML body.
     */
    private static String topHtml, bottomHtml;
    /**
     * Caches the decoded folder sub-path after the first getSubPath call, so later calls in the
     * same response return it unchanged.
     */
    private String subPath;


    /**
     * Takes the segments and range from the already parsed request. getRange is read as a
     * two-element array of {begin, end}.
     */
    public MyResponse(Context context, OutputStream os, MyRequest req) {
        this.context = context;
        this.os = os;
        this.myRequest = req;
        pathArray = req.getPathArray();
        long[] ranges = req.getRange();
        rangeBegin=ranges[0];
        rangeEnd=ranges[1];
    }

    /**
     * Routes on segment count. No segments gives the index page. One segment is checked in order
     * against favicon, .js, .css, .png/.jpg assets, the upload names and "test", and anything else
     * is taken as a share id. With two or more segments, only the first two are passed on; deeper
     * segments are recovered later from the raw URL by getSubPath.
     */
    public void showPage() {
        if(pathArray == null || pathArray.length==0) {
            showIndex();
        } else if(pathArray.length==1) {
            String sub = pathArray[0];
            if(sub.equals("favicon.ico")) {
                showFavicon();
            } else if(sub.endsWith(".js")) {
                showJs(sub);
            } else if(sub.endsWith(".css")) {
                showCss(sub);
            } else if(sub.endsWith(".png") || sub.endsWith(".jpg")) {
                showAssetImage(sub);
            } else if(sub.equals("upload")) {
                showUpload();
            } else if(sub.equals("upload_handle")) {
                uploadHandle();
            } else if(sub.equals("test")) {
                showTest();
            } else {
                showSub(sub);
            }
        } else if(pathArray.length>=2) {
            String sub1 = pathArray[0];
            String sub2 = pathArray[1];
            if(sub1.equals("fonts")) {
                showFont(sub2);
            } else {
                showSub2(sub1, sub2);
            }
        }
        Log.d("showPage", "show OK");
    }


    /**
     * Builds the home page from every share that is open; closed shares are skipped and not
     * counted. Each share gets a title link (built by getShareFileInfo) plus a preview of at most
     * four entries. If nothing is open, a fixed notice is shown instead.
     */
    private void showIndex() {
        List<SharedFile> list = ShareFileDao.getSharedFileList();
        int sCount = 0;
        StringBuilder sb = new StringBuilder();
        for(SharedFile sf: list) {
            if(sf.isOpen()) {
                sCount++;
                sb.append("<div class='share_line'>");
                String type = sf.getType();
                sb.append("<div class='share_title'><a href="+sf.getId()+">");
                sb.append(getShareFileInfo(sf));
                sb.append("</a></div>");
                sb.append("<div class='share_content'>");
                // Image and video shares hold MediaStore ids, so previews are <img> tags pointing
                // at the "?thumb" URL of each file index rather than at a file name.
                if(type.equals("image") || type.equals("video")) {
                    int index=0;
                    for(String s: sf.getFileArray()) {
                        sb.append("<div class='share_"+type+"_img'><img src='/"+sf.getId()+"/f"+index+"?thumb'  /></div>");
                        index++;
                        // The index is incremented before the test, so the loop stops after the
                        // fourth entry: after the 4th append, index becomes 4, 4>3, break.
                        if(index>3) { break; }
                    }
                } else if(type.equals("audio")) {
                    sb.append("<div class='audio_line'>");
                    int index=0;
                    for(String filename: sf.getFileArray()) {
                        sb.append("<span>"+ FileStringUtils.getFileName(filename)+"</span>");
                        index++;
                        if(index>3) { break; }
                    }
                    sb.append("</div>");
                } else if(type.equals("file")) {
                    // "file" shares keep folders and files in separate arrays. Each gets its own
                    // line, and "..." is appended when the array has more than the four entries
                    // shown.
                    if(sf.getDirArray().length>0) {
                        sb.append("<div class='dir_line'>");
                        int index=0;
                        for(String filename: sf.getDirArray()) {
                            sb.append("<span>"+ FileStringUtils.getFileName(filename)+"</span>");
                            index++;
                            if(index>3) { break; }
                        }
                        if(sf.getDirArray().length>4) sb.append("<span>...</span>");
                        sb.append("</div>");
                    }
                    if(sf.getFileArray().length>0) {
                        sb.append("<div class='file_line'>");
                        int index=0;
                        for(String filename: sf.getFileArray()) {
                            sb.append("<span>"+FileStringUtils.getFileName(filename)+"</span>");
                            index++;
                            if(index>3) { break; }
                        }
                        if(sf.getFileArray().length>4) sb.append("<span>...</span>");
                        sb.append("</div>");
                    }
                }
                sb.append("</div>");
                sb.append("</div>");
            }
        }
        if(sCount==0) {
            sb.append("<br><br><br><br>对方还没有分享任何文件！<br><br><br><br>");
        }
        writeHtmlContent(sb.toString());
    }

    /**
     * Renders the page for "/<id>". A non-numeric id or a missing or closed share gives an error
     * page. The nav passes index -1, so the share title appears as plain text rather than a link.
     * The body layout depends on the share type: media grid, audio list, or folder-and-file list.
     */
    private void showSub(String sub) {
        Integer id = parseInteger(sub);
        if(id == null) {
            showError("url错误");
        } else {
            SharedFile sf = getShareFile(id);
            if(sf == null) {
                showError("文件不存在");
            } else {
                StringBuilder builder = new StringBuilder();
                String navContent = getNavContent(sf, null, -1);
                builder.append(navContent);
                if(sf.getType().equals("image") || sf.getType().equals("video")) {
                    //图片或视频
                    builder.append("<div class=\"" +sf.getType()+ "_div\"><ul>");
                    int index = 0;
                    // Each entry is a MediaStore id resolved by getMediaFilename to {path, display
                    // name}. Ids with no row are skipped.
                    for(String mediaidStr: sf.getFileArray()) {
                        String[] fn = getMediaFilename(sf.getType(), mediaidStr);
                        if(fn!=null) {
                            builder.append("<li>");
                            if(sf.getType().equals("image")) {
                                builder.append("<a href=\"/"+id+"/f"+index+"\"><img src='/"+id+"/f"+index+"?thumb'></a>");
                            } else if(sf.getType().equals("video")) {
                                builder.append("<div class=\"video_thumb\">");
                                builder.append("<a href=\"/"+id+"/f"+index+"\"><div class=\"video_play\"></div><img src='/"+id+"/f"+index+"?thumb'></a>");
                                builder.append("</div>");
                            } else {
                                builder.append(fn[1]);
                            }
                            builder.append("<div>"+fn[1]+" <a href='/"+id+"/f"+index+"?download'>下载</a></div>");
                            builder.append("</li>");
                        }
                        // index advances even for skipped entries, so "f<n>" links always match
                        // the position in getFileArray that showSub2 indexes into.
                        index++;
                    }
                    builder.append("</ul></div>");
                    writeHtmlContent(builder.toString());
                } else if(sf.getType().equals("audio")) {
                    builder.append("<div >");
                    int index = 0;
                    for(String filename: sf.getFileArray()) {
                        builder.append("<div class='audio_row'>");
                        // Only mp3 titles link to the player page; every audio row gets a
                        // "?download" link.
                        if("mp3".equals(FileStringUtils.getFileExt(filename))) {
                            builder.append("<a href='/"+id+"/f"+index+"'>"+FileStringUtils.getFileName(filename)+"</a>");
                        } else {
                            builder.append(FileStringUtils.getFileName(filename));
                        }
                        builder.append(" &nbsp;&nbsp;<a href='/"+id+"/f"+index+"?download'>下载</a>");
                        builder.append("</div>");
                        index++;
                    }
                    builder.append("</div>");
                    writeHtmlContent(builder.toString());
                } else {
                    //文件夹列表
                    if(sf.getDirArray().length > 0) {
                        builder.append("<div class=\"dir_div\">");
                        builder.append("<h3>分享的文件夹</h3>");
                        int index=0;
                        for(String dirname: sf.getDirArray()) {
                            builder.append("<div class='dir_row'>");
                            builder.append("<a href='/"+id+"/d"+index+"'>"+ FileStringUtils.getFileName(dirname)+"</a>");
                            builder.append("</div>");
                            index++;
                        }
                        builder.append("</div>");
                    }
                    if(sf.getFileArray().length > 0) {
                        builder.append("<div class=\"file_div\">");
                        builder.append("<h3>分享的文件</h3>");
                        int index=0;
                        for(String filename: sf.getFileArray()) {
                            // The lower-cased extension picks the row's CSS class. Only mp3, mp4,
                            // jpg, png and gif names are linked to a viewer; every file also gets
                            // a download link.
                            String ext = FileStringUtils.getFileExt(filename).toLowerCase();
                            String rowtype = "file";
                            switch (ext) {
                                case "mp3":
                                    rowtype = "audio";
                                    break;
                                case "mp4":
                                    rowtype = "video";
                                    break;
                                case "jpg":
                                case "png":
                                case "gif":
                                    rowtype = "image";
                                    break;
                            }
                            builder.append("<div class='" + rowtype + "_row'>");
                            if(ext.equals("mp3") || ext.equals("mp4") || ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                                builder.append("<a href='/"+id+"/f"+index+"'>"+ FileStringUtils.getFileName(filename)+"</a>");
                            } else {
                                builder.append(FileStringUtils.getFileName(filename));
                            }
                            builder.append("&nbsp;&nbsp;<a href='/"+id+"/f"+index+"?download'>下载</a>");
                            builder.append("</div>");
                            index++;
                        }
                        builder.append("</div>");
                    }
                    writeHtmlContent(builder.toString());
                }
            }

        }
    }
    /**
     * Serves "/<id>/f<n>" and "/<id>/d<n>[/...]". The share is looked up as in showSub. sub2 must
     * have a letter plus a number: "f3" gives index 3 into the file array, while "d0" hands folder
     * 0 to showDirList.
     */
    private void showSub2(String sub1, String sub2) {
        Integer id = parseInteger(sub1);
        if(id == null) {
            showError("url错误");
        } else {
            SharedFile sf = getShareFile(id);
            if(sf == null) {
                showError("文件不存在");
            } else {
                // A one-character selector such as "f" has no index to parse.
                if(sub2.length()<2) {
                    showError("文件不存在2");
                } else {
                    String indexStr = sub2.substring(1);
                    Integer index = parseInteger(indexStr);
                    if(index==null) {
                        showError("index Error");
                    } else {
                        String type = sf.getType();
                        if(sub2.startsWith("f")) {
                            //实际文件
                            String[] files = sf.getFileArray();
                            if (files.length<=index) {
                                showError("file index Error2");
                            } else {
                                String fileinfo = files[index];
                                // For "file" and "audio" shares, the array entry is a filesystem
                                // path. mp3 files can be downloaded, played inline ("?play") or
                                // shown on a player page; any other extension is always sent as a
                                // download.
                                if(type.equals("file") || type.equals("audio")) {
                                    //音乐或文件
                                    String ext = FileStringUtils.getFileExt(fileinfo).toLowerCase();
                                    if(ext.equals("mp3")) {
                                        if(myRequest.getParameter("download")!=null) {
                                            writeStream(fileinfo);
                                        } else if(myRequest.getParameter("play")!=null) {
                                            writeShowFile(getContentType(ext), fileinfo);
                                        } else {
                                            showMp3(sf, "f", index, fileinfo);
                                        }
                                    } else {
                                        writeStream(fileinfo);
                                    }
                                } else {
                                    //图片或视频
                                    String[] fn = getMediaFilename(type, fileinfo);
                                    if(fn==null) {
                                        showError("file index Error3");
                                    } else {
                                        String filepath = fn[0];
                                        String ext = FileStringUtils.getFileExt(filepath).toLowerCase();
                                        // Image modes: "?show" sends the bytes with their image
                                        // type, "?thumb" sends the MediaStore thumbnail,
                                        // "?download" sends octet-stream, and with no parameter
                                        // the viewer page is shown.
                                        if(type.equals("image")) {
                                            if(myRequest.getParameter("show")!=null) {
                                                writeShowFile(getContentType(FileStringUtils.getFileExt(filepath)), filepath);
                                            } else if(myRequest.getParameter("thumb")!=null) {
                                                String thumbFilename = getMediaThumbFilename(type, fileinfo);
                                                if(thumbFilename==null) {
                                                    showError("文件不存在");
                                                } else {
                                                    // The thumbnail's Content-Type is taken from the
                                                    // original image's extension, not from the thumbnail
                                                    // file's own name.
                                                    writeShowFile(getContentType(FileStringUtils.getFileExt(filepath)), thumbFilename);
                                                }
                                            } else if(myRequest.getParameter("download")!=null) {
                                                writeStream(filepath);
                                            } else {
                                                showImage(sf, "f", index, filepath);
                                            }
                                        } else if(type.equals("video") || ext.equals("mp4")) {
                                            if(myRequest.getParameter("thumb")!=null) {
                                                String thumbFilename = getMediaThumbFilename(type, fileinfo);
                                                if(thumbFilename==null) {
                                                    showError("文件不存在");
                                                } else {
                                                    writeShowFile(getContentType(FileStringUtils.getFileExt(thumbFilename)), thumbFilename);
                                                }
                                            } else if(myRequest.getParameter("download")!=null) {
                                                writeStream(filepath);
                                            } else if(myRequest.getParameter("play")!=null) {
                                                writeShowFile(getContentType(FileStringUtils.getFileExt(filepath)), filepath);
                                            } else {
                                                showMp4(sf, "f", index, filepath);
                                            }
                                        } else {
                                            writeStream(filepath);
                                        }
                                    }
                                }
                            }
                        } else if(sub2.startsWith("d")) {
                            //文件夹
                            showDirList(sf, index);
                        } else {
                            showError("url Error last not d,f");
                        }
                    }
                }
            }

        }
    }

    /**
     * Serves a shared folder, or a path inside it taken from the URL after "/<id>/d<n>". A
     * sub-path that names a file is served like a share file, by extension and query parameter,
     * and the method returns. A sub-path that names a folder replaces the listed folder. The
     * folder must exist and be readable, or an error page is shown.
     */
    private void showDirList(SharedFile sf, int index) {
        String[] dirs = sf.getDirArray();
        if(dirs.length<=index) {
            showError("dir index Error2");
        } else {
            String dirname = dirs[index];

            File dir = new File(dirname);
            if(dir.exists() && dir.canRead()) {
                String relativeDirname = "";
                // getSubPath is null when the URL has only two segments, in which case the shared
                // folder itself is listed.
                String subpath = getSubPath(sf, index);
                if(subpath!=null) {
                    // a sub path must not climb out of the shared folder
                    if (hasParentSegment(subpath)) {
                        showError("文件不存在 " + TextUtils.htmlEncode(subpath));
                        return;
                    }
                    // relativeDirname begins with "/" because the sub-path does. It is appended
                    // after "/<id>/d<n>" so that child links extend the current URL.
                    relativeDirname = TextUtils.htmlEncode(subpath);
                    // The sub-path already starts with "/", so this joins with a double slash;
                    // java.io.File collapses repeated separators when it normalizes the path.
                    File subfile = new File(dir.getAbsolutePath()+"/"+subpath);
                    if (!subfile.exists() || !subfile.canRead()) {
                        Log.d("showdirlist", "subfile="+subfile.exists()+" "+subfile.canRead());
                        showError("文件不存在 " + TextUtils.htmlEncode(subpath));
                        return;
                    } else if (subfile.isFile()) {
                        String download = myRequest.getParameter("download");
                        String ext = FileStringUtils.getFileExt(subfile.getName()).toLowerCase();
                        if(ext.equals("mp3")) {
                            if(download!=null) {
                                writeStream(subfile.getAbsolutePath());
                            } else {
                                if(myRequest.getParameter("play")!=null) {
                                    writeShowFile(getContentType(ext), subfile.getAbsolutePath());
                                } else {
                                    showMp3(sf, "f", index, subfile.getAbsolutePath());
                                }
                            }
                        } else if(ext.equals("mp4")) {
                            if(download!=null) {
                                writeStream(subfile.getAbsolutePath());
                            } else {
                                if(myRequest.getParameter("play")!=null) {
                                    writeShowFile(getContentType(ext), subfile.getAbsolutePath());
                                } else {
                                    showMp4(sf, "f", index, subfile.getAbsolutePath());
                                }
                            }
                        } else if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                            if(download!=null) {
                                writeStream(subfile.getAbsolutePath());
                            } else {
                                if(myRequest.getParameter("show")!=null) {
                                    writeShowFile(getContentType(ext), subfile.getAbsolutePath());
                                } else {
                                    showImage(sf, "d", index, subfile.getAbsolutePath());
                                }
                            }
                        } else {
                            writeStream(subfile.getAbsolutePath());
                        }
                        // Returning here keeps the folder listing from being appended after the
                        // file response.
                        return;
                    } if(subfile.isDirectory()) {
                        dir = subfile;
                    }
                }
                // Two passes over the same listing put all readable folders first and then all
                // readable files. Names are HTML-encoded both in link text and in hrefs.
                File[] fileArray = dir.listFiles();
                StringBuilder builder = new StringBuilder();
                String navContent = getNavContent(sf, "d", index);
                builder.append(navContent);

                builder.append("<div class=>");
                for(File f: fileArray) {
                    if(f.exists() && f.canRead() && f.isDirectory()) {
                        builder.append("<div class='dir_row'><a href='/"+sf.getId()+"/d"+index+relativeDirname+"/"+TextUtils.htmlEncode(f.getName())+"'>"+TextUtils.htmlEncode(f.getName())+"</a></div>");
                    }
                }
                for(File f: fileArray) {
                    if(f.exists() && f.canRead() && f.isFile()) {
                        String ext = FileStringUtils.getFileExt(f.getName()).toLowerCase();
                        String rowtype = "file";
                        //audio video image file
                        switch (ext) {
                            case "mp3":
                                rowtype = "audio";
                                break;
                            case "mp4":
                                rowtype = "video";
                                break;
                            case "jpg":
                            case "png":
                            case "gif":
                                rowtype = "image";
                                break;
                        }

                        // Row classes and the linked extensions follow the same mapping as the
                        // file list in showSub.
                        builder.append("<div class='"+rowtype+"_row'>");
                        if(ext.equals("mp3") || ext.equals("mp4") || ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                            builder.append("<a href='/"+sf.getId()+"/d"+index+relativeDirname+"/"+TextUtils.htmlEncode(f.getName())+"'>"+TextUtils.htmlEncode(f.getName())+"</a>");
                        } else {
                            builder.append(TextUtils.htmlEncode(f.getName()));
                        }
                        builder.append("&nbsp;&nbsp;<a href='/"+sf.getId()+"/d"+index+relativeDirname+"/"+TextUtils.htmlEncode(f.getName())+"?download'>下载</a>");
                        builder.append("</div>");
                    }
                }
                builder.append("</div>");

                writeHtmlContent(builder.toString());
            } else {
                showError("dir not exist or no permission");
            }
        }
    }

    /**
     * Returns true only if some "/"-separated segment is exactly "..". For example, "/a/../b"
     * gives true, while "/a..b" and "/..x" give false.
     */
    private boolean hasParentSegment(String path) {
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The raw resource is passed with length 0, so no Content-Length is sent on a plain 200
     * response.
     */
    private void showFavicon() {
        InputStream in = context.getResources().openRawResource(R.raw.favicon);
        writeShowFile("image/x-icon", "favicon.ico", in, 0);
    }

    /**
     * The whole asset is read into a string. A missing asset makes getAssetContent return "", so
     * the reply is still 200 with an empty body.
     */
    private void showJs(String jsname) {
        String content = getAssetContent(context, jsname);
        String contentType = getContentType("js");

        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: " + contentType + "; charset=utf-8\r\n");
        writeString("\r\n");
        writeString(content);
    }

    private void showTest() {
        String content = getAssetContent(context, "test.html");
        String contentType = getContentType("html");

        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: " + contentType + "; charset=utf-8\r\n");
        writeString("\r\n");
        writeString(content);
    }

    private void showCss(String cssname) {
        String content = getAssetContent(context, cssname);
        String contentType = getContentType("css");

        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: " + contentType + "; charset=utf-8\r\n");
        writeString("\r\n");
        writeString(content);
    }

    /**
     * Fonts are opened from the assets "fonts/" folder. getContentType("") hits the default
     * branch, so they are sent as application/octet-stream.
     */
    private void showFont(String fontname) {
        AssetManager assetManager = context.getAssets();
        InputStream in;
        try {
            in = assetManager.open("fonts/"+fontname);
        } catch (IOException e) {
            showError("不存在 " + TextUtils.htmlEncode(fontname));
            return;
        }
        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: "+ getContentType("") +"\r\n");
        writeString("\r\n");
        inToOs(os, in);
    }

    /**
     * Reads the global MyApplication.canUpload flag on each request, so toggling it takes effect
     * on the next page load.
     */
    private void showUpload() {
        boolean canUpload = MyApplication.canUpload;
        if(!canUpload) {
            showError("对方没有开启上传");
        } else {
            String content = getAssetContent(context, "upload.html");
            writeHtmlContent(content);
        }
    }

    /**
     * HandleUpload gets this response object, which lets it answer through showJson; the flag is
     * passed in rather than checked here.
     */
    private void uploadHandle() {
        HandleUpload handleUpload = new HandleUpload(context, myRequest, this);
        handleUpload.handle(MyApplication.canUpload);
    }

    /**
     * Protected rather than private so that upload handling in the same package can send JSON
     * replies.
     */
    protected void showJson(String json) {
        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: application/json;charset=utf-8\r\n");
        writeString("\r\n");
        writeString(json);
        Log.d("showJson", "ok："+json);
    }

    /**
     * Link and image sources reuse the current request URL with "?download" or "?show" appended.
     * This sends the browser back through showSub2 or showDirList for the raw bytes.
     */
    private void showImage(SharedFile sf, String preIndex, int index, String filepath) {
        String navContent = getNavContent(sf, preIndex, index);
        String titleHtml = "<h3>" + TextUtils.htmlEncode(FileStringUtils.getFileName(filepath)) + "</h3>";
        String downloadHtml = "<div id=\"download_div\"><a href='/"+TextUtils.htmlEncode(myRequest.getUrl())+"?download'>下载</a></div>";
        String imageHtml = "<div id='image_view'><img src='/"+TextUtils.htmlEncode(myRequest.getUrl())+"?show' /></div>";

        writeHtmlContent(navContent+titleHtml+downloadHtml+imageHtml);
    }

    /**
     * The <audio> source is the same URL with "?play", which the routing answers with inline
     * audio/mpeg bytes.
     */
    private void showMp3(SharedFile sf, String preIndex, int index, String filepath) {
        String navContent = getNavContent(sf, preIndex, index);
        String titleHtml = "<h3 id='audio_title'>" + TextUtils.htmlEncode(FileStringUtils.getFileName(filepath)) + "</h3>";
        String playerHtml = "<div id='audio_player'><audio controls src=\"/"+TextUtils.htmlEncode(myRequest.getUrl())+"?play\"></audio></div>";
        String downloadHtml = "<div id=\"download_div\"><a href='/"+TextUtils.htmlEncode(myRequest.getUrl())+"?download'>下载</a></div>";

        writeHtmlContent(navContent+titleHtml+playerHtml+downloadHtml);
    }

    private void showMp4(SharedFile sf, String preIndex, int index, String filepath) {
        StringBuilder sb = new StringBuilder();
        sb.append(getNavContent(sf, preIndex, index));
        sb.append("<div id='video_title'><h3>" + TextUtils.htmlEncode(FileStringUtils.getFileName(filepath)) + "</h3></div>");
        // Shows a playback note when the path does not end in ".mp4" in any letter case; paths of
        // four characters or fewer always get the note.
        if(filepath.length()<=4 || !filepath.substring(filepath.length()-4).toLowerCase().equals(".mp4")) {
            sb.append("<div>对于非mp4格式的视频，多数浏览器并不支持在线播放，可直接下载<br></div>");
        }
        sb.append("<div id='video_player'><video controls src=\"/"+TextUtils.htmlEncode(myRequest.getUrl())+"?play\"></video></div>");
        sb.append("<div id=\"download_div\"><a href='/"+TextUtils.htmlEncode(myRequest.getUrl())+"?download'>下载</a></div>");
        writeHtmlContent(sb.toString());
    }

    /**
     * Only reached for names ending in .png or .jpg, so the extension maps to image/png or
     * image/jpeg. The length is given as 0, so no Content-Length is sent.
     */
    private void showAssetImage(String filename) {
        AssetManager assetManager = context.getAssets();
        InputStream in;
        try {
            in = assetManager.open(filename);
        } catch (IOException e) {
            showError("不存在 " + TextUtils.htmlEncode(filename));
            return;
        }
        writeShowFile(getContentType(FileStringUtils.getFileExt(filename)), filename, in, 0);
    }

    /**
     * Errors are sent as a normal 200 HTML page. The message is inserted as raw HTML, so callers
     * HTML-encode any part that comes from the URL.
     */
    private void showError(String error) {
        writeHtmlContent("<div class='error_div'>出错了，"+error+"</div>");
    }


    private void return406Error() {
        writeString("HTTP/1.1 406 Not acceptable\r\n");
        writeString("Content-Type: text/html; charset=utf-8\r\n");
        writeString("\r\n");
        writeString("Not acceptable");
        Log.d("kkk", "lll");
    }

    /**
     * Gives null text for header and footer if initData has not run, since plain string
     * concatenation turns a null into "null".
     */
    private void writeHtmlContent(String content) {
        String htmlContent = topHtml+content+bottomHtml;
        writeString("HTTP/1.1 200 OK\r\n");
        writeString("Content-Type: text/html; charset=utf-8\r\n");
        writeString("\r\n");
        writeString(htmlContent);
    }

    /**
     * Opening the stream fails when the path is missing or unreadable; that case gets an HTML
     * error page instead of file bytes.
     */
    private void writeShowFile(String contentType, String filename) {
        long len;
        InputStream in;
        try {
            File file = new File(filename);
            len = file.length();
            in = new FileInputStream(file);
        } catch (IOException e) {
            writeHtmlContent("出错了，文件不存在，请联系文件分享者");
            return;
        }
        writeShowFile(contentType, filename, in, len);
    }

    /**
     * Writes file headers and body. A non-negative rangeBegin gives a 206 reply. Example: length
     * 1000 and "bytes=200-" give rangeEnd 999, Content-Length 800 and Content-Range "bytes
     * 200-999/1000". Without a range it sends 200, with Content-Length only when length is
     * positive. The input stream is closed after copying.
     */
    private void writeShowFile(String contentType, String filename, InputStream in, long length) {
        if(rangeBegin>=0) {
            if(rangeEnd==-1) {
                rangeEnd = length-1;
            }
            long len = rangeEnd - rangeBegin + 1;
            writeString("HTTP/1.1 206 Partial Content\r\n");
            writeString("Content-Type: "+ contentType +"\r\n");
            writeString("Content-Length: "+len+"\r\n");
            writeString("Content-Range: bytes "+rangeBegin+"-"+rangeEnd+"/"+length+"\r\n");
        } else {
            writeString("HTTP/1.1 200 OK\r\n");
            writeString("Content-Type: "+ contentType +"\r\n");
            if(length>0) writeString("Content-Length: "+length+"\r\n");
        }
        // Any non-null file name adds an attachment disposition using the last path component.
        // This also happens for inline modes such as "?show" and "?play".
        if(filename!=null) {
            writeString("Content-Disposition: attachment; filename="+ FileStringUtils.getFileName(filename)+"\r\n");
        }
        writeString("\r\n");
        inToOs(os, in);
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    private void writeStream(String filename) {
        writeShowFile("application/octet-stream", filename);
    }

    /**
     * Copies in 1024-byte chunks. With a range, currentRead tracks the absolute file offset, so
     * the cut-off can be compared with rangeEnd. Example: range 0-1499. The first read writes 1024
     * bytes. The second read would reach 2048 > 1499, so only 1499-1024+1 = 476 bytes are written,
     * for 1500 in total. IO failures end the copy silently.
     */
    private void inToOs(OutputStream os, InputStream in) {
        byte[] bytes = new byte[1024];
        int len;
        long currentRead = 0;
        // Skipping moves the stream to the first requested byte; a rangeBegin of zero needs no
        // skip.
        if(rangeBegin>0) {
            try {
                in.skip(rangeBegin);
            } catch (IOException e) {
            }
        }
        try {
            if(rangeEnd>0) {
                currentRead += rangeBegin > 0 ? rangeBegin : 0;
                while((len=in.read(bytes))!=-1) {
                    if(len+currentRead<=rangeEnd) {
                        os.write(bytes, 0, len);
                        currentRead += len;
                    } else {
                        // rangeEnd is inclusive
                        len = (int)(rangeEnd-currentRead+1);
                        os.write(bytes, 0, len);
                        return;
                    }
                }
            } else {
                // Without a positive rangeEnd, everything left in the stream is copied.
                while((len=in.read(bytes))!=-1)
                    os.write(bytes, 0, len);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Encodes as UTF-8, so multi-byte text in headers and HTML is sent intact. It returns the
     * number of bytes written, or 0 if encoding or writing fails; the failure is only logged.
     */
    private int writeString(String str) {
        int len = 0;
        try {
            byte[] response = str.getBytes("utf-8");
            os.write(response);
            len = response.length;
        } catch (Exception e) {
            Log.e("writeString", e.getMessage());
        }
        return len;
    }


    /**
     * Maps a lower-case extension to a MIME type; unknown, empty or upper-case extensions fall
     * through to application/octet-stream.
     */
    private String getContentType(String ext) {
        String contentType;
        switch(ext) {
            case "jpg":
                contentType = "image/jpeg";
                break;
            case "png":
                contentType = "image/png";
                break;
            case "gif":
                contentType = "image/gif";
                break;
            case "mp3":
                contentType = "audio/mpeg";
                break;
            case "mp4":
                contentType = "video/mp4";
                break;
            case "ico":
                contentType = "image/x-icon";
                break;
            case "doc":
            case "docx":
                contentType = "application/msword";
                break;
            case "xls":
            case "xlsx":
                contentType = "application/x-xls";
                break;
            case "html":
                contentType = "text/html";
                break;
            case "js":
                contentType = "application/x-javascript";
                break;
            case "json":
                contentType = "application/json";
                break;
            case "css":
                contentType = "text/css";
                break;
            default:
                contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * Returns null instead of throwing for null, non-numeric or out-of-range text, so each caller
     * can pick its own error page.
     */
    private Integer parseInteger(String str) {
        Integer ret = null;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Treats a share that exists but is not open the same as a missing one, so closed shares
     * cannot be reached by id.
     */
    private SharedFile getShareFile(int id) {
        SharedFile sf = ShareFileDao.getSharedFile(id);
        if (sf == null || !sf.isOpen()) {
            sf = null;
        }
        return sf;
    }

    /**
     * Looks up the thumbnail file path in the image or video Thumbnails table by the media id.
     * Other types, a non-numeric id or no matching row give null.
     */
    private String getMediaThumbFilename(String type, String mediaIdStr) {
        String ret = null;
        Integer id = parseInteger(mediaIdStr);
        if (id != null) {
            Uri uri;
            String idColumn;
            String dataColumn;
            if (type.equals("image")) {
                uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                idColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
                dataColumn = MediaStore.Images.Thumbnails.DATA;
            } else if (type.equals("video")){
                uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                idColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
                dataColumn = MediaStore.Video.Thumbnails.DATA;
            } else {
                return ret;
            }
            String[] projection = {dataColumn};
            // The id text is put straight into the selection, but only after parseInteger has
            // accepted it, so the clause holds a plain number.
            String selection = idColumn + "=" + mediaIdStr;
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
            if (cursor.moveToNext()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns {file path, display name} from the first MediaStore row matching the id. Types other
     * than "image" and "audio" query the video table. It returns null when the id is not numeric
     * or no row matches.
     */
    private String[] getMediaFilename(String type, String mediaIdStr) {
        Integer id = parseInteger(mediaIdStr);
        if (id == null) {
            return null;
        } else {
            String idColumn;
            String dataColumn;
            String nameColumn;
            Uri uri;
            if (type.equals("image")) {
                idColumn = MediaStore.Images.Media._ID;
                dataColumn = MediaStore.Images.Media.DATA;
                nameColumn = MediaStore.Images.Media.DISPLAY_NAME;
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (type.equals("audio")) {
                idColumn = MediaStore.Audio.Media._ID;
                dataColumn = MediaStore.Audio.Media.DATA;
                nameColumn = MediaStore.Audio.Media.DISPLAY_NAME;
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                idColumn = MediaStore.Video.Media._ID;
                dataColumn = MediaStore.Video.Media.DATA;
                nameColumn = MediaStore.Video.Media.DISPLAY_NAME;
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            String[] projection = {dataColumn, nameColumn};
            String selection = idColumn + "=" + mediaIdStr;
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
            // The loop body returns on its first pass, so at most the first row is read; the
            // cursor is closed on both exit paths.
            while (cursor.moveToNext()) {
                String[] s = {cursor.getString(0), cursor.getString(1)};
                cursor.close();
                return s;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the whole asset as a string, or "" if it cannot be opened.
     */
    private static String getAssetContent(Context context, String filename) {
        AssetManager assetManager = context.getResources().getAssets();
        String content = "";
        try {
            InputStream in = assetManager.open(filename);
            content = FileStringUtils.getInputStreamContent(in);
        } catch (IOException e) {
        }
        return content;
    }

    /**
     * Builds the breadcrumb. index -1 is the share page, where the share title is not a link. With
     * exactly two segments, the current file or folder name is shown from the "d" or "f" array.
     * With more, the folder name links back to the folder root and the sub-path is appended.
     */
    private String getNavContent(SharedFile sf, String preIndex, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"nav_div\">");
        sb.append("<a href='/'>首页</a>");
        if(index>=0) {
            sb.append(" &gt; <a href='/" + sf.getId() + "'>" + getShareFileInfo(sf) + "</a>");
        } else if(index<=-1) {
            sb.append(" &gt; <span>" + getShareFileInfo(sf) + "</span>");
        }
        if(pathArray.length>2) {
            sb.append(" &gt; <a href='/" + sf.getId() + "/d" + index + "'>" + FileStringUtils.getFileName(sf.getDirArray()[index]) + "</a>");
        } else if(pathArray.length == 2) {
            if(preIndex.equals("d")) {
                sb.append(" &gt; <span>" + getSharefileFileName(sf.getType(), sf.getDirArray()[index]) + "</span>");
            } else {
                sb.append(" &gt; <span>" + getSharefileFileName(sf.getType(), sf.getFileArray()[index]) + "</span>");
            }
        }
        String subpath = getSubPath(sf, index);
        if (subpath != null) {
            String[] subarr = subpath.split("/");
            int max = subarr.length - 1;
            // The sub-path starts with "/", so subarr[0] is empty and the loop starts at 1.
            // Example: "/music/rock/a.mp3" gives links ".../d0/music" and ".../d0/music/rock",
            // then the plain text "a.mp3".
            for (int i = 1; i <= max; i++) {
                if (i == max) {
                    sb.append(" &gt; <span>" + TextUtils.htmlEncode(subarr[i]) + "</span>");
                    break;
                } else {
                    String other = "";
                    for (int j = 1; j <= i; j++) {
                        other += "/" + subarr[j];
                    }
                    sb.append(" &gt; <a href='/" + sf.getId() + "/d" + index + TextUtils.htmlEncode(other) + "'>" + TextUtils.htmlEncode(subarr[i]) + "</a>");
                }
            }
        }
        sb.append("</div>");
        Log.d("getNav", "nav="+sb.toString());
        return sb.toString();
    }

    /**
     * For image and video shares the entry is a MediaStore id, so the display name comes from
     * getMediaFilename; if the lookup fails the name is "". Other entries are paths, reduced to
     * their last component.
     */
    private String getSharefileFileName(String type, String fileinfo) {
        String fileName;
        if(type.equals("image") || type.equals("video")) {
            String[] arr = getMediaFilename(type, fileinfo);
            if (arr != null && arr.length == 2) {
                fileName = arr[1];
            } else {
                fileName = "";
            }
        } else {
            fileName = FileStringUtils.getFileName(fileinfo);
        }
        return fileName;
    }

    /**
     * Gives the summary label, for example "3个图片" for an image share, or "2个文件夹 5个文件" for a file
     * share, built from the array lengths.
     */
    private String getShareFileInfo(SharedFile sf) {
        StringBuilder sb = new StringBuilder();
        String type = sf.getType();
        if(type.equals("image")) {
            sb.append(sf.getFileArray().length+"个图片");
        } else if(type.equals("video")) {
            sb.append(sf.getFileArray().length+"个视频");
        } else if(type.equals("audio")) {
            sb.append(sf.getFileArray().length+"个音乐");
        } else {
            sb.append(sf.getDirArray().length+"个文件夹 "+sf.getFileArray().length+"个文件");
        }
        return sb.toString();
    }

    /**
     * Derives the part of the request URL after "<id>/d<index>". The URL is used without a leading
     * slash, as the "/"+getUrl() links elsewhere show. Example: id 5, index 0 gives len 1+1+3 = 5,
     * and "5/d0/music" yields "/music". The result is cached in subPath, so later calls ignore
     * their arguments.
     */
    private String getSubPath(SharedFile sf, int index) {
        if (subPath != null) {
            return subPath;
        } else if (pathArray.length > 2) {
            String path = myRequest.getUrl();
            int len = ("" + sf.getId()).length() + ("" + index).length() + 3;
            subPath = path.substring(len - 1);
            try {
                // "+" is escaped first so that a literal plus in a file name stays a plus;
                // URLDecoder would otherwise turn it into a space.
                subPath = URLDecoder.decode(subPath.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e){
                Log.d("showdirlist", "e="+e.getMessage());
            }
            return subPath;
        } else {
            return null;
        }
    }

    /**
     * Must run before any response is built. The title is loaded first because initHtmlContent
     * substitutes it for "#{title}" in top.html.
     */
    public static void initData(Context context) {
        initAppTitle(context);
        initHtmlContent(context);
    }
    private static void initHtmlContent(Context context) {
        topHtml = getAssetContent(context, "top.html");
        topHtml = topHtml.replaceAll("#\\{title\\}", appTitle);
        bottomHtml = getAssetContent(context, "bottom.html");
    }

    private static void initAppTitle(Context context) {
        appTitle = context.getResources().getString(R.string.app_name);
    }
}
