// Stand-in of HMS' Player and PlayerExtraInfo, written from the callers only.
package com.huawei.hms.jos.games.player

class Player internal constructor(val playerId: String, val level: Int, val signTs: String, val playerSign: String) {
    override fun toString(): String = "Player{playerId=$playerId, level=$level, signTs=$signTs}"
}

/** playerDuration is in minutes. */
class PlayerExtraInfo internal constructor(
    val playerId: String, private val adult: Boolean, private val realName: Boolean, val playerDuration: Int
) {
    fun getIsAdult(): Boolean = adult
    fun getIsRealName(): Boolean = realName
}
