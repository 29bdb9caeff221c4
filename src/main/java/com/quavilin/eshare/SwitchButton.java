/*
 * Draws a two-state toggle as a coloured track with a white ball at its left when off and at its
 * right when on. A click toggles it. setChecked redraws and notifies the single listener only when
 * the state actually changes, so setting the same value fires nothing.
 */
package com.quavilin.eshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.quavilin.util.Utils;

public class SwitchButton extends View implements Checkable{
    private boolean checked=false;
    private OnCheckedChangeListener onCheckedChangeListener;

    private static final int trueColor=0XFF1AAD19,falseColor=0xFF999999,ballColor=0XFFFFFFFF;

    private int defaultWidth,defaultHeight,ballRadius,ballPadding;
    private Paint mPaint;


    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default size for any dimension not given exactly: 60 by 30 dp.
        defaultWidth= Utils.dp2px(context,60);
        defaultHeight=Utils.dp2px(context,30);
        mPaint=new Paint();
        // The view registers its own click listener; calling setOnClickListener from outside
        // replaces it, and clicks then stop toggling.
        setOnClickListener(onClickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode=MeasureSpec.getMode(widthMeasureSpec);
        int hmode=MeasureSpec.getMode(heightMeasureSpec);
        int mwidth=MeasureSpec.getSize(widthMeasureSpec);
        int mheight=MeasureSpec.getSize(heightMeasureSpec);
        int width,height;
        if(wmode==MeasureSpec.EXACTLY){
            width=mwidth;
        }else{
            width=defaultWidth;
        }
        if(hmode==MeasureSpec.EXACTLY){
            height=mheight;
        }else{
            height=defaultHeight;
        }
        setMeasuredDimension(width,height);
        // the ball takes four fifths of the height
        ballRadius=height*4/5/2;
        // For a 60 px height the radius is 60*4/5/2 = 24 and the padding 30 - 24 = 6, which
        // centres the ball vertically.
        ballPadding=height/2-ballRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width=getMeasuredWidth();
        int height=getMeasuredHeight();
        mPaint.setColor(checked?trueColor:falseColor);
        // The float-coordinate drawRoundRect overload needs API 21, so older versions get a
        // square-cornered track. A radius of height/2+1 makes the ends fully round.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, width, height, height / 2 + 1, height / 2 + 1, mPaint);
        }else{
            canvas.drawRect(0,0,width,height,mPaint);
        }
        int px,py;
        py=ballPadding+ballRadius;
        // The ball sits ballPadding in from the right edge when checked and from the left edge
        // otherwise.
        if(checked){
            px=width-ballRadius-ballPadding;
        }else{
            px=ballPadding+ballRadius;
        }
        mPaint.setColor(ballColor);
        canvas.drawCircle(px,py,ballRadius,mPaint);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if(checked!=this.checked) {
            this.checked = checked;
            invalidate();
            if (onCheckedChangeListener != null)
                onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
       setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener{
        void onCheckedChanged(SwitchButton switchButton, boolean newState);
    }

    private OnClickListener onClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggle();
        }
    };
}
