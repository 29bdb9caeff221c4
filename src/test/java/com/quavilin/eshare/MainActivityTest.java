package com.quavilin.eshare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilin.eshare.choosefile.ChooseFileActivity;
import com.quavilin.eshare.dao.ShareFileDao;
import com.quavilin.eshare.dao.SharedFile;
import com.quavilin.stubs.MediaStoreProvider;
import com.quavilin.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends EshareTestBase {

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private ListView listView() {
        ListView listView = main.get().findViewById(R.id.listView);
        ((ShadowListView) shadowOf(listView)).populateItems();
        return listView;
    }

    private static SharedFile share(String type, String dirs, String files, boolean open) {
        SharedFile sf = new SharedFile();
        sf.setTitle("t");
        sf.setType(type);
        sf.setDirs(dirs);
        sf.setFiles(files);
        sf.setOpen(open);
        ShareFileDao.addSharedFile(sf);
        return sf;
    }

    @Test
    public void openShowsAddressAndHelpAndServesTheIndex() throws Exception {
        MainActivity activity = launchMain();
        String host = text(R.id.hostTextView);
        assertTrue(host, host.matches("http://127\\.0\\.0\\.1(:\\d+)?"));
        assertTrue(text(R.id.helpTextView).contains(host));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstLayout).getVisibility());
        assertEquals(0, listView().getCount());
        assertTrue(get("/").contains("<title>e分享</title>"));
    }

    @Test
    public void withoutWifiShowsTheErrorAndStartsNoServer() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        launchMain();
        String error = app.getString(R.string.error_get_IP);
        assertEquals(error, text(R.id.errorTextView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(error, shadowOf(dialog).getMessage().toString());
        assertEquals("", text(R.id.hostTextView));
        assertTrue(text(R.id.helpTextView).contains("#{host}"));
    }

    @Test
    public void addShareAsksForStorageThenStoresTheChoice() {
        MainActivity activity = launchMain();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.addButton).performClick();
        String[] storagePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(storagePermission, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // refused: nothing opens; granted: the chooser opens
        activity.onRequestPermissionsResult(request.requestCode, storagePermission, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, storagePermission, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(ChooseFileActivity.class.getName(), chooser.getComponent().getClassName());

        Intent result = new Intent().putExtra("type", "file").putExtra("dirs", "/sdcard/Music").putExtra("files", "");
        shadow.receiveResult(chooser, Activity.RESULT_OK, result);
        List<SharedFile> list = ShareFileDao.getSharedFileList();
        assertEquals(1, list.size());
        assertTrue(list.get(0).isOpen());
        assertArrayEquals(new String[]{"/sdcard/Music"}, list.get(0).getDirArray());
        assertEquals(1, listView().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.firstLayout).getVisibility());

        // once granted, the add button opens the chooser at once
        activity.findViewById(R.id.addButton).performClick();
        assertEquals(ChooseFileActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsPreviewSummariseAndSaveTheirSwitch() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            File png = image(new File(storage, "DCIM/p" + i + ".png"), 40, 30, 0xFF00AA00);
            ids.append(i == 0 ? "" : "|").append(MediaStoreProvider.scan(app.getContentResolver(), png, null, new File(storage, ".t")));
        }
        share("image", "", ids.toString(), true);
        share("file", "", "/sdcard/a.txt|/sdcard/b.txt", true);
        share("file", "/sdcard/Music", "/sdcard/a.txt|/sdcard/b.txt", true);
        launchMain();
        ListView listView = listView();
        // newest first
        View both = listView.getChildAt(0), filesOnly = listView.getChildAt(1), images = listView.getChildAt(2);
        assertEquals("1个文件夹 2个文件", ((TextView) both.findViewById(R.id.outlineText)).getText().toString());
        assertEquals("0个文件夹 2个文件", ((TextView) filesOnly.findViewById(R.id.outlineText)).getText().toString());
        assertEquals("3个图片", ((TextView) images.findViewById(R.id.outlineText)).getText().toString());
        // thumbnails make one row of 64dp; names make a row of at least the 48dp logo for folders
        // and one for files, with no folder row when there is no folder
        assertEquals(Utils.dp2px(app, 64), images.findViewById(R.id.previewView).getMeasuredHeight());
        int filesHeight = filesOnly.findViewById(R.id.previewView).getMeasuredHeight();
        assertTrue(filesHeight >= Utils.dp2px(app, 48));
        assertTrue(both.findViewById(R.id.previewView).getMeasuredHeight() >= filesHeight + Utils.dp2px(app, 48 + 2));

        SwitchButton turn = filesOnly.findViewById(R.id.turnButton);
        assertTrue(turn.isChecked());
        turn.performClick();
        assertFalse(ShareFileDao.getSharedFile((int) filesOnly.getTag()).isOpen());
        assertTrue(ShareFileDao.getSharedFile((int) both.getTag()).isOpen());

        // once the first row is deleted, the list may hand a row back for the same share at its
        // new position: its switch then saves that share
        int imagesId = (int) images.getTag();
        listView.getOnItemLongClickListener().onItemLongClick(listView, both, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        listView.getAdapter().getView(1, images, listView);
        ((SwitchButton) images.findViewById(R.id.turnButton)).performClick();
        assertFalse(ShareFileDao.getSharedFile(imagesId).isOpen());
        assertFalse(ShareFileDao.getSharedFile((int) filesOnly.getTag()).isOpen());
    }

    @Test
    public void longPressDeletesAfterConfirming() {
        share("file", "/sdcard/Music", "", true);
        MainActivity activity = launchMain();
        ListView listView = listView();
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, ShareFileDao.getSharedFileList().size());

        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ShareFileDao.getSharedFileList().size());
        assertEquals(0, listView.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstLayout).getVisibility());
    }

    @Test
    public void openAllOpensEveryShareOrSaysThereIsNone() {
        MainActivity activity = launchMain();
        View help = activity.findViewById(R.id.helpButton);
        ViewGroup row = (ViewGroup) help.getParent();
        View openAll = row.getChildAt(row.indexOfChild(help) - 1);
        openAll.performClick();
        assertEquals("您还没有添加分享", ShadowToast.getTextOfLatestToast());

        share("audio", "", "/sdcard/a.mp3", false);
        share("file", "/sdcard/Music", "", false);
        activity.refreshShareListView();
        openAll.performClick();
        for (SharedFile sf : ShareFileDao.getSharedFileList()) {
            assertTrue(sf.isOpen());
        }
        ListView listView = listView();
        assertTrue(((SwitchButton) listView.getChildAt(0).findViewById(R.id.turnButton)).isChecked());
        assertTrue(((SwitchButton) listView.getChildAt(1).findViewById(R.id.turnButton)).isChecked());
    }

    @Test
    public void uploadSwitchAllowsUploadsUntilTheAppIsLeft() throws Exception {
        MainActivity activity = launchMain();
        activity.findViewById(R.id.uploadSwitchButton).performClick();
        assertTrue(MyApplication.canUpload);
        assertTrue(get("/upload").contains("/upload_handle"));
        String host = text(R.id.hostTextView);
        int port = host.lastIndexOf(':') > 5 ? Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)) : 80;

        main.pause().stop().destroy();
        main = null;
        assertFalse(MyApplication.canUpload);
        // the listener goes once its accept thread has woken from the close
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (ConnectException closed) {
                return true;
            }
        });
    }

    @Test
    public void helpOpensTheBundledHelpPage() throws Exception {
        MainActivity activity = launchMain();
        activity.findViewById(R.id.helpButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("使用帮助", web.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(com.quavilin.util.FileStringUtils.getInputStreamContent(app.getAssets().open("help.html")).contains("quavilin/eshare"));
    }
}
