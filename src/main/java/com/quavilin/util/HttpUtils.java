/*
 * Fetches URLs with a plain GET through HttpURLConnection and returns the body as a raw stream, as
 * text or as a decoded Bitmap; loadWeb and loadImage both build on loadWebStream and handle its
 * null result.
 */
package com.quavilin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 网络加载工具类
 */
public class HttpUtils {

    /**
     * 加载网络
     * 
     * @param weburl
     * @return
     */
    public static InputStream loadWebStream(String weburl) {
        // Allows 5 seconds to connect and 6 seconds per read. Returns null on a malformed URL or
        // any IOException, which includes HTTP error statuses; the caller must close the returned
        // stream.
        HttpURLConnection urlConnection = null;
        URL url;
        try {
            url = new URL(weburl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(6000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            return urlConnection.getInputStream();
        } catch (MalformedURLException e) {
            System.out.println("---mfe=" + e.getMessage());
        } catch (IOException e) {
            System.out.println("---ioe=" + e.getMessage() + " " + weburl);
        }
        return null;
    }

    /**
     * 获取网站信息
     * 
     * @param weburl
     * @return
     */
    public static String loadWeb(String weburl) {
        // Returns an empty string, not null, when the request fails; lines are rejoined with "\n"
        // and the reader closes the stream.
        StringBuilder sb = new StringBuilder();
        InputStream is = loadWebStream(weburl);
        if (is != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String str = null;
                boolean isFirst = true;
                while ((str = reader.readLine()) != null) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append("\n");
                    }
                    sb.append(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static Bitmap loadImage(String weburl) {
        InputStream is = loadWebStream(weburl);
        if (is != null) {
            // decodeStream returns null when the body is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
            }
            return bitmap;
        }
        return null;
    }
}
