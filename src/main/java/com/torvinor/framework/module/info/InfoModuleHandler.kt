package com.torvinor.framework.module.info

/**
 * What the game's SDK config and the game's calls tell the SDK about the game and this device.
 */
class InfoModuleHandler private constructor() {
    var env: Int = 0
    var appId: Int? = null
    var channelId: Int = 0
    var appKey: String = ""
    var deviceId: String = ""
    var game: String? = ""
    var gameBiz: String? = ""
    var gameName: String = ""
    var language: String = "en"

    private object InfoHolder {
        val holder = InfoModuleHandler()
    }

    companion object {
        @JvmField
        val instance: InfoModuleHandler = InfoHolder.holder

        @JvmStatic
        fun getInstance(): InfoModuleHandler = instance
    }
}
