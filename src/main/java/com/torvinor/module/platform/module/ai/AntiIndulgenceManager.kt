package com.torvinor.module.platform.module.ai

import android.os.Handler
import android.os.HandlerThread
import com.miHoYo.support.http.OkhttpHelper
import com.miHoYo.support.http.SimpleCallback
import com.torvinor.framework.base.H
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.CallbackManager
import com.torvinor.module.platform.PlatformApiServer
import com.torvinor.module.platform.PlatformHandler
import com.torvinor.module.platform.PlatformModule
import com.torvinor.module.platform.PlatformSimpleCallback
import com.torvinor.module.platform.constants.PlatformConst.FuncName
import org.json.JSONObject

/**
 * The anti-indulgence loop: once the game is entered, every getAiTime() ms of the channel (none
 * when it is -1) it asks the channel for its data and reports it to the server. When the server
 * answers stop, the loop ends and the game is told (notify_anti_addiction). The loop runs on its
 * own thread, as channels answer getAiData on the thread that asks.
 */
open class AntiIndulgenceManager protected constructor() {

    private val handler: Handler by lazy {
        Handler(HandlerThread("combo-anti-indulgence").apply { start() }.looper)
    }

    /** Started since enter game and not ended. */
    @Volatile
    private var active = false

    /** Ticking now: false while the app is in the background. */
    @Volatile
    private var running = false

    private var interval = -1L

    private val tick = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            handler.postDelayed(this, interval)
            query()
        }
    }

    fun start() {
        active = true
        restart()
    }

    /**
     * Back from the background: ticks again if it was started.
     */
    fun restart() {
        val temp = PlatformModule.instance.mTemp
        if (!active || running || temp == null || temp.getAiTime() < 0) {
            return
        }
        interval = temp.getAiTime().toLong()
        running = true
        handler.postDelayed(tick, interval)
    }

    /**
     * To the background: no ticks until restart.
     */
    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * Logout or the server's stop: no ticks until the game is entered again.
     */
    fun end() {
        active = false
        stop()
    }

    private fun query() {
        val temp = PlatformModule.instance.mTemp ?: return
        temp.getAiData(object : PlatformSimpleCallback<Map<String, Any?>, Any?> {
            override fun onSuccess(s: Map<String, Any?>?) {
                report(s ?: emptyMap())
            }

            override fun onFailed(f: Any?) {
                ComboLog.w("anti indulgence data failed: $f")
            }
        })
    }

    private fun report(data: Map<String, Any?>) {
        val platform = PlatformHandler.instance
        val params = platform.userParams()
        data.forEach { (key, value) -> params[key] = value?.toString() }
        OkhttpHelper.post(H.base + "combo/guard/heartbeat/report", platform.signed(params), object : SimpleCallback<PlatformApiServer.AntiIndulgenceEntity>() {
            override fun onUiSuccess(entity: PlatformApiServer.AntiIndulgenceEntity?) {
                if (entity?.isStop == true && active) {
                    end()
                    CallbackManager.instance.call(FuncName.NOTIFY_ANTI_INDULGENCE, 0, "anti indulgence stop", JSONObject(data))
                }
            }

            override fun onUiFailure(code: Int, message: String?) {
                ComboLog.w("anti indulgence report failed $code $message")
            }
        })
    }

    private object Holder {
        val holder = AntiIndulgenceManager()
    }

    companion object {
        @JvmField
        val instance: AntiIndulgenceManager = Holder.holder

        @JvmStatic
        fun getInstance(): AntiIndulgenceManager = instance
    }
}
