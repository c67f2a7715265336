package com.torvinor.module.notice

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import com.torvinor.framework.utils.ComboLog

/**
 * The notice page in a full-screen web view. Built with isShow false it is prepared hidden, with
 * the page loading, until reshow shows it.
 */
@SuppressLint("SetJavaScriptEnabled")
class NoticeDialog(activity: Activity, url: String?, isShow: Boolean) : BaseDialog(activity),
    BaseWebClient.LoadUrlSubscriber {

    private val webView = WebView(activity)

    init {
        prepareWindow()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = BaseWebClient().also { it.subscriber = this }
        webView.addJavascriptInterface(NoticeBridge(), NoticeBridge.NAME)
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        hideSystemUI()
        ComboLog.d("notice dialog url: $url")
        webView.loadUrl(url ?: "")
        if (!isShow) {
            create()
        }
    }

    fun reshow() {
        show()
        hideSystemUI()
    }

    /** A dismissed dialog leaves dialogCache, so onResume does not bring it back. */
    override fun dismiss() {
        super.dismiss()
        NoticeHandler.instance.dialogCache.remove(this)
    }

    override fun finish(url: String?) {
        ComboLog.d("notice page finished: $url")
    }

    override fun onError() {
        ComboLog.e("notice page failed to load")
    }

    override fun updateTitle(title: String?) {
        setTitle(title)
    }
}
