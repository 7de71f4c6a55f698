package com.bralato.game

import android.app.ActivityManager
import android.os.Handler
import android.os.SystemClock

/**
 * The pid of a running ":game" process other than this one, or null when there is none. The
 * activity's own pid is excluded, and a null process list counts as no process.
 */
fun gamePid(am: ActivityManager, activity: LauncherActivity): Int? = am.runningAppProcesses
    ?.firstOrNull { it.processName == "${activity.packageName}:game" && it.pid != android.os.Process.myPid() }
    ?.pid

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
