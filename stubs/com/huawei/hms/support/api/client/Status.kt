// Stand-in of HMS' Status, written from the callers only: a result code, its message and, when the user has to
// act first, the screen to start for it (the resolution).
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

class Status(val statusCode: Int, val statusMessage: String?, val resolution: Intent? = null) {

    fun hasResolution(): Boolean = resolution != null

    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution ?: throw IntentSender.SendIntentException("no resolution"), requestCode)
    }

    override fun toString(): String = "Status{statusCode=$statusCode, statusMessage=$statusMessage}"
}
