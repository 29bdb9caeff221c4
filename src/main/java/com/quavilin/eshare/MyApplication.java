/*
 * Static helpers shared by the activities: an upload flag, boolean settings kept in a private
 * SharedPreferences file, the Wi-Fi IPv4 address and the status bar colour. Every method takes the
 * context it needs, so no instance state is kept.
 */
package com.quavilin.eshare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class MyApplication extends Application {

    public static final String APP_NAME="eshare";
    public static final String APP_VERSION="1.1";
    public static final String KEY_CAN_UPLOAD="can_upload";

    /**
     * Plain static field; MainActivity's switch sets it and its onDestroy clears it.
     */
    public static boolean canUpload = false;//是否允许上传
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("app oncreate","start");


        Log.d("app oncreate","end");


    }
    /**
     * commit writes synchronously before returning.
     */
    public static void setBoolean(Context context,String key, boolean value) {
        SharedPreferences sp = getSettingsSharedPreferences(context);
        sp.edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBoolean(Context context,String key) {
        SharedPreferences sp = getSettingsSharedPreferences(context);
        return sp.getBoolean(key, false);
    }

    public static SharedPreferences getSettingsSharedPreferences(Context context) {
        return context.getSharedPreferences("shezhi", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when Wi-Fi is disabled, which callers treat as having no address.
     */
    public static String getWifiIP(Application application){
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled()){
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }
    /**
     * The int keeps the first octet in its lowest byte, so bytes are read from low to high; for
     * example, 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }
    /**
     * Below Lollipop nothing is changed.
     */
    public static void initStatusBarColor(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = a.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color= a.getResources().getColor(R.color.statusBarColor);
            window.setStatusBarColor(color);
        }
    }
}
