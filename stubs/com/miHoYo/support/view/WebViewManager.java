/*
 * Stand-in of the maker's web view cache (com.miHoYo.support.view.WebViewManager): cacheUrl loads
 * a page in a fresh web view so that later views find it in the web cache; with isDestroy the web
 * view is destroyed once the page has loaded.
 */
package com.miHoYo.support.view;

import android.app.Activity;
import android.webkit.WebView;

import com.miHoYo.support.web.BaseWebViewClient;
import com.torvinor.framework.utils.ComboLog;

public class WebViewManager {
    private static final WebViewManager INSTANCE = new WebViewManager();

    public static WebViewManager getInstance() {
        return INSTANCE;
    }

    public WebView cacheUrl(Activity activity, String url, boolean isDestroy) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finished) {
                ComboLog.d("cached " + finished);
                if (isDestroy) {
                    view.destroy();
                }
            }
        });
        webView.loadUrl(url);
        return webView;
    }
}
