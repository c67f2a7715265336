package com.torvinor.module.notice.utils

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.support.base.BaseInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NoticeUtils {
    private const val PREFS = "combo_notice"
    private const val KEY_URL = "announce_url"
    private const val KEY_DAY = "pic_today"
    private const val KEY_DAY_SET = "pic_today_set"

    /** The login module's current server id, role id and role level ("" when unknown). */
    val region: String
        get() = FrameworkHandler.instance.moduleCallReturn("login", "get_region")
    val uid: String
        @JvmName("uid") get() = getUid()
    val level: String
        @JvmName("level") get() = getLevel()

    fun getUid(): String = FrameworkHandler.instance.moduleCallReturn("login", "get_role_id")

    fun getLevel(): String = FrameworkHandler.instance.moduleCallReturn("login", "get_level")

    fun getAnnounceUrl(context: Context?): String =
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_URL, "") ?: ""

    fun saveAnnounceUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply()
    }

    fun getUriQuery(url: String?, key: String): String? =
        if (TextUtils.isEmpty(url)) null else Uri.parse(url).getQueryParameter(key)

    /**
     * The URL with each key of params set to its value: an existing value is replaced, a null
     * value removes the key.
     */
    fun replaceOrAddQuery(url: String?, params: Map<String, String?>): String {
        val uri = Uri.parse(url ?: "")
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (!params.containsKey(name)) {
                uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
            }
        }
        params.forEach { (key, value) -> value?.let { builder.appendQueryParameter(key, it) } }
        return builder.build().toString()
    }

    /**
     * Adds the query every notice request carries: the player's region and the channel.
     */
    fun appendCommonQuery(url: String): String = replaceOrAddQuery(url, mapOf(
        "region" to region,
        "channel_id" to InfoModuleHandler.instance.channelId.toString()
    ))

    fun showToast(key: String) {
        val activity = SDKConfig.instance.activity
        activity.runOnUiThread { Toast.makeText(activity, BaseInfo.instance.getString(key), Toast.LENGTH_SHORT).show() }
    }

    /**
     * The pictures silenced for today; a set saved on another day counts as empty.
     */
    fun getTodaySet(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_DAY, "") != today()) {
            return mutableSetOf()
        }
        return HashSet(prefs.getStringSet(KEY_DAY_SET, emptySet()) ?: emptySet())
    }

    fun updateTodaySet(context: Context, set: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_DAY, today()).putStringSet(KEY_DAY_SET, HashSet(set)).apply()
    }

    /**
     * A picture id as today's set keeps it: per player, so another role still sees it.
     */
    fun getPicShowValue(id: Int): String = "${getUid()}_$id"

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
