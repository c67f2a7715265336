package com.torvinor.module.platform.data

/**
 * What the SDK's init config enables (see PlatformApiServer.InitEntity.toInitData).
 */
class InitData {
    var protocol: Boolean = false
    var qrEnabled: Boolean = false
    var disableYSDKGuard: Boolean = true
    var analysisType: Int = 1
}
