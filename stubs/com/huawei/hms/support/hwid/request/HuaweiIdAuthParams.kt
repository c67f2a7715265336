// Stand-in of HMS' HuaweiIdAuthParams and HuaweiIdAuthParamsHelper, written from the callers only.
package com.huawei.hms.support.hwid.request

/** What a sign-in asks for (its scope). */
class HuaweiIdAuthParams internal constructor(val scope: String) {
    companion object {
        @JvmField
        val DEFAULT_AUTH_REQUEST_PARAM_GAME = HuaweiIdAuthParams("game")
    }
}

class HuaweiIdAuthParamsHelper(private val base: HuaweiIdAuthParams) {
    fun createParams(): HuaweiIdAuthParams = HuaweiIdAuthParams(base.scope)
}
