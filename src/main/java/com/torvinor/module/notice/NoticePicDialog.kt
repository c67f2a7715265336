package com.torvinor.module.notice

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.notice.constants.Icon
import com.torvinor.module.notice.utils.NoticeUtils
import com.torvinor.module.notice.view.PicImageView
import com.torvinor.module.notice.view.StrokeTextView
import com.torvinor.support.base.BaseInfo
import com.miHoYo.support.utils.DrawableUtils
import com.miHoYo.support.utils.ScreenUtils

class NoticePicDialog(activity: Activity,
                      private val url: String,
                      private val uniwebview: String,
                      private val id: Int,
                      private val mode: Int,
                      private val onLoadResult: (Boolean, NoticePicDialog) -> Unit) : BaseDialog(activity) {

    companion object {
        /**
         * Margin, in the unit getPx converts from, kept above and below the image. The height
         * clamp in onResourceReady subtracts it twice.
         */
        const val MARGIN = 80
        /**
         * View id for the image, so the toggle row can be placed relative to it with
         * RelativeLayout rules.
         */
        const val ID_CONTENT = 0x02
    }

    private var isCallback = false

    /**
     * Starts as an empty lambda, so callback works before setCloseListener is called.
     */
    private var closeListener: (Boolean) -> Unit = {}

    /**
     * Stays null unless mode is 3. onTouchEvent and updateNoToday use this to tell whether the
     * toggle row exists.
     */
    private var noInterruptedImageView: PicImageView? = null
    private var noticeImageView: ImageView? = null

    /**
     * The Glide load starts inside createContentView, so the image begins loading when the dialog
     * is constructed, before show is called.
     */
    init {
        prepareWindow()
        setContentView(createContentView())

        hideSystemUI()
    }

    /**
     * The window is made not focusable while it is shown a second time and the system UI is
     * hidden, and then focus is allowed again. When report is true, the picture id is passed to
     * consumeAlertPic after showing.
     */
    fun show(report: Boolean) {
        super.show()
        val dialogWindow = window
        //禁止获取焦点
        dialogWindow?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        hideSystemUI()
        dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        if (report) {
            NoticePicHandler.getInstance().consumeAlertPic(id)
        }
    }

    private fun createContentView(): View {
        val content = RelativeLayout(activity.applicationContext)
        content.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // ARGB colour of black with a high alpha, giving a dimmed backdrop behind the image.
        content.setBackgroundColor(0xB2000000.toInt())
        val noticeImage = createNoticeImage()

        noticeImageView = noticeImage
        content.addView(noticeImage)

        // The toggle row exists only for mode 3. The close button is added last in every mode, so
        // it is drawn above the image.
        if (mode == 3) {
            content.addView(createNoNotice())
        }
        content.addView(createCloseImage())
        return content
    }

    private fun createNoticeImage(): ImageView {
        val view = PicImageView(activity).apply {
            id = ID_CONTENT
        }

        // Full width, with the height decided after the load, centred, and with MARGIN kept above
        // and below.
        val contentLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            topMargin = MARGIN.getPx()
            bottomMargin = MARGIN.getPx()
        }

        view.layoutParams = contentLayoutParams
        view.scaleType = ImageView.ScaleType.FIT_XY

        // Returning false from both listener methods lets Glide go on to set the result on the
        // view. A failed load never calls onLoadResult.
        Glide.with(activity).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {

                ComboLog.d("onResourceReady:${resource.intrinsicWidth}|${resource.intrinsicHeight}")

                // The height keeps the image's aspect ratio at full screen width, in integer math
                // that multiplies before dividing. For example, width 1080 and an 800x1200 image
                // give 1080*1200/800 = 1620. If that exceeds the screen height less two margins,
                // say 1920 - 2*200 = 1520, the height is clamped to 1520 and CENTER_CROP replaces
                // FIT_XY.
                view.post {
                    val layoutParams = view.layoutParams
                    var height = layoutParams.height

                    if(resource != null){
                        // A zero intrinsic width would divide by zero, so the height is then left
                        // as it was.
                        if(resource.intrinsicWidth != 0) {
                            height = ScreenUtils.getScreenWidth(context) * resource.intrinsicHeight / resource.intrinsicWidth

                            if (height > ScreenUtils.getScreenHeight(context) - MARGIN.getPx() * 2) {
                                height = ScreenUtils.getScreenHeight(context) - MARGIN.getPx() * 2
                                view.scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                        }
                    }

                    layoutParams.height = height
                    view.layoutParams = layoutParams
                    view.requestLayout()
                }

                // Success is reported at once, before the posted resize has run.
                onLoadResult(true, this@NoticePicDialog)
                return false
            }
        }).into(view)

        view.setOnClickListener {
            NoticeHandler.getInstance().callNotify("notice_notify_uniwebview", uniwebview)
            if (uniwebview.startsWith("uniwebview://gamegoto")) {
                callback(false)
                NoticeHandler.getInstance().callNotify("notice_notify_uniwebview", "uniwebview://notice_pic_close")
                dismiss()
            }
        }
        return view
    }

    private fun createNoNotice(): View {
        val layout = LinearLayout(activity)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 48.getPx())
        layout.layoutParams = layoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, ID_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, ID_CONTENT)
        layoutParams.leftMargin = 26.getPx()
        // The negative top margin pulls the row up so it sits over the lower left part of the
        // image rather than below it.
        layoutParams.topMargin = (-76).getPx()

        noInterruptedImageView = PicImageView(activity)
        val imageLayoutParams = LinearLayout.LayoutParams(48.getPx(), 48.getPx())
        noInterruptedImageView?.setImageDrawable(
                DrawableUtils.newSelectedDrawable(
                        DrawableUtils.getDrawable(activity, Icon.getIconPath("popimage_no_disturb_normal.png")),
                        DrawableUtils.getDrawable(activity, Icon.getIconPath("popimage_no_disturb_selected.png"))))

        noInterruptedImageView?.layoutParams = imageLayoutParams

        // A tap only flips the selected state, which updateNoToday reads once when the dialog
        // closes.
        noInterruptedImageView?.setOnClickListener { noInterruptedImageView!!.isSelected = !noInterruptedImageView!!.isSelected }

        layout.addView(noInterruptedImageView)

        val textView = StrokeTextView.create(activity, 11, 0xFFFFFFFF.toInt(),
                BaseInfo.getInstance().getString("no_more_interruptions_today"), 0xFF89888B.toInt(), 4.getPx())

        val textLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textLayoutParams.leftMargin = 12.getPx()
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL
        textView.layoutParams = textLayoutParams

        layout.addView(textView)

        return layout
    }

    private fun createCloseImage(): ImageView {
        return ImageView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(58.getPx(), 58.getPx()).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                // Pinned at the bottom centre. A tap dismisses first and then calls callback with
                // showNext true.
                bottomMargin = 139.getPx()
            }

            background = DrawableUtils.getDrawable(activity, Icon.getIconPath("popimage_close.png"), 58.getPx(), 58.getPx())

            setOnClickListener {
                dismiss()
                callback(true)
            }
        }
    }

    override fun showSafeInsetHeight(height: Int) {
        super.showSafeInsetHeight(height)
    }

    fun setCloseListener(closeListener: (Boolean) -> Unit) {
        this.closeListener = closeListener
    }

    /**
     * Left empty, so the back key does not close the popup.
     */
    override fun onBackPressed() {

    }

    /**
     * A finger lift outside the image closes the dialog with showNext true, and every touch is
     * still passed to super. Below the image, the hit area is extended by the toggle row's height
     * when the row exists. For example, image y 100, height 600 and a 48-pixel toggle set the
     * limit at 748: a lift at y 760 closes, one at 740 does not. With no image view, every lift
     * closes.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (noticeImageView == null) {
                dismiss()
                callback(true)
            } else {
                var touchBottom = false
                if (noInterruptedImageView != null) {
                    if (event.rawY > noticeImageView!!.y + noticeImageView!!.height + noInterruptedImageView!!.height) {
                        touchBottom = true
                    }
                } else {
                    if (event.rawY > noticeImageView!!.y + noticeImageView!!.height) {
                        touchBottom = true
                    }
                }

                if (event.rawX < noticeImageView!!.x ||
                        event.rawX > noticeImageView!!.x + noticeImageView!!.width
                        || event.rawY < noticeImageView!!.y || touchBottom) {
                    dismiss()
                    callback(true)
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The body runs only while isCallback is false, and the toggle choice is saved before the
     * listener runs.
     */
    private fun callback(showNext: Boolean) {
        if (!isCallback) {
            updateNoToday()
            closeListener(showNext)
        }
    }

    /**
     * Acts only when the toggle exists and is selected. The value from getPicShowValue is added to
     * the shared todayPicShow set, and the set is written back with updateTodaySet.
     */
    private fun updateNoToday() {
        if (noInterruptedImageView != null && noInterruptedImageView!!.isSelected) {
            val todaySet = NoticePicHandler.getInstance().todayPicShow
            todaySet.add(NoticeUtils.getPicShowValue(id))
            NoticeUtils.updateTodaySet(context, todaySet)
        }
    }

}
