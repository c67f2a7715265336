// Stand-in of HMS IAP's IapClientHelper, written from the callers only.
package com.huawei.hms.iap.util

import android.content.Intent

object IapClientHelper {
    /** The "returnCode" a resolution screen (sign-in, agreement) came back with; 0 = done, no code = 1 (failed). */
    @JvmStatic
    fun parseRespCodeFromIntent(intent: Intent?): Int = intent?.getIntExtra("returnCode", 1) ?: 1
}
