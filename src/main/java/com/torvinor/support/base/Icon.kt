package com.torvinor.support.base

/**
 * The SDK's icons, as paths inside its assets.
 */
object Icon {
    const val ICON_DIR = "sdk/image/icon/"

    @JvmStatic
    fun getIcon(name: String): String = ICON_DIR + name
}
