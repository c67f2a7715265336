package com.torvinor.module.notice.constants

/**
 * The notice module's icons, as paths inside the SDK's assets.
 */
object Icon {
    @JvmStatic
    fun getIconPath(name: String): String = com.torvinor.support.base.Icon.getIcon(name)
}
