package com.bralato.game

import android.app.Dialog
import android.widget.ScrollView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command (mvn test -Dtest=Start): LauncherActivity in Robolectric, its host
 * here, with the stand-ins of stubs/. Prints the screen's visible texts and the credits shown
 * over it, and writes target/launcher.png and target/credits.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h420dp-land")
class Start {
    @Test
    fun launcher() {
        val a = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val screen = (a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as ScrollView).getChildAt(0)
        println("== Launcher ==")
        screen.texts().forEach { println(it) }
        screen.png(File("target/launcher.png"), a.resources.displayMetrics.widthPixels)
        val credits: Dialog? = ShadowDialog.getLatestDialog()
        if (credits != null) {
            println("== Over it: About ==")
            val view = credits.window!!.decorView
            view.texts().forEach { println(it) }
            view.png(File("target/credits.png"), (a.resources.displayMetrics.widthPixels * 0.5f).toInt())
        }
    }
}
