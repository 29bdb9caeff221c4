/*
 * Checks a web service for a newer app version at most once every five days and, when one is
 * offered, shows an update dialog. startCheckVersion moves the work to a background thread.
 * checkVersion keeps a launch count and the last check time in the "updateinfo" preferences,
 * builds a query with device details and the MAC string from getLocalMac, encrypts it with DES,
 * fetches it through HttpUtils.loadWeb and parses the JSON reply. The dialog is posted back to the
 * UI thread, and its button passes the returned url to gotoUpdate.
 */
package com.quavilin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quavilin.security.DES;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新
 */
public class CheckVersionUtils {

    /**
     * Runs the check on a new thread because it makes a blocking HTTP request, which Android does
     * not allow on the main thread; the call returns at once.
     */
    public static void startCheckVersion(final Activity activity, final String appName,
            final String appVersion) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                checkVersion(activity, appName, appVersion);
            }
        }).start();
    }

    private static void checkVersion(final Activity activity, final String appName,
            final String appVersion) {
        String keytime = "checkversiontime";
        String keycount = "opencount";
        String password = "CHANGEME";


        SharedPreferences sp = activity.getSharedPreferences("updateinfo", Context.MODE_PRIVATE);
        // count includes this launch: it is read, incremented and then either stored or sent.
        int count = sp.getInt(keycount, 0);
        count++;
        long cvtime = sp.getLong(keytime, 0);

        Log.d("checkVersion", "cvtime=" + cvtime + " count=" + count);
        // A stored time of 0 means no check has been recorded yet, so the first launch only
        // records the time and a count of 1 and sends no request.
        if (cvtime == 0) {
            sp.edit().putLong(keytime, System.currentTimeMillis()).commit();
            sp.edit().putInt(keycount, count).commit();
        } else {
            long now = System.currentTimeMillis();
            long elapsed = now - cvtime;
            Log.d("checkVersion", "elapsed=" + elapsed);
            // 5 * 24 * 60 * 60 * 1000 is 432,000,000 ms, which fits in an int. Within five days
            // only the count is stored; a negative elapsed value, as when the clock was set back,
            // falls through to a new check.
            if (elapsed < 5 * 24 * 60 * 60 * 1000 && elapsed >= 0) {
                sp.edit().putInt(keycount, count).commit();
            } else {
                // Restarts the window before the request, so a failed reply still waits another
                // five days. For example, launches 1 to 6 inside the window store counts 1 to 6,
                // and a seventh launch after it sends count=7 and stores 0.
                sp.edit().putLong(keytime, now).commit();
                sp.edit().putInt(keycount, 0).commit();
                // 超过5天提醒
                String params = "osVersion=" + android.os.Build.VERSION.RELEASE + "&mobile="
                        + android.os.Build.MODEL + "&mac=" + getLocalMac() + "&v=" + appVersion
                        + "&name=" + appName + "&count=" + count + "&os=1";
                // The query is encrypted with the key in password and then URL-encoded so it can
                // travel as the data parameter.
                params = DES.encrypt(params, password);
                try {
                    params = URLEncoder.encode(params, "UTF-8");
                } catch (Exception e) {

                }

                String checkurl = "https://www.appvendor.example/app/checkversion?data=" + params;
                String content = HttpUtils.loadWeb(checkurl);
                // loadWeb returns an empty string on failure; only a reply starting with '{' is
                // parsed as JSON.
                if (content != null && !content.isEmpty() && content.charAt(0) == '{') {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        final String version = jsonObject.optString("v");
                        if (!version.equals("")) {
                            final boolean must = jsonObject.optInt("must") == 1;
                            if (must) {
                                // For a forced update the stored time becomes 1, so on the next
                                // launch elapsed is far above five days and the check runs again.
                                sp.edit().putLong(keytime, 1).commit();
                            }
                            final String url = jsonObject.optString("url");
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showNewVersion(activity, version, must, url);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }
    }



    /**
     * Returns the hardware address, as colon-separated hex, of the first interface holding a
     * non-loopback, non-link-local IPv4 address, or an empty string when none is found or any step
     * throws.
     */
    private static String getLocalMac() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()
                            && inetAddress instanceof Inet4Address) {
                        byte[] macArray = intf.getHardwareAddress();

                        Log.d("getLocalMac", "mac=" + byteToHexString(macArray));

                        return byteToHexString(macArray);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("getLocalIpAddress", e.toString());
        }
        return "";
    }

    /**
     * 显示新版本
     */
    public static void showNewVersion(final Context context, final String version,
            final boolean must, final String url) {
        // When must is true no cancel button is added, leaving only the button that opens url.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件更新").setMessage("有新版本" + version + "可以更新！")
                .setPositiveButton("查看更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoUpdate(context, url);
                    }
                });
        if (!must) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (must) {
                        gotoUpdate(context, url);
                    }
                }
            });

        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void gotoUpdate(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);

        context.startActivity(intent);
    }

    // 字节数组转换成为16进制字符串
    private static String byteToHexString(byte[] bytes) {
        // Writes each byte as two lowercase hex digits joined by colons, three chars per byte at
        // most; the & 0xFF turns a signed byte such as -1 into 255, so {0x0A, (byte) 0xFF} gives
        // "0a:ff".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // 转换成无符号的字符
            int intb = bytes[i] & 0xFF;
            // 小于0F的数需要在前面补0
            String str = Integer.toHexString(intb);
            if (str.length() == 1) {
                sb.append("0").append(str);
            } else {
                sb.append(str);
            }
            if (i < bytes.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

}
