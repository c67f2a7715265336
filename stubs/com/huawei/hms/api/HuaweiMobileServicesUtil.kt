// Stand-in of Huawei Mobile Services' HuaweiMobileServicesUtil, written from the callers only.
// It keeps the application HMS serves, and holds the stand-in's RSA signing key: base64 PKCS#8 in the file that the
// system property "hms.key" names (the public half is the game's v4pubkey).
package com.huawei.hms.api

import android.app.Application
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

object HuaweiMobileServicesUtil {
    internal var application: Application? = null

    @JvmStatic
    fun setApplication(app: Application) {
        application = app
    }

    /** SHA256withRSA signature of [content] (UTF-8), base64; throws when the key setting is missing or unreadable. */
    internal fun sign(content: String): String {
        val path = System.getProperty("hms.key") ?: throw IllegalStateException("system property hms.key is not set")
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(File(path).readText().trim())))
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(key)
        signer.update(content.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signer.sign())
    }
}
