/*
 * Shows a bundled asset page, named by the "webname" intent extra, in a full-screen WebView with
 * JavaScript enabled. The title comes from the "title" extra or falls back to a default help
 * label.
 */
package com.quavilin.eshare;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebActivity extends AppCompatActivity{
    private WebView webView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView=new WebView(this);
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webView.getSettings().setJavaScriptEnabled(true);
        String webname=getIntent().getStringExtra("webname");
        String title=getIntent().getStringExtra("title");
        if (title==null)
            title="使用帮助";
        setTitle(title);
        webView.loadUrl("file:///android_asset/"+webname);
        setContentView(webView);
    }
}
