/*
 * Draws a preview of one shared entry in one of two modes chosen by setFileList. One mode is a row
 * of up to three square-cropped media thumbnails. The other is up to two rows, each a logo square
 * beside a few lines of folder or file names. setFileList loads the thumbnails or builds the name
 * text, clears the cached text layouts and requests a layout pass; onMeasure then builds
 * StaticLayouts for the available width through initStaticLayout, and both measureHeight and
 * onDraw read those layouts, so the name rows exist only after a measure pass. Sizes, colours and
 * icon bitmaps live in static fields that every instance shares and each constructor call
 * reassigns.
 */
package com.quavilin.eshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.quavilin.eshare.choosefile.media.AbstractMediaLoader;
import com.quavilin.util.FileStringUtils;
import com.quavilin.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreviewView extends View {
    /**
     * Row index stored by the adapter; nothing in this class reads it except its getter.
     */
    private int positon;
    /**
     * Thumbnails for image or video mode, capped at three. Any entry here selects thumbnail
     * drawing and height; an entry is null when its id could not be parsed.
     */
    private List<Bitmap> bitmapList=new ArrayList<>(3);
    private String type;
    /**
     * Text layouts for the folder and file rows; a null layout means that row is skipped both in
     * drawing and in measuring.
     */
    private StaticLayout dirLayout, fileLayout;

    private static int roundRadius = 0;
    private static int borderPadding = 0;
    /**
     * Static, so the value set by the most recently constructed view applies to every instance.
     */
    private static int bitmapHeight;
    private static Bitmap dirBitmap, fileBitmap, audioBitmap;
    private static int logoWidth, logoBgColor1, logoBgColor2;
    private static Paint borderPaint = new Paint();
    private int innerPadding;
    private Paint mPaint;

    static {
        borderPaint.setColor(0xFF999999);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapHeight = Utils.dp2px(context, 64);
        // tp is declared further down, but field initializers run before the constructor body, so
        // it already exists here.
        tp.setTextSize(Utils.sp2px(context, 14));
        tp.setStyle(Paint.Style.FILL);
        // This replaces the initializer value of dirColor, because initializers run before this
        // line.
        dirColor = getResources().getColor(R.color.buttonbg2);
        logoWidth = Utils.dp2px(context, 48);
        logoBgColor1 = getResources().getColor(R.color.buttonbg2);
        logoBgColor2 = getResources().getColor(R.color.buttonbg5);
        mPaint = new Paint();
        innerPadding = Utils.dp2px(context, 2);
        // The icons are decoded only while the static fields are empty, then reused by every later
        // instance.
        if (dirBitmap == null)
            dirBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dir);
        if (fileBitmap == null)
            fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);
        if (audioBitmap == null)
            audioBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.music);
        if (roundRadius == -1) {

        }
        if (borderPadding == -1) {

        }
    }

    public void setPositon(int positon) {
        this.positon = positon;
    }

    public int getPositon() {
        return positon;
    }

    /**
     * Reused builders for the folder and file names joined by line breaks; setFileList clears them
     * each time.
     */
    StringBuilder dirContent = new StringBuilder();
    StringBuilder fileContent = new StringBuilder();

    /**
     * Type "image" or "video" selects thumbnail mode and reads media ids only from files; any
     * other type lists names. In name mode each list keeps at most three names, and a fourth
     * becomes "..." appended straight after the third, so dirs a, b, c, d yields "a\r\nb\r\nc...".
     */
    public void setFileList(String type, String[] dirs, String[] files) {
        this.type = type;
        bitmapList.clear();
        if (dirLayout != null)
            dirLayout = null;
        if (fileLayout != null)
            fileLayout = null;
        dirContent.delete(0, dirContent.length());
        fileContent.delete(0, fileContent.length());
        // The -1 sentinel makes initStaticLayout rebuild the layouts on the next measure even if
        // the width is unchanged.
        staticLayoutWidth = -1;
        if (type.equals("image") || type.equals("video")) {
            // at most three thumbnails are shown
            int count = 0;
            for (String idstr : files) {
                Bitmap bitmap;
                if (type.equals("image")) {
                    bitmap = getImageBitmap(idstr);
                } else {
                    bitmap = getVideoBitmap(idstr);
                }
                // Null thumbnails are added too; onDraw stops at the first null, so thumbnails
                // after it are not drawn.
                bitmapList.add(bitmap);
                if (++count >= 3)
                    break;
            }
        } else {
            int count = 0;
            for (String dir : dirs) {
                if (count >= 3) {
                    dirContent.append("...");
                    break;
                }
                if (count != 0)
                    dirContent.append("\r\n");
                String dirname = FileStringUtils.getFileName(dir);
                dirContent.append(dirname);
                count++;
            }
            count = 0;
            for (String file : files) {
                if (count >= 3) {
                    fileContent.append("...");
                    break;
                }
                if (count != 0)
                    fileContent.append("\r\n");
                String dirname = FileStringUtils.getFileName(file);
                fileContent.append(dirname);
                count++;
            }
        }
        // requestLayout is needed because the layouts, and therefore the height, are rebuilt only
        // in onMeasure.
        requestLayout();
        invalidate();
    }

    /**
     * Text width the current layouts were built for; -1 means they must be rebuilt.
     */
    private int staticLayoutWidth = -1;

    /**
     * The text width is the view width minus horizontal padding, the logo square, a 5dp gap and
     * the border padding on both sides. For example, a 400 px view with no padding, a 96 px logo,
     * a 10 px gap and zero border gives 294 px. Layouts are rebuilt only when this width changes
     * and is positive, and only for non-empty text, so an empty list leaves its layout null.
     */
    private void initStaticLayout(int width) {
        int twidth = width - getPaddingLeft() - getPaddingRight() - logoWidth - Utils.dp2px(getContext(), 5) - borderPadding * 2;
        if (twidth != staticLayoutWidth && twidth > 0) {
            staticLayoutWidth = twidth;
            if (dirContent.length() > 0)
                dirLayout = new StaticLayout(dirContent, tp, twidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            if (fileContent.length() > 0)
                fileLayout = new StaticLayout(fileContent, tp, twidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
    }

    /**
     * Parses the string as a MediaStore image id and asks for its mini thumbnail using
     * AbstractMediaLoader's decode options; a non-numeric id returns null without any query.
     */
    private Bitmap getImageBitmap(String idstr) {
        Bitmap bitmap = null;
        int mediaId;
        try {
            mediaId = Integer.parseInt(idstr);
        } catch (Exception e) {
            return bitmap;
        }
        bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, AbstractMediaLoader.options);
        return bitmap;
    }

    /**
     * Same as getImageBitmap, but against the video thumbnail table.
     */
    private Bitmap getVideoBitmap(String idstr) {
        Bitmap bitmap = null;
        int mediaId;
        try {
            mediaId = Integer.parseInt(idstr);
        } catch (Exception e) {
            return bitmap;
        }
        bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MINI_KIND, AbstractMediaLoader.options);
        return bitmap;
    }

    private int dirColor = 0xFF222222;
    private int fileColor = 0XFF999999;
    TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(Canvas canvas) {
        // Thumbnail mode applies whenever any bitmap was loaded, whatever the type.
        if (bitmapList.size() > 0) {
            int count = 0;
            // Destination square at the top-left corner, moved right for each later thumbnail.
            Rect paintRect = new Rect(0, 0, bitmapHeight, bitmapHeight);
            for (Bitmap bitmap : bitmapList) {
                if (bitmap == null)
                    break;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // crop the centered square of the thumbnail
                int dwidth = (width - height) / 2;
                Rect rect = new Rect(0, 0, width, height);
                // A 400x300 landscape bitmap gives dwidth 50 and source columns 50 to 350. A
                // 300x400 portrait one gives -50, negated to 50, so rows 50 to 350 are taken.
                if (width > height) {
                    rect.left = dwidth;
                    rect.right = width - dwidth;
                    rect.top = 0;
                    rect.bottom = height;
                } else {
                    dwidth = -dwidth;
                    rect.left = 0;
                    rect.right = width;
                    rect.top = dwidth;
                    rect.bottom = height - dwidth;
                }
                // Each later square moves right by its size plus a tenth as a gap, so with
                // bitmapHeight 128 the squares start at x 0, 140 and 280.
                if (count > 0)
                    paintRect.offset(bitmapHeight + bitmapHeight / 10, 0);
                canvas.drawBitmap(bitmap, rect, paintRect, null);
                count++;
            }
        } else {
            // Audio entries use the music icon on the second background colour instead of the
            // folder icon.
            boolean isAudio = type.equals("audio");
            if (dirLayout != null) {
                if (isAudio) {
                    mPaint.setColor(logoBgColor2);
                    canvas.drawRect(0, 0, logoWidth, logoWidth, mPaint);
                    canvas.drawBitmap(audioBitmap, null, new Rect(0, 0, logoWidth, logoWidth), null);
                } else {
                    mPaint.setColor(logoBgColor1);
                    canvas.drawRect(0, 0, logoWidth, logoWidth, mPaint);
                    canvas.drawBitmap(dirBitmap, null, new Rect(0, 0, logoWidth, logoWidth), null);
                }
                // The canvas is never saved or restored, so these translations add up, and the
                // file row's offsets below are relative to where the folder row ended.
                canvas.translate(logoWidth, 0);
                canvas.translate(borderPadding, borderPadding);
                tp.setColor(dirColor);
                dirLayout.draw(canvas);
            }
            if (fileLayout != null) {
                if (dirLayout != null) {
                    // Moves back to the left edge and down past the folder row, which is as tall
                    // as its text or the logo, whichever is larger, plus the inner gap.
                    int nowhei = dirLayout.getHeight();
                    if (nowhei < logoWidth)
                        nowhei = logoWidth;
                    nowhei += innerPadding;
                    canvas.translate(-logoWidth, nowhei + 2 * borderPadding);
                }
                canvas.translate(-borderPadding, 0);
                // For audio with folders shown, the music logo already drawn on the folder row is
                // not repeated, so the file text has no logo beside it.
                if (dirLayout == null || !isAudio) {
                    mPaint.setColor(logoBgColor2);
                    canvas.drawRect(0, 0, logoWidth, logoWidth, mPaint);
                    if (isAudio)
                        canvas.drawBitmap(audioBitmap, null, new Rect(0, 0, logoWidth, logoWidth), null);
                    else
                        canvas.drawBitmap(fileBitmap, null, new Rect(0, 0, logoWidth, logoWidth), null);
                }
                canvas.translate(logoWidth, 0);
                canvas.translate(borderPadding, borderPadding);
                tp.setColor(fileColor);
                fileLayout.draw(canvas);
            }
        }
    }

    /**
     * Width comes from the spec for EXACTLY or AT_MOST, otherwise from the suggested minimum. The
     * layouts must be built before the height is computed, because measureHeight reads their
     * heights. Unless the height spec is EXACTLY, the content height is used even if it exceeds an
     * AT_MOST limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width, height;
        int wid = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST)
            width = wid;
        else
            width = getSuggestedMinimumWidth();
        initStaticLayout(width);
        mode = MeasureSpec.getMode(heightMeasureSpec);
        wid = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY)
            height = wid;
        else {
            height = measureHeight();
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Thumbnail mode is one row of bitmapHeight. Name mode adds, for each row that has a layout,
     * the taller of its text and the logo plus twice borderPadding, and innerPadding between the
     * two rows. For example, 60 px of folder text and 80 px of file text with a 96 px logo, a 4 px
     * gap and zero border give 96 + 96 + 4 = 196 before vertical padding.
     */
    private int measureHeight() {
        int height = 0;
        if (bitmapList != null && bitmapList.size() > 0) {
            height = bitmapHeight;
        } else {
            if (dirLayout != null) {
                int addHeight = dirLayout.getHeight();
                if (addHeight < logoWidth)
                    addHeight = logoWidth;
                height += 2 * borderPadding + addHeight;
            }
            if (fileLayout != null) {
                int addHeight = fileLayout.getHeight();
                if (addHeight < logoWidth)
                    addHeight = logoWidth;
                height += 2 * borderPadding + addHeight;
                if (dirLayout != null)
                    height += innerPadding;
            }
        }
        return getPaddingTop() + height + getPaddingBottom();
    }
}
