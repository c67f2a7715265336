// Stand-in of HMS' BuoyClient, written from the callers only: a small float label over the game's content.
package com.huawei.hms.jos.games.buoy

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView

class BuoyClient internal constructor(private val activity: Activity) {
    private var buoy: TextView? = null

    fun showFloatWindow() {
        if (buoy != null) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        buoy = TextView(activity).apply { text = "HUAWEI" }.also { content.addView(it) }
    }

    fun hideFloatWindow() {
        buoy?.let { (it.parent as? ViewGroup)?.removeView(it) }
        buoy = null
    }
}
