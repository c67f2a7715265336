/*
 * Builds a centered confirmation card in code, with a notice and two buttons. The constructor's
 * init block builds the card and attaches the button row from createBottomView. It then applies a
 * language-specific font to the whole tree. Every size passes through getPx, and keys in
 * config_combo.json can override the colors. Clicks go to leftCallback and rightCallback, which
 * the owner assigns after construction.
 */
package com.torvinor.module.platform.view

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.base.Text
import com.torvinor.support.base.Tools
import com.torvinor.support.base.getFontParentPath
import com.miHoYo.support.utils.DrawableUtils
import com.miHoYo.support.utils.ScreenUtils
import com.miHoYo.support.utils.StringUtils

class EnsureTwoBtnLayout(
        context: Context?,
        private val notice: String,
        private val leftText: String,
        private val rightText: String
) : RelativeLayout(context) {

    /**
     * Empty by default, so a click before the owner assigns a handler does nothing. The listener
     * reads this property at click time, so assigning it any time after construction still takes
     * effect.
     */
    var leftCallback: () -> Unit = {}

    var rightCallback: () -> Unit = {}

    init {
        init(notice, leftText, rightText)
    }

    private fun init(notice: String, leftText: String, rightText: String) {
        val card = LinearLayout(getContext())
        card.orientation = LinearLayout.VERTICAL
        // The card is 580 design units wide and centered in this layout. Its padding is 40 left
        // and right, 70 top and 52 bottom, all converted by getPx.
        card.setPadding(getPx(40), getPx(70), getPx(40), getPx(52))
        val params = LayoutParams(getPx(580), LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT)
        val appId: Int? = InfoModuleHandler.getInstance().appId
        // An appId of exactly 1 selects bg.9.png; any other value, including null, selects
        // bg_two.9.png.
        if (appId != 1) {
            card.setBackgroundDrawable(DrawableUtils.getNineDrawable(context, "sdk/image/common/bg_two.9.png"))
        } else {
            card.setBackgroundDrawable(DrawableUtils.getNineDrawable(context, "sdk/image/common/bg.9.png"))
        }
        card.layoutParams = params
        val textView = TextView(getContext())
        textView.gravity = Gravity.CENTER
        textView.text = notice
        // 0xFF333333 exceeds Int.MAX_VALUE, so Kotlin types it as Long, and toInt keeps the low 32
        // bits as an opaque ARGB color. The text size uses COMPLEX_UNIT_PX, so the getPx result is
        // applied as-is.
        textView.setTextColor(0xFF333333.toInt())
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_30).toFloat())
        card.addView(textView)

        val configMapJson = Tools.getConfigMapJson(context, "config_combo.json")
        // The default color set above stays unless config_combo.json has notice_color. That string
        // is converted by StringUtils.str2Hex before toInt.
        if (configMapJson.containsKey("notice_color")) {
            textView.setTextColor(
                    StringUtils.str2Hex(configMapJson["notice_color"]).toInt()
            )
        }

        card.addView(createBottomView(leftText, rightText))
        addView(card)
        setFont()
    }

    private fun createBottomView(leftText: String, rightText: String): RelativeLayout {
        val buttonRow = RelativeLayout(getContext())
        // The row spans the card width, is 70 units tall and sits 74 units below the notice. Both
        // buttons are 230 by 70 units: the left one at the row's default left edge, the right one
        // pinned by ALIGN_PARENT_RIGHT.
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPx(70))
        params.topMargin = getPx(74)
        buttonRow.layoutParams = params

        val btnLeft = TextView(getContext())
        btnLeft.layoutParams = RelativeLayout.LayoutParams(getPx(230), getPx(70))
        btnLeft.setTextColor(0xFF00C3FF.toInt())
        btnLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_26).toFloat())
        btnLeft.gravity = Gravity.CENTER
        btnLeft.text = leftText
        val pressedFrame = DrawableUtils.getNineDrawable(
                context,
                "sdk/image/common/btn_frame_pressed.9.png"
        )

        // If the pressed image cannot be loaded, the plain frame is used alone; otherwise the
        // normal and pressed frames are combined by DrawableUtils.newSelector.
        if (pressedFrame == null) {
            btnLeft.setBackgroundDrawable(DrawableUtils.getNineDrawable(context, "sdk/image/common/btn_frame.9.png"))
        } else {
            btnLeft.setBackgroundDrawable(DrawableUtils.newSelector(
                    DrawableUtils.getNineDrawable(
                            context,
                            "sdk/image/common/btn_frame.9.png"
                    ),
                    DrawableUtils.getNineDrawable(
                            context,
                            "sdk/image/common/btn_frame_pressed.9.png"
                    )
            ))
        }
        // stateListAnimator exists only from API 21, hence the version check; setting it to null
        // removes any state-driven animation from the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnLeft.stateListAnimator = null
        }
        buttonRow.addView(btnLeft)
        btnLeft.setOnClickListener {
            leftCallback.invoke()
        }

        val btnRight = MainStyleButton(context)

        val rightParams = RelativeLayout.LayoutParams(getPx(230), getPx(70))
        rightParams.addRule(ALIGN_PARENT_RIGHT)
        btnRight.layoutParams = rightParams
        btnRight.text = rightText
        btnRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_26).toFloat())
        buttonRow.addView(btnRight)
        btnRight.setOnClickListener {
            rightCallback.invoke()
        }

        // cancel_color in config_combo.json overrides the left button's color and ensure_color the
        // right button's; absent keys leave the defaults in place.
        btnLeft.setTextColor(0xFF00C3FF.toInt())
        val configMapJson = Tools.getConfigMapJson(context, "config_combo.json")
        if (configMapJson.containsKey("cancel_color")) {
            btnLeft.setTextColor(
                    StringUtils.str2Hex(configMapJson["cancel_color"]).toInt()
            )
        }
        if (configMapJson.containsKey("ensure_color")) {
            btnRight.setTextColor(
                    StringUtils.str2Hex(configMapJson["ensure_color"]).toInt()
            )
        }

        return buttonRow
    }

    /**
     * Passes the design value and this view's context to ScreenUtils.getDesignPx.
     */
    private fun getPx(origin: Int): Int {
        return ScreenUtils.getDesignPx(context, origin)
    }

    private fun setFont() {
        // The font path is the font parent directory plus the current language plus .ttf, so a
        // language of en gives a path ending in en.ttf. applyFont receives this root view once all
        // children are attached.
        try {
            com.miHoYo.support.utils.Tools.applyFont(
                    this,
                    getFontParentPath(context) + InfoModuleHandler.getInstance().language + ".ttf",
                    com.miHoYo.support.utils.Tools.createTypeface(
                            context,
                            getFontParentPath(context) + InfoModuleHandler.getInstance().language + ".ttf"
                    )
            )
        } catch (e: Exception) {
            // A failure while loading or applying the font is logged and swallowed, and the views
            // keep their existing typeface.
            ComboLog.d("platform set font error", e)
        }
    }
}
