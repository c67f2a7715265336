/*
 * Part of the stand-in of the SDK's servers (see StubServer): the requests of the notice module.
 */
package com.torvinor.stub.server

import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * The notice server: auth keys for notice pages, the pop-notice check and the pop pictures. The
 * pictures on offer are the files pop_<id>_<mode>.png of server.files (two are put there at start);
 * mode 1 pictures are shown to a player until consumed.
 */
object NoticeRoutes {
    private val PIC = Regex("pop_(\\d+)_(\\d+)\\.png")

    private class Pic(val id: Int, val mode: Int, val file: File)

    fun register(server: StubServer) {
        picture(File(server.files, "pop_1_1.png"), 0x3060C0)
        picture(File(server.files, "pop_2_3.png"), 0xC06030)

        server.route("combo/granter/login/genAuthKey") { req ->
            req.checkSign("authkey_ver", "sign_type")
            listOf("app_id", "open_id", "combo_token", "auth_appid").forEach { req.require(it) }
            mapOf(
                "authkey" to UUID.randomUUID().toString().replace("-", ""),
                "authkey_ver" to (req.params["authkey_ver"]?.toIntOrNull() ?: 1),
                "sign_type" to (req.params["sign_type"]?.toIntOrNull() ?: 2)
            )
        }
        // The pop notice comes on a player's first check of the day; the red point stays while
        // pictures wait that the player has not seen.
        server.route("announcement/api/getAlertAnn") { req ->
            listOf("game", "auth_appid", "level", "channel_id").forEach { req.require(it) }
            val player = player(req)
            val today = LocalDate.now().toString()
            val seen = consumed(server, player)
            mapOf("alert" to (server.state.put("alert:$player", today) != today),
                "remind" to pics(server).any { it.id !in seen })
        }
        server.route("announcement/api/getAlertPic") { req ->
            req.require("level")
            val seen = consumed(server, player(req))
            val list = pics(server).filter { it.mode != 1 || it.id !in seen }.map {
                mapOf("id" to it.id, "img" to "${server.url}/files/${it.file.name}",
                    "url" to "uniwebview://open_notice?pic_id=${it.id}", "mode" to it.mode)
            }
            mapOf("list" to list)
        }
        server.route("announcement/api/consumeAlertPic") { req ->
            val id = req.require("pic_id").toIntOrNull()
            if (pics(server).none { it.id == id }) throw StubServer.Fail(-1, "no picture ${req.params["pic_id"]}")
            consumed(server, player(req)).add(id!!)
            null
        }
    }

    private fun player(req: StubServer.Req) = listOf("game_biz", "region", "uid").joinToString(":") { req.require(it) }

    @Suppress("UNCHECKED_CAST")
    private fun consumed(server: StubServer, player: String) =
        server.state.getOrPut("consumed:$player") { ConcurrentHashMap.newKeySet<Int>() } as MutableSet<Int>

    private fun pics(server: StubServer): List<Pic> = (server.files.listFiles() ?: emptyArray())
        .mapNotNull { file -> PIC.matchEntire(file.name)?.let { Pic(it.groupValues[1].toInt(), it.groupValues[2].toInt(), file) } }
        .sortedBy { it.id }

    private fun picture(file: File, rgb: Int) {
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 320, 180, IntArray(320 * 180) { rgb }, 0, 320)
        ImageIO.write(image, "png", file)
    }
}
