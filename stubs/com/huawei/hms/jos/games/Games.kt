// Stand-in of HMS' games services (Games, PlayersClient), written from the callers only.
// Play time is kept per player from GAMEBEGIN/GAMEEND sessions on Android's clock (SystemClock); the player's sign
// is an RSA signature of "playerId&level&ts" with the key HuaweiMobileServicesUtil holds.
package com.huawei.hms.jos.games

import android.app.Activity
import android.os.SystemClock
import com.huawei.hmf.tasks.Task
import com.huawei.hms.api.HuaweiMobileServicesUtil
import com.huawei.hms.common.ApiException
import com.huawei.hms.jos.JosApps
import com.huawei.hms.jos.games.buoy.BuoyClient
import com.huawei.hms.jos.games.player.Player
import com.huawei.hms.jos.games.player.PlayerExtraInfo
import com.huawei.hms.support.api.client.Status
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import org.json.JSONObject

object Games {
    @JvmStatic
    fun getBuoyClient(activity: Activity): BuoyClient = BuoyClient(activity)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getPlayersClient(activity: Activity, authHuaweiId: AuthHuaweiId?): PlayersClient = PlayersClient(authHuaweiId)
}

class PlayersClient internal constructor(private val auth: AuthHuaweiId?) {

    private class Session(val playerId: String, val start: Long)

    fun getCurrentPlayer(): Task<Player> {
        if (!JosApps.initialised) return fail("games not initialised")
        val id = auth?.openId ?: return fail("HUAWEI ID not signed in")
        val level = 1
        val ts = System.currentTimeMillis().toString()
        return try {
            Task.ofResult(Player(id, level, ts, HuaweiMobileServicesUtil.sign("$id&$level&$ts")))
        } catch (e: Exception) {
            fail("cannot sign the player: ${e.message}")
        }
    }

    /** GAMEBEGIN opens a session whose transactionId is [eventId]; GAMEEND with that id closes it. */
    fun submitPlayerEvent(playerId: String, eventId: String, eventType: String): Task<String> {
        val now = SystemClock.elapsedRealtime()
        when (eventType) {
            "GAMEBEGIN" -> sessions[eventId] = Session(playerId, now)
            "GAMEEND" -> {
                val session = sessions.remove(eventId) ?: return fail("no open session $eventId")
                played[playerId] = (played[playerId] ?: 0L) + now - session.start
            }
            else -> return fail("unknown event type $eventType")
        }
        return Task.ofResult(JSONObject().put("transactionId", eventId).toString())
    }

    /** Minutes played (closed sessions plus the open one) and the account's age flags, for an open session. */
    fun getPlayerExtraInfo(transactionId: String?): Task<PlayerExtraInfo> {
        val session = sessions[transactionId] ?: return fail("no open session $transactionId")
        val millis = (played[session.playerId] ?: 0L) + SystemClock.elapsedRealtime() - session.start
        return Task.ofResult(PlayerExtraInfo(session.playerId, auth?.isAdult ?: true, true, (millis / 60000).toInt()))
    }

    private fun <T> fail(message: String): Task<T> = Task.ofError(ApiException(Status(1, message)))

    private companion object {
        val sessions = HashMap<String, Session>()
        val played = HashMap<String, Long>()
    }
}
