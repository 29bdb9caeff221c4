/*
 * Shows one image from the media list inside the parent and toggles its size on double tap. show
 * reads the file path from the chosen entry and decodes it. Every touch on the image goes through
 * the gesture detector, whose double-tap handler switches the view between filling the parent and
 * the bitmap's own pixel size. imageStatus and bitmap are shared between showImage and that
 * handler, and showImage resets both.
 */
package com.quavilin.eshare.choosefile.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavilin.eshare.R;

import java.util.Map;

public class ImagePreView extends AbstractMediaPreview {
    private ImageView previewImageView;
    private int imageStatus = 0;
    private boolean isDown1 = false;
    private boolean isDown2 = false;
    private Bitmap bitmap;

    private View.OnDragListener onDragListener =new View.OnDragListener(){
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch(event.getAction()){
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    previewImageView.setX(event.getX());
                    previewImageView.setY(event.getY());
                    return true;

            }
            return false;
        }
    };

    /**
     * Returns true for every event so the view keeps receiving the whole touch sequence; the
     * detector needs the later down and up events to recognise a double tap.
     */
    private View.OnTouchListener onTouchListener=new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            int action = event.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    event.getPointerCount();
                    break;
            }
            return true;
        }
    };

    /**
     * The detector is built during field initialisation, after the base constructor has assigned
     * context, and the touch listener hands it every event.
     */
    GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDoubleTap(MotionEvent event){
            final ViewGroup.LayoutParams lp = previewImageView.getLayoutParams();
            // imageStatus 0 means the view fills the parent. 1 means it uses the bitmap's pixel
            // size.
            if(imageStatus==0){
                lp.width = bitmap.getWidth();
                lp.height = bitmap.getHeight();
                imageStatus = 1;
            }else{
                lp.width = parent.getWidth();
                lp.height = parent.getHeight();
                imageStatus = 0;
            }
            // Setting the params again makes the view lay out at the new size.
            previewImageView.setLayoutParams(lp);
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    });

    public ImagePreView(Context context, ViewGroup parent) {
        super(context, parent, R.layout.image_preview);
        previewImageView = (ImageView)layout.findViewById(R.id.previewImageView);
        previewImageView.setOnTouchListener(onTouchListener);
    }

    @Override
    public void show(int position) {
        // The entry's DATA value is the file path; setList must have been called first, or list is
        // null.
        final Map<String,Object> map = list.get(position);
        final String pathname = (String) map.get(MediaStore.Images.Media.DATA);
        showImage(pathname);
    }

    /**
     * Each new image starts in fill mode, with its size taken from the parent's current width and
     * height and imageStatus reset to 0, so the next double tap switches to pixel size. A parent
     * not yet laid out reports 0 for both. The file is decoded at full resolution with no scaling.
     */
    private void showImage(String pathname){
        final ViewGroup.LayoutParams lp = previewImageView.getLayoutParams();
        lp.width = parent.getWidth();
        lp.height = parent.getHeight();
        previewImageView.setLayoutParams(lp);
        imageStatus = 0;
        bitmap = BitmapFactory.decodeFile(pathname);
        previewImageView.setImageBitmap(bitmap);
    }
}
