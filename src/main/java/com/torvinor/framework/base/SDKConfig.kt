package com.torvinor.framework.base

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog

/**
 * The game's side of the SDK: its activity, and where callbacks to the game go.
 */
class SDKConfig private constructor() {

    /**
     * What the game registers to receive every callback: a function name and its JSON result.
     */
    fun interface GameCallback {
        fun onCallback(funcName: String?, json: String?)
    }

    lateinit var activity: Activity

    var gameCallback: GameCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Delivered on the main thread, as the game expects.
     */
    fun callback(funcName: String?, json: String?) {
        ComboLog.i("callback to game funcName:$funcName json:$json")
        if (Looper.myLooper() == Looper.getMainLooper()) {
            gameCallback?.onCallback(funcName, json)
        } else {
            mainHandler.post { gameCallback?.onCallback(funcName, json) }
        }
    }

    private object ConfigHolder {
        val holder = SDKConfig()
    }

    companion object {
        @JvmField
        val instance: SDKConfig = ConfigHolder.holder

        @JvmStatic
        fun getInstance(): SDKConfig = instance
    }
}
