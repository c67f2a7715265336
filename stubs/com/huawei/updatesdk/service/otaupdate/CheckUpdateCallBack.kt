// Stand-in of Huawei update SDK's CheckUpdateCallBack, written from the callers only.
package com.huawei.updatesdk.service.otaupdate

import android.content.Intent

interface CheckUpdateCallBack {
    fun onUpdateInfo(intent: Intent?)
    fun onMarketInstallInfo(intent: Intent?)
    fun onMarketStoreError(i: Int)
    fun onUpdateStoreError(i: Int)
}
