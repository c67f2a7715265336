/*
 * Posts one log report per call to the SDK's server. report copies the caller's map, adds the app,
 * channel and device ids from InfoModuleHandler, and sends it to REPORT_PATH under the current
 * base address.
 */
package com.torvinor.support.base

import com.miHoYo.support.http.OkhttpHelper
import com.miHoYo.support.http.SimpleCallback
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog

/**
 * The SDK's log report: each report goes to the server with the app and device it came from.
 */
class KibanaDataReport private constructor() {

    fun report(map: Map<String, Any?>) {
        // The copy keeps the added ids out of the caller's map. A caller key named app_id,
        // channel_id or device_id is overwritten by the id.
        val params = HashMap<String, Any?>(map)
        params["app_id"] = InfoModuleHandler.instance.appId
        params["channel_id"] = InfoModuleHandler.instance.channelId
        params["device_id"] = InfoModuleHandler.instance.deviceId
        OkhttpHelper.post(com.torvinor.framework.base.H.base + REPORT_PATH, params, object : SimpleCallback<Any>() {
            override fun onUiSuccess(data: Any?) {}

            // A failed report is only logged at verbose level, and the caller is never told.
            override fun onUiFailure(code: Int, msg: String?) {
                ComboLog.v("kibana report failed $code $msg")
            }
        })
    }

    private object ReportHolder {
        val holder = KibanaDataReport()
    }

    companion object {
        const val REPORT_PATH = "combo/postman/log/report"

        @JvmField
        val instance: KibanaDataReport = ReportHolder.holder
    }
}
