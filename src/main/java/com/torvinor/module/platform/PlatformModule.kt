/*
 * Loads one or more channel implementations (PlatformTemp) by reflection, routes the host's
 * string-keyed calls to the one that matches the current env, and passes app and activity
 * lifecycle events on to them. attachBaseContext parses a JSON array of channel entries, stores
 * each entry's extra fields in SDKData by env, and records in cacheTemp which env numbers each
 * loaded instance serves. A later moduleCall "set_env" picks from cacheTemp the instance that
 * lists the current env and keeps it in mTemp. After that, invokeReturn and most lifecycle
 * callbacks reach mTemp alone; before it, lifecycle callbacks reach every cached instance and
 * invokeReturn returns an error JSON. Calls without their own case are dispatched by reflection
 * through ClassUtils, using the method name that FrameworkHandler.getFuncName maps the call name
 * to.
 */
package com.torvinor.module.platform

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.torvinor.framework.base.BaseModule
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ClassUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.module.ai.AntiIndulgenceManager
import com.torvinor.module.platform.module.ai.AntiIndulgenceManagerV2
import com.torvinor.module.platform.module.qr.QRManager
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.support.base.H
import com.torvinor.support.base.Icon

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import org.json.JSONArray
import org.json.JSONObject

/**
 * The only instance is built in PlatformHolder and exposed through the companion; the private
 * constructor stops other code from creating a second one.
 */
class PlatformModule private constructor() : BaseModule() {

    companion object {

        @JvmField
        var instance: PlatformModule = PlatformHolder.holder

        @JvmStatic
        fun getInstance(): PlatformModule = instance

        const val RESULT_DATA = "result_data"
        /**
         * Key used when an invoke or invokeReturn params string is not a JSON object: the raw
         * string is passed to the channel in a one-entry map under this key.
         */
        const val DEFAULT_KEY = "default_key"
    }

    private object PlatformHolder {
        val holder = PlatformModule()
    }

    /**
     * Read from InfoModuleHandler on every access; set_env passes it to the selected channel.
     */
    val gameResType: String
        get() = InfoModuleHandler.getInstance().gameName

    /**
     * Channel chosen on set_env. It stays null before that, and also when no cached instance lists
     * the current env; most invoke cases then do nothing because they use safe calls.
     */
    var mTemp: PlatformTemp? = null

    /**
     * Each loaded instance maps to the env numbers it serves. When a load fails the key is null,
     * and each later failed load replaces the list stored under that null key.
     */
    val cacheTemp = HashMap<PlatformTemp?, List<Int>>()

    /**
     * Read fresh each time; findTemp matches it against the env lists in cacheTemp.
     */
    val env: Int
        get() = InfoModuleHandler.getInstance().env

    override fun setDevParams(params: String) {

    }

    /**
     * Example: [{"jar_name":"a.B","env":1,"k":"v"},{"jar_name":"a.B","env":2}] calls
     * a.B.getInstance() once, so cacheTemp holds that instance with [1, 2], and channelExtParams
     * becomes {1: {k: "v"}, 2: {}}. If params is not a JSON array, the constructor throws and the
     * exception leaves this method.
     */
    override fun attachBaseContext(context: Context, params: String?) {
        ComboLog.d("platform attach base context :$params")
        val jsonArray = JSONArray(params)
        val length = jsonArray.length()
        var jarName: String
        var env: Int
        for (i in 0 until length) {
            val jsonObj = jsonArray.optJSONObject(i)
            // An entry that lacks jar_name or env is skipped entirely: nothing is loaded and no
            // ext params are stored for it.
            if (!jsonObj.has("jar_name")) {
                ComboLog.e("login module does not have the jar_name in params,please check it!!!")
                continue
            }
            if (!jsonObj.has("env")) {
                ComboLog.e("login module does not have the env in params,please check it!!!")
                continue
            }
            jarName = jsonObj.optString("jar_name")
            // Runs once for each valid entry, so PlatformHandler may receive the context more than
            // once.
            PlatformHandler.getInstance().attachBaseContext(context)
            // jar_name and env are removed before the copy below, so the ext params map holds only
            // the channel's own fields.
            jsonObj.remove("jar_name")
            env = jsonObj.optInt("env")
            jsonObj.remove("env")
            val map = HashMap<String, String?>()
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Every value is stored as its toString(), so numbers become decimal text and
                // nested objects become JSON text.
                map[key] = jsonObj.get(key).toString()
            }
            // A later entry with the same env replaces the map stored by an earlier one.
            SDKData.getInstance().channelExtParams[env] = map

            var sTemp: PlatformTemp? = null
            // An entry reuses an instance that is already cached when that instance's runtime
            // class name equals jar_name, so a class listed under several envs is loaded only
            // once.
            for (temp in cacheTemp.keys) {
                if (temp?.javaClass?.name == jarName) {
                    sTemp = temp
                    break
                }
            }
            if (sTemp == null) {
                // load the channel implementation through its static getInstance()
                var temp: PlatformTemp? = null
                ComboLog.d("class loading className : $jarName,isKotlin : false")
                if (TextUtils.isEmpty(jarName)) {
                    ComboLog.w("class name is null")
                } else {
                    // Class.forName also runs the class's static initializers.
                    val clazz: Class<*>? = try {
                        Class.forName(jarName)
                    } catch (e: Exception) {
                        ComboLog.w("class name can not for name to T ." + Log.getStackTraceString(e))
                        null
                    }
                    // getDeclaredMethod finds only a no-argument getInstance declared on that
                    // class itself, not one it inherits.
                    val method: Method? = try {
                        clazz?.getDeclaredMethod("getInstance")
                    } catch (e: NoSuchMethodException) {
                        ComboLog.w("$jarName NoSuchMethodException ,Failed to invoke, ignored")
                        ComboLog.v("it can not find method 'getInstance'." + Log.getStackTraceString(e))
                        null
                    }
                    if (method != null) {
                        try {
                            // A null receiver means a static call. Any failure caught below leaves
                            // temp null.
                            temp = method.invoke(null) as PlatformTemp?
                        } catch (e: IllegalAccessException) {
                            ComboLog.w("$jarName IllegalAccessException,Failed to invoke, ignored")
                            ComboLog.v(Log.getStackTraceString(e))
                        } catch (e: IllegalArgumentException) {
                            ComboLog.w("$jarName IllegalArgumentException,Failed to invoke, ignored")
                            ComboLog.v(Log.getStackTraceString(e))
                        } catch (e: InvocationTargetException) {
                            ComboLog.w("$jarName InvocationTargetException,Failed to invoke, ignored")
                            ComboLog.v(Log.getStackTraceString(e))
                        }
                    }
                }
                // The result is stored even when temp is null, so the env is recorded under the
                // null key.
                cacheTemp[temp] = listOf(env)
            } else {
                // Stored lists are read-only, so the list is copied, the env appended, and the new
                // list put back.
                val integerList = cacheTemp[sTemp]!!.toMutableList()
                integerList.add(env)
                cacheTemp[sTemp] = integerList.toList()
            }
        }
        // Runs after every entry is processed, so each instance receives the context once per call
        // however many envs it serves; null keys are skipped.
        for (temp in cacheTemp.keys) {
            temp?.attachBaseContext(context)
        }
    }

    /**
     * The anti-indulgence timer variant depends on H.isOS. Channels are then told: only mTemp once
     * set_env has chosen one, otherwise every cached instance.
     */
    override fun onAppBackground() {
        super.onAppBackground()
        if (H.isOS) {
            AntiIndulgenceManagerV2.getInstance().stop()
        } else {
            AntiIndulgenceManager.getInstance().stop()
        }
        if (mTemp != null) {
            mTemp?.onAppBackground()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onAppBackground()
            }
        }
    }

    override fun onAppForward() {
        super.onAppForward()
        if (H.isOS) {
            AntiIndulgenceManagerV2.getInstance().restart()
        } else {
            AntiIndulgenceManager.getInstance().restart()
        }
        if (mTemp != null) {
            mTemp?.onAppForward()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onAppForward()
            }
        }
    }

    /**
     * Goes to every cached instance whether or not mTemp is set.
     */
    override fun appOnCreate(app: Application) {
        for (temp in cacheTemp.keys) {
            temp?.appOnCreate(app)
        }
    }

    /**
     * PlatformHandler is initialised before any channel.
     */
    override fun init() {
        PlatformHandler.getInstance().init()
        for (temp in cacheTemp.keys) {
            temp?.init()
        }
    }

    /**
     * Each call is first reported through kibanaReport. Results are strings; boolean answers come
     * back as "true" or "false".
     */
    override fun invokeReturn(funcName: String, params: String?): String {
        ComboLog.i("invokeReturn funcName $funcName params $params")
        PlatformTools.kibanaReport(
            hashMapOf(
                "type" to "invokeReturn",
                "func_name" to funcName,
                "params" to params
            )
        )
        if (mTemp != null) {
            when (funcName) {
                "login_has_scan_func" -> {
                    // Example: qrEnabled true, channelId 1 and the user's "guest" value Boolean
                    // true gives "false"; the same with channelId 2 gives "true". Only a value
                    // equal to true counts as guest.
                    return if (SDKData.getInstance().initData.qrEnabled) {
                        if (InfoModuleHandler.getInstance().channelId == 1) {
                            if (SDKData.getInstance().userData?.getDataByKey("guest") == true) {
                                return false.toString()
                            }
                        }
                        true.toString()
                    } else {
                        false.toString()
                    }
                }
                "login_has_forum" -> {
                    return mTemp!!.hasForum().toString()
                }
                "login_has_user_center" -> {
                    return mTemp!!.hasUserCenter().toString()
                }
                "login_has_customer_service" -> {
                    return mTemp!!.hasCustomerService().toString()
                }
                "login_get_account_name" -> {
                    return getAccountName()
                }
                "login_get_asterisk_name" -> {
                    // The channel is asked first by reflection with an empty map. If that yields
                    // null, PlatformTools builds the masked name from getAccountName() and whether
                    // the channel supplies a name of its own.
                    val asteriskName = ClassUtils.invokeReturn(
                        mTemp,
                        FrameworkHandler.getInstance().getFuncName(funcName)!!,
                        HashMap()
                    )
                    PlatformTools.kibanaReport(hashMapOf("result" to asteriskName?.toString()))
                    return asteriskName?.toString() ?: PlatformTools.getAsteriskName(
                        getAccountName(),
                        hasNickName()
                    )
                }
            }
            // A JSON object becomes a map through getMap. Any other non-empty string, for example
            // "123", becomes {default_key: "123"}. Null or empty params leave the map null.
            var map: MutableMap<String, Any?>? = null
            try {
                map = FrameworkHandler.getInstance().getMap(JSONObject(params))
            } catch (e: Exception) {
                ComboLog.d("params is not the type of json")
                if (!TextUtils.isEmpty(params)) {
                    map = HashMap()
                    map[DEFAULT_KEY] = params!!
                } else {
                    ComboLog.d("params is null")
                }
            }
            // A null result, including when the channel has no such method, becomes an error JSON
            // with code -10.
            val result = ClassUtils.invokeReturn(
                mTemp,
                FrameworkHandler.getInstance().getFuncName(funcName)!!,
                map
            )
            return result?.toString() ?: FrameworkHandler.getInstance()
                .getResultJson(-10, "no such method $funcName")
        } else {
            // No channel has been selected yet, so every call, including the fixed cases above,
            // gets code -10.
            return FrameworkHandler.getInstance().getResultJson(
                -10,
                "没有找到实体接入代码"
            )
        }
    }

    /**
     * Falls back to the user's openId when the channel returns null or empty. Example: channel
     * gives "" and userData.openId is "u1", so the result is "u1"; with no user data it is "".
     */
    private fun getAccountName(): String {
        val result = mTemp!!.getAccountName()
        if (TextUtils.isEmpty(result)) {
            if (SDKData.getInstance().userData == null) {
                return ""
            }
            return SDKData.getInstance().userData!!.openId
        }
        return result!!
    }

    /**
     * Calls the channel again; true only when the channel itself gives a non-empty name, whatever
     * getAccountName() falls back to.
     */
    private fun hasNickName(): Boolean {
        return !TextUtils.isEmpty(mTemp!!.getAccountName())
    }

    /**
     * Unlike invokeReturn, this does not check mTemp first: the cases below hand a possibly null
     * mTemp to PlatformHandler or use safe calls on it.
     */
    override fun invoke(funcName: String, params: String?) {
        ComboLog.i("invoke funcName $funcName params $params")
        PlatformTools.kibanaReport(
            hashMapOf(
                "type" to "invoke",
                "func_name" to funcName,
                "params" to params
            )
        )
        var map: MutableMap<String, Any?>? = null
        try {
            map = FrameworkHandler.getInstance().getMap(JSONObject(params))
        } catch (e: Exception) {
            ComboLog.d("params is not the type of json")
            if (!TextUtils.isEmpty(params)) {
                map = HashMap()
                map[DEFAULT_KEY] = params!!
            } else {
                ComboLog.d("params is null")
            }
        }
        when (funcName) {
            "login_login" -> {
                PlatformHandler.getInstance().login(mTemp)
                return
            }
            "login_pay" -> {
                PlatformHandler.getInstance().pay(mTemp, map)
                return
            }
            "login_get_product_list" -> {
                PlatformHandler.getInstance().getProductList(mTemp, map)
                return
            }
            "login_will_enter_game" -> {
                PlatformHandler.getInstance().map2extData(map)
                // This check uses the framework's H.isOS(), not the support H.isOS used in the
                // lifecycle methods. Off that path, success is reported at once and the steps of
                // login_enter_game follow.
                if (com.torvinor.framework.base.H.isOS()) {
                    PlatformHandler.getInstance().willEnterGame(mTemp, map)
                } else {
                    CallbackManager.getInstance().callWillEnterGameResult(
                        0,
                        "willEnterGame success"
                    )
                    PlatformHandler.getInstance().enterGame()
                    mTemp?.onEnterGame(SDKData.getInstance().gameData)
                    FrameworkHandler.getInstance()
                        .moduleCall("login", "notice", "enter_game", "")
                    FrameworkHandler.getInstance()
                        .moduleCall("login", "push", "enter_game", "")
                }
                return
            }
            "login_switch_role" -> {
                // ClassUtils.invoke returns false when the call through the channel's method does
                // not succeed. Only then does the fallback below log out and report success; on
                // success the channel handles the result itself.
                val success = ClassUtils.invoke(
                    mTemp,
                    FrameworkHandler.getInstance().getFuncName(funcName)!!,
                    map
                )
                if (!success) {
                    // A channel whose logout type is 104 is not logged out here, but the success
                    // callback still fires.
                    if (mTemp?.getLogoutType() != 104) {
                        mTemp?.logout()
                    }
                    CallbackManager.getInstance()
                        .callSwitchRoleResult(0, "switch role success")
                }
                return
            }
            "login_logout_without_confirm" -> {
                // Same rule as switch role: logout() is skipped for type 104, and the callback is
                // made either way.
                if (mTemp?.getLogoutType() != 104) {
                    mTemp?.logout()
                }
                CallbackManager.getInstance()
                    .callLogoutWithoutConfirm(0, "logout with confirm success")
                return
            }
            "login_logout" -> {
                PlatformHandler.getInstance().logout(mTemp)
                return
            }
            "login_exit" -> {
                PlatformHandler.getInstance().exit(mTemp)
                return
            }
            "login_create_role" -> {
                PlatformHandler.getInstance().map2extData(map)
                mTemp?.onCreateRole(SDKData.getInstance().gameData)
                return
            }
            "login_enter_game" -> {
                PlatformHandler.getInstance().map2extData(map)
                PlatformHandler.getInstance().enterGame()
                mTemp?.onEnterGame(SDKData.getInstance().gameData)
                FrameworkHandler.getInstance()
                    .moduleCall("login", "notice", "enter_game", "")
                FrameworkHandler.getInstance()
                    .moduleCall("login", "push", "enter_game", "")
                return
            }
            "login_exit_game" -> {
                mTemp?.exitGame()
                return
            }
            "login_level_up" -> {
                PlatformHandler.getInstance().map2extData(map)
                mTemp?.onLevelUp(SDKData.getInstance().gameData)
                FrameworkHandler.getInstance()
                    .moduleCall("login", "notice", "level_up", "")
                return
            }
            "login_set_server_id" -> {
                // Uses the raw params string as the server id, not the parsed map; empty params
                // are ignored and notice is not told.
                if (!TextUtils.isEmpty(params)) {
                    val gameData = SDKData.getInstance().gameData
                    gameData.serverId = params!!
                    FrameworkHandler.getInstance()
                        .moduleCall("login", "notice", "set_server_id", "")
                }
                return
            }
            "login_get_price_tier" -> {
                // Gets the raw params string, not the parsed map.
                PlatformHandler.getInstance().getPriceTier(params)
                return
            }
            "login_set_device_id" -> {
                // Sent to every cached instance, so it works even before set_env has chosen mTemp.
                for (temp in cacheTemp.entries) {
                    ClassUtils.invoke(
                        temp.key,
                        FrameworkHandler.getInstance().getFuncName(funcName)!!,
                        map
                    )
                }
                return
            }

            "login_open_customer_service" -> {
                mTemp?.openCustomerService()
                return
            }

            "login_open_forum" -> {
                mTemp?.openForum()
                return
            }
            "login_open_user_center" -> {
                mTemp?.openUserCenter()
                return
            }
            "login_scan_code" -> {
                // Gets the raw params string, not the parsed map.
                QRManager.getInstance().open(params)
                return
            }
            "login_set_language" -> {
                PlatformHandler.getInstance().setLanguage(mTemp, map)
                return
            }
            else -> {
                // For any other name, the channel's mapped method is called by reflection; if that
                // fails, the host gets an error JSON with code -10 through the callback for
                // funcName.
                val success = ClassUtils.invoke(
                    mTemp,
                    FrameworkHandler.getInstance().getFuncName(funcName)!!,
                    map
                )
                if (!success) {
                    SDKConfig.getInstance().callback(funcName, FrameworkHandler.getInstance().getResultJson(-10, "no such method $funcName", funcName))
                }
            }
        }
    }


    /**
     * The loop has no break, so the last entry whose list holds env wins, and HashMap order is not
     * fixed. Example: {A: [1], B: [2]} with env 2 gives B. A null key can match as well, and then
     * the result is null.
     */
    private fun findTemp(): PlatformTemp? {
        var found: PlatformTemp? = null
        for (temp in cacheTemp.entries) {
            if (temp.value.contains(env)) {
                found = temp.key
            }
        }
        return found
    }

    /**
     * set_env must run before calls reach a channel, because it sets mTemp. The match uses
     * InfoModuleHandler's env; params goes only to PlatformHandler and, when not empty, to the
     * channel.
     */
    override fun moduleCall(fromModuleName: String, funcName: String, params: String?) {
        ComboLog.i("module call , from module name -> $fromModuleName,func name -> $funcName,params -> $params")
        when (funcName) {
            "set_env" -> {
                mTemp = findTemp()
                mTemp?.setGameResType(gameResType)
                PlatformHandler.getInstance().setEnv(params)
                if (!TextUtils.isEmpty(params)) {
                    mTemp?.setEnv(params!!)
                }
            }
            "load" -> {
                // Passes the raw params on as the user agreement load result.
                PlatformHandler.getInstance().handleLoadUserAgreementResult(params)
            }
        }
    }

    /**
     * Reads SDKData directly and does not involve any channel. Unknown names give "".
     */
    override fun moduleCallReturn(funcName: String, params: String?): String? {
        when (funcName) {
            "has_login_info" -> {
                // Example: serverId "s1" with roleId "" gives "false"; both non-empty gives
                // "true".
                return (!TextUtils.isEmpty(SDKData.getInstance().gameData.serverId)
                        && !TextUtils.isEmpty(SDKData.getInstance().gameData.roleId)).toString()
            }
            "get_region" -> {
                return SDKData.getInstance().gameData.serverId
            }
            "get_role_id" -> {
                return SDKData.getInstance().gameData.roleId
            }
            "get_level" -> {
                return SDKData.getInstance().gameData.roleLevel
            }
            "get_account_type" -> {
                return SDKData.getInstance().userData?.accountType?.toString()
            }
            "get_combo_token" -> {
                return SDKData.getInstance().userData?.token
            }
            "get_open_id" -> {
                return SDKData.getInstance().userData?.openId
            }
            "get_string" -> {
                return PlatformTools.getString(params)
            }
            "get_icon_path" -> {
                // Null or empty params give "" without calling Icon.
                if (TextUtils.isEmpty(params)) {
                    return ""
                }
                return Icon.getIcon(params!!)
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Same routing as onAppBackground: mTemp alone when set, otherwise every cached instance. The
     * lifecycle methods below follow this same rule.
     */
    override fun onStart() {
        if (mTemp != null) {
            mTemp?.onStart()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onStart()
            }
        }
    }

    override fun onResume() {
        if (mTemp != null) {
            mTemp?.onResume()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onResume()
            }
        }
    }

    override fun onRestart() {
        if (mTemp != null) {
            mTemp?.onRestart()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onRestart()
            }
        }
    }

    override fun onPause() {
        if (mTemp != null) {
            mTemp?.onPause()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onPause()
            }
        }
    }

    override fun onStop() {
        if (mTemp != null) {
            mTemp?.onStop()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onStop()
            }
        }
    }

    override fun onDestroy() {
        if (mTemp != null) {
            mTemp?.onDestroy()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onDestroy()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        if (mTemp != null) {
            mTemp?.onNewIntent(intent)
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onNewIntent(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
        if (mTemp != null) {
            mTemp?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mTemp != null) {
            mTemp?.onActivityResult(requestCode, resultCode, data)
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (mTemp != null) {
            mTemp?.onSaveInstanceState(outState)
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onSaveInstanceState(outState)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        if (mTemp != null) {
            mTemp?.onConfigurationChanged(newConfig)
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onConfigurationChanged(newConfig)
            }
        }
    }

    override fun onBackPressed() {
        if (mTemp != null) {
            mTemp?.onBackPressed()
        } else {
            for (temp in cacheTemp.entries) {
                temp.key?.onBackPressed()
            }
        }
    }

    /**
     * Env strings "2" and "3" count as OS here, and "1" and "3" as dev below, so "3" counts as
     * both.
     */
    private fun isOs(env: String): Boolean {
        return env == "2" || env == "3"
    }

    private fun isDev(env: String): Boolean {
        return env == "1" || env == "3"
    }


}
