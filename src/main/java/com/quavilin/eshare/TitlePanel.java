/*
 * Builds a title bar in code: a back button at the left, a white title to its right and a
 * container for action views at the right, inside a RelativeLayout with the action bar colour.
 * Callers change its content only through setTitle, addAction and the back-button methods.
 */
package com.quavilin.eshare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilin.util.Utils;

public class TitlePanel extends RelativeLayout {
    private ImageView backButton;
    private TextView titleView;
    private LinearLayout actionParent;
    public TitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(context.getResources().getColor(R.color.actionBarColor));

        // The back button is a 40 dp square with 5 dp margins and a quarter of its size, 10 dp, as
        // inner padding.
        int w= Utils.dp2px(context,40);
        int padding=w/4;
        int margin=Utils.dp2px(context,5);
        LayoutParams lp=new LayoutParams(w,w);
        lp.setMargins(margin,margin,margin,margin);
        lp.addRule(ALIGN_PARENT_LEFT);
        backButton=new ImageView(context);
        backButton.setPadding(padding,padding,padding,padding);
        // A generated id is required so that the title's RIGHT_OF rule can refer to the back
        // button.
        backButton.setId(View.generateViewId());
        backButton.setImageResource(R.drawable.back);
        backButton.setClickable(true);
        backButton.setBackgroundResource(R.drawable.buttonbg);
        addView(backButton,lp);

        LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp2.addRule(RIGHT_OF,backButton.getId());
        lp2.addRule(CENTER_VERTICAL);
        Log.d("backguton2",""+backButton.getId());
        titleView=new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView,lp2);

        LayoutParams lp3=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp3.addRule(ALIGN_PARENT_RIGHT);
        lp3.addRule(CENTER_VERTICAL);
        actionParent=new LinearLayout(context);
        addView(actionParent,lp3);
    }

    /**
     * Only the one-argument addView is blocked; the constructor uses the overload that takes
     * layout params, which still works.
     */
    @Override
    public void addView(View child) {
        throw new RuntimeException("not support this method");
    }

    public void setTitle(CharSequence text){
        titleView.setText(text);
    }

    public void setTitle(int resid){
        titleView.setText(resid);
    }

    public void hideBackButton(){
        backButton.setVisibility(GONE);
    }

    public void showBackButton(){
        backButton.setVisibility(VISIBLE);
    }

    /**
     * Actions are appended in order to a LinearLayout, which lays them out horizontally by
     * default.
     */
    public void addAction(View v){
        actionParent.addView(v);
    }

    public void setOnBackButtonClick(View.OnClickListener onClickListener){
        backButton.setOnClickListener(onClickListener);
    }
}
