package com.torvinor.module.platform.data

/**
 * The role the game last reported (create role, enter game, level up, set server id), and
 * whether the game has been entered.
 */
data class GameData(
    var serverId: String = "",
    var serverName: String = "",
    var roleId: String = "",
    var roleName: String = "",
    var roleLevel: String = "",
    var isEnterGame: Boolean = false
)
