/*
 * Parses an HTTP request read from a socket stream. initRequest consumes the request line and
 * header lines, splits a GET query string into parameters, and leaves the stream positioned at the
 * body. Body handling is left to the caller, which can read multipart part headers with
 * parseBodyHeader and then pull the remaining bytes through getInputStream, while getInPosition
 * reports how many bytes have been consumed. Header names are stored lower-cased, so lookups
 * ignore case.
 */
package com.quavilin.eshare.handle;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MyRequest {

    /**
     * Line reads and raw body reads share this one buffered stream, so bytes buffered while
     * reading headers are still delivered to the body reader.
     */
    private ReaderStream in;
    private String method;
    private String paramString;
    private Map<String, String> paramMap;
    private Map<String, String> headerMap = new HashMap<>();
    /**
     * Stays null until parseBodyHeader runs, so getBodyHeader must not be called before it.
     */
    private Map<String, String> bodyHeaderMap;
    private String url;
    private String[] pathArray;

    public MyRequest(InputStream in) {
        this.in = new ReaderStream(in);
    }

    public void initRequest() {
        handleInputStream();
    }

    public String[] getPathArray() {
        return pathArray;
    }

    public String getUrl() {
        return url;
    }

    public String getParameter(String key) {
        return paramMap != null ? paramMap.get(key) : null;
    }

    /**
     * Returns null when the parameter is missing or not a valid integer, because parseInt throws
     * for both and the exception is swallowed.
     */
    public Integer getIntegerParameter(String key) {
        String value = getParameter(key);
        Integer v = null;
        try {
            v = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return v;
    }

    public String getMethod() {
        return method;
    }

    public InputStream getInputStream() {
        return in;
    }

    public String getHeader(String name) {
        return headerMap.get(name.toLowerCase());
    }

    public String getBodyHeader(String name) {
        return bodyHeaderMap.get(name.toLowerCase());
    }

    /**
     * Returns {begin, end}, with -1 for an absent bound: bytes=100-199 gives {100, 199}, and
     * bytes=100- gives {100, -1} because split drops the trailing empty part. A non-numeric bound
     * throws NumberFormatException to the caller.
     */
    public long[] getRange() {
        long rangeBegin = -1, rangeEnd = -1;
        String range = getHeader("Range");
        if (range != null) {
            if (range.startsWith("bytes=")) {
                range = range.substring(6);
            }
            String[] arr = range.split("-");
            // a suffix range (bytes=-N) has no start; it is ignored and the whole file is sent
            if (arr.length >= 1 && !arr[0].equals("")) {
                rangeBegin = Long.parseLong(arr[0]);
            }
            // An end is read only when a start was found.
            if (rangeBegin >= 0 && arr.length == 2 && !arr[1].equals("")) {
                rangeEnd = Long.parseLong(arr[1]);
            }
        }
        return new long[]{rangeBegin, rangeEnd};
    }

    /**
     * Counts bytes handed out by the stream, not bytes read from the socket, so buffered but
     * unread bytes are excluded.
     */
    public long getInPosition() {
        return in.getIndex();
    }

    protected String readLine() throws IOException {
        return in.readLine();
    }

    /**
     * An empty stream leaves method, url and pathArray null; an IOException is printed and leaves
     * whatever was parsed before it.
     */
    private void handleInputStream() {
        try {
            String line = in.readLine();
            if (line != null) {
                parseUrl(line);
                parseHeader();
                parseData();
                parseParams();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * GET /3/f0?x=1 HTTP/1.1 gives method GET, url 3/f0, paramString x=1 and pathArray {3, f0}; a
     * bare / leaves url empty and pathArray null.
     */
    private void parseUrl(String line) {
        if (line.equals("")) {
            return;
        }

        int pos1 = line.indexOf(" ");
        int pos2 = line.indexOf(" HTTP");
        // A line without a space or without " HTTP" is ignored and method stays null.
        if (pos1 < 0 || pos2 < 0) {
            return;
        }

        method = line.substring(0, pos1);
        url = line.substring(pos1 + 1, pos2).trim();

        // Only GET splits off the query string; for other methods any ?... stays part of url.
        if (method.equals("GET")) {
            int qmPos = url.indexOf("?");
            if (qmPos != -1) {
                paramString = url.substring(qmPos + 1);
                url = url.substring(0, qmPos);
            }
        }

        // Only one leading and one trailing slash are removed.
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.equals("")) {
            pathArray = url.split("/");
        }
        Log.d("parseUrl", "url=[" + url + "]" + " pathArray=" + pathArray);
    }

    /**
     * Stops at the blank line that ends the headers or at end of stream; a repeated header name
     * keeps its last value.
     */
    protected void parseHeader() throws IOException {
        String line;
        while (true) {
            line = in.readLine();
            if (line == null || line.equals("")) {
                break;
            }
            parseHeaderLine(line);
        }
    }

    private void parseHeaderLine(String line) {

        int pos = line.indexOf(":");
        // pos > 0 also skips lines that start with a colon.
        if (pos > 0) {
            String name = line.substring(0, pos).trim().toLowerCase();
            String value = line.substring(pos + 1).trim();
            headerMap.put(name, value);
            Log.d("parseHeader", name + ":" + value);
        }
    }

    /**
     * Starts a fresh map and reads up to the next blank line; the boundary delimiter line has no
     * colon, so it is consumed but not stored.
     */
    protected void parseBodyHeader() throws IOException {
        bodyHeaderMap = new HashMap<>();
        String line;
        while (true) {
            line = in.readLine();
            if (line == null || line.equals("")) {
                break;
            }
            parseBodyHeaderLine(line);
        }
    }

    private void parseBodyHeaderLine(String line) {

        int pos = line.indexOf(":");
        if (pos > 0) {
            String name = line.substring(0, pos).trim().toLowerCase();
            String value = line.substring(pos + 1).trim();
            bodyHeaderMap.put(name, value);
            Log.d("parseBodyHeader", name + ":" + value);
        }
    }

    private void parseData() {
        return;
    }

    /**
     * Values are not URL-decoded; a=1&b&c=x=y gives a=1, b="" and c=x=y, splitting only at the
     * first equals sign, and a repeated key keeps its last value.
     */
    private void parseParams() {
        if (paramString == null || "".equals(paramString)) {
            return;
        }
        paramMap = new HashMap<>();
        String[] pArary = paramString.split("&");
        for (String s : pArary) {
            String key, value;
            int equalPos = s.indexOf("=");
            if (equalPos != -1) {
                key = s.substring(0, equalPos);
                value = s.substring(equalPos + 1);
            } else {
                key = s;
                value = "";
            }
            Log.d("osrse", "key=" + key + " valye=" + value);
            paramMap.put(key, value);
        }
    }
}
