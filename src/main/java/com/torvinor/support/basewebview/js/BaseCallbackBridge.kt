package com.torvinor.support.basewebview.js

import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

abstract class BaseCallbackBridge : BaseBridge {
    @Throws(JSONException::class)
    fun callback(
        webView: WebView?,
        callbackName: String,
        code: Int,
        msg: String?,
        data: Map<String?, Any?>?
    ) {
        val json = JSONObject()
        json.put("retcode", code)
        json.put(
            "message",
            if (msg == null || msg.isEmpty()) "" else msg
        )
        val dataJson = checkData(data)
        json.put("data", dataJson)
        // Posting through the WebView runs the script on its UI thread, or once it is attached
        // again; with a null webView nothing is sent.
        webView?.let { it.post { it.evaluateJavascript("$callbackName($json)", null) } }
    }

    @Throws(JSONException::class)
    private fun checkData(data: Map<String?, Any?>?): JSONObject {
        val dataJson = JSONObject()
        if (data != null) {
            for (key in data.keys) {
                // Null values become empty strings and all others their toString(), so the
                // callback data only holds string values.
                if (data[key] == null) {
                    dataJson.put(key, "")
                } else {
                    dataJson.put(key, data[key].toString())
                }
            }
        }
        return dataJson
    }
}
