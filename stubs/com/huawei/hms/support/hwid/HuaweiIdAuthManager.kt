// Stand-in of HMS' HUAWEI ID sign-in (HuaweiIdAuthManager and its sign-in screen), written from the callers only.
// The sign-in screen signs in the device's HUAWEI ID, named by the system property "hms.account" (default
// "hms_player"); "hms.adult" = "false" makes it a minor's account.
package com.huawei.hms.support.hwid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.api.client.Status
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService

object HuaweiIdAuthManager {
    /** The HUAWEI ID signed in on this device, once a sign-in result has been parsed. */
    internal var signedIn: AuthHuaweiId? = null

    @JvmStatic
    fun getService(activity: Activity, params: HuaweiIdAuthParams): HuaweiIdAuthService = HuaweiIdAuthService(activity, params)

    @JvmStatic
    fun parseAuthResultFromIntent(data: Intent?): Task<AuthHuaweiId> {
        val account = data?.getStringExtra("account")
        if (account.isNullOrEmpty()) return Task.ofError(ApiException(Status(1, "sign-in cancelled: no account")))
        val adult = data.getStringExtra("adult") != "false"
        val id = AuthHuaweiId(account, adult)
        signedIn = id
        return Task.ofResult(id)
    }
}

/** The sign-in screen: answers at once with the device's HUAWEI ID ("account", "adult", "returnCode" 0). */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "HUAWEI ID: ${intent.getStringExtra("scope")}"
        setResult(RESULT_OK, Intent().putExtra("account", System.getProperty("hms.account", "hms_player"))
            .putExtra("adult", System.getProperty("hms.adult", "true")).putExtra("returnCode", 0))
        finish()
    }
}
