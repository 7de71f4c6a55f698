/*
 * Exercises update checking, downloading and installing against ReleaseServer. ReleaseServer
 * serves releases built from folders under the temporary directory: each folder name is a tag,
 * each file is an asset, and files named "draft" or "prerelease" mark the release. The installed
 * build is 37, as the expected messages show. Most tests act through LauncherActivity's dialogs.
 * Because Updater works on other threads, the tests pump the main looper with waitFor and loopFor
 * until the dialogs change. The @After stop shuts the server down after each test.
 */
package com.bralato.game

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import android.widget.ProgressBar
import android.widget.TextView
import com.bralato.game.stubs.ReleaseServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * ownApk is an APK of this app's own package. otherApk belongs to a different package,
     * reported as "android" in the failure message.
     */
    private val ownApk = File("target/resources.ap_")
    private val otherApk = File("/usr/share/android-framework-res/framework-res.apk")

    @After fun stopServer() = ReleaseServer.stop()

    /** The asset name this build looks for; under Robolectric the APK holds no game library. */
    private fun asset(build: Int) = "bralaTo-nogame-uni-0.1.0-$build.apk".also { check(!Updater.hasGame(ctx)) }

    /**
     * Creates one release folder. An entry with no source becomes a one-character text file;
     * otherwise it is a symbolic link, so large APKs are served without being copied.
     */
    private fun release(tag: String, vararg files: Pair<String, File?>) {
        val d = File(tmp.root, tag).apply { mkdirs() }
        for ((name, src) in files) if (src == null) File(d, name).writeText("x")
            else Files.createSymbolicLink(File(d, name).toPath(), src.absoluteFile.toPath())
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps the manual check button and gives the dialog it brings. */
    private fun checkByButton(a: LauncherActivity): AlertDialog {
        // Remembers the latest dialog so that waitFor can tell when the button's click has shown a
        // new one.
        val before = dialog()
        a.window.decorView.all().filterIsInstance<TextView>().last { it.text == "Check for updates" }.performClick()
        waitFor { dialog() !== before }
        return dialog()!!
    }

    /** Presses Download and waits for the progress dialog to close; gives its status line and bar. */
    private fun download(): Pair<String, Int> {
        // Pressing Download replaces the offer with a progress box. Once that box closes, its text
        // ending in "MB" and its bar hold the final state.
        press(AlertDialog.BUTTON_POSITIVE)
        val box = dialog()!!
        waitFor { !box.isShowing }
        val views = box.window!!.decorView.all()
        return (views.filterIsInstance<TextView>().first { it.text.endsWith("MB") }.text.toString()
            to views.filterIsInstance<ProgressBar>().single().progress)
    }

    // The button offers the new build, downloads it, asks for the install permission and installs on return.
    @Test
    fun updateIsOfferedDownloadedAndInstalledAfterThePermission() {
        release("v40", asset(40) to ownApk)
        ReleaseServer.start(tmp.root)
        val c = quietLauncher()
        val offer = checkByButton(c.get())
        assertEquals("Update available", shadowOf(offer).title)
        assertTrue(shadowOf(offer).message.startsWith("New version: 0.1.0-40 (you have 0.1.0-37)."))
        // The served APK rounds down to 0 MB (sizes are whole MB, as in the next test), so both
        // figures read 0, and the bar ends at 1000.
        assertEquals("0 / 0 MB" to 1000, download())
        // Without the install permission, the first activity started is the system screen that
        // lets this package install apps.
        val ask = shadowOf(c.get()).nextStartedActivity
        assertEquals(ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${ctx.packageName}", ask.action to ask.dataString)
        // Grants the permission and passes through pause and resume. The resume then starts the
        // install as a VIEW intent on this app's "<package>.apk" content URI, whose bytes must
        // equal the served APK.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        c.pause().resume()
        val install = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "content://${ctx.packageName}.apk/${asset(40)}", install.action to install.dataString)
        assertArrayEquals(ownApk.readBytes(), ctx.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    // The error and "latest" messages, and an APK of another package refused after its download.
    @Test
    fun checkReportsErrorsLatestAndAForeignApk() {
        val a = quietLauncher().get()
        // No server is running yet, so the check fails and shows the error text.
        assertTrue(shadowOf(checkByButton(a)).message.startsWith("Could not check for updates: "))
        release("v37", asset(37) to ownApk)
        ReleaseServer.start(tmp.root)
        // A release of build 37 is not newer than the installed 37, so the "latest version"
        // message appears.
        assertEquals("You have the latest version (0.1.0-37).", shadowOf(checkByButton(a)).message)
        // v41 points at the foreign APK. It downloads in full (size shown, bar above 0) and is
        // refused only afterwards, so nothing is installed.
        release("v41", asset(41) to otherApk)
        checkByButton(a)
        val (status, bar) = download()
        assertEquals("${otherApk.length() / 1048576} MB", status.substringAfter(" / "))
        assertTrue(bar > 0)
        assertEquals("Download failed: the APK has another package (android)", shadowOf(dialog()).message)
        assertNull(shadowOf(a).nextStartedActivity)
        // Cancel during the download: no message, nothing installed, only the .part stays.
        val slow = File(File(tmp.root, "v42").apply { mkdirs() }, asset(42))
        // A named pipe (this needs mkfifo on the host) gives no data until the test writes to it.
        // The download therefore hangs, so Cancel lands while it is still running.
        ProcessBuilder("mkfifo", slow.path).start().waitFor()
        checkByButton(a)
        press(AlertDialog.BUTTON_POSITIVE)
        val box = dialog()!!
        press(AlertDialog.BUTTON_NEGATIVE)
        // Writing to the pipe blocks until a reader opens it, then releases the stalled download,
        // which leaves its .part file behind.
        slow.writeText("data")
        waitFor { File(Updater.dir(ctx), asset(42) + ".part").exists() }
        // Gives any late callback time to run. The progress box must still be the latest dialog,
        // meaning no error or other message followed the cancel.
        Thread.sleep(200); loopFor()
        assertSame(box, dialog())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // On start, the automatic check runs only when on and due (6 h since the last, 24 h after Later).
    @Test
    fun automaticCheckRunsWhenOnAndDue() {
        release("v40", asset(40) to ownApk)
        ReleaseServer.start(tmp.root)
        // Marks the credits as already seen so their dialog cannot come up alongside the update
        // offer.
        val s = Settings(ctx).apply { creditsShownVersion = BuildConfig.VERSION_CODE }
        val h = 3_600_000L
        fun start(checkedAgo: Long, on: Boolean = true, snooze: Long = 0): LauncherActivity {
            s.updateCheckedAt = System.currentTimeMillis() - checkedAgo; s.checkUpdates = on; s.updateSnoozeUntil = snooze
            return Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        }
        // Checked 5 h ago is not yet due (under 6 h), the second start has checks turned off, and
        // the third is snoozed for one more hour. Only the start checked 7 h ago is due.
        val quiet = listOf(start(5 * h), start(7 * h, on = false), start(7 * h, snooze = System.currentTimeMillis() + h))
        val due = start(7 * h)
        waitFor { dialog() != null }
        Thread.sleep(300); loopFor()
        // Maps each "Update available" dialog back to its activity through the base context, so
        // the assertion can tell which starts offered one.
        val offers = ShadowAlertDialog.getShownDialogs().filter { shadowOf(it as AlertDialog).title == "Update available" }
            .map { (it.context as ContextWrapper).baseContext }
        assertEquals(listOf<Any>(due), offers.filter { it === due || it in quiet })
        // Later snoozes for about a day: the snooze end lands between 23 h and 24 h from now.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(s.updateSnoozeUntil - System.currentTimeMillis() in 23 * h..24 * h)
    }

    // Updater.check: drafts, prereleases and other names are skipped, the highest build wins, 37 or less and http give null.
    @Test
    fun checkChoosesTheNewestPublishedBuild() {
        // v50 is a draft and v49 a prerelease, so both are skipped. In v41 the -eng- name and the
        // .sig file do not count, so v41's build 41 beats v40.
        release("v50", asset(50) to null, "draft" to null)
        release("v49", asset(49) to null, "prerelease" to null)
        release("v41", asset(41) to null, asset(45).replace("-uni-", "-eng-") to null, asset(46) + ".sig" to null)
        release("v40", asset(40) to null)
        ReleaseServer.start(tmp.root)
        val r = Updater.check(ctx)!!
        assertEquals(listOf("v41", asset(41), 41), listOf(r.tag, r.asset, r.build))
        // The download URL is built from Updater.REPO on GitHub even though the release list came
        // from the local server.
        assertEquals("https://github.com/${Updater.REPO}/releases/download/v41/${asset(41)}", r.url)
        listOf("v41", "v40").forEach { File(tmp.root, it).deleteRecursively() }
        // With v41 and v40 removed, only the draft, the prerelease and build 37 remain, none of
        // them newer, so check gives null.
        release("v37", asset(37) to null)
        assertNull(Updater.check(ctx))
        // A release list served over plain HTTP whose link is also http. Even though build 42 is
        // newer, check must return null for it.
        val json = """[{"tag_name":"v42","assets":[{"name":"${asset(42)}","browser_download_url":"http://github.com/x/${asset(42)}"}]}]"""
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { ex -> val b = json.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        plain.start()
        try {
            System.setProperty(ReleaseServer.PROPERTY, "${plain.address.hostString}:${plain.address.port}")
            assertNull(Updater.check(ctx))
        } finally { plain.stop(0) }
    }
}
