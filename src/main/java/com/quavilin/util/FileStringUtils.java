/*
 * Static helpers for file names and contents: splitting a name into base and lower-cased
 * extension, keeping only the part after the last '/', reading a file or stream into one string
 * with lines joined by "\n", and formatting byte sizes and millisecond times for display.
 */
package com.quavilin.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileStringUtils {
    /**
     * 获得文件扩展名
     * 
     * @param filename
     * @return
     */
    public static String getFileExt(String filename) {
        // Uses the last dot, so "archive.tar.GZ" gives "gz" and a name with no dot gives "".
        int pos = filename.lastIndexOf(".");
        return pos >= 0 ? filename.substring(pos + 1).toLowerCase() : "";
    }

    /**
     * 获得文件名前缀和扩展名
     * 
     * @param filename
     * @return
     */
    public static String[] getFilePreExt(String filename) {
        // For example "Photo.JPG" gives {"Photo", "jpg"}; with no dot the whole name is the prefix
        // and the extension is "".
        int pos = filename.lastIndexOf(".");
        String ext = "";
        String pre = filename;
        if (pos >= 0) {
            ext = filename.substring(pos + 1).toLowerCase();
            pre = filename.substring(0, pos);
        }
        return new String[] {pre, ext};
    }

    /**
     * 获得文件名
     * 
     * @param abFilename
     * @return
     */
    public static String getFileName(String abFilename) {
        int pos = abFilename.lastIndexOf("/");
        if (pos != -1) {
            return abFilename.substring(pos + 1);
        } else {
            return abFilename;
        }
    }

    /**
     * 获取字符文件内容
     * 
     * @param filename
     * @return
     */
    public static String getFileContent(String filename) {
        InputStream in;
        try {
            in = new FileInputStream(filename);
            // Returns null only when the file cannot be opened; getInputStreamContent closes the
            // stream.
            return getInputStreamContent(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads with the platform default charset and rejoins lines with "\n", so "\r\n" endings
     * become "\n" and a trailing newline is dropped. A read error ends the loop as if at end of
     * stream, returning what was read so far. The finally block closes the reader and with it the
     * given stream.
     */
    public static String getInputStreamContent(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            boolean isFirst = true;
            while (true) {
                String str = null;
                try {
                    str = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (str == null) {
                    break;
                }
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("\n");
                }
                sb.append(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获得文件大小
     * 
     * @param size
     * @return
     */
    public static String fileLength(long size) {
        StringBuilder result = new StringBuilder();
        float len = 0;

        float count = 0;
        String ext = "";
        // size / 1024 / 1024 is integer division, so the remainder is dropped before the float
        // step. A unit is used only above 0.1: 209,715,200 bytes gives 200 / 1024.0 = 0.195, shown
        // as "0.2G"; 5,000,000 bytes gives 4882 / 1024.0, shown as "4.77M"; 50,000 bytes falls
        // through to "48.83K". The number format follows the default locale.
        count = size / 1024 / 1024 / 1024.0F;
        if (count > 0.1) {
            len = count;
            ext = "G";
        }
        if (len == 0) {
            count = size / 1024 / 1024.0F;
            if (count > 0.1) {
                len = count;
                ext = "M";
            }
        }
        if (len == 0) {
            count = (float) size / 1024;
            len = count;
            ext = "K";
        }
        NumberFormat fm = NumberFormat.getNumberInstance();
        fm.setMaximumFractionDigits(2);
        return fm.format(len) + ext;
    }


    /**
     * 时间转换
     * 
     * @param time 毫秒
     * @return
     */
    public static String timeToString(long time) {
        // Formats in the default time zone, with '-' rather than ':' between hours and minutes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm");
        Date date = new Date(time);
        return formatter.format(date);
    }

}
