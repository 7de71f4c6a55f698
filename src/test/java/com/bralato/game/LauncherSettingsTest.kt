/*
 * Checks that the launcher's settings screens store every choice in Settings and pass the ones the
 * game needs as --env entries in gameArgs. Each test builds a fresh launcher screen, changes
 * controls by their labels, then reads the values back from a new Settings object and from env.
 * env keeps only the values after each --env flag, so tests check the environment without caring
 * about the other arguments. It also covers the log dialog (view, copy, share) and the advanced
 * options.
 */
package com.bralato.game

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LauncherSettingsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh launcher and returns its root view, so each call also reflects the stored
     * settings at that moment.
     */
    private fun screen(): View = quietLauncher().get().window.decorView

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Pairs each argument with the next and keeps the value after every --env; for [--env, A=1,
     * --game, p] the pairs give only A=1.
     */
    private fun env() = Settings(ctx).gameArgs().toList().zipWithNext().filter { it.first == "--env" }.map { it.second }

    // The tier hint, a preset, and every graphics choice stored and passed to the game.
    @Test
    fun graphicsChoicesReachTheGameArgs() {
        // Fakes 8 GiB of total memory (8 shl 30 bytes), shown on screen as 8.0 GB, with the tier
        // worked out by Device.
        shadowOf(ctx.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
        val v = screen()
        val tier = Device.tier(ctx).name
        assertTrue(v.texts().contains("Phone: 8.0 GB RAM, CPU up to ${Device.maxFreqMhz()} MHz → “$tier”"))
        val s = Settings(ctx)
        // Choosing 85 % and 45 stores them at once as 0.85 and 45.
        v.tap("85 %"); v.tap("45")
        assertEquals(0.85f to 45, s.renderScale to s.fpsCap)
        // The Medium preset overwrites the manual choices with its own scale, cap, texture mode
        // and cache size.
        v.tap("Medium")
        assertEquals(listOf(0.75f, 60, false, 256), listOf(s.renderScale, s.fpsCap, s.tex16, s.fileCacheMb))
        v.tap("Off"); v.tap("4:3")
        // Each switch is clicked once, turning 16-bit textures, sustained performance and the FPS
        // counter on.
        listOf("16-bit textures", "Sustained performance", "FPS counter").forEach { v.switchOf(it).performClick() }
        assertTrue(s.sustained)
        val e = env()
        // Scale is written with three decimals, so 0.75 becomes 0.750, and switches appear as 1.
        assertTrue(e.containsAll(listOf("SNX_RENDER_SCALE=0.750", "SNX_NOVSYNC=1", "SNX_ASPECT=4:3",
            "SNX_TEX16=1", "SNX_SHOW_FPS=1", "SNX_FILE_CACHE_MB=256")))
        // After these choices no frame cap entry is passed at all.
        assertFalse(e.any { it.startsWith("SNX_FPS_CAP") })
    }

    // The controls settings are stored, reopen as set, and the camera ones reach the game args.
    @Test
    fun controlsChoicesAreStored() {
        val v = screen()
        // All three switches start on and are clicked once, so each ends off.
        listOf("Touch controls", "Hide with a gamepad", "Button vibration").forEach { v.switchOf(it).performClick() }
        // Progress 20 stores a sensitivity shown as 2.1 and passed as SNX_LOOK_SENS=2.10.
        v.seekOf("Camera sensitivity").progress = 20
        v.tap("Joystick axis")
        // Progress 16 stores an opacity of 0.9, shown as 90 %.
        v.seekOf("Button opacity").progress = 16
        val s = Settings(ctx)
        assertEquals(listOf(false, false, false, 1), listOf(s.touchEnabled, s.hideWithGamepad, s.haptics, s.padCamera))
        assertEquals(0.9f, s.opacity, 1e-4f)
        assertTrue(env().containsAll(listOf("SNX_LOOK_SENS=2.10", "SNX_PAD_CAMERA=joystick")))
        // A new screen shows both values as they were set.
        assertTrue(screen().texts().containsAll(listOf("2.1", "90 %")))
    }

    // Log shows the last 64 KiB or a hint, Copy takes it, Share sends both logs with a header.
    @Test
    fun logShowsItsTailCopiesAndShares() {
        val v = screen()
        v.tap("Log")
        // With no log file yet, the dialog shows a hint in place of the log.
        assertTrue(dialog().window!!.decorView.texts().contains("No log yet — start the game."))
        val log = Settings.logFile(ctx).apply { parentFile!!.mkdirs() }
        // A run of over 70000 characters pushes the first line outside the 64 KiB shown.
        log.writeText("first run line\n" + "x".repeat(70000) + "\nlast run line")
        File(log.path + ".old").writeText("run before it")
        // The dialog and the clipboard both get the last 65536 characters, not the whole file.
        val tail = log.readText().takeLast(65536)
        v.tap("Log")
        assertTrue(dialog().window!!.decorView.texts().contains(tail))
        // Positive copies the shown text.
        press(AlertDialog.BUTTON_POSITIVE)
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(tail, clip.getItemAt(0).text.toString())
        v.tap("Log")
        // Neutral shares through a chooser that wraps a SEND intent.
        press(AlertDialog.BUTTON_NEUTRAL)
        val chooser = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text starts with a header naming the app version and the device model, and
        // holds the whole log, including the cut first line and the .old file.
        assertTrue(text.lines()[0].startsWith("bralaTo 0.1.0-37 (") && Build.MODEL in text.lines()[0])
        assertTrue(listOf("first run line", "last run line", "run before it").all { it in text })
    }

    // Cache size, SNX_* lines as typed and filtered, the update switch, shader cache cleared.
    @Test
    fun advancedSettingsAndShaderCache() {
        val v = screen()
        // Choosing 512 sets the file cache size passed as SNX_FILE_CACHE_MB.
        v.tap("512")
        v.tap("SNX_* variables")
        // The typed text mixes a valid line, a blank line, a commented line, a line with no "="
        // and one padded with spaces.
        val typed = "SNX_A=1\n\n# SNX_B=2\nSNX_NOVALUE\n  SNX_C = x  "
        dialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText(typed)
        press(AlertDialog.BUTTON_POSITIVE)
        v.switchOf("Check for updates").performClick()
        val s = Settings(ctx)
        // The raw text is stored as typed; filtering happens only when gameArgs is built.
        assertEquals(typed, s.extraEnv)
        assertFalse(s.checkUpdates)
        val e = env()
        assertTrue("SNX_FILE_CACHE_MB=512" in e)
        // Only the valid lines reach the game, after the other env entries, with outer spaces
        // trimmed and inner ones kept.
        assertEquals(listOf("SNX_A=1", "SNX_C = x"), e.takeLast(2))
        assertFalse(e.any { "SNX_B" in it || "NOVALUE" in it })
        // Shader data sits in two places: a folder in the cache directory and a programs file
        // under the user folder's System.
        val shaders = File(ctx.cacheDir, "shaders/a.bin").apply { parentFile!!.mkdirs(); writeText("s") }
        val programs = File(Settings.userDir(ctx), "System/SnxPrograms.bin").apply { parentFile!!.mkdirs(); writeText("p") }
        v.tap("Clear shader cache")
        // Clearing removes the whole shaders folder and the programs file.
        assertFalse(shaders.parentFile!!.exists() || programs.exists())
    }
}
