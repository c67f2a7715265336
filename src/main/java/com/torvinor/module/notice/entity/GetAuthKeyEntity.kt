package com.torvinor.module.notice.entity

import com.google.gson.annotations.SerializedName

/**
 * An auth key for notice pages; cacheAuthKeyTime is when it was fetched (ms).
 */
class GetAuthKeyEntity {
    @SerializedName("authkey")
    var authKey: String? = null

    @SerializedName("authkey_ver")
    var authKeyVer: Int = 1

    @SerializedName("sign_type")
    var signType: Int = 2

    @Transient
    var cacheAuthKeyTime: Long = 0

    fun isValid(): Boolean = !authKey.isNullOrEmpty()
}
