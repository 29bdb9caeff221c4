package com.quavilin.eshare;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quavilin.eshare.dao.SqlHelper;
import com.quavilin.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device as the start gives it (Wi-Fi address, media store, storage), a fresh database, and
 * helpers to launch MainActivity and talk to its HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EshareTestBase {
    protected Application app;
    protected File storage;
    /** The thumbnailer's stub bitmap. */
    protected Bitmap thumb;
    protected ActivityController<MainActivity> main;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the helper is a static singleton: each test starts from its own empty database
        Field helper = SqlHelper.class.getDeclaredField("sqlHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        SqlHelper.initSqlHelper(app);
        MyApplication.canUpload = false;
        Device.connectWifi(app);
        thumb = Device.installMediaStore();
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDownMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    protected MainActivity launchMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Sends a raw request to the server whose address the screen shows; returns the whole answer. */
    protected byte[] send(String request, byte[] body) throws Exception {
        String host = ((TextView) main.get().findViewById(R.id.hostTextView)).getText().toString();
        int colon = host.lastIndexOf(':');
        int port = colon > 5 ? Integer.parseInt(host.substring(colon + 1)) : 80;
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(15000);
            OutputStream os = socket.getOutputStream();
            os.write(request.getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                os.write(body);
            }
            os.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    protected String get(String path, String... headers) throws Exception {
        String request = "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + String.join("", headers) + "\r\n";
        return new String(send(request, null), StandardCharsets.UTF_8);
    }

    protected static File image(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static File file(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
