package com.bralato.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Test helpers: the views of a tree, their texts, a tap by text and a picture. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.texts(): List<String> = all().filter { it.isShown || it.parent == null }
    .mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

fun View.find(text: String): TextView = all().filterIsInstance<TextView>()
    .first { it.text.toString() == text }

fun View.tap(text: String) = check(find(text).performClick()) { "nothing took the tap on $text" }

/** The row that holds the label [title] (a switch, slider or choice row of Ui), and its controls. */
fun View.rowOf(title: String) = find(title).parent.parent as ViewGroup
fun View.switchOf(title: String) = rowOf(title).all().filterIsInstance<Switch>().single()
fun View.seekOf(title: String) = rowOf(title).all().filterIsInstance<SeekBar>().single()

/** Starts the launcher with the update check just done and the credits already seen, so no dialog covers it. */
fun quietLauncher(): ActivityController<LauncherActivity> {
    Settings(RuntimeEnvironment.getApplication())
        .run { updateCheckedAt = System.currentTimeMillis(); creditsShownVersion = BuildConfig.VERSION_CODE }
    return Robolectric.buildActivity(LauncherActivity::class.java).setup()
}

/** Runs the main looper's work that is due within [ms] of its clock. */
fun loopFor(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Presses a button of the latest AlertDialog and lets its click run. */
fun press(which: Int) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    loopFor()
}

/** Runs the main looper until [cond] holds, while the app's threads work; fails after 20 s. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!cond()) { check(System.currentTimeMillis() < end); Thread.sleep(10); loopFor() }
}

/** Lays the view out at this width and its full height, and writes it as a PNG. */
fun View.png(file: File, width: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, measuredWidth, measuredHeight)
    val b = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    // A view that scrolls inside its parent shows the parent's background.
    (parent as? View)?.background?.let { it.setBounds(0, 0, b.width, b.height); it.draw(c) }
    draw(c)
    file.parentFile.mkdirs()
    file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
