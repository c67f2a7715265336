/*
 * Builds each result as a JSON string and passes it, with a function name, to SDKConfig's
 * callback; the per-function methods only choose that name. The two logout methods first end the
 * SDK session through PlatformHandler.onLogout when the code is 0. One shared instance is created
 * on first use through the holder object.
 */
package com.torvinor.module.platform

import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.platform.constants.PlatformConst.FuncName
import org.json.JSONObject

/**
 * The login module's results to the game: {"ret": code, "msg": text, "data": ...} under the
 * function name the game called.
 */
class CallbackManager private constructor() {

    @JvmOverloads
    fun callInitResult(code: Int, msg: String?, data: Any? = null) = call(FuncName.INIT, code, msg, data)

    @JvmOverloads
    fun callLoginResult(code: Int, msg: String?, data: Any? = null) = call(FuncName.LOGIN, code, msg, data)

    @JvmOverloads
    fun callPayResult(code: Int, msg: String?, data: Any? = null) = call(FuncName.PAY, code, msg, data)

    fun callLogoutResult(code: Int, msg: String?) {
        // Only a success ends the session, and it ends before the game gets the result; on failure
        // the user stays logged in.
        if (code == 0) {
            PlatformHandler.getInstance().onLogout()
        }
        call(FuncName.LOGOUT, code, msg, null)
    }

    fun callExitResult(code: Int, msg: String?) = call(FuncName.EXIT, code, msg, null)

    fun callWillEnterGameResult(code: Int, msg: String?) = call(FuncName.WILL_ENTER_GAME, code, msg, null)

    fun callSwitchRoleResult(code: Int, msg: String?) = call(FuncName.SWITCH_ROLE, code, msg, null)

    fun callLogoutWithoutConfirm(code: Int, msg: String?) {
        if (code == 0) {
            PlatformHandler.getInstance().onLogout()
        }
        call(FuncName.LOGOUT_WITHOUT_CONFIRM, code, msg, null)
    }

    /**
     * data may be a Map, a List or anything JSONObject takes as a value.
     */
    fun call(funcName: String, code: Int, msg: String?, data: Any?) {
        // A null msg becomes "", because org.json drops a key put with null, and "msg" should
        // always be present.
        val json = JSONObject().put("ret", code).put("msg", msg ?: "")
        if (data != null) {
            // wrap turns a Map into a JSONObject and a collection into a JSONArray. It leaves JSON
            // values and primitives as they are. When it cannot wrap a value it gives null, and
            // then "data" is left out.
            json.put("data", JSONObject.wrap(data))
        }
        SDKConfig.instance.callback(funcName, json.toString())
    }

    /**
     * The holder object is initialised on first access, so there is one instance and it is created
     * lazily.
     */
    private object CallbackHolder {
        val holder = CallbackManager()
    }

    companion object {
        @JvmField
        val instance: CallbackManager = CallbackHolder.holder

        @JvmStatic
        fun getInstance(): CallbackManager = instance
    }
}
