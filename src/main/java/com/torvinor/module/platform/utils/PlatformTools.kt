package com.torvinor.module.platform.utils

import com.torvinor.support.base.BaseInfo
import com.torvinor.support.base.KibanaDataReport

object PlatformTools {

    @JvmStatic
    fun kibanaReport(map: Map<String, Any?>) {
        KibanaDataReport.instance.report(map)
    }

    /**
     * A user-flow event (e.g. "agreement_agree"), sent with the SDK's log report.
     */
    @JvmStatic
    fun analysisReport(event: String) {
        kibanaReport(hashMapOf("type" to "analysis", "event" to event))
    }

    /**
     * A nickname the channel supplies is shown as it is. An account name is masked: an email
     * keeps the first two letters before "@" ("abcdef@x.com" gives "ab****@x.com"), anything else
     * keeps its first three and last four characters ("13812345678" gives "138****5678"), and a
     * name of seven or fewer keeps only its first and last ("abcd" gives "a**d").
     */
    @JvmStatic
    fun getAsteriskName(name: String?, hasNickName: Boolean): String {
        if (name.isNullOrEmpty() || hasNickName) {
            return name ?: ""
        }
        val at = name.indexOf('@')
        return when {
            at > 0 -> name.take(minOf(2, at)) + "****" + name.substring(at)
            name.length > 7 -> name.take(3) + "****" + name.takeLast(4)
            name.length > 2 -> name.first() + "*".repeat(name.length - 2) + name.last()
            else -> name.first() + "*".repeat(name.length - 1)
        }
    }

    /**
     * The SDK's text for key in the current language; the key itself while no language file has
     * been loaded (see PlatformHandler.loadLanguage).
     */
    @JvmStatic
    fun getString(key: String?): String = BaseInfo.instance.getString(key)
}
