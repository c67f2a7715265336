package com.torvinor.framework.utils

import org.json.JSONObject

object FrameworkTools {

    /**
     * The JSON object's top-level keys as a map; null, empty or malformed text gives an empty map.
     */
    @JvmStatic
    fun jsonToMapSafety(json: String?): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        try {
            val jsonObject = JSONObject(json ?: return map)
            for (key in jsonObject.keys()) {
                map[key] = if (jsonObject.isNull(key)) null else jsonObject.get(key)
            }
        } catch (e: Exception) {
            ComboLog.w("json to map failed: $json")
        }
        return map
    }
}
