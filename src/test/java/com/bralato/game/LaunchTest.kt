/*
 * Drives the launcher's Play button end to end under Robolectric, with no real game process behind
 * it. Each test builds a launcher with quietLauncher and, where needed, fakes a game install in
 * the default game folder with makeGame. Play is expected to either ask through an AlertDialog or
 * start GameActivity with the arguments from Settings.gameArgs. roundTrip then fakes a return from
 * the game by writing a log and cycling pause and resume. The tests read the dialogs that follow:
 * a failed boot in the log should yield an explanatory dialog, and a clean log none.
 */
package com.bralato.game

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the current
     * Robolectric run.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The folder makeGame fills and the launcher checks by default; tests that need a game found
     * call makeGame before building the launcher or tapping Play.
     */
    private val game get() = Settings.defaultGameDir(ctx)

    /**
     * Writes two .u files and one map, each holding a placeholder text; with modules false the
     * System folder lacks every entry of GameFolder.MODULES, which drives the missing-modules
     * dialog.
     */
    private fun makeGame(modules: Boolean) {
        listOf("System/Core.u", "System/Engine.u", "Maps/A.unr").forEach {
            File(game, it).apply { parentFile!!.mkdirs(); writeText("u") }
        }
        // Placing each module name from GameFolder.MODULES into System completes the install, so
        // Play should start the game without asking.
        if (modules) GameFolder.MODULES.forEach { File(game, "System/$it").writeText("m") }
    }

    /**
     * Only the most recent dialog is returned; each assertion reads it straight after the tap that
     * should have opened it.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun assertGameStarted(i: Intent?) {
        assertEquals(GameActivity::class.java.name, i!!.component!!.className)
        // The launch must carry exactly the argument list Settings builds, in the same order,
        // under the "snx.args" extra.
        assertEquals(Settings(ctx).gameArgs().toList(), i.getStringArrayExtra("snx.args")!!.toList())
    }

    /** Plays, lets [inGame] act while the game runs, and returns; gives the dialog shown on return. */
    private fun roundTrip(c: ActivityController<LauncherActivity>, log: String, inGame: () -> Unit = {}): AlertDialog? {
        // The log is written before Play, so on return the launcher reads it as the output of the
        // run just started.
        Settings.logFile(ctx).apply { parentFile!!.mkdirs() }.writeText(log)
        c.get().window.decorView.tap("▶  Play")
        assertGameStarted(shadowOf(c.get()).nextStartedActivity)
        inGame()
        // The latest dialog lingers across calls, so its identity is saved here; only a different
        // dialog after resume counts as shown on return.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        c.pause().resume()
        // Null means resume showed no new dialog, for example after a clean boot.
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }
    }

    // A failing folder or missing modules ask first; the game gets Settings.gameArgs.
    @Test
    fun playAsksAboutProblemsThenStartsTheGame() {
        // Nothing is made in the game folder yet, so the first Play finds no game.
        val a = quietLauncher().get()
        val v = a.window.decorView
        v.tap("▶  Play")
        assertEquals("Game not found", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_NEGATIVE)
        // The negative button cancels, so no activity may be started.
        assertNull(shadowOf(a).nextStartedActivity)
        v.tap("▶  Play")
        // The positive button on "Game not found" starts the game anyway.
        press(AlertDialog.BUTTON_POSITIVE)
        assertGameStarted(shadowOf(a).nextStartedActivity)
        // The game files now exist but no modules do, so the next dialog names what is missing
        // instead of the game.
        makeGame(modules = false)
        v.tap("▶  Play")
        assertEquals(GameFolder.missingText(GameFolder.MODULES), shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        // On the missing-modules dialog, positive opens the system folder picker for an import
        // rather than starting the game.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).nextStartedActivity.action)
        v.tap("▶  Play")
        // Neutral starts the game despite the missing modules, and negative below starts nothing.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertGameStarted(shadowOf(a).nextStartedActivity)
        v.tap("▶  Play")
        press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // A live ":game" process is killed and the game starts once it is gone, or after 2 s at most.
    @Test
    fun aLiveGameProcessIsKilledAndWaitedFor() {
        // A complete install, so the only thing delaying the start is the process below.
        makeGame(modules = true)
        val a = quietLauncher().get()
        val am = shadowOf(a.getSystemService(ActivityManager::class.java))
        // A process named after the package with the ":game" suffix stands for a game still
        // running from an earlier launch; its pid 4242 is checked for the kill.
        val game = listOf(ActivityManager.RunningAppProcessInfo("${a.packageName}:game", 4242, null))
        am.setProcesses(game)
        a.window.decorView.tap("▶  Play")
        assertTrue(ShadowProcess.wasKilled(4242))
        // After 1000 ms the process is still listed, so the launch must still be waiting.
        loopFor(1000)
        assertNull(shadowOf(a).nextStartedActivity)
        // Removing the process lets the wait end; within 250 ms the game must have started.
        am.setProcesses(emptyList())
        loopFor(250)
        assertGameStarted(shadowOf(a).nextStartedActivity)
        // The second round keeps the process listed forever, to test the upper bound of the wait.
        am.setProcesses(game)
        a.window.decorView.tap("▶  Play")
        // At 1900 ms, just under the 2 s limit, nothing has started yet, and by 2300 ms the launch
        // has gone ahead anyway.
        loopFor(1900)
        assertNull(shadowOf(a).nextStartedActivity)
        loopFor(400)
        assertGameStarted(shadowOf(a).nextStartedActivity)
    }

    // Back from the game the screen shows the stored settings and a failed boot is explained.
    @Test
    fun backFromTheGameRebuildsAndExplainsAFailedBoot() {
        makeGame(modules = true)
        val c = quietLauncher()
        // A loader line followed by a failed-boot line is the log shape the launcher should
        // explain.
        val loader = "[loader] System/Core.dll differs from the one used to build this APK"
        // The sensitivity is changed while the game runs, so after resume the screen must show 3.0
        // read back from storage.
        val d = roundTrip(c, "$loader\n[boot] process init failed\n") { Settings(ctx).lookSensitivity = 3.0f }
        assertTrue("3.0" in c.get().window.decorView.texts())
        assertEquals("The game failed to start", shadowOf(d).title)
        // The message should open with the explanation for differing files and end with the loader
        // line quoted after a blank line.
        assertTrue(shadowOf(d).message.toString().let { it.startsWith("The game files differ") && it.endsWith("\n\n$loader") })
        // Positive on this dialog opens the folder picker so the game can be imported again.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(c.get()).nextStartedActivity.action)
    }

    // The failure hint: missing modules first, else generic; last six loader lines; only a failure in the log's tail.
    @Test
    fun failedBootExplanationRules() {
        makeGame(modules = true)
        val c = quietLauncher()
        // Eight numbered loader lines, more than the six the explanation keeps.
        val loaders = (1..8).map { "[loader] line $it" }
        val failed = loaders.joinToString("\n") + "\n[loader] Core.dll differs from the one used\n[boot] process init failed"
        // Deleting Engine.dll during the run makes missing modules the reported cause, ahead of
        // the differing-files line in the log.
        val missing = roundTrip(c, failed) { File(game, "System/Engine.dll").delete() }
        assertTrue(shadowOf(missing).message.startsWith(GameFolder.missingText(listOf("Engine.dll"))))
        // Restores Engine.dll so the next runs fail only through the log.
        makeGame(modules = true)
        val generic = shadowOf(roundTrip(c, loaders.joinToString("\n") + "\n[boot] process init failed")).message
        assertEquals("The game failed to start.\n\n" + loaders.takeLast(6).joinToString("\n"), generic)
        // A log without a failure line gives no dialog.
        assertNull(roundTrip(c, "[loader] ok\n[boot] started"))
        // The failure is followed by 64 KiB of filler, which pushes it out of the tail the
        // launcher reads, so no dialog is expected.
        assertNull(roundTrip(c, "[boot] process init failed\n" + "x".repeat(64 * 1024)))
    }
}
