// Stand-in of Huawei update SDK's ApkUpgradeInfo, written from the callers only: a newer version in the store.
package com.huawei.updatesdk.service.appmgr.bean

import java.io.Serializable

class ApkUpgradeInfo(val packageName: String, val versionCode: Long) : Serializable
