/*
 * Fetches the alert pictures for the current game and region, queues one dialog per usable
 * picture, and shows the queued dialogs one after another on the main thread. downloadPic fills
 * the queue and showPopImage starts the chain. Each dialog's close listener removes that dialog
 * and may show the next one. When the queue is empty, the handler sends the notice_pic_close
 * notification. The LinkedHashMap dialogs is the shared state: insertion order sets display order,
 * and true marks dialogs opened by showNextImage, which onAppBackground and onResume hide and show
 * again.
 */
package com.torvinor.module.notice

import android.text.TextUtils
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.notice.constants.NoticeH
import com.torvinor.module.notice.entity.PicRootEntity
import com.torvinor.module.notice.utils.NoticeUtils
import com.torvinor.support.base.BaseInfo
import com.torvinor.support.base.H
import com.torvinor.support.base.SimpleCallback
import com.torvinor.support.base.valueIsNotNull
import com.miHoYo.support.http.OkhttpHelper

/**
 * The constructor is private, so the only instance is the one created in PicHolder and exposed
 * through the companion.
 */
class NoticePicHandler private constructor() {

    /**
     * show dialogs map size is zero indicates notice pic has been displayed
     */
    @Volatile
    private var dialogs = LinkedHashMap<NoticePicDialog, Boolean>()

    var isOpen = false

    /**
     * Picture show values recorded for today; downloadPic reloads them at its start and uses them
     * to skip mode 3 pictures already shown.
     */
    var todayPicShow: MutableSet<String> = mutableSetOf()

    companion object {
        @JvmField val instance: NoticePicHandler = PicHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    /**
     * download notice pic
     * @param callback when download complete
     */
    fun downloadPic(callback: () -> Unit) {
        todayPicShow = NoticeUtils.getTodaySet(SDKConfig.instance.activity)
        val params = hashMapOf(
            "game" to InfoModuleHandler.instance.game,
            "game_biz" to InfoModuleHandler.instance.gameBiz,
            "region" to FrameworkHandler.instance.moduleCallReturn(
                "login",
                "get_region"
            ),
            "platform" to "android",
            "bundle_id" to SDKConfig.instance.activity.applicationInfo.packageName,
            "lang" to BaseInfo.instance.lang,
            "uid" to NoticeUtils.getUid(),
            "level" to NoticeUtils.getLevel()
        )
        // The request is sent only from onSuccess, and the onFailed path logs and still calls
        // callback, so the caller is called back on failure, on error and on success alike.
        params.valueIsNotNull(listOf("level"), object : SimpleCallback<String, String> {
            override fun onSuccess(s: String) {
                OkhttpHelper.get(NoticeH.url + "common/" + InfoModuleHandler.instance.gameBiz + "/announcement/api/getAlertPic",
                    params,
                    H.header,
                    object : com.miHoYo.support.http.SimpleCallback<PicRootEntity>() {
                        override fun onUiFailure(code: Int, msg: String) {
                            ComboLog.w("get notice pic error $code , $msg")
                            callback()
                        }

                        override fun onUiSuccess(picEntity: PicRootEntity?) {
                            // Each successful response replaces the queue rather than adding to
                            // it.
                            dialogs.clear()
                            picEntity?.list?.forEach {
                                // && binds before ||, so a picture with an empty img is always
                                // skipped, while a value already in todayPicShow skips only mode
                                // 3. For example, mode 3 with its value in the set is dropped, but
                                // mode 1 with the same value is kept.
                                if (it.mode == 3 && todayPicShow.contains(NoticeUtils.getPicShowValue(it.id)) || TextUtils.isEmpty(
                                        it.img
                                    )
                                ) return@forEach
                                val dialog = NoticePicDialog(
                                    SDKConfig.instance.activity,
                                    it.img,
                                    it.url,
                                    it.id,
                                    it.mode
                                ) { isLoaded, self ->
                                    if (!isLoaded) {
                                        // A dialog that reports its picture as not loaded drops
                                        // itself from the queue.
                                        dialogs.remove(self)
                                    }
                                }
                                // false means queued but not yet opened by showNextImage, so
                                // onAppBackground and onResume leave this dialog alone.
                                dialogs[dialog] = false
                            }
                            callback()
                        }
                    }
                )
            }

            override fun onFailed(f: String) {
                ComboLog.e("getAlertPic failed,$f")
                callback()
            }
        })
    }

    /**
     * config notice pic switch
     * @param isOpen
     */
    fun setPicSwitch(isOpen: Boolean) {
        this.isOpen = isOpen
    }

    /**
     * Returns true when a chain was started; the first dialog appears later through the main
     * handler, not inside this call.
     */
    fun showPopImage(): Boolean {
        if (dialogs.isNotEmpty()) {
            NoticeHandler.instance.mMainHandler.post { showNextImage() }
        } else {
            NoticeHandler.instance.callNotify("notice_notify_uniwebview","uniwebview://notice_pic_close")
            return false
        }
        return true
    }

    /**
     * Sends the same params as downloadPic plus pic_id; the outcome is only logged, and the dialog
     * queue is not changed.
     */
    fun consumeAlertPic(id: Int) {
        val params = hashMapOf(
            "game" to InfoModuleHandler.instance.game,
            "game_biz" to InfoModuleHandler.instance.gameBiz,
            "region" to FrameworkHandler.instance.moduleCallReturn(
                "login",
                "get_region"
            ),
            "platform" to "android",
            "bundle_id" to SDKConfig.instance.activity.applicationInfo.packageName,
            "lang" to BaseInfo.instance.lang,
            "pic_id" to "$id",
            "uid" to NoticeUtils.getUid(),
            "level" to NoticeUtils.getLevel()
        )
        params.valueIsNotNull(listOf("level"), object : SimpleCallback<String, String> {
            override fun onSuccess(s: String) {
                OkhttpHelper.get(
                    NoticeH.url + "common/" + InfoModuleHandler.instance.gameBiz + "/announcement/api/consumeAlertPic",
                    params,
                    H.header,
                    object : com.miHoYo.support.http.SimpleCallback<Any>() {
                        override fun onUiFailure(code: Int, msg: String) {
                            ComboLog.w("get notice pic error $code , $msg")
                        }

                        override fun onUiSuccess(entity: Any?) {
                            ComboLog.i("consume id $id success")
                        }
                    }
                )
            }

            override fun onFailed(f: String) {
                ComboLog.e("comsume alert pic error :$f")
            }
        })
    }

    fun onAppBackground() {
        // Only dialogs marked true, meaning opened by showNextImage, are hidden; queued ones stay
        // untouched.
        dialogs.forEach {
            if (it.value) {
            ComboLog.d("hide:$it")
                it.key.hide()
            }
        }
    }

    fun onResume() {
        dialogs.forEach {
            ComboLog.d("is showing : ${it.key.isShowing}")
            if (it.value){
                ComboLog.d("show:$it")
                // Shown again through the main handler, in the same way that showPopImage starts
                // the first dialog.
                NoticeHandler.instance.mMainHandler.post { it.key.show() }
            }
        }
    }

    /**
     * show the first pending pop image and show the next one when it closes;
     * when no image is left, notify that the notice pics are closed
     */
    private fun showNextImage() {
        // Ends the chain; this is also reached when the last dialog closes with showNext true,
        // which sends the close notification once more.
        if (dialogs.size == 0) {
            ComboLog.i("展示完毕")
            NoticeHandler.instance.callNotify("notice_notify_uniwebview","uniwebview://notice_pic_close")
            return
        }
        // getHead throws on an empty map, so the size check above must stay before this call.
        val first = dialogs.getHead()
        try {
            // When the dialog closes, it leaves the queue before the next call, so getHead then
            // returns the following dialog. The chain only continues when showNext is true.
            first.setCloseListener { showNext ->
                ComboLog.d("dialog size:${dialogs.size}")
                if (dialogs.size != 0) {
                    dialogs.remove(first)
                }
                if (showNext) {
                    showNextImage()
                }
            }
            // Marked true before show, so a move to the background while this dialog is up hides
            // it and onResume shows it again.
            dialogs[first] = true
            first.show(true)
        } catch (e: Exception) {
            ComboLog.e("show next image error", e)
        }
    }

    /**
     * Its holder value backs the companion's instance and getInstance.
     */
    object PicHolder {
        val holder = NoticePicHandler()
    }

}

/**
 * first key in insertion order
 */
fun <K, V> LinkedHashMap<K, V>.getHead(): K {
    // Throws NoSuchElementException when the map is empty; showNextImage checks the size before
    // calling.
    return entries.iterator().next().key
}
