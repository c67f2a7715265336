/*
 * Routes host lifecycle callbacks and string-named commands to the notice and popup-image
 * handlers, and keeps no state of its own beyond the single shared instance. Lifecycle events
 * start and stop the local server, and hide or re-show cached dialogs as the app leaves and
 * returns to the foreground. invoke and invokeReturn serve calls by function name, and moduleCall
 * reacts to events sent by other modules. Unknown function names match no branch of any when block
 * and do nothing.
 */
package com.torvinor.module.notice

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.torvinor.framework.base.BaseModule
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.localhttp.LocalHttpManager

/**
 * The private constructor and the holder object below make instance the only NoticeModule, created
 * when NoticeModuleHolder is first loaded.
 */
class NoticeModule private constructor() : BaseModule() {

    companion object {
        val instance: NoticeModule = NoticeModuleHolder.holder
    }

    /**
     * params is ignored; only the context is handed to NoticeHandler.
     */
    override fun attachBaseContext(context: Context, params: String?) {
        NoticeHandler.getInstance().attachBaseContext(context)
    }

    override fun init() {
        // Reads the activity from SDKConfig, so init must run after that activity has been set.
        val context = SDKConfig.instance.activity.applicationContext
        LocalHttpManager.getInstance().init(context)
    }

    override fun appOnCreate(app: Application) {

    }

    override fun onStart() {
    }


    override fun onResume() {
        // Each cache entry pairs a dialog with a flag. Only flagged dialogs are shown again, and
        // the show is posted through mMainHandler so it runs later rather than inside this
        // callback.
        for ((dialog, isShow) in NoticeHandler.getInstance().dialogCache) {


            ComboLog.d("onResume:$dialog, ${dialog.isShowing}, $isShow")

            if (isShow) {
                ComboLog.d("dialog show")
                NoticeHandler.getInstance().mMainHandler.post { dialog.show() }
            }
        }

        NoticePicHandler.getInstance().onResume()
    }

    override fun onPause() {
    }


    override fun onStop() {

    }


    override fun onAppBackground() {
        super.onAppBackground()
        ComboLog.d("onAppBackground")
        // The server is stopped first and onAppForward starts it again. Flagged dialogs are hidden
        // rather than dismissed, so they stay in the cache and onResume can show them again.
        NoticeHandler.getInstance().stopServer()
        for ((dialog, isShow) in NoticeHandler.getInstance().dialogCache) {

            ComboLog.d("onAppBackground:${dialog.isShowing}, $isShow")

            if (isShow) {
                ComboLog.d("dialog hide:$dialog")
                dialog.hide()
            }
        }

        NoticePicHandler.getInstance().onAppBackground()
    }

    override fun onAppForward() {
        super.onAppForward()
        ComboLog.d("onAppForward")
        NoticeHandler.getInstance().startServer()
    }

    override fun onDestroy() {
        NoticeHandler.getInstance().stopServer()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }


    override fun onSaveInstanceState(outState: Bundle?) {
    }


    override fun onNewIntent(intent: Intent?) {
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    }


    override fun onRestart() {
    }

    override fun onBackPressed() {
    }

    override fun invokeReturn(funcName: String, params: String?): String {
        ComboLog.i("invokeReturn : funcName-->$funcName , params-->$params")

        // Returns the handler result as a string. Any other name, including ones that only invoke
        // handles, yields an empty string.
        when (funcName) {
            "notice_show_pop_notice" -> {
                return NoticeHandler.getInstance().showPopNotice().toString()
            }
            "notice_show_pop_image" -> {
                return NoticePicHandler.getInstance().showPopImage().toString()
            }
        }

        return ""
    }

    override fun moduleCallReturn(funcName: String, params: String?): String {
        return "";
    }

    override fun invoke(funcName: String, params: String?) {
        ComboLog.i("invoke : funcName-->$funcName , params-->$params")
        when (funcName) {
            "notice_show_notice" -> {
                NoticeHandler.getInstance().open()
            }

            "notice_close_notice" -> {
                NoticeHandler.getInstance().closeNotice()
            }

            "notice_start_service" -> {
                NoticeHandler.getInstance().startServer(true)
            }

            "notice_set_notice_url" -> {
                // Unlike set_urls in moduleCall, this passes false as the second initUrl argument.
                NoticeHandler.getInstance().initUrl(params, false)
            }

            "notice_show_pop_image" -> {
                // Same name as in invokeReturn, but here the result is discarded.
                NoticePicHandler.getInstance().showPopImage()
            }
        }
    }

    override fun moduleCall(fromModuleName: String, funcName: String, params: String?) {
        when (funcName) {
            "set_game_config" -> {
                NoticeHandler.getInstance().setGameConfig(params)
            }

            "enter_game" -> {
                // When the picture popup is open, the pop-notice check runs only in the download's
                // completion callback, so pictures are fetched first. Otherwise the check runs at
                // once.
                if (NoticePicHandler.getInstance().isOpen) {
                    NoticePicHandler.getInstance().downloadPic {
                        NoticeHandler.getInstance().hasPopNotice()
                    }
                } else {
                    NoticeHandler.getInstance().hasPopNotice()
                }
            }

            "set_server_id" -> {
                NoticeHandler.getInstance().setServerId()
            }

            "level_up" -> {
                NoticeHandler.getInstance().clearAuthKey()
            }

            "set_urls" -> {
                NoticeHandler.getInstance().initUrl(params)
            }

            "set_pic_switch" -> {
                // toBoolean gives true only for the text true in any letter case. Null or any
                // other text turns the switch off.
                NoticePicHandler.getInstance().setPicSwitch(params?.toBoolean() ?: false)
            }

            "logout" -> {
                NoticeHandler.getInstance().cacheAuthKeyMap.clear()
            }
        }
    }

    override fun setDevParams(params: String) {
    }


    private object NoticeModuleHolder {
        val holder = NoticeModule()
    }


}
