/*
 * Handles one tap on a notice: it finds the game's launcher activity, starts it with launcher
 * intent flags so its task comes forward, then stops itself.
 */
package com.torvinor.module.download

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.download.utils.getLauncherActivity

/**
 * The tap target of LiveService's notices: brings the game's launcher activity (its task) to the front.
 */
class ReceiveClickService : Service() {

    /**
     * The service works only through start commands; binding returns nothing.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val launcher = getLauncherActivity(this)
        if (launcher == null) {
            ComboLog.w("notice tapped but no launcher activity found")
        } else {
            startActivity(Intent(this, launcher)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        }
        // Stopped after each start and not restarted if killed, so a tap never leaves it running.
        stopSelf()
        return START_NOT_STICKY
    }
}
