package com.torvinor.module.platform

import android.app.Dialog
import android.content.Context
import com.google.gson.JsonObject
import com.miHoYo.support.http.OkhttpHelper
import com.miHoYo.support.http.SimpleCallback
import com.miHoYo.support.utils.Tools
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.H
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ClassUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.FrameworkTools
import com.torvinor.module.platform.constants.PlatformConst.ExitInfo
import com.torvinor.module.platform.constants.PlatformConst.FuncName
import com.torvinor.module.platform.constants.PlatformConst.LogoutInfo
import com.torvinor.module.platform.constants.PlatformConst.PayInfo
import com.torvinor.module.platform.constants.PlatformConst.ProductInfo
import com.torvinor.module.platform.constants.PlatformConst.RoleInfo
import com.torvinor.module.platform.constants.PlatformH
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.module.ai.AntiIndulgenceManager
import com.torvinor.module.platform.module.ai.AntiIndulgenceManagerV2
import com.torvinor.module.platform.pluginUtils.PluginUtils
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.module.platform.view.EnsureTwoBtnLayout
import com.torvinor.support.base.BaseInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Does the login module's work between the game, the channel (PlatformTemp) and the SDK's server.
 */
class PlatformHandler private constructor() {

    private val callback = CallbackManager.instance

    /**
     * Whether the server asked for anti-indulgence heartbeats: set by login verify, and on the
     * overseas path by the before-verify of will-enter-game. The loop starts on enter game.
     */
    private var needHeartbeat = false

    fun attachBaseContext(context: Context) {
        ComboLog.d("platform handler attach ${context.packageName}")
    }

    /**
     * Fetches the SDK's init config for this app and channel; its notice settings go to the notice
     * module. The init result itself is the channel's to report.
     */
    fun init() {
        OkhttpHelper.get(H.base + "combo/granter/init/config", signed(baseParams()), H.getHeader(),
            object : SimpleCallback<PlatformApiServer.InitEntity>() {
                override fun onUiSuccess(data: PlatformApiServer.InitEntity?) {
                    if (data == null) {
                        ComboLog.e("init config is empty")
                        return
                    }
                    SDKData.getInstance().initData = data.toInitData()
                    FrameworkHandler.instance.moduleCall("login", "notice", "set_urls", data.announceUrl)
                    FrameworkHandler.instance.moduleCall("login", "notice", "set_pic_switch", data.isEnableAnnouncePicPopup.toString())
                }

                override fun onUiFailure(code: Int, message: String?) {
                    ComboLog.e("init config failed $code $message")
                }
            })
    }

    fun login(temp: PlatformTemp?) {
        if (temp == null) {
            callback.callLoginResult(-10, NO_CHANNEL)
            return
        }
        temp.login()
    }

    /**
     * The channel's signed-in account (json) is verified by the server; the user agreement then
     * decides, and the game gets the user.
     */
    fun loginVerify(temp: PlatformTemp, json: JSONObject) {
        PluginUtils.loginVerify(json, object : PluginUtils.LoginCallback {
            override fun onSuccess(entity: PlatformApiServer.LoginVerifyEntity) {
                val user = SDKData.getInstance().userData ?: entity.toUserData()
                needHeartbeat = entity.needHeart()
                SDKData.getInstance().gameData.isEnterGame = false
                temp.loginSuccess()
                callback.callLoginResult(0, "login success", user.toDataJSON())
            }

            override fun onFailure(code: Int, message: String?) {
                callback.callLoginResult(code, message)
            }
        })
    }

    /**
     * Creates the order on the server, then hands it to the channel's checkout.
     */
    fun pay(temp: PlatformTemp?, map: MutableMap<String, Any?>?) {
        if (temp == null) {
            callback.callPayResult(-10, NO_CHANNEL)
            return
        }
        val pay = map ?: HashMap()
        val game = SDKData.getInstance().gameData
        val params = userParams()
        for (key in listOf(PayInfo.AMOUNT, PayInfo.EXPEND, PayInfo.PRODUCT_ID, PayInfo.PRICE_TIER, PayInfo.PRODUCT_NAME,
            PayInfo.PRODUCT_DESC, PayInfo.NOTIFY_URL, PayInfo.ORDER_ID, PayInfo.CURRENCY)) {
            params[key] = pay[key]?.toString()
        }
        params[RoleInfo.SERVER_ID] = game.serverId
        params[RoleInfo.ROLE_ID] = game.roleId
        params[RoleInfo.ROLE_NAME] = game.roleName
        params[RoleInfo.ROLE_LEVEL] = game.roleLevel
        temp.getCreateOrderSpecialInfo()?.let { params.putAll(it) }
        OkhttpHelper.post(H.base + "combo/cashier/order/create", signed(params), object : SimpleCallback<PlatformApiServer.CreateOrderEntity>() {
            override fun onUiSuccess(data: PlatformApiServer.CreateOrderEntity?) {
                if (data == null) {
                    callback.callPayResult(-107, "create order returned no order")
                    return
                }
                temp.pay(
                    data.amount?.toIntOrNull() ?: pay[PayInfo.AMOUNT]?.toString()?.toIntOrNull(),
                    pay[PayInfo.PRODUCT_ID]?.toString(), pay[PayInfo.PRODUCT_NAME]?.toString(),
                    pay[PayInfo.PRODUCT_DESC]?.toString(), pay[PayInfo.EXPEND]?.toString(), data.orderNo,
                    data.currency, data.foreignSerial, data.encodeOrder, game
                )
            }

            override fun onUiFailure(code: Int, message: String?) {
                callback.callPayResult(-107, "create order failed: $code $message")
            }
        })
    }

    /**
     * The channel's own hook first, then the app's products with their prices from the server, in
     * the ProductInfo form.
     */
    @Suppress("UNCHECKED_CAST")
    fun getProductList(temp: PlatformTemp?, map: MutableMap<String, Any?>?) {
        temp?.getProductList(map as Map<String, Any>?)
        val params = baseParams()
        map?.forEach { (key, value) -> if (value !is JSONObject && value !is JSONArray) params[key] = value?.toString() }
        OkhttpHelper.get(H.base + "combo/shopwindow/product/list", signed(params), H.getHeader(), object : SimpleCallback<JsonObject>() {
            override fun onUiSuccess(data: JsonObject?) {
                val list = JSONArray()
                data?.getAsJsonArray("products")?.forEach {
                    val product = it.asJsonObject
                    fun field(key: String) = product.get(key)?.takeUnless { v -> v.isJsonNull }?.asString ?: ""
                    list.put(JSONObject()
                        .put(ProductInfo.PRODUCTIDENTIFIER, field(ProductInfo.PRODUCT_ID))
                        .put(ProductInfo.PRICETIER, field(ProductInfo.PRICE_TIER))
                        .put(ProductInfo.PRICE, field(ProductInfo.PRICE))
                        .put(ProductInfo.SHOW_PRICE, field(ProductInfo.SYMBOL) + field(ProductInfo.PRICE))
                        .put(ProductInfo.CURRENCYCODE, field(ProductInfo.CURRENCY))
                        .put(ProductInfo.CURRENCYSYMBOL, field(ProductInfo.SYMBOL))
                        .put(ProductInfo.COUNTRYCODE, field(ProductInfo.COUNTRY)))
                }
                callback.call(FuncName.GET_PRODUCT_LIST, 0, "get product list success", list)
            }

            override fun onUiFailure(code: Int, message: String?) {
                callback.call(FuncName.GET_PRODUCT_LIST, code, message, null)
            }
        })
    }

    /**
     * The server's price tiers (params, a JSON object, narrows them, e.g. {"currency":"USD"}); a
     * tier's prices that are not enabled are left out.
     */
    fun getPriceTier(params: String?) {
        val query = baseParams()
        FrameworkTools.jsonToMapSafety(params).forEach { (key, value) -> query[key] = value?.toString() }
        OkhttpHelper.get(H.base + "combo/shopwindow/price/tier", signed(query), H.getHeader(),
            object : SimpleCallback<PlatformApiServer.PriceTierListEntity>() {
                override fun onUiSuccess(data: PlatformApiServer.PriceTierListEntity?) {
                    val tiers = JSONArray()
                    data?.tiers?.forEach { tier ->
                        val prices = JSONArray()
                        tier.gettPrice()?.filter { it.enable == 1 }?.forEach {
                            prices.put(JSONObject().put(ProductInfo.COUNTRY, it.country).put(ProductInfo.CURRENCY, it.currency)
                                .put(ProductInfo.PRICE, it.price).put(ProductInfo.SYMBOL, it.symbol))
                        }
                        tiers.put(JSONObject().put(ProductInfo.TIER_ID, tier.tierId).put(ProductInfo.T_PRICE, prices))
                    }
                    callback.call(FuncName.GET_PRICE_TIER, 0, "get price tier success",
                        JSONObject().put("suggest_currency", data?.suggestCurrency).put(ProductInfo.TIERS, tiers))
                }

                override fun onUiFailure(code: Int, message: String?) {
                    callback.call(FuncName.GET_PRICE_TIER, code, message, null)
                }
            })
    }

    /**
     * The RoleInfo keys present in map go into the game data; absent keys keep their values.
     */
    fun map2extData(map: Map<String, Any?>?) {
        if (map == null) {
            return
        }
        val data = SDKData.getInstance().gameData
        map[RoleInfo.SERVER_ID]?.let { data.serverId = it.toString() }
        map[RoleInfo.SERVER_NAME]?.let { data.serverName = it.toString() }
        map[RoleInfo.ROLE_ID]?.let { data.roleId = it.toString() }
        map[RoleInfo.ROLE_NAME]?.let { data.roleName = it.toString() }
        map[RoleInfo.ROLE_LEVEL]?.let { data.roleLevel = it.toString() }
    }

    /**
     * Overseas will-enter-game: the server's before-verify says what the player must complete.
     * Real name (-118) and guardian (-119) stop the entry until the game has the player complete
     * them. Heartbeat (-117) is reported and the game is entered with the anti-indulgence loop
     * running; otherwise 0. Entering takes the same steps as enter game.
     */
    fun willEnterGame(temp: PlatformTemp?, map: MutableMap<String, Any?>?) {
        val game = SDKData.getInstance().gameData
        val params = userParams()
        params[RoleInfo.SERVER_ID] = game.serverId
        params[RoleInfo.ROLE_ID] = game.roleId
        params[RoleInfo.ROLE_LEVEL] = game.roleLevel
        OkhttpHelper.post(H.base + "combo/guard/before/verify", signed(params), object : SimpleCallback<PlatformApiServer.BeforeVerifyEntity>() {
            override fun onUiSuccess(data: PlatformApiServer.BeforeVerifyEntity?) {
                when {
                    data == null -> callback.callWillEnterGameResult(-1, "before verify returned nothing")
                    data.isRealname -> callback.callWillEnterGameResult(RoleInfo.WILL_ENTER_GAME_NEED_REAL_NAME, "need real name")
                    data.isGuardian -> callback.callWillEnterGameResult(RoleInfo.WILL_ENTER_GAME_NEED_GUARDIAN, "need guardian")
                    else -> {
                        needHeartbeat = data.isHeartbeat
                        if (data.isHeartbeat) {
                            callback.callWillEnterGameResult(RoleInfo.WILL_ENTER_GAME_NEED_ANTI_INDULGENCE, "need anti indulgence")
                        } else {
                            callback.callWillEnterGameResult(0, "willEnterGame success")
                        }
                        enterGame()
                        temp?.onEnterGame(game)
                        FrameworkHandler.instance.moduleCall("login", "notice", "enter_game", "")
                        FrameworkHandler.instance.moduleCall("login", "push", "enter_game", "")
                    }
                }
            }

            override fun onUiFailure(code: Int, message: String?) {
                callback.callWillEnterGameResult(code, message)
            }
        })
    }

    fun enterGame() {
        SDKData.getInstance().gameData.isEnterGame = true
        if (needHeartbeat) {
            aiManager().start()
        }
    }

    /**
     * Logout by the channel's type: 100 has nobody to log out, 102 asks the player with the
     * default confirm dialog first, the others are the channel's own.
     */
    fun logout(temp: PlatformTemp?) {
        if (temp == null) {
            callback.callLogoutResult(-10, NO_CHANNEL)
            return
        }
        when (temp.getLogoutType()) {
            LogoutInfo.LOGOUT_NOT_LOGIN -> callback.callLogoutResult(-1, "not login, nothing to logout")
            LogoutInfo.LOGOUT_TYPE_NO_IMPLEMENT -> confirm(PlatformTools.getString("logout_notice"),
                { callback.callLogoutResult(-1, "logout cancel") }) { temp.logout() }
            else -> temp.logout()
        }
    }

    /**
     * Exit by the channel's type: 200 asks the player with the default confirm dialog first, the
     * others are the channel's own.
     */
    fun exit(temp: PlatformTemp?) {
        if (temp == null) {
            callback.callExitResult(-10, NO_CHANNEL)
            return
        }
        if (temp.getExitType() == ExitInfo.EXIT_TYPE_NO_IMPLEMENT) {
            confirm(PlatformTools.getString("exit_notice"), { callback.callExitResult(-1, "exit cancel") }) { temp.exit() }
        } else {
            temp.exit()
        }
    }

    /**
     * The env decides where the SDK's texts are: they are loaded again from there.
     */
    fun setEnv(params: String?) {
        ComboLog.d("platform set env $params")
        loadLanguage(InfoModuleHandler.instance.language, null)
    }

    /**
     * {"language": "zh-cn"} or the bare language: the SDK's texts are loaded in it; only once they
     * have loaded does it become the language and the channel is told (setLanguage, when it has
     * one). The game gets the result.
     */
    fun setLanguage(temp: PlatformTemp?, map: MutableMap<String, Any?>?) {
        val language = (map?.get("language") ?: map?.get(PlatformModule.DEFAULT_KEY))?.toString()
        if (language.isNullOrEmpty()) {
            callback.call(FuncName.SET_LANGUAGE, -1, "no language", null)
            return
        }
        loadLanguage(language) { code, msg ->
            if (code == 0) {
                InfoModuleHandler.instance.language = language
                BaseInfo.instance.lang = language
                BaseInfo.instance.gameSetLanguage = language
                ClassUtils.invoke(temp, FrameworkHandler.instance.getFuncName(FuncName.SET_LANGUAGE)!!, map)
            }
            callback.call(FuncName.SET_LANGUAGE, code, msg, null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun handleLoadUserAgreementResult(params: String?) {
        PlatformModule.instance.mTemp?.getLoadUserAgreementResult(FrameworkTools.jsonToMapSafety(params) as Map<String, Any>)
    }

    /**
     * A successful logout ends the user's session in the SDK.
     */
    internal fun onLogout() {
        SDKData.getInstance().userData = null
        SDKData.getInstance().gameData.isEnterGame = false
        needHeartbeat = false
        AntiIndulgenceManager.getInstance().end()
        AntiIndulgenceManagerV2.getInstance().end()
        FrameworkHandler.instance.moduleCall("login", "notice", "logout", "")
    }

    internal fun aiManager(): AntiIndulgenceManager =
        if (H.isOS()) AntiIndulgenceManagerV2.getInstance() else AntiIndulgenceManager.getInstance()

    /**
     * The SDK's texts in the given language, from the language file PlatformH names.
     */
    private fun loadLanguage(language: String, done: ((Int, String?) -> Unit)?) {
        val url = PlatformH.getBase() + String.format(PlatformH.getLangPath(), language)
        OkhttpHelper.get(url, null, null, object : SimpleCallback<Map<String, String>>() {
            override fun onUiSuccess(data: Map<String, String>?) {
                BaseInfo.instance.strings.clear()
                data?.let { BaseInfo.instance.strings.putAll(it) }
                done?.invoke(0, "set language success")
            }

            override fun onUiFailure(code: Int, message: String?) {
                ComboLog.w("load language failed $code $message")
                done?.invoke(code, message)
            }
        })
    }

    /**
     * The default confirm dialog (EnsureTwoBtnLayout): left cancels, right goes ahead.
     */
    internal fun confirm(notice: String, onCancel: () -> Unit, onOk: () -> Unit) {
        val activity = SDKConfig.instance.activity
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        val layout = EnsureTwoBtnLayout(activity, notice, PlatformTools.getString("cancel"), PlatformTools.getString("confirm"))
        layout.leftCallback = {
            dialog.dismiss()
            onCancel()
        }
        layout.rightCallback = {
            dialog.dismiss()
            onOk()
        }
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        dialog.show()
    }

    internal fun baseParams(): HashMap<String, Any?> {
        val info = InfoModuleHandler.instance
        return hashMapOf("app_id" to info.appId, "channel_id" to info.channelId, "device" to info.deviceId)
    }

    internal fun userParams(): HashMap<String, Any?> {
        val params = baseParams()
        val user = SDKData.getInstance().userData
        params["combo_id"] = user?.comboId
        params["open_id"] = user?.openId
        params["combo_token"] = user?.token
        return params
    }

    internal fun signed(params: HashMap<String, Any?>): HashMap<String, Any?> {
        params["sign"] = Tools.signNew(params, InfoModuleHandler.instance.appKey)
        return params
    }

    private object PlatformHandlerHolder {
        val holder = PlatformHandler()
    }

    companion object {
        const val NO_CHANNEL = "没有找到实体接入代码"

        @JvmField
        val instance: PlatformHandler = PlatformHandlerHolder.holder

        @JvmStatic
        fun getInstance(): PlatformHandler = instance
    }
}
