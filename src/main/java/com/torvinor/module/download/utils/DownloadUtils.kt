/*
 * Top-level helpers around downloads: finding the app's launcher activity class, sending an
 * analytics report enriched with login identifiers, checking whether the app process is in the
 * foreground, picking a small icon resource id, and classifying the app's task state. The
 * functions share no state and do not call one another. Failures in reflection or resource lookup
 * are logged and turned into null or a fallback value rather than thrown.
 */
package com.torvinor.module.download.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.base.KibanaDataReport
import com.miHoYo.support.utils.LogUtils

/**
 * Queries MAIN/LAUNCHER activities and returns the class of the first one in this package; no
 * match, or any exception such as ClassNotFoundException from Class.forName, yields null.
 */
fun getLauncherActivity(context: Context): Class<*>? {
    try {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName == context.packageName) {
                return  Class.forName(info.activityInfo.name)
            }
        }
    }catch (e:Exception){
        LogUtils.d("getLauncherActivity error ,e:${e.message}")
    }
    return null
}

/**
 * The fixed model and type entries go in first and ext is merged after, so ext can override them;
 * the three login lookups run last and overwrite any open_id, uid or region from ext when they
 * return non-empty text.
 */
fun kibanaReport(type:String,ext: Map<String, Any>? = null){
    val paramsMap = mutableMapOf<String,Any>(
        "model" to "download_live",
        "type" to type
    )
    ext?.let {
        paramsMap.putAll(it)
    }
     FrameworkHandler.instance.moduleCallReturn("login","get_open_id").run {
        if (!TextUtils.isEmpty(this)){
            paramsMap["open_id"] = this
        }
    }

    FrameworkHandler.instance.moduleCallReturn("login","get_role_id").run {
        if (!TextUtils.isEmpty(this)){
            paramsMap["uid"] = this
        }
    }
    FrameworkHandler.instance.moduleCallReturn("login","get_region").run {
        if (!TextUtils.isEmpty(this)){
            paramsMap["region"] = this
        }
    }
    KibanaDataReport.instance.report(paramsMap)
}

/**
 * 判断程序是否在前台
 */
fun isAppForeground(context: Context?): Boolean {
    // A null context, a missing ActivityManager or a null process list all count as not
    // foreground.
    context?:return false
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    val appProcessList: List<ActivityManager.RunningAppProcessInfo> =
        activityManager?.runningAppProcesses ?: return false
    // Only a process whose name equals the package name matches, so processes with a suffixed name
    // are ignored.
    for (appProcess in appProcessList) {
        if (appProcess.processName == context.packageName &&
            appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true
        }
    }
    return false
}

fun getSmallIconId(context: Context): Int{
    var iconId = 0
    try {
        iconId = context.resources.getIdentifier(
            "combo_download_icon",
            "drawable",
            context.applicationInfo.packageName
        )
    }catch (e:Exception){
        ComboLog.w("getSmallIconId error",e)
    }
    // getIdentifier returns 0 when combo_download_icon does not exist, and iconId stays 0 after an
    // exception; either way the application icon is used.
    if (iconId==0){
        iconId = context.applicationInfo.icon
    }
    return iconId
}

/***
 *  返回0为未运行
 *  返回1为运行在前台
 *  返回2为运行在后台
 */
fun isAppAlive(context: Context):Int{
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // getRunningTasks is deprecated, and on newer Android it returns only the caller's own tasks;
    // 20 caps how many are checked.
    val runningTaskInfo = activityManager.getRunningTasks(20);
    // A match in the top task means foreground (1). A match further down, within the first 20
    // tasks, means background (2). An empty list or a task without a top activity matches nothing.
    if(runningTaskInfo.firstOrNull()?.topActivity?.packageName == context.applicationInfo.packageName){
        return 1;
    }
    for (taskInfo in runningTaskInfo) {
        if(taskInfo.topActivity?.packageName == context.applicationInfo.packageName){
            return 2;
        }
    }
    return 0;
}
