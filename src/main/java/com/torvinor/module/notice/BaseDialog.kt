/*
 * Full-screen dialog base bound to an Activity. prepareWindow makes the window transparent, full
 * screen, hardware accelerated and non-touch-modal, and on Android P and later copies the
 * activity's cutout mode; in portrait with short-edges mode it reads the notch once the decor view
 * is ready and passes the top inset to the overridable showSafeInsetHeight. onStart applies the
 * app font to the view tree, hideSystemUI enters sticky immersive mode, and getPx scales design
 * sizes for the activity.
 */
package com.torvinor.module.notice

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.base.Tools
import com.miHoYo.support.utils.ScreenUtils

open class BaseDialog(val activity: Activity) : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {

    internal fun prepareWindow() {
        ComboLog.d("Preparing window layout for web view dialog.")

        val dialogWindow = window

        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window reach the windows behind
        // it instead of being consumed.
        dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        dialogWindow?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialogWindow?.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val parentLayoutInDisplayCutoutMode = activity.window.attributes.layoutInDisplayCutoutMode// 与 Activity 保持一致

            // The attributes are reassigned rather than changed in place, so the window is
            // notified and applies the new cutout mode.
            window!!.attributes = window!!.attributes.apply {
                layoutInDisplayCutoutMode = parentLayoutInDisplayCutoutMode
            }

            if (parentLayoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES &&
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Posting defers the read until the decor view is attached, because
                // rootWindowInsets is null before that.
                window!!.decorView.post {
                    val cutout = window!!.decorView.rootWindowInsets.displayCutout
                    if (cutout == null) {
                        ComboLog.e("cutout==null, is not notch screen")
                    } else {
                        //获取竖屏下刘海高度
                        val inset = cutout.safeInsetTop
                        showSafeInsetHeight(inset)
                    }
                }
            }
        }
    }

    open fun showSafeInsetHeight(inset: Int) {
        ComboLog.d("show safe inset height :$inset")
    }

    override fun onStart() {
        super.onStart()
        val window = this.window
        val decorView = window?.decorView
        if (decorView != null) {
            Tools.applyFont(decorView)
        }
    }
    internal fun hideSystemUI() {
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    internal fun getPx(data: Int): Int {
        return ScreenUtils.getDesignPx(activity, data)
    }
    /**
     * The extension form lets subclasses write 16.getPx(); JvmName is needed because both
     * functions would otherwise compile to the same getPx(int) signature.
     */
    @JvmName("intPx") internal fun Int.getPx(): Int = getPx(this)
}
