/*
 * Serves the SDK's assets over HTTP on the loopback address. init sets the context whose assets
 * are read. start opens a socket on a port the system picks and runs one daemon thread that
 * answers connections one after another. stop closes the socket, which makes accept throw and so
 * ends that thread. start and stop are synchronized, so a second start while the server runs does
 * nothing.
 */
package com.torvinor.support.localhttp

import android.content.Context
import com.torvinor.framework.utils.ComboLog
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * The local HTTP server the notice pages use: on loopback, it answers GET /<path> with the SDK's
 * asset at that path (404 when there is none). port is 0 while it is stopped.
 */
class LocalHttpManager private constructor() {
    private var context: Context? = null
    private var server: ServerSocket? = null

    @Volatile
    var port = 0
        private set

    fun init(context: Context) {
        this.context = context
    }

    @Synchronized
    fun start() {
        if (server != null) {
            return
        }
        // Port 0 lets the system choose a free port; 16 is how many connections may wait to be
        // accepted.
        val socket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        server = socket
        port = socket.localPort
        ComboLog.d("local http on port $port")
        thread(isDaemon = true, name = "local-http") {
            try {
                while (true) {
                    // Each connection is answered on this thread and closed by use right after its
                    // answer.
                    socket.accept().use { answer(it) }
                }
            } catch (e: Exception) {
                ComboLog.d("local http stopped: ${e.message}")
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        port = 0
    }

    private fun answer(client: Socket) {
        try {
            val reader = client.getInputStream().bufferedReader()
            val line = reader.readLine() ?: return
            // Skips header lines up to the blank line that ends them, or to the end of the stream.
            while (!reader.readLine().isNullOrEmpty()) {
                // the headers are not needed
            }
            // "GET /notice/a.html?x=1 HTTP/1.1" gives "notice/a.html": the second token, without
            // its query, URL-decoded and without leading slashes. A line with no second token
            // falls back to "/", which becomes the empty path.
            val path = URLDecoder.decode(line.split(" ").getOrElse(1) { "/" }.substringBefore("?"), "UTF-8").trimStart('/')
            val (status, type, body) = try {
                // init must have run before any request arrives.
                val bytes = context!!.assets.open(path).use { it.readBytes() }
                Triple("200 OK", URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream", bytes)
            } catch (e: IOException) {
                Triple("404 Not Found", "text/plain", "not found".toByteArray())
            }
            val out = client.getOutputStream()
            out.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            out.write(body)
            out.flush()
        } catch (e: Exception) {
            ComboLog.w("local http request failed", e)
        }
    }

    private object LocalHttpHolder {
        val holder = LocalHttpManager()
    }

    companion object {
        @JvmField
        val instance: LocalHttpManager = LocalHttpHolder.holder

        @JvmStatic
        fun getInstance(): LocalHttpManager = instance
    }
}
