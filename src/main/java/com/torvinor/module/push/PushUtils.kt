package com.torvinor.module.push

import android.content.Context

object PushUtils {

    /**
     * The app's launcher activity (the one its manifest marks MAIN/LAUNCHER), or null when there is
     * none or no context.
     */
    @JvmStatic
    fun getLauncherActivity(context: Context?): Class<*>? {
        val className = context?.packageManager?.getLaunchIntentForPackage(context.packageName)?.component?.className
            ?: return null
        return Class.forName(className)
    }
}
