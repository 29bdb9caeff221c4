/*
 * Serves one accepted client connection. handle parses the request from the socket's input and
 * lets MyResponse write the page to its output; close then shuts both directions and closes the
 * socket. HandleSocketTask makes these two calls in that order on a background thread.
 * IOExceptions are printed or logged, not rethrown.
 */
package com.quavilin.eshare.handle;

import android.content.Context;
import android.util.Log;

import com.quavilin.util.FileStringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class HandleSocket {
    private Context context;
    private Socket socket;
    private MyRequest myRequest;
    private MyResponse myResponse;
    public static String htmlContent;
    private OutputStream os;

    public HandleSocket(Context context, Socket socket) {
        this.context = context;
        this.socket = socket;
    }

    public void handle() {

        try {
            // A read that waits longer than 20 seconds fails with a SocketTimeoutException instead
            // of blocking the task.
            socket.setSoTimeout(20000);
            myRequest = new MyRequest(socket.getInputStream());
            myRequest.initRequest();
            myResponse = new MyResponse(context, socket.getOutputStream(), myRequest);
            myResponse.showPage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            Log.d("close","socket="+socket+" className="+socket.getClass().getName());
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
            Log.d("handlesocket", "close  shutdownInput");
        } catch (IOException e) {
            Log.d("handlesocket close", e.getMessage());
        }
   }

    /**
     * Builds an anchor to /id/fN, where N is the file's position, labelled with
     * FileStringUtils.getFileName of the path; id 3 and index 0 give the href /3/f0.
     */
    private String getFileLink(int id, int index, String file) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"/" + id + "/f" + index + "\">")
                .append(FileStringUtils.getFileName(file))
                .append("</a>");
        return sb.toString();
    }

    /**
     * Same as getFileLink but with a d before the index, so id 3 and index 2 give the href /3/d2.
     */
    private String getDirLink(int id, int index, String dir) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"/" + id + "/d" + index + "\">")
                .append(FileStringUtils.getFileName(dir))
                .append("</a>");
        return sb.toString();
    }

}
