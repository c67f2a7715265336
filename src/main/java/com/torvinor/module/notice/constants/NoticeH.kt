package com.torvinor.module.notice.constants

import com.torvinor.framework.base.H

/**
 * The notice server's base URL for the current env (dev, overseas or mainland), as H does for the
 * SDK's server.
 */
object NoticeH {
    const val URL = "https://api-notice.studio.example/"
    const val URL_OS = "https://api-notice-os.studio.example/"
    const val URL_TEST = "https://api-notice-test.studio.example/"

    @JvmStatic
    fun getUrl(): String = if (H.isDev()) URL_TEST else if (H.isOS()) URL_OS else URL

    val url: String
        @JvmName("url") get() = getUrl()
}
