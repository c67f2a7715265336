package com.torvinor.module.notice

import android.webkit.JavascriptInterface
import com.torvinor.support.basewebview.js.BaseCallbackBridge

/**
 * What the notice page calls through JavaScript, as window.NoticeBridge: openUrl opens a URL in a
 * new notice dialog, with the auth key its auth_appid asks for (NoticeHandler.startNewUrl).
 */
class NoticeBridge : BaseCallbackBridge() {

    @JavascriptInterface
    fun openUrl(url: String?) {
        // The page calls in on the WebView's script thread; dialogs open on the main thread.
        NoticeHandler.instance.mMainHandler.post { NoticeHandler.instance.startNewUrl(url) }
    }

    companion object {
        const val NAME = "NoticeBridge"
    }
}
