package com.torvinor.support.base

/**
 * The SDK's domain, languages and its text in the current language.
 */
class BaseInfo private constructor() {
    var domain: String? = ""
    var lang: String = "en"
    var gameSetLanguage: String = "en"
    val strings: MutableMap<String, String> = HashMap()

    /**
     * The key itself stands in for a text that is not loaded.
     */
    fun getString(key: String?): String {
        return strings[key] ?: key ?: ""
    }

    private object BaseInfoHolder {
        val holder = BaseInfo()
    }

    companion object {
        @JvmField
        val instance: BaseInfo = BaseInfoHolder.holder

        @JvmStatic
        fun getInstance(): BaseInfo = instance
    }
}
