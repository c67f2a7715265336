// Stand-in of HMS' ApiException, written from the callers only: a failed call with its Status.
package com.huawei.hms.common

import com.huawei.hms.support.api.client.Status

open class ApiException(val status: Status) : Exception(status.statusMessage) {
    val statusCode: Int get() = status.statusCode
}
