/*
 * Defines the contract a platform adapter must meet: subclasses supply init, login, logout, exit,
 * pay and the two type getters, and may override the rest. Most open members default to logging
 * their own name through ComboLog and returning a neutral value such as an empty string, an empty
 * map, false or null. The lifecycle hooks mirror Application and Activity callbacks and take the
 * same arguments, so a host can forward each callback unchanged. The class holds no state, so the
 * order in which hooks run is set only by the caller.
 */
package com.torvinor.module.platform

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.GameData

/**
 * 插件接口
 */
abstract class PlatformTemp {
    /**
     * Nothing in this class calls the abstract members, so when they run is up to the caller.
     */
    abstract fun init()

    abstract fun login()

    abstract fun logout()

    open fun attachBaseContext(context: Context) {
        ComboLog.i("attachBaseContext")
    }

    open fun appOnCreate(app: Application){
        ComboLog.i("appOnCreate")
    }

    /**
     * env change
     */
    open fun setEnv(env: String) {
        ComboLog.i("setEnv")
    }

    open fun setGameResType(type: String?) {
        ComboLog.i("setGameResType")
    }

    open fun getAccountName(): String {
        ComboLog.i("getAccountName")
        // An empty string is the default when no account name is known.
        return ""
    }

    open fun getQrRawData(): Map<String, Any> {
        ComboLog.i("getQrRawData")
        // A new HashMap is built on each call, so a caller can change it without affecting later
        // calls.
        return HashMap()
    }

    open fun getAiTime(): Int {
        // Returns -1 without logging, unlike most defaults here.
        return -1
    }

    /**
     * AI弹窗的回调
     */
    open fun getAiData(callback: PlatformSimpleCallback<Map<String, Any?>, Any?>) {
        // By default the callback completes at once with null data, so a caller waiting on it
        // still gets a result.
        callback.onSuccess(null)
    }
    
    open fun getCallFuncName(): MutableList<String>? {
        // The default is null rather than an empty list, so callers must null-check it.
        return null
    }

    /**
     * PlatformConst.LogoutInfo defines logout codes 100 to 104, which fit this Int.
     */
    abstract fun getLogoutType(): Int

    /**
     * PlatformConst.ExitInfo defines exit codes 200 to 202, which fit this Int.
     */
    abstract fun getExitType(): Int

    abstract fun exit()

    open fun exitGame() {
        // This default only logs, and it is a separate member from the abstract exit.
        ComboLog.i("exitGame")
    }

    /**
     * login success
     */
    open fun loginSuccess() {
        ComboLog.i("loginSuccess")
    }

    /**
     * jump to pay
     */
    abstract fun pay(
        amount: Int?,
        gameProductId: String?,
        productName: String?,
        productDesc: String?,
        expand: String?,
        orderId: String?,
        currency: String?,
        foreignSerial: String?,
        encodeOrder: String?,
        gameData: GameData?
    )

    /**
     * create game order extension
     */
    open fun getCreateOrderSpecialInfo(): MutableMap<String, Any>? {
        // Null means no extra fields are added to the order.
        return null
    }

    /**
     * 是否有论坛
     */
    open fun hasForum(): Boolean {
        ComboLog.i("hasForm")
        // Returns false by default; openForum only logs, so calling it anyway does nothing.
        return false
    }

    /**
     * 打开论坛
     */
    open fun openForum() {
        ComboLog.i("openForum")
    }

    /**
     * 是否有用户中心
     */
    open fun hasUserCenter(): Boolean {
        ComboLog.i("hasUserCenter")
        return false
    }

    /**
     * 打开用户中心
     */
    open fun openUserCenter() {
        ComboLog.i("openUserCenter")
    }

    /**
     * 是否有客服
     */
    open fun hasCustomerService(): Boolean {
        ComboLog.i("hasCustomerService")
        return false
    }

    /**
     * 打开客服
     */
    open fun openCustomerService() {
        ComboLog.i("openCustomerService")
    }

    /**
     * enter game
     */
    open fun onEnterGame(data: GameData) {
        // The log line includes the toString of data.
        ComboLog.i("onEnterGame data:$data")
    }

    /**
     * create role
     */
    open fun onCreateRole(data: GameData) {
        ComboLog.i("onCreateRole data:$data")
    }

    /**
     * level up
     */
    open fun onLevelUp(data: GameData) {
        ComboLog.i("onLevelUp data:$data")
    }

    /**
     * activity lifecycle onStart
     */
    open fun onStart() {
        ComboLog.i("onStart")
    }

    /**
     * activity lifecycle onResume
     */
    open fun onResume() {
        ComboLog.i("onResume")
    }

    /**
     * activity lifecycle onRestart
     */
    open fun onRestart() {
        ComboLog.i("onRestart")
    }

    /**
     * activity lifecycle onPause
     */
    open fun onPause() {
        ComboLog.i("onPause")
    }

    /**
     * activity lifecycle onStop
     */
    open fun onStop() {
        ComboLog.i("onStop")
    }

    /**
     * activity lifecycle onDestroy
     */
    open fun onDestroy() {
        ComboLog.i("onDestroy")
    }

    /**
     * activity lifecycle onNewIntent
     */
    open fun onNewIntent(intent: Intent?) {
        ComboLog.i("onNewIntent")
    }

    /**
     * activity lifecycle onRequestPermissionsResult
     */
    open fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>?,
        grantResults: IntArray?
    ) {
        // All three arguments may be null; the default ignores them.
        ComboLog.i("onRequestPermissionsResult")
    }

    /**
     * activity lifecycle onActivityResult
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ComboLog.i("onActivityResult")
    }

    /**
     * activity lifecycle onSaveInstanceState
     */
    open fun onSaveInstanceState(outState: Bundle?) {
        ComboLog.i("onSaveInstanceState")
    }

    /**
     * activity lifecycle onConfigurationChanged
     */
    open fun onConfigurationChanged(newConfig: Configuration?) {
        ComboLog.i("onConfigurationChanged")
    }

    /**
     * activity lifecycle onBackPressed
     */
    open fun onBackPressed() {
        ComboLog.i("onBackPressed")
    }

    /**
     * app after enter background
     */
    open fun onAppBackground() {
        ComboLog.i("onAppBackground")
    }

    /**
     * app after enter foreground
     */
    open fun onAppForward() {
        ComboLog.i("onAppForward")
    }

    /**
     * get product list of web page
     */
    open fun getProductList(paramMap: Map<String, Any>?) {
        ComboLog.i("getProductList")
    }

    open fun getLoadUserAgreementResult(paramMap: Map<String, Any>?) {
        // The log line prints the whole paramMap.
        ComboLog.i("getLoadUserAgreementResult paramMap $paramMap")
    }

}
