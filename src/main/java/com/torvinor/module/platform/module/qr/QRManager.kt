/*
 * Runs QR login as two signed requests. open takes the ticket from the scanned text and posts it
 * to the scan endpoint. Only after that succeeds does it show the confirm dialog. confirm then
 * posts the channel's raw data with this account's open_id and token. Every request goes through
 * send, which continues only on success. Each failure, a cancel, and the final success reach the
 * game through result.
 */
package com.torvinor.module.platform.module.qr

import android.net.Uri
import com.miHoYo.support.http.OkhttpHelper
import com.miHoYo.support.http.SimpleCallback
import com.torvinor.framework.base.H
import com.torvinor.module.platform.CallbackManager
import com.torvinor.module.platform.PlatformHandler
import com.torvinor.module.platform.PlatformModule
import com.torvinor.module.platform.constants.PlatformConst.FuncName
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.utils.PlatformTools
import org.json.JSONObject

/**
 * QR login: the logged-in player scans a code shown on another device (its text carries a
 * "ticket" query parameter), the server marks it scanned, the player confirms, and the server gets
 * this account with the channel's getQrRawData() for that ticket. Results go to login_scan_code.
 */
class QRManager private constructor() {

    fun open(params: String?) {
        // The text is trimmed before parsing. A text ending in ?ticket=abc gives "abc"; with no
        // ticket parameter the value is null.
        val ticket = params?.let { Uri.parse(it.trim()).getQueryParameter("ticket") }
        when {
            ticket.isNullOrEmpty() -> result(-1, "not a login code: $params")
            // Checked before any request, because confirm needs the account's open_id and token.
            SDKData.getInstance().userData == null -> result(-1, "not login")
            else -> send("combo/panda/qrcode/scan", hashMapOf("ticket" to ticket)) {
                PlatformHandler.instance.confirm(PlatformTools.getString("qr_login_notice"),
                    { result(-1, "qr login cancel") }) { confirm(ticket) }
            }
        }
    }

    private fun confirm(ticket: String) {
        // The channel's map is copied, so the added keys do not write into it; null becomes an
        // empty map.
        val raw = HashMap<String, Any?>(PlatformModule.instance.mTemp?.getQrRawData() ?: emptyMap())
        // These are put after the channel's data, so they replace any keys of the same name.
        SDKData.getInstance().userData?.let {
            raw["open_id"] = it.openId
            raw["combo_token"] = it.token
        }
        // The raw data goes as one JSON string in the "raw" field.
        send("combo/panda/qrcode/confirm", hashMapOf("ticket" to ticket, "raw" to JSONObject(raw).toString())) {
            result(0, "qr login success")
        }
    }

    private fun send(path: String, extra: Map<String, Any?>, next: () -> Unit) {
        val params = PlatformHandler.instance.userParams()
        params.putAll(extra)
        OkhttpHelper.post(H.base + path, PlatformHandler.instance.signed(params), object : SimpleCallback<Any>() {
            // The response body is not read; any success moves on to the next step.
            override fun onUiSuccess(data: Any?) = next()

            override fun onUiFailure(code: Int, message: String?) = result(code, message)
        })
    }

    private fun result(code: Int, msg: String?) = CallbackManager.instance.call(FuncName.SCAN_CODE, code, msg, null)

    private object Holder {
        val holder = QRManager()
    }

    companion object {
        @JvmField
        val instance: QRManager = Holder.holder

        @JvmStatic
        fun getInstance(): QRManager = instance
    }
}
