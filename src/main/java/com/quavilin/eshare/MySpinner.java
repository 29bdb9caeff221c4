/*
 * Custom dropdown: a FrameLayout whose first child acts as the trigger, and clicking it opens or
 * closes a PopupWindow that holds a ListView. Callers supply the list's adapter and the popup
 * size, and choosing an item closes the popup. Subclasses can override initViews, which runs once
 * the trigger child is known, and can use findLayoutViewById to reach views inside the trigger.
 */
package com.quavilin.eshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quavilin.util.Utils;

public class MySpinner extends FrameLayout implements AdapterView.OnItemClickListener {

    protected View layout;
    private ViewGroup popupLayout;
    private ListView listView;
    private PopupWindow popupWindow;
    private int direction;
    private int offsetY;
    private int offsetX;
    protected int popupLayoutId;


    /**
     * One shared listener, attached to whichever child becomes the trigger.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePopup();
        }
    };
    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        direction = 0;
        listView= new ListView(context);
        // Blocks focus on row contents so that row clicks reach onItemClick.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp);
        int px = Utils.dp2px(context, 4);
        listView.setPadding(px, px, px, px);

        // PopupWindow(View) starts with zero width and height, so setPopupWidthHeight must be
        // called before the popup is shown.
        popupWindow = new PopupWindow(listView);
        Drawable drawable=context.getResources().getDrawable(R.drawable.popwin_bg);
        popupWindow.setBackgroundDrawable(drawable);
        // With a background set, a focusable popup takes input and is dismissed by back or by
        // touches outside it.
        popupWindow.setFocusable(true);

        Log.d("myspinner", "cc=" + getChildCount());
        // Handles children present at construction; children added later go through onViewAdded.
        if(getChildCount()>0){
            layout = getChildAt(0);
            layout.setOnClickListener(onClickListener);

        }
        listView.setOnItemClickListener(this);
    }

    protected void initViews() {

    }

    @Override
    public void onViewAdded(View child) {
        // Only the first child becomes the trigger, and initViews runs once, at that point.
        if (layout == null) {
            layout = child;
            layout.setOnClickListener(onClickListener);
            initViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("MySpinner onItemClick", "positon=" + position);
        popup(false);
    }

    /**
     * Returns null until a trigger child exists; the cast to T is unchecked.
     */
    public <T extends View> T findLayoutViewById(@IdRes int id){
        return layout==null?null:(T)layout.findViewById(id);
    }
    public void setPopupWidthHeight(int w,int h){
        popupWindow.setWidth(w);
        popupWindow.setHeight(h);
    }


    public void togglePopup() {
        popup(!popupWindow.isShowing());
    }

    public void popup(boolean isPopup) {
        Log.d("popup","ispopup="+isPopup+" sh="+popupWindow.isShowing());
        // Acts only when the requested state differs from the current one, so repeated calls do
        // nothing.
        if (popupWindow.isShowing() != isPopup) {
            if (isPopup) {
                popupWindow.showAsDropDown(layout, this.offsetX, this.offsetY);
            } else {
                popupWindow.dismiss();
            }
        }
    }

    public void release() {

    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
