/*
 * Imports a player's game saves from a folder tree they pick through the Storage Access Framework
 * into the game's save folder under Settings.userDir. import looks for a Save directory, either
 * the picked folder itself or one found by findSave, and otherwise falls back to loose save files
 * at the picked root. dir works out the destination from SavePath in the user's ini or the game's
 * ini, and keeps it inside userDir. A destination that already holds files is first renamed to a
 * timestamped .bak sibling, and each document is then written through copy, with inside rejecting
 * any name that would land outside the target.
 */
package com.bralato.game

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Импорт сохранений игры: SAF только читает дерево, которое выбрал пользователь,
// а запись идёт через File в папку сохранений внутри Settings.userDir.
object Saves {
    // Куда игра смотрит за сохранениями: SavePath из секции [Core.System] ини-файла.
    fun savePath(ini: File): String? {
        if (!ini.isFile) return null
        // A missing or unreadable file gives null, so dir moves on to its next source.
        val bytes = try { ini.readBytes() } catch (_: Exception) { return null }
        // UTF-16 LE с BOM или однобайтовая; для чтения INI латиницы берём ISO-8859-1.
        val text = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte())
            // Skips the two BOM bytes so the text does not start with a stray character.
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        else String(bytes, Charsets.ISO_8859_1)
        var inCore = false
        for (line in text.lines()) {
            val s = line.trim()
            // Every section header resets inCore, so only keys between [Core.System] and the next
            // header count; the match ignores case.
            if (s.startsWith("[")) { inCore = s.equals("[Core.System]", true); continue }
            // 9 is the length of "SavePath=", so "SavePath=..\Save" yields "..\Save"; the first
            // match wins, and an empty value gives null.
            if (inCore && s.startsWith("SavePath=", true)) return s.substring(9).trim().ifEmpty { null }
        }
        return null
    }

    /**
     * files counts copied files only, not folders; backup is the renamed earlier folder, or null
     * when nothing was moved aside.
     */
    class Result(val files: Int, val target: File, val backup: File?)

    // копирует сохранения из выбранного дерева в папку игры; бросает понятную ошибку, если Save не нашли.
    fun import(ctx: Context, s: Settings, tree: Uri): Result {
        val cr = ctx.contentResolver
        val rootDoc = DocumentsContract.getTreeDocumentId(tree)
        val rootName = cr.query(DocumentsContract.buildDocumentUriUsingTree(tree, rootDoc),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""

        // ищем папку Save: либо выбрали её саму, либо ищем неглубоко (3 уровня)
        val saveDoc: String? = if (rootName.equals("Save", true)) rootDoc
            else findSave(cr, tree, rootDoc, 3)
        /**
         * Loose files are used only when no Save folder was found; subfolders are ignored here.
         */
        val files = if (saveDoc == null)
            children(cr, tree, rootDoc).filter { !it.dir && isSaveFile(it.name) }
        else emptyList<Doc>()

        if (saveDoc == null && files.isEmpty())
            throw IllegalStateException(L.t(
                "Не нашёл сохранений: выбери папку Save (или папку, где она лежит).",
                "No saves found: pick the Save folder (or the folder that contains it)."))

        val target = dir(ctx, s)
        var bak: File? = null
        /**
         * A missing or empty target is reused as is, without a backup.
         */
        if (target.isDirectory && (target.list()?.isNotEmpty() == true)) {
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
            bak = File(target.parentFile, target.name + ".bak-" + stamp)
            // The backup is a rename, so a failure stops here before anything is copied.
            if (!target.renameTo(bak)) throw IllegalStateException(L.t("Не удалось сохранить копию прежних сохранений", "Could not back up the current saves"))
        }
        /**
         * After the rename the target no longer exists, so it is created fresh.
         */
        target.mkdirs()
        val count = when {
            saveDoc != null -> copyTree(cr, tree, saveDoc, target)
            else -> {
                var n = 0
                for (f in files) {
                    // Names that inside rejects are skipped and not counted.
                    val to = inside(target, f.name) ?: continue
                    copy(cr, tree, f.id, to)
                    n++
                }
                n
            }
        }
        return Result(count, target, bak)
    }

    // куда разложить: SavePath из System/game.ini пользователя, иначе из Default.ini игры,
    // иначе ..\Save; путь считается от папки System внутри Settings.userDir.
    fun dir(ctx: Context, s: Settings): File {
        val use = Settings.userDir(ctx)           // корень пользователя
        val configured = savePath(File(use, "System/game.ini"))
            ?: GameFolder.child(File(s.gameDir), "System")
                ?.let { GameFolder.child(it, "Default.ini") }
                ?.let { savePath(it) }
            ?: "..\\Save"
        val raw = configured.replace('\\', '/').trim()
        // чужой/абсолютный путь -> наш, внутренний
        if (raw.isEmpty() || raw.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(raw))
            return File(use, "Save")
        var cur = File(use, "System")
        for (seg in raw.split('/')) {
            if (seg.isEmpty() || seg == ".") continue
            // With the default "..\Save", cur moves from System up to userDir and then down to
            // userDir/Save.
            if (seg == "..") { cur = cur.parentFile ?: continue; continue }   // без родителя остаёмся на месте
            // сначала существующий элемент через GameFolder, иначе голый File
            cur = GameFolder.child(cur, seg) ?: File(cur, seg)
        }
        // The canonical form resolves any ".." or links, and adding the separator to the prefix
        // keeps userDir itself and any sibling folder that shares its name prefix from passing.
        cur = cur.canonicalFile
        // вне пользовательского корня -> фолбэк <userDir>/Save
        return if (cur.path.startsWith(use.canonicalPath + File.separator)) cur
        else File(use, "Save")
    }

    private class Doc(val id: String, val name: String, val dir: Boolean)

    private fun children(cr: ContentResolver, tree: Uri, docId: String): List<Doc> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val proj = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        val out = ArrayList<Doc>()
        cr.query(uri, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // A null display name becomes "", which inside later rejects.
                out.add(Doc(c.getString(0), c.getString(1) ?: "",
                    c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR))
            }
        }
        return out
    }

    private fun findSave(cr: ContentResolver, tree: Uri, docId: String, depth: Int): String? {
        val kids = children(cr, tree, docId)
        // Direct children are checked before descending, so a shallower Save wins, and siblings
        // are searched depth first in listing order.
        kids.firstOrNull { it.dir && it.name.equals("Save", true) }?.let { return it.id }
        // Called with depth 3, the search reaches Save folders up to four levels below the picked
        // root.
        if (depth <= 0) return null
        for (k in kids) if (k.dir) findSave(cr, tree, k.id, depth - 1)?.let { return it }
        return null
    }

    // имя от провайдера документов -> файл прямо внутри dir, иначе null
    private fun inside(dir: File, name: String): File? {
        // Rejects names that are empty, contain a path separator or a NUL, or stand for the
        // current or parent folder.
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\u0000')) return null
        val f = File(dir, name)
        // Comparing canonical paths also catches names that resolve outside dir, for example
        // through a link.
        return if (f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) f else null
    }

    private fun isSaveFile(name: String): Boolean =
        name.startsWith("save", true) || name.endsWith(".usa", true)

    private fun copy(cr: ContentResolver, tree: Uri, id: String, out: File) {
        // атомарно: пишем во временный и переименовываем, чтобы при обрыве
        // не остался полузаписанный файл.
        val tmp = File(out.parentFile, out.name + ".part")
        val input = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id))
            ?: throw IllegalStateException(L.t("не открыть " + out.name, "cannot open " + out.name))
        input.use { stream -> tmp.outputStream().use { stream.copyTo(it, 64 * 1024) } }
        // Removes an older file of the same name so the rename can take its place.
        if (out.exists()) out.delete()
        if (!tmp.renameTo(out)) throw IllegalStateException(L.t("не записать " + out.name, "cannot write " + out.name))
    }

    private fun copyTree(cr: ContentResolver, tree: Uri, docId: String, dst: File): Int {
        // Subfolders are created even when empty; only files add to the count.
        dst.mkdirs()
        var n = 0
        for (k in children(cr, tree, docId)) {
            val to = inside(dst, k.name) ?: continue
            if (k.dir) n += copyTree(cr, tree, k.id, to)
            else { copy(cr, tree, k.id, to); n++ }
        }
        return n
    }
}
