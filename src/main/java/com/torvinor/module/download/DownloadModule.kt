/*
 * Singleton module that exposes download features to the framework through string-named functions.
 * invoke and invokeReturn map each funcName to one DownloadHandler call and pass params through
 * unchanged, so each handler parses its own input. init initializes DownloadHandler. Most
 * lifecycle hooks do nothing. onDestroy calls stop with the framework's current activity, and
 * onAppForward forwards to the handler after the base class has run.
 */
package com.torvinor.module.download

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.torvinor.framework.base.BaseModule
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog

class DownloadModule : BaseModule() {
    companion object {
        /**
         * Read from the holder object when the companion is first loaded. Because this is a var,
         * assigning it replaces the instance for every later caller.
         */
        var instance: DownloadModule = DownloadHolder.holder
    }

    /**
     * Uses the JVM's class initialization to create exactly one DownloadModule, lazily, on first
     * access.
     */
    private object DownloadHolder {
        val holder = DownloadModule()
    }

    override fun init() {
        DownloadHandler.instance.init()
    }

    override fun appOnCreate(app: Application) {
    }

    override fun setDevParams(params: String) {

    }


    /**
     * Only "download_get_unfinished_download_tasks" returns data, and it ignores params. Every
     * other name, including a misspelled one, returns an empty string.
     */
    override fun invokeReturn(funcName: String, params: String?): String {
        ComboLog.i("invokeReturn:funcName-->$funcName,params-->$params")
        when (funcName) {
            "download_get_unfinished_download_tasks" -> {
                return DownloadHandler.instance.unfinishedTasks
            }
        }
        return ""
    }

    /**
     * An unknown funcName is silently ignored. params may be null and is forwarded as-is. The
     * restart-all, pause-all and stop-live branches ignore params.
     */
    override fun invoke(funcName: String, params: String?) {
        ComboLog.i("invoke:funcName-->$funcName,params-->$params")
        when (funcName) {
            "download_show_start_download_notice" -> {
                DownloadHandler.instance.showDownloadStartNotice(params)
            }
            "download_show_download_finish_notice" -> {
                DownloadHandler.instance.showDownloadFinishNotice(params)
            }
            "download_allow_notification" -> {
                DownloadHandler.instance.allowNotification(params)
            }
            "download_allow_cellular_download" -> {
                ComboLog.d("allowCellularDownload:$params")
                DownloadHandler.instance.allowCellularDownload(params)
            }
            "download_create_download_tasks" -> {
                DownloadHandler.instance.createDownloadTasks(params)
            }
            "download_restart_download_tasks" -> {
                DownloadHandler.instance.restartDownloadTasks(params)
            }
            "download_restart_all_download_task" -> {
                DownloadHandler.instance.restartAllDownloadTask()
            }
            "download_pause_download_tasks" -> {
                DownloadHandler.instance.pauseDownloadTasks(params)
            }
            "download_pause_all_download_task" -> {
                DownloadHandler.instance.pauseAllDownloadTask()
            }
            "download_delete_download_tasks" -> {
                DownloadHandler.instance.deleteDownloadTasks(params)
            }
            "download_update_progress" -> {
                DownloadHandler.instance.updateProgress(params)
            }
            "download_set_notification_content" -> {
                // This name routes to setNotificationFinishContent, while
                // "download_set_notification_download_content" routes to setNotificationTitle.
                // Keep this pairing if either name changes.
                DownloadHandler.instance.setNotificationFinishContent(params)
            }
            "download_set_max_concurrent_count" -> {
                DownloadHandler.instance.setMaxConcurrentCount(params)
            }
            "download_start_live" -> {
                DownloadHandler.instance.startLive(params)
            }
            "download_stop_live" -> {
                DownloadHandler.instance.stopLive()
            }
            "download_set_notification_download_content" -> {
                DownloadHandler.instance.setNotificationTitle(params)
            }
        }
    }

    /**
     * Calls from other modules have no effect on this module.
     */
    override fun moduleCall(fromModuleName: String, funcName: String, params: String?) {
    }

    /**
     * Returns an empty string for every funcName, so other modules get nothing back.
     */
    override fun moduleCallReturn(funcName: String, params: String?): String {
        return ""
    }

    override fun attachBaseContext(context: Context, params: String?) {

    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onBackPressed() {
    }

    override fun onRestart() {
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
        stop(SDKConfig.instance.activity)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
    }

    /**
     * The base class handles the event first, then DownloadHandler is notified.
     */
    override fun onAppForward() {
        super.onAppForward()
        DownloadHandler.instance.onAppForward()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
