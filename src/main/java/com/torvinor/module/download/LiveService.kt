/*
 * Foreground service that keeps a download notification on screen and holds a partial wake lock
 * while downloads run. onCreate sets up the notification channel, the click intent and the
 * foreground notification, then stops itself if isAppAlive reports neither 1 nor 2. Each
 * onStartCommand re-enters the foreground if needed and then acts on the Action in the "state"
 * extra. START_LIVE posts the notification and takes the wake lock. UPDATE_PROGRESS redraws the
 * progress bar. FINISH and STOP_LIVE stop the service and release the lock, and FINISH also posts
 * a dismissible completion notification under its own id.
 */
package com.torvinor.module.download

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.download.utils.getSmallIconId
import com.torvinor.module.download.utils.isAppAlive
import com.torvinor.module.download.utils.kibanaReport
import com.miHoYo.support.utils.ApplicationUtils

class LiveService : Service() {
    companion object {
        /**
         * wakeTime adds this many milliseconds (5000) to the current time.
         */
        const val WAKE_TIME = 5 * 1000L
        const val STATE = "state"
        /**
         * Key of the Bundle that wakeIntent puts its Action into.
         */
        const val BUNDLE_STATE = "bundle_state"
        /**
         * The foreground, start and update notifications all share this id, so each one replaces
         * the previous.
         */
        const val NOTICE_ID = 2
        /**
         * This id is separate so the completion notification stays after the ongoing one goes away
         * with the service.
         */
        const val FINISH_ID = 3
    }
    /**
     * Uses request code 1 with FLAG_UPDATE_CURRENT. Creating it again reuses the same
     * PendingIntent and refreshes its extras.
     */
    val wakeIntent: PendingIntent by lazy {
        val intent = Intent(this, LiveService::class.java)
        val bundle = Bundle().also {
            it.putSerializable(STATE, Action.WAKE)
        }
        intent.putExtra(BUNDLE_STATE, bundle)
        PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val alarm: AlarmManager by lazy {
        getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    private var openIntent: PendingIntent? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Captures openIntent when first accessed, so initPendingIntent must run before this builder
     * is first used. The builder is changed in place, so title, text and progress from one call
     * carry over into the next build.
     */
    private val builder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(this@LiveService, channelId)
            .setSmallIcon(getSmallIconId(this))
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setChannelId(channelId)
            .setContentIntent(openIntent)
    }
    /**
     * A separate builder keeps the finish notification's non-ongoing, auto-cancel flags out of the
     * ongoing notification.
     */
    private val finishBuilder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(this@LiveService, channelId)
            .setSmallIcon(getSmallIconId(this))
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setChannelId(channelId)
            .setContentIntent(openIntent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        ComboLog.d("onCreate")
        // The channel must exist before startForeground on O and above, and the pending intent
        // must exist before the builder is first touched.
        initChannel()
        initPendingIntent()
        initForwardNotification()
        // This check runs after startForeground, so the service is briefly in the foreground even
        // when it closes right away.
        if (isClose()) {
            // 关闭当前的通知栏
            stopSelf()
        }
    }

    /**
     * Set once startForeground has been called on this instance.
     */
    private var isForward = false
    private fun isClose(): Boolean {
        val isAlive = isAppAlive(this)
        ComboLog.d("app live $isAlive")
        // Only the values 1 and 2 count as alive. Any other value, for example 0, closes the
        // service.
        return !(isAlive == 1 || isAlive == 2)
    }

    /**
     * Re-enters the foreground only if isForward is false, and reports when it does. A null intent
     * then returns START_NOT_STICKY, and so does every other path, so the system does not recreate
     * the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ComboLog.d("onstart command:${intent?.getSerializableExtra(STATE)}")

        // 重新弹出前置服务
        initForwardNotification(isOnCreate = false, isReport = true)

        if (intent == null) {
            return START_NOT_STICKY
        }
        // There is no else branch, so WAKE, an unknown value or a missing extra does nothing.
        when (intent.getSerializableExtra(STATE)) {
            Action.START_LIVE -> {
                ComboLog.d("start live")
                start(
                    intent.getStringExtra("notification_title"),
                    intent.getStringExtra("notification_content")
                )
                // The wake lock is created once per service instance, tagged with the class's
                // simple name.
                if (wakeLock == null) {
                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.simpleName)
                }
                // Returning early avoids a second acquire. Wake locks count references by default,
                // and releaseWakeLock releases only once, so a second acquire would leave the lock
                // held.
                if (wakeLock?.isHeld == true) {
                    return START_NOT_STICKY
                }
                ComboLog.i("start wake")
                // Acquired without a timeout. It is held until FINISH, STOP_LIVE or onDestroy releases it.
                wakeLock?.acquire()
            }
            // The fraction is scaled to 0 to 100 and truncated. For example, 0.425 gives 42.5,
            // which becomes 42.
            Action.UPDATE_PROGRESS -> // 更新通知
                update(
                    intent.getStringExtra("notification_title"),
                    intent.getStringExtra("notification_content"),
                    intent.getDoubleExtra("notification_progress", 0.0)
                )
            Action.FINISH -> {
                // stopSelf does not destroy the service right away, so the notify and release
                // calls that follow still run.
                stopSelf()
                showFinishNotification(
                    intent.getStringExtra("notification_title"),
                    intent.getStringExtra("notification_content")
                )
                releaseWakeLock()
            }
            Action.STOP_LIVE -> {
                stopSelf()
                releaseWakeLock()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWakeLock()
    }

    private fun releaseWakeLock() {
        // The isHeld check stops release from throwing when the lock was never acquired or is
        // already released.
        if (wakeLock?.isHeld == true) wakeLock?.release()
    }

    private fun report() {

    }

    /**
     * 初始化前置服务
     */
    private fun initForwardNotification(isOnCreate: Boolean = true, isReport: Boolean = false) {
        // Always runs from onCreate. Later calls run it only if the service has not yet entered
        // the foreground.
        if (isOnCreate || !isForward) {
            if (isReport) {
                kibanaReport("onStartCommand init forward notification")
            }
            // The title is the app name, and the text comes from the login module's get_string
            // call.
            startForeground(NOTICE_ID, builder
                .setContentTitle(ApplicationUtils.getApplicationName(this@LiveService))
                .setContentText(getString(""))
                .build()
            )
            isForward = true
        }
    }

    private fun getString(key: String): String {
        // Delegates to the "login" module through FrameworkHandler and returns its result
        // unchanged.
        return FrameworkHandler.instance.moduleCallReturn("login", "get_string", key)
    }

    /**
     * 通道
     */
    private fun initChannel() {
        // Notification channels exist only from O onward. Sound is turned off so repeated progress
        // updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, "download live", importance)
            channel.setSound(null, null)
            val mgr = getSystemService(NotificationManager::class.java)
            mgr?.createNotificationChannel(channel)
        }
    }

    /**
     * One fixed id is shared by the channel and both builders.
     */
    private val channelId: String
        get() = "download_live"

    /**
     * 默认的点击事件
     */
    private fun initPendingIntent() {
        // Tapping the notification starts ReceiveClickService, using request code 0.
        openIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, ReceiveClickService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getNotifyManager(): NotificationManagerCompat {
        return NotificationManagerCompat.from(this)
    }

    /**
     * The progress bar is determinate with a maximum of 100. Calling notify with NOTICE_ID
     * replaces the current ongoing notification.
     */
    private fun update(title: String?, content: String?, progress: Double) {
        val n = builder
            .setContentTitle(title)
            .setContentText(content)
            .setProgress(100, (progress * 100).toInt(), false)
            .build()
        getNotifyManager().notify(NOTICE_ID, n)
    }

    private fun showFinishNotification(title: String?, content: String?) {
        getNotifyManager().notify(FINISH_ID, buildFinishNotification(title, content))
    }

    /**
     * Not ongoing and auto-cancel, so the user can swipe it away or tap to clear it.
     */
    private fun buildFinishNotification(title: String?, content: String?): Notification {
        return finishBuilder
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(false)
            .setAutoCancel(true)
            .setChannelId(channelId)
            .build()
    }

    private fun start(title: String?, content: String?) {
        ComboLog.d("service start")
        val notification = builder
            .setContentTitle(title)
            .setContentText(content)
            .build()
        getNotifyManager().notify(NOTICE_ID, notification)
    }

    /**
     * An absolute wall-clock time in milliseconds. For example, a current time of 1,000,000 gives
     * 1,005,000.
     */
    val wakeTime: Long
        get() {
        return System.currentTimeMillis() + WAKE_TIME
    }
}
