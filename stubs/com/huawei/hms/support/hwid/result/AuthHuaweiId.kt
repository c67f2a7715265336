// Stand-in of HMS' AuthHuaweiId, written from the callers only: a signed-in HUAWEI ID.
package com.huawei.hms.support.hwid.result

class AuthHuaweiId internal constructor(val openId: String, val isAdult: Boolean) {
    override fun toString(): String = "AuthHuaweiId{openId=$openId}"
}
