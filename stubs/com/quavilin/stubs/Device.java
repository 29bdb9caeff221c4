/*
 * The start: a stand-in for the Android device that hosts eShare, run under Robolectric. It does
 * the host's part only: gives the device the Wi-Fi address 127.0.0.1, mounts external storage (the
 * folder named by -Deshare.storage, else Robolectric's own), ages the app's last version check by
 * -Deshare.lastCheckDaysAgo days when given, registers the media store stand-in
 * and the thumbnailer's stub bitmap, scans the storage's media into it, launches MainActivity the
 * way Android does, prints the address that the screen shows and then keeps the main looper
 * running until the process is stopped (Ctrl-C). The tests use its setup methods too.
 */
package com.quavilin.stubs;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quavilin.eshare.MainActivity;
import com.quavilin.eshare.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            String storage = System.getProperty("eshare.storage");
            if (storage != null) {
                ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
            }
            String daysAgo = System.getProperty("eshare.lastCheckDaysAgo");
            if (daysAgo != null) {
                long time = System.currentTimeMillis() - Long.parseLong(daysAgo) * 24 * 60 * 60 * 1000;
                app.getSharedPreferences("updateinfo", 0).edit().putLong("checkversiontime", time).commit();
            }
            connectWifi(app);
            Bitmap thumb = installMediaStore();
            scanStorage(app, Environment.getExternalStorageDirectory(), thumb);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView host = activity.findViewById(R.id.hostTextView);
            TextView error = activity.findViewById(R.id.errorTextView);
            System.out.println("eShare: " + host.getText() + error.getText());
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    /**
     * Wi-Fi on, with the IPv4 address 127.0.0.1.
     */
    public static void connectWifi(Context context) throws IOException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(info);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Mounts external storage, registers the media store stand-in and gives the thumbnailer its
     * bitmap, which it also returns.
     */
    public static Bitmap installMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Bitmap thumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(0xFF7F8C8D);
        ShadowMediaStore.setStubBitmapForThumbnails(thumb);
        return thumb;
    }

    /**
     * The media scanner: every visible file below dir, thumbnails kept in DCIM/.thumbnails.
     */
    private static void scanStorage(Context context, File dir, Bitmap videoThumb) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                scanStorage(context, file, videoThumb);
            } else {
                File thumbDir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
                MediaStoreProvider.scan(context.getContentResolver(), file, videoThumb, thumbDir);
            }
        }
    }
}
