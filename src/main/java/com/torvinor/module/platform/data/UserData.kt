/*
 * Holds a logged-in user's identity and token plus a raw JSON extension string. It flattens these,
 * together with app, channel and device info, into one map for callers.
 */
package com.torvinor.module.platform.data

import android.text.TextUtils

import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.module.platform.PlatformModule
import com.torvinor.module.platform.constants.PlatformConst

import org.json.JSONException
import org.json.JSONObject

class UserData {
    var comboId: Long = 0
    var openId: String = ""
    var token: String = ""
    var heartBeat: Boolean? = false
    var data: String = ""
    var accountType: Int = 0

    fun getDataByKey(key: String?): Any? {
        // Parses data again on each call. JSONObject throws JSONException when data is empty or is
        // not a JSON object, and a missing key gives null.
        val json = JSONObject(data)
        return if (json.has(key)) {
            json[key]
        } else null
    }

    fun toDataJSON(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map["app_id"] = InfoModuleHandler.getInstance().appId
        map["channel_id"] = InfoModuleHandler.getInstance().channelId
        map["combo_id"] = comboId
        map["open_id"] = openId
        map["combo_token"] = token
        map["device_id"] = InfoModuleHandler.getInstance().deviceId
        map["heartbeat"] = heartBeat
        map["account_type"] = accountType
        map["asterisk_name"] = PlatformModule.getInstance().invokeReturn(
            PlatformConst.FuncName.GET_ASTERISK_NAME,
            "")
        // 扩展字段
        if (!TextUtils.isEmpty(data)) {
            try {
                val json = JSONObject(data)
                // Extension keys are written last, so a key in data such as "open_id" overrides
                // the value set above. Malformed JSON leaves the base map unchanged.
                for (key in json.keys()) {
                    map[key] = json[key]
                }
            } catch (e: JSONException) {
                // malformed extension data is ignored
            }
        }
        return map
    }
}
