package com.bralato.game

import com.bralato.game.stubs.TreeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class GameFilesRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** A minimal PE file: "MZ", e_lfanew 0x80, "PE\0\0" and the COFF TimeDateStamp. */
        fun pe(f: File, stamp: Long, sig: Int = 0x4550) {
            val b = ByteArray(0x90)
            fun put(at: Int, v: Long) { for (i in 0..3) b[at + i] = (v shr (8 * i)).toByte() }
            b[0] = 'M'.code.toByte(); b[1] = 'Z'.code.toByte()
            put(0x3C, 0x80); put(0x80, sig.toLong()); put(0x88, stamp)
            f.parentFile.mkdirs(); f.writeBytes(b)
        }
    }

    private fun file(root: File, path: String, text: String = "x") =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    // GameFolder.check names each problem in order, names matched ignoring case.
    @Test
    fun checkReportsFirstProblem() {
        val g = tmp.newFolder("g")
        val gone = File(g, "gone").path
        assertEquals("Folder not found: $gone", GameFolder.check(gone))
        val plain = file(g, "plain").path
        assertEquals("Folder not found: $plain", GameFolder.check(plain))
        assertEquals("No System folder — select the folder of the game installed on a PC", GameFolder.check(g.path))
        File(g, "system").mkdirs()
        assertEquals("System has no Core.u", GameFolder.check(g.path))
        file(g, "system/CORE.U")
        assertEquals("System has no Engine.u", GameFolder.check(g.path))
        file(g, "system/Engine.u")
        assertEquals("No Maps folder", GameFolder.check(g.path))
        File(g, "maps").mkdirs()
        assertNull(GameFolder.check(g.path))
    }

    // missingModules counts an empty file as absent and the module folder as present; fromBackup names the app's copies.
    @Test
    fun missingModulesAndFromBackup() {
        val g = tmp.newFolder("g")
        val mod = tmp.newFolder("mod")
        file(g, "System/game.exe", "")
        file(g, "System/core.dll")
        assertEquals(listOf("game.exe", "Engine.dll"), GameFolder.missingModules(g.path, mod))
        assertEquals(emptyList<String>(), GameFolder.fromBackup(g.path, mod))
        file(mod, "Engine.dll", "")
        file(mod, "game.exe")
        assertEquals(emptyList<String>(), GameFolder.missingModules(g.path, mod))
        assertEquals(listOf("Engine.dll"), GameFolder.fromBackup(g.path, mod))
        val noSystem = tmp.newFolder("empty").path
        assertEquals(emptyList<String>(), GameFolder.missingModules(noSystem, mod))
        assertEquals(emptyList<String>(), GameFolder.fromBackup(noSystem, mod))
    }

    // The PE date decides from 2004-08-01 UTC on; non-PE files give no verdict; the verdict follows a changed file.
    @Test
    fun variantByPeDate() {
        val root = tmp.newFolder()
        fun detect(name: String, write: (File) -> Unit): GameVariant.Result {
            val g = File(root, name)
            write(File(g, "System/Core.dll").apply { parentFile.mkdirs() })
            return GameVariant.detect(app, g.path)
        }
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"))
        try {
            val rus = detect("r") { pe(it, 1_091_318_400L) }
            assertEquals(GameVariant.RUS, rus.variant)
            assertEquals("PE date 2004-08-01", rus.how)
        } finally { TimeZone.setDefault(tz) }
        assertEquals(GameVariant.ENG, detect("e") { pe(it, 1_091_318_399L) }.variant)
        assertEquals(4_026_531_840L, GameVariant.peTimestamp(File(root, "e/System/Core.dll").also { pe(it, 0xF0000000L) }))
        val notPe = detect("x") { pe(it, 1_091_318_400L, sig = 0x4551) }
        assertNull(notPe.variant)
        assertEquals("Core.dll is not a PE file", notPe.how)
        assertNull(detect("s") { it.writeBytes(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte())) }.variant)
        assertNull(detect("t") { it.writeText("MZ".padEnd(64, 'z')) }.variant)
        assertEquals("no System", GameVariant.detect(app, tmp.newFolder("none").path).how)
        val core = File(root, "r/System/Core.dll")
        pe(core, 1_000_000_000L); core.setLastModified(core.lastModified() + 5000)
        assertEquals(GameVariant.ENG, GameVariant.detect(app, File(root, "r").path).variant)
    }

    // Story maps sort by number then name, bonus and book rules, huge numbers are not story, empty groups dropped.
    @Test
    fun levelGroupsAndTitles() {
        val maps = listOf("10_a.unr", "2_b.unr", "2_A.unr", "3_Bonus.unr", "Book_bonus.unr", "beanstalk.unr",
            "book2.unr", "Book1.unr", "99999999999_Huge.unr", "entry.unr", "Credits.unr")
        val groups = Levels.groups(maps)
        assertEquals(listOf("Story", "Bonus levels", "Books", "Other maps"), groups.map { it.title })
        assertEquals(listOf("2_A.unr", "2_b.unr", "3_Bonus.unr", "10_a.unr"), groups[0].maps)
        assertEquals(listOf("beanstalk.unr", "Book_bonus.unr"), groups[1].maps)
        assertEquals(listOf("Book1.unr", "book2.unr"), groups[2].maps)
        assertEquals(listOf("99999999999_Huge.unr", "Credits.unr", "entry.unr"), groups[3].maps)
        assertEquals(listOf("Other maps"), Levels.groups(listOf("Entry.unr")).map { it.title })
        assertEquals("3 Swamp Hut", Levels.title("3_Swamp_Hut.unr"))
        assertEquals("a.b c", Levels.title("a.b_c.unr"))
    }

    // SavePath comes from [Core.System] only (any case, first wins), UTF-16LE with BOM is read, an empty value is none.
    @Test
    fun savePathFromIni() {
        val d = tmp.newFolder()
        fun ini(text: String) = file(d, "a.ini", text)
        assertNull(Saves.savePath(File(d, "missing.ini")))
        assertEquals("..\\Right", Saves.savePath(ini("[Engine]\nSavePath=..\\Wrong\n[core.system]\nPaths=x\n" +
            "  savepath=..\\Right  \nSavePath=..\\Second\n")))
        assertNull(Saves.savePath(ini("[Core.System]\n[Other]\nSavePath=..\\X\n")))
        assertNull(Saves.savePath(ini("[Core.System]\nSavePath=  \n")))
        val uni = File(d, "u.ini")
        uni.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "[Core.System]\r\nSavePath=..\\Uni\r\n".toByteArray(Charsets.UTF_16LE))
        assertEquals("..\\Uni", Saves.savePath(uni))
    }

    // The save folder: user's game.ini, else the game's Default.ini, else ..\Save; absolute or escaping paths fall back to <user>/Save.
    @Test
    fun saveDirStaysInsideUserFolder() {
        val s = Settings(app)
        val g = tmp.newFolder("g")
        s.gameDir = g.path
        val user = Settings.userDir(app)
        fun dir() = Saves.dir(app, s).canonicalPath
        fun at(name: String) = File(user, name).canonicalPath
        assertEquals(at("Save"), dir())
        file(g, "System/Default.ini", "[Core.System]\nSavePath=..\\GameSaves\n")
        assertEquals(at("GameSaves"), dir())
        for ((value, want) in listOf("..\\Mine" to "Mine", ".\\Here\\..\\In" to "System/In", "C:\\Saves" to "Save",
                "/abs/Saves" to "Save", "..\\..\\..\\Out" to "Save", ".." to "Save", "" to "GameSaves")) {
            file(user, "System/game.ini", "[Core.System]\nSavePath=$value\n")
            assertEquals(value, at(want), dir())
        }
    }

    // Loose save files are taken from the picked folder alone when it holds no Save folder.
    @Test
    fun looseSaveFiles() {
        TreeProvider.install()
        val pc = tmp.newFolder("pc")
        for (n in listOf("Save3.usa", "slot.usa", "saveinfo.txt", "readme.txt", "Sub/Save9.usa")) file(pc, n)
        val r = Saves.import(app, Settings(app), TreeProvider.treeUri(pc))
        assertEquals(3, r.files)
        assertNull(r.backup)
        assertEquals(File(Settings.userDir(app), "Save").canonicalPath, r.target.canonicalPath)
        assertEquals(setOf("Save3.usa", "slot.usa", "saveinfo.txt"), r.target.list()!!.toSet())
    }
}
