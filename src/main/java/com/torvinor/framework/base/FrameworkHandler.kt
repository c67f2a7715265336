/*
 * Routes a game's calls to SDK modules chosen by a config asset. attachBaseContext reads the
 * config, fills the shared info objects, attaches each named module, registers an activity counter
 * and sets the env. init and every later call reach only modules already in that table, so calls
 * made before attaching find no module. Game calls are routed by name prefix and module-to-module
 * calls by module name. Lifecycle hooks and foreground or background changes fan out to every
 * configured module in the table's order.
 */
package com.torvinor.framework.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.miHoYo.support.http.OkhttpHelper
import com.torvinor.framework.http.ChangeUrlInterceptor
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.download.DownloadModule
import com.torvinor.module.notice.NoticeModule
import com.torvinor.module.platform.PlatformModule
import com.torvinor.module.push.impl.PushImpl
import com.torvinor.support.base.BaseInfo
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The SDK's entry for the game, and the switchboard between modules. A call's name picks its
 * module by the prefix before the first "_": login_pay goes to the "login" module.
 */
class FrameworkHandler private constructor() {

    /**
     * CONFIG_FILE is the asset read when attaching. invoke catches SET_ENV before routing, so that
     * name never reaches the login module even though its prefix matches.
     */
    companion object {
        const val CONFIG_FILE = "sdk_config.json"
        const val SET_ENV = "login_set_env"

        /**
         * Java sees a static field and getInstance, and both give the one object the holder builds
         * on first use.
         */
        @JvmField
        val instance: FrameworkHandler = FrameworkHolder.holder

        @JvmStatic
        fun getInstance(): FrameworkHandler = instance
    }

    private object FrameworkHolder {
        val holder = FrameworkHandler()
    }

    /**
     * These are factories rather than instances, so a module's singleton is touched only when the
     * config names it. The keys serve both as config module names and as call prefixes.
     */
    private val allModules: Map<String, () -> BaseModule> = mapOf(
        "login" to { PlatformModule.instance },
        "notice" to { NoticeModule.instance },
        "download" to { DownloadModule.instance },
        "push" to { PushImpl.getInstance() }
    )

    /**
     * The modules the game's config names, in its order.
     */
    private val modules = LinkedHashMap<String, BaseModule>()

    private var startedActivities = 0
    private var isBackground = false

    /**
     * Reads the SDK config the game ships in its assets, fills InfoModuleHandler, hands each
     * module its params, then tells them the app is created and the env.
     */
    fun attachBaseContext(activity: Activity) {
        SDKConfig.instance.activity = activity
        val config = JSONObject(activity.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() })
        val info = InfoModuleHandler.instance
        // app_id stays null when absent, while the other fields fall back to 0 or an empty string,
        // and language keeps its prior value.
        info.appId = if (config.has("app_id")) config.getInt("app_id") else null
        info.channelId = config.optInt("channel_id")
        info.appKey = config.optString("app_key")
        info.game = config.optString("game")
        info.gameBiz = config.optString("game_biz")
        info.gameName = config.optString("game_name")
        info.language = config.optString("language", info.language)
        info.deviceId = deviceId(activity)
        BaseInfo.instance.domain = config.optString("domain")
        BaseInfo.instance.lang = info.language
        BaseInfo.instance.gameSetLanguage = info.language
        OkhttpHelper.addInterceptor(ChangeUrlInterceptor())

        // A missing modules object gives an empty table, and every game call then fails with -10.
        val moduleConfig = config.optJSONObject("modules") ?: JSONObject()
        for (name in moduleConfig.keys()) {
            val module = allModules[name]?.invoke()
            if (module == null) {
                ComboLog.w("unknown module in config: $name")
                continue
            }
            modules[name] = module
            val params = moduleConfig.get(name)
            // Object and array params reach the module as JSON text, a string as is, and anything
            // else as null: {"login":{"a":1}} gives "{"a":1}", while {"push":true} gives null.
            module.attachBaseContext(activity, if (params is JSONObject || params is JSONArray) params.toString() else params as? String)
        }
        val app = activity.application
        modules.values.forEach { it.appOnCreate(app) }
        startedActivities = 0
        isBackground = false
        // When called from onCreate, as GameActivity does, this registers before that activity's
        // onStart, so the game's own start is counted.
        app.registerActivityLifecycleCallbacks(AppStateCallbacks())
        // optInt gives 0 when env is absent, so setEnv always gets a number here.
        setEnv(config.optInt("env").toString())
        // This call is dropped with a debug log when notice is not configured.
        moduleCall("framework", "notice", "set_game_config",
            JSONObject().put("game", info.game).put("game_biz", info.gameBiz).toString())
    }

    fun init() {
        modules.values.forEach { it.init() }
    }

    /**
     * The env reaches InfoModuleHandler, the server base and every module.
     */
    fun setEnv(env: String?) {
        // The value is trimmed first, so " 2 " gives 2; null, blank or "abc" leaves the env as it
        // was and sets nothing.
        val value = env?.trim()?.toIntOrNull()
        if (value == null) {
            ComboLog.w("set env but it is not a number: $env")
            return
        }
        InfoModuleHandler.instance.env = value
        H.updateBase()
        modules.keys.forEach { moduleCall("framework", it, "set_env", value.toString()) }
    }

    fun invoke(funcName: String, params: String?) {
        if (funcName == SET_ENV) {
            setEnv(params)
            return
        }
        val module = findModule(funcName)
        if (module == null) {
            // An unknown prefix answers through the game callback under the same name, with ret
            // -10 and data set to that name.
            callback(funcName, getResultJson(-10, "no such module $funcName", funcName))
            return
        }
        module.invoke(funcName, params)
    }

    fun invokeReturn(funcName: String, params: String?): String {
        // Unlike invoke, the error is returned rather than sent as a callback, and it has no data;
        // a null from a module becomes an empty string.
        val module = findModule(funcName) ?: return getResultJson(-10, "no such module $funcName")
        return module.invokeReturn(funcName, params) ?: ""
    }

    /**
     * The prefix is the text before the first underscore, or the whole name when it has none:
     * login_pay gives login, and notice gives notice.
     */
    private fun findModule(funcName: String): BaseModule? = modules[funcName.substringBefore("_")]

    fun moduleCall(fromModuleName: String, toModuleName: String, funcName: String, params: String?) {
        val module = modules[toModuleName]
        if (module == null) {
            ComboLog.d("module call to $toModuleName, which is not configured: $funcName")
            return
        }
        module.moduleCall(fromModuleName, funcName, params)
    }

    @JvmOverloads
    fun moduleCallReturn(toModuleName: String, funcName: String, params: String? = null): String {
        return modules[toModuleName]?.moduleCallReturn(funcName, params) ?: ""
    }

    fun callback(funcName: String?, data: String?) {
        SDKConfig.instance.callback(funcName, data)
    }

    /**
     * A game call's name to the channel method it reaches: login_switch_role gives switchRole.
     */
    fun getFuncName(name: String?): String? {
        if (name == null) {
            return null
        }
        // Takes everything after the first underscore and splits it, dropping empty parts:
        // login__pay gives pay, and a name with no underscore comes back whole, so pay gives pay.
        val parts = name.substringAfter("_").split("_").filter { it.isNotEmpty() }
        return parts.mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercase() } }
            .joinToString("")
    }

    fun getMap(json: JSONObject): MutableMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in json.keys()) {
            // JSON null becomes null, while nested objects and arrays stay as JSONObject and
            // JSONArray rather than maps.
            map[key] = if (json.isNull(key)) null else json.get(key)
        }
        return map
    }

    fun getResultJson(code: Int, msg: String?): String {
        return JSONObject().put("ret", code).put("msg", msg ?: "").toString()
    }

    fun getResultJson(code: Int, msg: String?, funcName: String?): String {
        // org.json drops a key put with null, so a null funcName leaves out data.
        return JSONObject(getResultJson(code, msg)).put("data", funcName).toString()
    }

    fun onStart() = modules.values.forEach { it.onStart() }
    fun onResume() = modules.values.forEach { it.onResume() }
    fun onRestart() = modules.values.forEach { it.onRestart() }
    fun onPause() = modules.values.forEach { it.onPause() }
    fun onStop() = modules.values.forEach { it.onStop() }
    fun onDestroy() = modules.values.forEach { it.onDestroy() }
    fun onNewIntent(intent: Intent?) = modules.values.forEach { it.onNewIntent(intent) }
    fun onBackPressed() = modules.values.forEach { it.onBackPressed() }
    fun onSaveInstanceState(outState: Bundle?) = modules.values.forEach { it.onSaveInstanceState(outState) }
    fun onConfigurationChanged(newConfig: Configuration?) = modules.values.forEach { it.onConfigurationChanged(newConfig) }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        modules.values.forEach { it.onActivityResult(requestCode, resultCode, data) }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) =
        modules.values.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }

    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("combo_sdk", Context.MODE_PRIVATE)
        // The id is generated once and kept in the combo_sdk prefs, so later runs return the same
        // id; apply writes it in the background.
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /**
     * The app goes to the background when its last started activity stops, and comes forward when
     * one starts again.
     */
    private inner class AppStateCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Only the step from 0 to 1 after a background brings the app forward. The first start
            // after attaching does not, since isBackground starts false.
            startedActivities++
            if (startedActivities == 1 && isBackground) {
                isBackground = false
                modules.values.forEach { it.onAppForward() }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Switching activities starts the new one before stopping the old, so the count never
            // hits 0 then; only the last stop sends the app to the background.
            startedActivities--
            if (startedActivities == 0) {
                isBackground = true
                modules.values.forEach { it.onAppBackground() }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
