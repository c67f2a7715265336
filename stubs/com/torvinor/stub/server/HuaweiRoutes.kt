/*
 * Part of the stand-in of the SDK's servers (see StubServer): the requests of the Huawei channel.
 */
package com.torvinor.stub.server

import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * The Huawei channel's requests: login verify (the HUAWEI player's signed data) and cashier verify (the signed
 * purchase). Signatures are checked with the public half of the HMS stand-in's key (system property "hms.key").
 */
object HuaweiRoutes {
    fun register(server: StubServer) {
        // A player signed "playerId&playerLevel&ts" gets a combo id (kept per open id) and a fresh combo token;
        // "data" hands back the player's age flag, which is kept as "minor:<open_id>" when sent; a minor is asked
        // for anti-indulgence heartbeats.
        server.route("combo/granter/login/v2/login") { req ->
            req.checkSign()
            val data = JSONObject(req.require("data"))
            val openId = data.optString("playerId")
            val signed = "$openId&${data.optString("playerLevel")}&${data.optString("ts")}"
            if (openId.isEmpty() || !verify(signed, data.optString("playerSSign"))) throw StubServer.Fail(-1, "player sign error")
            val comboId = server.state.getOrPut("combo_id:$openId") {
                (server.state.getOrPut("combo_id_seq") { AtomicLong(100000) } as AtomicLong).incrementAndGet()
            } as Long
            val token = UUID.randomUUID().toString()
            server.state["combo_token:$comboId"] = token
            val minor = data.optBoolean("is_teenager")
            if (data.has("is_teenager")) server.state["minor:$openId"] = minor
            mapOf("combo_id" to comboId, "open_id" to openId, "combo_token" to token, "heartbeat" to minor,
                "data" to JSONObject().put("is_teenager", minor).toString())
        }
        // The receipt must carry the purchase service's signature; its payOrderId is the verified txid.
        server.route("combo/cashier/cashier/verify") { req ->
            req.checkSign("pay_plat")
            val receipt = req.require("receipt")
            if (!verify(receipt, req.require("receipt_sign"))) throw StubServer.Fail(-1, "receipt sign error")
            mapOf("txids" to listOf(JSONObject(receipt).getString("payOrderId")))
        }
    }

    private fun verify(content: String, sign: String): Boolean = try {
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey())
        verifier.update(content.toByteArray(Charsets.UTF_8))
        verifier.verify(Base64.getDecoder().decode(sign))
    } catch (e: Exception) {
        false
    }

    private fun publicKey(): PublicKey {
        val path = System.getProperty("hms.key") ?: throw IllegalStateException("system property hms.key is not set")
        val factory = KeyFactory.getInstance("RSA")
        val key = factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(File(path).readText().trim())))
        key as RSAPrivateCrtKey
        return factory.generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent))
    }
}
