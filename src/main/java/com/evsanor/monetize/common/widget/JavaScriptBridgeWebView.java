package com.evsanor.monetize.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The landing-page web view: scripts run, and a link the page opens in a new window reaches the
 * WebChromeClient's onCreateWindow.
 */
public class JavaScriptBridgeWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public JavaScriptBridgeWebView(Context context) {
        super(context);
        // Without support for multiple windows, a window.open or a target=_blank link loads in
        // this view itself and never reaches onCreateWindow.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }

    /** Listener of the page's bridge. */
    public interface BridgeListener {
    }
}
