package com.callenor.streamer;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView of the dialogs opened by LvActivity.openWWWdialog
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }
}
