/*
 * Stand-in of the SDK's servers: a plain HTTP server on loopback that answers the SDK's requests
 * from what they carry. The SDK reaches it through the "combo.server" setting (see OkhttpHelper).
 * Each area's requests are registered by its own routes file.
 */
package com.torvinor.stub.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.miHoYo.support.utils.Tools
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class StubServer private constructor(val appKey: String) {

    /**
     * Thrown by a route to answer with an error code and message.
     */
    class Fail(val code: Int, message: String) : Exception(message)

    class Req(val path: String, val params: Map<String, String>, val headers: Map<String, String>, private val appKey: String) {
        /**
         * The "sign" param must be the app key's signature of the other params, less those named.
         */
        fun checkSign(vararg exclude: String) {
            val signed = params.filterKeys { it != "sign" && it !in exclude }
            if (params["sign"] != Tools.sign(signed, appKey)) {
                throw Fail(-10, "sign error")
            }
        }

        fun require(name: String): String = params[name]?.takeIf { it.isNotEmpty() } ?: throw Fail(-1, "missing $name")
    }

    private val gson = Gson()
    private val routes = LinkedHashMap<String, (Req) -> Any?>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Files served raw under /files/<name>, with byte ranges. */
    val files: File = Files.createTempDirectory("stub-server").toFile()

    /** What the server keeps between requests. */
    val state = ConcurrentHashMap<String, Any>()

    val url: String
        get() = "http://127.0.0.1:${http.address.port}"

    fun route(suffix: String, handler: (Req) -> Any?) {
        routes[suffix] = handler
    }

    fun stop() {
        http.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (path.startsWith("/files/")) {
                serveFile(exchange, File(files, path.removePrefix("/files/")))
                return
            }
            val handler = routes.entries.firstOrNull { path.endsWith(it.key) }?.value
            if (handler == null) {
                send(exchange, 404, "no route $path".toByteArray())
                return
            }
            val req = Req(path, params(exchange), exchange.requestHeaders.mapValues { it.value.first() }, appKey)
            val answer = JsonObject()
            try {
                val data = handler(req)
                answer.addProperty("retcode", 0)
                answer.addProperty("message", "OK")
                answer.add("data", gson.toJsonTree(data))
            } catch (e: Fail) {
                answer.addProperty("retcode", e.code)
                answer.addProperty("message", e.message)
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            send(exchange, 200, answer.toString().toByteArray())
        } catch (e: Exception) {
            send(exchange, 500, e.toString().toByteArray())
        }
    }

    private fun params(exchange: HttpExchange): Map<String, String> {
        val params = HashMap<String, String>()
        parseQuery(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.trimStart().startsWith("{")) {
            for ((key, value) in gson.fromJson(body, JsonObject::class.java).entrySet()) {
                params[key] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
        } else {
            parseQuery(body, params)
        }
        return params
    }

    private fun parseQuery(query: String?, into: MutableMap<String, String>) {
        query?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            into[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun serveFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) {
            send(exchange, 404, "no file".toByteArray())
            return
        }
        val bytes = file.readBytes()
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull()
        if (range != null && range in 1 until bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes $range-${bytes.size - 1}/${bytes.size}")
            send(exchange, 206, bytes.copyOfRange(range, bytes.size))
        } else {
            send(exchange, 200, bytes)
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        /**
         * Starts a server on a free loopback port that checks signatures with this app key.
         */
        @JvmStatic
        fun start(appKey: String): StubServer {
            val server = StubServer(appKey)
            server.route("combo/postman/log/report") { null }
            LoginRoutes.register(server)
            HuaweiRoutes.register(server)
            NoticeRoutes.register(server)
            server.http.createContext("/") { server.handle(it) }
            server.http.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            server.http.start()
            return server
        }
    }
}
