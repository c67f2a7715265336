/*
 * Stand-in of the maker's web view client (com.miHoYo.support.web.BaseWebViewClient): http(s)
 * pages load in the web view; any other scheme is handed to the system as a view intent.
 */
package com.miHoYo.support.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvinor.framework.utils.ComboLog;

public class BaseWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            ComboLog.w("no app opens " + url, e);
        }
        return true;
    }
}
