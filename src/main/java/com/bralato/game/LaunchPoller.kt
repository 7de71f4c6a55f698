package com.bralato.game

import android.app.ActivityManager
import android.os.Handler
import android.os.SystemClock

class LaunchPoller(
    private val startTime: Long,
    private val handler: Handler,
    private val activityManager: ActivityManager,
    private val activity: LauncherActivity,
    private val start: () -> Unit,
) : Runnable {

    override fun run() {
        // Re-checks every 50 ms while the game runs, but for at most 2000 ms. It then starts after
        // 150 ms, even if the process is still alive.
        if (gamePid(activityManager, activity) != null && SystemClock.uptimeMillis() - startTime <= 2000) {
            handler.postDelayed(this, 50)
        } else {
            handler.postDelayed({ start() }, 150)
        }
    }
}
