// Stand-in of HMS' HuaweiIdAuthService, written from the callers only.
package com.huawei.hms.support.hwid.service

import android.app.Activity
import android.content.Intent
import com.huawei.hms.support.hwid.SignInActivity
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams

class HuaweiIdAuthService internal constructor(private val activity: Activity, private val params: HuaweiIdAuthParams) {
    /** Starts the sign-in screen; its result comes back to the activity that started it. */
    val signInIntent: Intent get() = Intent(activity, SignInActivity::class.java).putExtra("scope", params.scope)
}
