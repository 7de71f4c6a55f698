/*
 * Covers the launcher's file work: building the screen, falling back from a broken game folder,
 * credits, the folder status line, importing a game tree or saves, choosing the game language, and
 * starting a chosen level. Game folders are real temporary directories built with make and game,
 * where every file holds its own relative path as text, so copies can be checked by content.
 * Picker answers come from TreeProvider, which turns a local directory into a tree Uri. pick taps
 * a button, feeds that Uri back as the picker result, and waits for the progress and result
 * dialogs. A fixed landscape screen size keeps the layout the same across runs.
 */
package com.bralato.game

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.bralato.game.stubs.TreeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class LauncherFilesTest {
    /**
     * Each test gets fresh directories that are deleted afterwards, so game trees never leak
     * between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each file's text is its own relative path, because it inside apply still refers to the
     * forEach element; later assertions compare file contents with their paths.
     */
    private fun make(root: File, vararg files: String): File {
        files.forEach { File(root, it).apply { parentFile.mkdirs(); writeText(it) } }
        return root
    }

    /**
     * Holds the files the status checks look for (the two .u packages, the exe, both DLLs and one
     * map), plus any extra paths.
     */
    private fun game(name: String, vararg extra: String) = make(tmp.newFolder(name),
        "System/Core.u", "System/Engine.u", "System/game.exe", "System/Core.dll", "System/Engine.dll",
        "Maps/1_Swamp.unr", *extra)

    /**
     * Update checks are turned off before setup, so no network check runs during the tests.
     */
    private fun launcher(): ActivityController<LauncherActivity> {
        Settings(app).checkUpdates = false
        return Robolectric.buildActivity(LauncherActivity::class.java).setup()
    }

    private fun LauncherActivity.screen() = window.decorView

    /** Taps [button], answers the tree picker with [tree] and returns the message that follows. */
    private fun pick(a: LauncherActivity, button: String, tree: File): String {
        // Dialogs are counted before the tap, so the two expected later (progress, then result)
        // can be found by position.
        val before = ShadowDialog.getShownDialogs().size
        a.screen().tap(button)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.action)
        // The picker result carries a tree Uri for a plain local directory, which TreeProvider
        // serves as if it came from a document provider.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(TreeProvider.treeUri(tree)))
        // Waits because the copy runs off the main thread; the progress dialog at index before
        // must be closed once the result dialog appears.
        waitFor { ShadowDialog.getShownDialogs().size >= before + 2 }
        assertFalse(ShadowDialog.getShownDialogs()[before].isShowing)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /**
     * Consumes the next started activity and requires a VIEW intent, returning the link it opens.
     */
    private fun view(a: Activity): Uri {
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        return i.data!!
    }

    // The screen, the fallback from a failing saved folder, credits once per version.
    @Test
    fun startBuildsScreenFallsBackAndShowsCreditsOnce() {
        // A saved folder that does not exist should not survive startup.
        Settings(app).gameDir = File(tmp.root, "gone").path
        val a = launcher().get()
        val def = Settings.defaultGameDir(app).absolutePath
        // The saved folder has been replaced by the default folder's absolute path.
        assertEquals(def, Settings(app).gameDir)
        val t = a.screen().texts()
        // The version line, the warning naming the default folder and the card titles must all
        // appear on the first screen.
        for (s in listOf("bralaTo", "bralaTo 0.1.0-37 · universal · game: English (not detected — default)",
                "⚠ Folder not found: $def", "Game files", "Levels, saves, cheats", "Controls",
                "Graphics and speed", "Advanced"))
            assertTrue(s, s in t)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Opening the credits records which version they were shown for.
        assertEquals(469023, Settings(app).creditsShownVersion)
        val shown = ShadowDialog.getShownDialogs().size
        // A second launcher for the same version must not show the credits again, so the dialog
        // count stays the same.
        launcher()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    // About opens the credits; channel row, OPEN CHANNEL and the repository link open VIEW; OK closes.
    @Test
    fun aboutOpensCreditsAndItsLinks() {
        val a = launcher().get()
        // Closes the credits shown on first start, so the next dialog comes from About.
        ShadowDialog.getLatestDialog().dismiss()
        a.screen().tap("About")
        val d = ShadowDialog.getLatestDialog()
        val v = d.window!!.decorView
        assertTrue(d.isShowing)
        // The channel row is clicked through the parent of its label's parent, as a whole row.
        assertTrue((v.find("TELEGRAM CHANNEL").parent.parent as View).performClick())
        assertEquals("https://channel.example/ports", view(a).toString())
        // The repository link is a clickable span inside text, not a button, so its span is
        // clicked directly.
        val repo = v.all().filterIsInstance<TextView>().first { "code.example/bralaTo" in it.text }
        (repo.text as Spanned).getSpans(0, repo.text.length, ClickableSpan::class.java).single().onClick(repo)
        assertEquals("https://code.example/bralaTo", view(a).toString())
        // OK only closes the dialog; OPEN CHANNEL below both opens the link and closes it.
        v.tap("OK")
        assertFalse(d.isShowing)
        a.screen().tap("About")
        val d2 = ShadowDialog.getLatestDialog()
        d2.window!!.decorView.tap("OPEN CHANNEL")
        assertEquals("https://channel.example/ports", view(a).toString())
        assertFalse(d2.isShowing)
    }

    // The status line names the first problem or the app's copy; Default points at and creates the default folder.
    @Test
    fun folderStatusAndDefault() {
        val g = game("g")
        Settings(app).gameDir = g.path
        val c = launcher()
        val a = c.get()
        assertTrue("✓ Game found" in a.screen().texts())
        // Removing one DLL turns the status into a warning naming that file and how to fix it.
        File(g, "System/Engine.dll").delete()
        c.pause().resume()
        assertTrue("⚠ Missing System/Engine.dll — “Import from folder…”" in a.screen().texts())
        // A copy of the DLL in the app's module folder makes up for it, and the status says where
        // it came from.
        File(Settings.moduleDir(app).apply { mkdirs() }, "Engine.dll").writeText("x")
        c.pause().resume()
        assertTrue("✓ Game found (Engine.dll from the app's copy)" in a.screen().texts())
        // With no Maps folder, that problem is reported even though the DLL is still covered.
        File(g, "Maps").deleteRecursively()
        c.pause().resume()
        assertTrue("⚠ No Maps folder" in a.screen().texts())
        // Default creates the default folder, saves it as gameDir, and reports it empty of a
        // System folder while showing its path.
        a.screen().tap("Default")
        val def = Settings.defaultGameDir(app)
        assertTrue(def.isDirectory)
        assertEquals(def.absolutePath, Settings(app).gameDir)
        val t = a.screen().texts()
        assertTrue("⚠ No System folder — select the folder of the game installed on a PC" in t)
        assertTrue(def.absolutePath in t)
    }

    // The picked tree is copied into the default folder, gameDir set, with the right message.
    @Test
    fun importGameCopiesTreeIntoDefaultFolder() {
        // Needed before any pick, so the tree Uris resolve to local directories.
        TreeProvider.install()
        Settings(app).gameDir = game("old").path
        val a = launcher().get()
        val src = game("pc", "Textures/Big.utx")
        // The source lacks Maps, so the copy completes with a warning instead of success.
        File(src, "Maps").deleteRecursively()
        assertEquals("Copied, but: No Maps folder", pick(a, "Import from folder…", src))
        // The import copies into the default folder and switches gameDir to it, not to the source.
        val def = Settings.defaultGameDir(app)
        assertEquals(def.absolutePath, Settings(app).gameDir)
        make(src, "Maps/1_Swamp.unr")
        // Once Maps is added, a second import reports plain success and the copied files keep
        // their contents.
        assertEquals("Done: the game has been copied.", pick(a, "Import from folder…", src))
        assertEquals("Textures/Big.utx", File(def, "Textures/Big.utx").readText())
        assertEquals("Maps/1_Swamp.unr", File(def, "Maps/1_Swamp.unr").readText())
        // No temporary .part file remains after a finished copy.
        assertTrue(def.walk().none { it.name.endsWith(".part") })
        assertTrue("✓ Game found" in a.screen().texts())
        // Cancel while a file is copied: it stays a .part, and gameDir and the messages stay as they were.
        Settings(app).gameDir = src.path
        // mkfifo creates a named pipe, so reading Slow.utx blocks until data is written, holding
        // the copy inside that file.
        val slow = File(tmp.newFolder("slow"), "Slow.utx").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        a.screen().tap("Import from folder…")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(TreeProvider.treeUri(slow.parentFile)))
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        // The progress dialog names the file being copied; waiting for Slow.utx proves the copy is
        // stuck there.
        waitFor { progress.window!!.decorView.texts().any { it.endsWith("Slow.utx") } }
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        loopFor()
        // Writing four bytes releases the blocked read, so the copy can only now notice the
        // cancel.
        slow.writeText("data")
        // The four bytes reach the .part file, but it is never renamed to Slow.utx.
        waitFor { File(def, "Slow.utx.part").length() == 4L }
        Thread.sleep(200); loopFor()
        // After the cancel no result dialog follows, so the progress dialog is still the latest
        // one.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(src.path, Settings(app).gameDir)
        assertFalse(File(def, "Slow.utx").exists())
    }

    // Auto reads Core.dll's PE date, the choice is stored and named, Russian gets its own folders.
    @Test
    fun gameVersionAutoEnglishRussian() {
        val g = game("g")
        // Sets the PE date in Core.dll, which Auto should detect as the Russian game.
        GameFilesRulesTest.pe(File(g, "System/Core.dll"), 1_093_996_800L)
        Settings(app).gameDir = g.path
        val a = launcher().get()
        val line = "bralaTo 0.1.0-37 · universal · game: "
        assertTrue(line + "Russian (detected from game files)" in a.screen().texts())
        // The Russian game uses its own user folder and module folder, both derived from the
        // current choice.
        assertEquals("user-rus", Settings.userDir(app).name)
        assertTrue(Settings.moduleDir(app).path.endsWith("modules/rus"))
        a.screen().tap("English")
        // The stored values are 0 for Auto, 1 for English and 2 for Russian, and each tap updates
        // the version line at once.
        assertEquals(1, Settings(app).gameVariant)
        assertTrue(line + "English (chosen manually)" in a.screen().texts())
        assertEquals("user", Settings.userDir(app).name)
        assertTrue(Settings.moduleDir(app).path.endsWith("modules/eng"))
        a.screen().tap("Russian")
        assertEquals(2, Settings(app).gameVariant)
        assertTrue(line + "Russian (chosen manually)" in a.screen().texts())
        // Back on Auto, detection runs again from Core.dll and gives Russian.
        a.screen().tap("Auto")
        assertEquals(0, Settings(app).gameVariant)
        assertTrue(line + "Russian (detected from game files)" in a.screen().texts())
    }

    // Maps grouped with titles; picking one starts the game with "--" and the map; no maps says so.
    @Test
    fun levelSelectGroupsAndStartsMap() {
        // The extra maps cover the groups (numbered story maps, bonus, books, others) and a
        // non-.unr file that must be left out.
        val g = game("g", "Maps/10_Castle.unr", "Maps/2_Carriage.unr", "Maps/Beanstalk_Farm.unr",
            "Maps/Book1.unr", "Maps/Entry.unr", "Maps/notes.txt")
        Settings(app).gameDir = g.path
        val a = launcher().get()
        a.screen().tap("Level select…")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val t = d.window!!.decorView.texts()
        // Story maps sort by number, so 10 follows 2, and titles drop the extension and turn
        // underscores into spaces; the list is cut between the first header and Cancel.
        assertEquals(listOf("Story", "1 Swamp", "2 Carriage", "10 Castle", "Bonus levels", "Beanstalk Farm",
            "Books", "Book1", "Other maps", "Entry"), t.subList(t.indexOf("Story"), t.indexOf("Cancel")))
        d.window!!.decorView.tap("2 Carriage")
        assertFalse(d.isShowing)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(GameActivity::class.java.name, i.component!!.className)
        val args = i.getStringArrayExtra("snx.args")!!.toList()
        // The level launch keeps the usual --game prefix and appends "--" and the map file name.
        assertEquals(listOf("--game", g.path), args.take(2))
        assertEquals(listOf("--", "2_Carriage.unr"), args.takeLast(2))
        // With the Maps folder emptied, Level select shows an error and starts nothing.
        File(g, "Maps").listFiles()!!.forEach { it.delete() }
        a.screen().tap("Level select…")
        assertEquals("The game folder has no maps (Maps/*.unr).",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // A picked Save folder, then one four levels down (old saves kept as .bak-<stamp>), into SavePath of game.ini; no saves is an error.
    @Test
    fun importSavesIntoSavePathWithBackup() {
        TreeProvider.install()
        val a = launcher().get()
        val user = Settings.userDir(app)
        // SavePath is relative to System, so ..\MySaves resolves to MySaves in the user folder;
        // CRLF line ends and a backslash are used as in the game's own ini.
        File(user, "System/game.ini").apply { parentFile.mkdirs() }.writeText("[Core.System]\r\nSavePath=..\\MySaves\r\n")
        // The canonical form removes the .. so it matches the path in the message.
        val target = File(user, "MySaves").canonicalFile
        val first = make(tmp.newFolder("Save"), "Save0.usa")
        assertEquals("Done: 1 files → $target", pick(a, "Import saves…", first))
        // The Save folder sits three folders below the picked root, with a subfolder and a stray
        // readme that must not be copied.
        val deep = make(tmp.newFolder("pc"), "A/B/C/Save/Save1.usa", "A/B/C/Save/Sub/Save2.usa", "A/readme.txt")
        val msg = pick(a, "Import saves…", deep)
        // Existing saves are moved aside to MySaves.bak- followed by eight digits, a dash and six
        // digits, and the message names that folder.
        assertTrue(msg, Regex("Done: 2 files → \\Q$target\\E\nPrevious saves: MySaves\\.bak-\\d{8}-\\d{6}").matches(msg))
        val bak = File(user, msg.substringAfter("Previous saves: "))
        assertEquals("Save0.usa", File(bak, "Save0.usa").readText())
        // The target now holds only the new saves, with the Sub subfolder kept.
        assertEquals(setOf("Save1.usa", "Sub"), target.list()!!.toSet())
        assertEquals("A/B/C/Save/Sub/Save2.usa", File(target, "Sub/Save2.usa").readText())
        // A tree with no Save folder and no save files is rejected with an error.
        val none = make(tmp.newFolder("none"), "readme.txt")
        assertEquals("Error: No saves found: pick the Save folder (or the folder that contains it).",
            pick(a, "Import saves…", none))
    }
}
