package com.quavilin.eshare.choosefile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavilin.eshare.EshareTestBase;
import com.quavilin.eshare.R;
import com.quavilin.eshare.TitlePanel;
import com.quavilin.stubs.MediaStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseFileActivityTest extends EshareTestBase {
    private ChooseFileActivity activity;

    private ChooseFileActivity launchChooser() {
        activity = Robolectric.buildActivity(ChooseFileActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The page shown now: the last visible child of groupParent. */
    private View page() {
        ViewGroup parent = activity.findViewById(R.id.groupParent);
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    private <T extends AbsListView> T list(int id) {
        View page = page();
        T list = page.getId() == id ? (T) page : (T) page.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private void tap(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    private List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    private void check(AbsListView list, int position) {
        ((CheckBox) list.getChildAt(position).findViewById(R.id.checkBox)).performClick();
    }

    private void pressTitleBack() {
        TitlePanel titlePanel = activity.findViewById(R.id.titlePanel);
        titlePanel.getChildAt(0).performClick();
        idle();
    }

    private Intent ok() {
        page().findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private long scan(File file) throws Exception {
        return MediaStoreProvider.scan(app.getContentResolver(), file, thumb, new File(storage, "DCIM/.thumbnails"));
    }

    /** Waits for the loader's folders, then picks one from the spinner's popup. */
    private void pickFolder(int position, String label) throws Exception {
        TextView text = page().findViewById(R.id.textTextView);
        ((View) text.getParent()).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView dirs = (ListView) popup.getContentView();
        dirs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        dirs.layout(0, 0, 480, 2000);
        dirs.performItemClick(dirs.getChildAt(position), position, 0);
        assertFalse(popup.isShowing());
        assertEquals(label, text.getText().toString());
    }

    @Test
    public void typePageOpensEachKindAndBackStepsOutToIt() {
        launchChooser();
        ListView types = list(R.id.listView);
        assertEquals(4, types.getCount());
        assertEquals("[图片, 视频, 音乐, 文件]", titles(types).toString());
        tap(types, 0);
        assertTrue(page().findViewById(R.id.gridView) != null);
        pressTitleBack();
        tap(list(R.id.listView), 2);
        assertTrue(page().findViewById(R.id.dirsSpinner) != null && page().findViewById(R.id.gridView) == null);
        activity.onBackPressed();
        idle();
        assertEquals(4, list(R.id.listView).getCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceledAndOkWithNothingStays() {
        // storage that cannot be listed shows an empty page
        assertTrue(storage.delete());
        launchChooser();
        tap(list(R.id.listView), 3);
        assertEquals(0, list(R.id.listView).getCount());
        page().findViewById(R.id.okButton).performClick();
        assertEquals("您没有选中任何文件或文件夹", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        page().findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagePageFiltersByFolderPreviewsAndReturnsIds() throws Exception {
        long a = scan(image(new File(storage, "DCIM/a.png"), 60, 40, 0xFFFF0000));
        long b = scan(image(new File(storage, "DCIM/b.png"), 30, 20, 0xFF00FF00));
        long c = scan(image(new File(storage, "Pictures/c.png"), 20, 20, 0xFF0000FF));
        launchChooser();
        tap(list(R.id.listView), 0);
        await(() -> "全部".equals(((TextView) page().findViewById(R.id.textTextView)).getText().toString()));
        final android.widget.GridView grid = list(R.id.gridView);
        assertEquals(3, grid.getCount());
        // newest first; the spinner lists 全部, then each folder with its count
        pickFolder(2, "DCIM");
        ListView dirs = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("[全部, Pictures(1), DCIM(2)]", titles(dirs).toString());
        final android.widget.GridView dcim = list(R.id.gridView);
        assertEquals(2, dcim.getCount());

        final ImageView first = dcim.getChildAt(0).findViewById(R.id.thumbnailImageView);
        await(() -> ((BitmapDrawable) first.getDrawable()).getBitmap() != null);
        assertEquals(thumb, ((BitmapDrawable) first.getDrawable()).getBitmap());
        first.performClick();
        ImageView preview = page().findViewById(R.id.previewImageView);
        assertEquals(30, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // a double tap shows the picture at its own size
        long t = SystemClock.uptimeMillis();
        for (int at : new int[]{0, 50, 150, 200}) {
            int action = at % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            preview.dispatchTouchEvent(MotionEvent.obtain(t + at - at % 100, t + at, action, 5, 5, 0));
        }
        assertEquals(30, preview.getLayoutParams().width);
        assertEquals(20, preview.getLayoutParams().height);
        pressTitleBack();
        assertNull(page().findViewById(R.id.previewImageView));

        check(list(R.id.gridView), 1);
        Intent result = ok();
        assertEquals("image", result.getStringExtra("type"));
        assertEquals("" + a, result.getStringExtra("files"));
        assertEquals("", result.getStringExtra("dirs"));
    }

    @Test
    public void videoPageShowsThumbnailsWithoutPreviewAndReturnsIds() throws Exception {
        long v1 = scan(file(new File(storage, "Movies/v1.mp4"), "one"));
        long v2 = scan(file(new File(storage, "Movies/v2.mp4"), "two"));
        launchChooser();
        tap(list(R.id.listView), 1);
        final android.widget.GridView grid = list(R.id.gridView);
        assertEquals(2, grid.getCount());
        final ImageView first = grid.getChildAt(0).findViewById(R.id.thumbnailImageView);
        await(() -> ((BitmapDrawable) first.getDrawable()).getBitmap() != null);
        assertFalse(first.hasOnClickListeners());
        check(grid, 0);
        check(grid, 1);
        Intent result = ok();
        assertEquals("video", result.getStringExtra("type"));
        assertEquals(v2 + "|" + v1, result.getStringExtra("files"));
    }

    @Test
    public void musicPageListsNamesAndSizesAndReturnsPaths() throws Exception {
        File song = file(new File(storage, "Music/song.mp3"), new String(new char[2048]).replace('\0', 'x'));
        scan(song);
        scan(file(new File(storage, "Ring/ring.mp3"), "r"));
        launchChooser();
        tap(list(R.id.listView), 2);
        ListView songs = list(R.id.listView);
        assertEquals("[ring.mp3, song.mp3]", titles(songs).toString());
        assertEquals("2K", ((TextView) songs.getChildAt(1).findViewById(R.id.infoTextView)).getText().toString());
        await(() -> "全部".equals(((TextView) page().findViewById(R.id.textTextView)).getText().toString()));
        pickFolder(2, "Music");
        songs = list(R.id.listView);
        assertEquals("[song.mp3]", titles(songs).toString());
        check(songs, 0);
        Intent result = ok();
        assertEquals("audio", result.getStringExtra("type"));
        assertEquals(song.getAbsolutePath(), result.getStringExtra("files"));
    }

    @Test
    public void filePageBrowsesFoldersAndReturnsDirsAndFiles() throws Exception {
        file(new File(storage, "Docs/readme.txt"), "r");
        new File(storage, "Music").mkdirs();
        File notes = file(new File(storage, "b.txt"), "b");
        file(new File(storage, ".hidden"), "h");
        launchChooser();
        tap(list(R.id.listView), 3);
        assertEquals("[Docs, Music, b.txt]", titles(list(R.id.listView)).toString());
        tap(list(R.id.listView), 0);
        assertEquals("[readme.txt]", titles(list(R.id.listView)).toString());
        pressTitleBack();
        ListView files = list(R.id.listView);
        assertEquals("[Docs, Music, b.txt]", titles(files).toString());
        check(files, 1);
        check(files, 2);
        Intent result = ok();
        assertEquals("file", result.getStringExtra("type"));
        assertEquals(new File(storage, "Music").getAbsolutePath(), result.getStringExtra("dirs"));
        assertEquals(notes.getAbsolutePath(), result.getStringExtra("files"));
    }

    @Test
    public void filesThatAreAllImagesComeBackAsImageIds() throws Exception {
        long a = scan(image(new File(storage, "Pics/a.jpg"), 10, 10, 0xFFFF0000));
        long b = scan(image(new File(storage, "Pics/b.jpg"), 10, 10, 0xFF00FF00));
        launchChooser();
        tap(list(R.id.listView), 3);
        ListView root = list(R.id.listView);
        tap(root, titles(root).indexOf("Pics"));
        ListView pics = list(R.id.listView);
        check(pics, 0);
        check(pics, 1);
        Intent result = ok();
        assertEquals("image", result.getStringExtra("type"));
        assertEquals(a + "|" + b, result.getStringExtra("files"));
    }
}
