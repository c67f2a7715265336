/*
 * Holds the SDK state shared across the process: init, user and game data, plus channel parameters
 * for each environment, all in one instance reached through getInstance.
 */
package com.torvinor.module.platform.data

import com.torvinor.framework.module.info.InfoModuleHandler

class SDKData private constructor() {
    var initData: InitData = InitData()
    var userData: UserData? = null
    val gameData: GameData = GameData()
    /**
     * init时接口返回的渠道用的密钥,key: env, value: channel ext params
     */
    val channelExtParams: HashMap<Int, HashMap<String,String?>> = hashMapOf()


    fun getChannelParams(): HashMap<String,String?> {
        // Looks up the current env from InfoModuleHandler. When there is no entry it returns a new
        // empty map, so writes to that result are not stored.
        return channelExtParams[InfoModuleHandler.getInstance().env] ?: hashMapOf()
    }

    private object SDKDataHolder {
        val holder: SDKData = SDKData()
    }

    companion object {
        const val SPLASH_NAME = "sdk_splash.png"
        private val instance = SDKDataHolder.holder
        fun getInstance(): SDKData {
            return instance
        }
    }
}
