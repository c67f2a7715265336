package com.torvinor.module.notice

import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.torvinor.framework.utils.ComboLog
import com.miHoYo.support.web.BaseWebViewClient

open class BaseWebClient : BaseWebViewClient() {
    var subscriber: LoadUrlSubscriber? = null
    private var isFirst = true

    public interface LoadUrlSubscriber {
        fun finish(url: String?)
        fun onError()
        fun updateTitle(title: String?)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        ComboLog.d("shouldOverrideUrlLoading url1 :$url")
        if (!TextUtils.isEmpty(url)) {
            if (url!!.startsWith(URL_KEY)) {
                val uri = Uri.parse(url)
                if ("title" == uri.authority) {
                    val title = uri.getQueryParameter("title")
                    subscriber?.updateTitle(title)
                    return true
                }
                NoticeHandler.getInstance().callNotify("notice_notify_uniwebview", url)
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * The subscriber hears about completion before the base client handles it.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        subscriber?.finish(url)
        super.onPageFinished(view, url)
    }

    companion object {
        var URL_KEY: String = "uniwebview://"
            private set
    }
}
