/*
 * Manages the in-game notice web pages: it keeps a base notice URL, the game settings and an auth
 * app id, and derives each page address from them. getUrl adds a logged-in or logged-out set of
 * query values to that URL. The result is either preloaded through WebViewManager (cache) or
 * opened in a NoticeDialog (startUrl). checkState asks the alert endpoint whether a pop-up is due
 * and then prepares a hidden dialog that open or showPopNotice can show once. The URL must be set
 * by attachBaseContext or initUrl, and the game settings by setGameConfig, before pages can be
 * built or checked.
 */
package com.torvinor.module.notice

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.H
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.FrameworkTools
import com.torvinor.module.notice.constants.NoticeH
import com.torvinor.module.notice.entity.CheckEntity
import com.torvinor.module.notice.entity.GetAuthKeyEntity
import com.torvinor.module.notice.utils.NoticeUtils
import com.torvinor.support.base.BaseInfo
import com.torvinor.support.base.SimpleCallback
import com.torvinor.support.base.queryIsNotNull
import com.torvinor.support.localhttp.LocalHttpManager
import com.miHoYo.support.http.OkhttpHelper
import com.miHoYo.support.utils.GsonUtils
import com.miHoYo.support.utils.Tools
import com.miHoYo.support.view.WebViewManager
import java.net.URLEncoder
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Only one instance exists; it is created by the holder object the first time the instance is
 * read.
 */
class NoticeHandler private constructor() {
    object NoticeHandlerHolder {
        val holder = NoticeHandler()
    }

    /**
     * Base notice URL. Every page address is built from it by adding query values, so an empty
     * value turns most calls into no-ops.
     */
    private var url: String = ""
    private var game: String? = ""
    private var gameBiz: String? = ""
    /**
     * Replaced only by a non-empty auth_appid query value; while it is empty, checkState stops at
     * its first check.
     */
    private var authAppid: String = ""
    /**
     * Hidden dialog made by cacheLoginUrl. open and showPopNotice show it at most once and then
     * set this to null.
     */
    private var loginCacheDialog: NoticeDialog? = null

    /**
     * Auth keys keyed by the full page URL. An entry is reused for one hour; clearAuthKey and
     * hasPopNotice empty the map.
     */
    var cacheAuthKeyMap: HashMap<String, GetAuthKeyEntity> = hashMapOf()

    val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Maps each notice dialog to whether it has been shown (true) or only prepared (false); the
     * linked map keeps the order in which dialogs were added.
     */
    var dialogCache: MutableMap<NoticeDialog, Boolean> = linkedMapOf()

    companion object {
        // Return code meaning success, used by getAuthKey callbacks and in the "ret" field of
        // getResultJson.
        val SUCCESS = 0
        @JvmField val instance: NoticeHandler = NoticeHandlerHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    fun attachBaseContext(context: Context?) {
        url = NoticeUtils.getAnnounceUrl(context = context)
    }

    /**
     * A missing key leaves the field null. A null game makes checkState return early. An empty
     * gameBiz falls back to the module value only in getGameBiz; getUrl uses the raw field.
     */
    fun setGameConfig(params: String?) {
        val map = FrameworkTools.jsonToMapSafety(params)
        game = map["game"]?.toString()
        gameBiz = map["game_biz"]?.toString()
    }

    fun closeNotice() {
        // Each dismissed dialog leaves dialogCache, so the keys are copied first.
        dialogCache.keys.toList().forEach {
            it.dismiss()
        }
    }

    fun initUrl(params: String?, isSave: Boolean = true) {
        params?.let {
            url = params
            NoticeUtils.getUriQuery(url, "auth_appid")?.let { authId ->
                if (!TextUtils.isEmpty(authId)) {
                    authAppid = authId
                }
            }
            if (isSave) {
                NoticeUtils.saveAnnounceUrl(SDKConfig.instance.activity, url)
            }
        }
        // A page is preloaded only once the login module reports a region.
        val region = FrameworkHandler.instance.moduleCallReturn("login", "get_region")
        if (!TextUtils.isEmpty(region)) {
            cacheUnLoginUrl()
        }
    }

    /**
     * Drops every cached auth key and preloads the current page again, using the variant that
     * matches the login state.
     */
    fun clearAuthKey() {
        cacheAuthKeyMap.clear()
        getUrl {
            cache(it)
        }
    }


    /**
     * Preloads the page again when a URL is known; the variant follows the login state, as in
     * getUrl.
     */
    fun setServerId() {
        if (!TextUtils.isEmpty(url)) {
            cacheUnLoginUrl()
        }
    }

    /**
     * Both the URL and NoticeUtils.region must be non-empty, otherwise it logs and returns null
     * without touching WebViewManager.
     */
    private fun cache(url: String, isDestroy: Boolean = true): WebView? {
        if (TextUtils.isEmpty(url)) {
            ComboLog.e("cache url,but the urls are null!")
            return null
        }
        if (TextUtils.isEmpty(NoticeUtils.region)) {
            ComboLog.e("cache url,but the region are null!")
            return null
        }
        ComboLog.d("cache url is $url")
        return WebViewManager.getInstance().cacheUrl(SDKConfig.instance.activity, url, isDestroy)
    }

    /**
     * With isShow false, the dialog is created but not shown, and it is stored in dialogCache as
     * false.
     */
    private fun cacheDialog(url: String, isShow: Boolean = true): NoticeDialog? {
        return startUrl(url, isShow)
    }


    /**
     * The checks run in order: an empty URL is only logged, and a missing region shows a toast.
     * After that, a logged-in user with a prepared dialog sees that dialog again instead of a
     * newly built page.
     */
    fun open() {
        if (TextUtils.isEmpty(url)) {
            ComboLog.e("open notice , but the url is empty!")
            return
        }
        if (TextUtils.isEmpty(NoticeUtils.region)) {
            NoticeUtils.showToast(
                "combo_notice_auth_key_failed"
            )
            return
        }
        val loginState = FrameworkHandler.instance.moduleCallReturn("login", "has_login_info")
        if ("true" == loginState) {
            if (loginCacheDialog != null) {//login
                loginCacheDialog?.let {
                    dialogCache[it] = true
                    it.reshow()
                    loginCacheDialog = null
                }
                return
            }
        }
        // Builds the page address, opens it in a new visible dialog and starts the local server
        // whether or not other dialogs exist.
        getUrl(true) {
            startUrl(it)
            startServer(true)
        }
    }

    /**
     * result is -1 while pending, 0 when the prepared dialog was shown and 1 when there was none.
     * For example, a call from a worker thread with no prepared dialog makes showPop return false,
     * so result becomes 1 and the method returns false.
     */
    fun showPopNotice(): Boolean {
        var result = -1
        fun showPop(): Boolean {
            val loginState = FrameworkHandler.instance.moduleCallReturn("login", "has_login_info")
            if ("true" == loginState && loginCacheDialog != null) {//login
                loginCacheDialog?.let {
                    dialogCache[it] = true
                    it.reshow()
                    loginCacheDialog = null
                    return true
                }
            }
            return false
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the dialog must be shown on the main thread; wait here for its result
            mMainHandler.post {
                if (showPop()) {
                    result = 0
                }
                if (result == -1) {
                    result = 1
                }
                ComboLog.d("show pop notice main $result")
            }
            // The calling thread loops here until the posted block moves result away from -1.
            while (result == -1) {
                ComboLog.d("show pop notice while")
            }
            return result == 0
        }
        return showPop()
    }

    fun stopServer() {
        LocalHttpManager.instance.stop()
    }

    fun startServer(startAnyWay: Boolean = false) {
        // Without the force flag, the local server starts only if at least one notice dialog is
        // shown or prepared (not yet dismissed).
        if (startAnyWay || !dialogCache.isEmpty()) {
            ComboLog.d("local http start")
            LocalHttpManager.instance.start()
        }
    }

    /**
     * Clears cached auth keys and starts the alert check. The outcome reaches the caller only
     * through the callNotify events in checkState.
     */
    fun hasPopNotice() {
        cacheAuthKeyMap.clear()
        checkState()
    }

    fun callback(funcName: String?, data: String?) {
        FrameworkHandler.instance.callback(funcName, data)
    }

    /**
     * Wraps data as {"ret":0,"msg":"","data":...} before forwarding it; a null data omits the data
     * field.
     */
    fun callNotify(funcName: String?, data: String?) {
        FrameworkHandler.instance.callback(funcName, this.getResultJson(SUCCESS, "", data))
    }

    /**
     * Dismisses any earlier hidden dialog, prepares a new hidden one for the logged-in address and
     * starts the local server.
     */
    fun cacheLoginUrl() {
        if (!TextUtils.isEmpty(url)) {
            getUrl { loginUrl ->
                destroyLoginWebview()
                loginCacheDialog = cacheDialog(loginUrl, false)
                startServer(true)
            }
        }
    }

    /**
     * If the URL carries auth_appid and the user is logged in, it fetches an auth key and writes
     * authkey_ver, sign_type and authkey into the URL. If the key request fails, or the user is
     * not logged in, the URL opens unchanged.
     */
    @Throws(JSONException::class)
    fun startNewUrl(url: String?) {
        val newAuthAppId = NoticeUtils.getUriQuery(url, "auth_appid")
        if (TextUtils.isEmpty(newAuthAppId)) {
            startUrl(url)
        } else {
            val loginState =
                FrameworkHandler.instance.moduleCallReturn("login", "has_login_info")
            if ("true" == loginState) {
                getAuthKey(newAuthAppId!!, url) { ret, entity ->
                    if (ret == SUCCESS) {
                        val paramsMap = hashMapOf(
                            "authkey_ver" to entity?.authKeyVer?.toString(),
                            "sign_type" to entity?.signType?.toString(),
                            "authkey" to entity?.authKey
                        )
                        startUrl(NoticeUtils.replaceOrAddQuery(url, paramsMap))
                    } else {
                        startUrl(url)
                    }
                }
            } else {
                startUrl(url)
            }
        }
    }

    /**
     * A shown dialog is recorded as true and a prepared one as false, so startServer counts both
     * kinds.
     */
    private fun startUrl(url: String?, isShow: Boolean = true): NoticeDialog? {
        if (TextUtils.isEmpty(url)) {
            ComboLog.e("start url but the url is empty")
            return null
        }
        val dialog = NoticeDialog(SDKConfig.instance.activity, url, isShow)
        if (isShow) {
            dialog.show()
            dialogCache[dialog] = true
        } else {
            dialogCache[dialog] = false
        }
        return dialog
    }

    /**
     * Builds the getAlertAnn address from the game, biz, language and auth app id, which are
     * URL-encoded, and from uid and level, which are appended as they are. The request is sent
     * only when queryIsNotNull reports success for the listed query keys.
     */
    private fun checkState() {
        if (TextUtils.isEmpty(authAppid)) {
            ComboLog.w("auth appid is empty")
            return
        }
        if (TextUtils.isEmpty(game)) {
            ComboLog.w("game is empty")
            return
        }
        var url = NoticeH.getUrl() + "common/" + InfoModuleHandler.instance.gameBiz +
                "/announcement/api/getAlertAnn?game=" + encodeValue(game) + "&game_biz=" + encodeValue(getGameBiz()) +
                "&lang=" + encodeValue(BaseInfo.instance.gameSetLanguage) +
                "&auth_appid=" + encodeValue(authAppid) +
                "&uid=" + NoticeUtils.uid +
                "&level=" + NoticeUtils.level

        url = NoticeUtils.appendCommonQuery(url)

        //query params check
        Uri.parse(url).queryIsNotNull(
            listOf("level"),
            mutableListOf("region", "channel_id"),
            object :
                SimpleCallback<String, String> {
                override fun onSuccess(data: String) {
                    OkhttpHelper.get(
                        url,
                        null,
                        H.getHeader(),
                        object : com.miHoYo.support.http.SimpleCallback<CheckEntity>() {
                            override fun onUiSuccess(data: CheckEntity?) {
                                // If data is null, the red-point event carries the string "null".
                                callNotify("notice_notify_notice_red_point", data?.remind.toString())
                                // When an alert is due, the pop-up event is sent and a hidden
                                // dialog is prepared. Otherwise, as on failure, the page is only
                                // preloaded.
                                if (data?.alert == true) {
                                    callNotify("notice_notify_show_pop_notice", "true")
                                    cacheLoginUrl()
                                } else {
                                    getUrl {
                                        cache(it)
                                    }
                                }
                            }

                            override fun onUiFailure(code: Int, message: String?) {
                                ComboLog.d("请求失败：$code|$message")
                                getUrl {
                                    cache(it)
                                }
                            }
                        })
                }

                override fun onFailed(data: String) {
                    ComboLog.e("getAlertAnn failed ,$data")
                }
            })
    }


    /**
     * Uses the value from setGameConfig when it is non-empty, otherwise the module-wide gameBiz.
     */
    private fun getGameBiz(): String? {
        if (TextUtils.isEmpty(gameBiz)) {
            return InfoModuleHandler.instance.gameBiz
        }
        return gameBiz
    }

    private fun checkPic() {

    }

    private fun destroyLoginWebview() {
        loginCacheDialog?.dismiss()
        loginCacheDialog = null
    }

    /**
     * Runs only when a base URL is known; getUrl still picks the variant by login state.
     */
    private fun cacheUnLoginUrl() {
        if (!TextUtils.isEmpty(url)) {
            getUrl { cache(it) }
        }
    }

    /**
     * The callback runs synchronously. Logged in, it adds seven values, including login_need "2",
     * uid and level. Logged out, it adds only game_biz and lang. Both results then pass through
     * appendCommonQuery.
     */
    private fun getUrl(needToast: Boolean = false, callback: ((String) -> Unit)) {
        val loginState = FrameworkHandler.instance.moduleCallReturn("login", "has_login_info")
        if ("true" == loginState) {
            var paramsMap = hashMapOf(
                "game" to game,
                "game_biz" to gameBiz,
                "lang" to BaseInfo.instance.gameSetLanguage,
                "login_need" to "2",
                "auth_appid" to authAppid,
                "uid" to NoticeUtils.uid,
                "level" to NoticeUtils.level
            )
            callback(NoticeUtils.appendCommonQuery(NoticeUtils.replaceOrAddQuery(url, paramsMap)))
        } else {
            var paramsMap = hashMapOf(
                "game_biz" to gameBiz,
                "lang" to BaseInfo.instance.gameSetLanguage
            )
            callback(NoticeUtils.appendCommonQuery(NoticeUtils.replaceOrAddQuery(url, paramsMap)))
        }
    }

    /**
     * Reports through the callback: -1 with null for an empty app id or URL, for a failed request
     * or for an invalid response; SUCCESS with the entity otherwise. A cached entity younger than
     * 3,600,000 ms (one hour) is returned without a request.
     */
    @Throws(JSONException::class)
    fun getAuthKey(
        authAppid: String = this.authAppid,
        url: String? = this.url,
        callback: ((Int, GetAuthKeyEntity?) -> Unit)
    ) {
        if (TextUtils.isEmpty(authAppid) || TextUtils.isEmpty(url)) {
            callback(-1, null)
            return
        }
        if (cacheAuthKeyMap.containsKey(url)) {
            var cacheAuthKeyEntity: GetAuthKeyEntity? = cacheAuthKeyMap[url]
            if (cacheAuthKeyEntity != null && System.currentTimeMillis() - cacheAuthKeyEntity.cacheAuthKeyTime < 1000 * 60 * 60) {
                callback(SUCCESS, cacheAuthKeyEntity)
                return
            }
        }
        val extJsonObject = JSONObject()
        extJsonObject.putOpt("url", url)
        //补充authKeyVer、signType、region字段
        val paramsMap: HashMap<String, String?> = hashMapOf(
            "app_id" to InfoModuleHandler.instance.appId.toString(),
            "channel_id" to InfoModuleHandler.instance.channelId.toString(),
            "open_id" to FrameworkHandler.instance.moduleCallReturn("login", "get_open_id"),
            "combo_token" to FrameworkHandler.instance.moduleCallReturn("login", "get_combo_token"),
            "auth_appid" to authAppid,
            "ext" to extJsonObject.toString(),
            "region" to FrameworkHandler.instance.moduleCallReturn("login", "get_region")
        )
        // The signature covers only the map as it stands here, so authkey_ver and sign_type, which
        // are added afterwards, are not signed.
        paramsMap["sign"] = Tools.signNewString(paramsMap, InfoModuleHandler.instance.appKey)
        val authKeyVer = NoticeUtils.getUriQuery(url, "authkey_ver")
        val signType = NoticeUtils.getUriQuery(url, "sign_type")
        if (!TextUtils.isEmpty(authKeyVer)) {
            paramsMap["authkey_ver"] = authKeyVer
        }
        if (!TextUtils.isEmpty(signType)) {
            paramsMap["sign_type"] = signType
        }
        OkhttpHelper.get(H.base + "combo/granter/login/genAuthKey",
            paramsMap,
            H.getHeader(),
            object : com.miHoYo.support.http.SimpleCallback<GetAuthKeyEntity>() {
                override fun onUiFailure(code: Int, message: String?) {
                    callback(-1, null)
                }

                override fun onUiSuccess(data: GetAuthKeyEntity?) {
                    if (null == data || !data.isValid()) {
                        callback(-1, null)
                    } else {
                        // Stamps the fetch time that the one-hour cache check compares against.
                        data.cacheAuthKeyTime = System.currentTimeMillis()
                        cacheAuthKeyMap[url!!] = data
                        callback(SUCCESS, data)
                    }
                }
            })
    }

    /**
     * For example, code 0, msg "" and data "true" give a JSON object with ret 0, msg "" and data
     * "true".
     */
    private fun getResultJson(code: Int, msg: String, data: String? = null): String {
        var map = HashMap<String, Any>()
        map["ret"] = code
        map["msg"] = msg
        data?.let { map["data"] = it }
        return GsonUtils.toString(map)
    }

    /**
     * Null or empty input gives "". Other text goes through the one-argument URLEncoder.encode,
     * which uses the platform default charset and turns spaces into "+".
     */
    private fun encodeValue(value: String?): String {
        if (TextUtils.isEmpty(value)) {
            return ""
        }
        return URLEncoder.encode(value)
    }

}
