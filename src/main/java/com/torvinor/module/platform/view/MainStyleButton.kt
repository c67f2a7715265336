package com.torvinor.module.platform.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.miHoYo.support.utils.DrawableUtils

/**
 * The SDK's main (filled) button: white centred text on the main frame, darker while pressed.
 */
class MainStyleButton(context: Context?) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = DrawableUtils.newSelector(
            DrawableUtils.getNineDrawable(context, "sdk/image/common/btn_main.9.png"),
            DrawableUtils.getNineDrawable(context, "sdk/image/common/btn_main_pressed.9.png")
        )
        stateListAnimator = null
    }
}
