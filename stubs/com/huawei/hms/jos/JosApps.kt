// Stand-in of HMS' JOS apps (JosApps, JosAppsClient, AppUpdateClient), written from the callers only.
// The stand-in app store holds the version code that the system property "hms.update.version" names (none if unset).
package com.huawei.hms.jos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack

object JosApps {
    /** Set by JosAppsClient.init(); the games services answer only after it. */
    internal var initialised = false

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getJosAppsClient(activity: Activity, authHuaweiId: AuthHuaweiId?): JosAppsClient = JosAppsClient()

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getAppUpdateClient(activity: Activity): AppUpdateClient = AppUpdateClient()
}

class JosAppsClient internal constructor() {
    fun init() {
        JosApps.initialised = true
    }
}

class AppUpdateClient internal constructor() {
    /** Reports to [callback] "status" 1 with the upgrade info when the store holds a newer version code, else 0. */
    fun checkAppUpdate(activity: Activity, callback: CheckUpdateCallBack) {
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
        val latest = System.getProperty("hms.update.version")?.toLongOrNull() ?: 0L
        val intent = Intent().putExtra("status", if (latest > installed) 1 else 0)
        if (latest > installed) intent.putExtra("updatesdk_update_info", ApkUpgradeInfo(activity.packageName, latest))
        callback.onUpdateInfo(intent)
    }

    fun showUpdateDialog(activity: Activity, info: ApkUpgradeInfo, forceUpdate: Boolean) {
        AlertDialog.Builder(activity).setTitle("Update")
            .setMessage("Version ${info.versionCode} of ${info.packageName} is available")
            .setCancelable(!forceUpdate).setPositiveButton(android.R.string.ok, null).show()
    }
}
