package com.torvinor.support.base

import android.content.Context
import android.view.View
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.FrameworkTools

/**
 * Where the SDK's fonts lie in the assets.
 */
fun getFontParentPath(context: Context): String = "sdk/font/"

object Tools {

    /**
     * The game's settings file in its assets as a map of strings; no file gives an empty map.
     */
    @JvmStatic
    fun getConfigMapJson(context: Context, fileName: String): Map<String, String> {
        val json = try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return emptyMap()
        }
        return FrameworkTools.jsonToMapSafety(json).mapValues { it.value.toString() }
    }

    /**
     * Sets the SDK's font of the current language on every text below the view.
     */
    @JvmStatic
    fun applyFont(view: View) {
        val path = getFontParentPath(view.context) + InfoModuleHandler.instance.language + ".ttf"
        try {
            com.miHoYo.support.utils.Tools.applyFont(view, path, com.miHoYo.support.utils.Tools.createTypeface(view.context, path))
        } catch (e: Exception) {
            ComboLog.d("apply font error", e)
        }
    }
}
