/*
 * Validates a game folder on the device, works out which executable modules are missing from its
 * System directory, and copies a user-picked document tree into app storage. Every file lookup
 * goes through child, so names match regardless of letter case. import resolves the tree root and
 * hands off to copyDir, which recurses depth-first and passes one shared Progress instance to
 * onProgress before each file.
 */
package com.bralato.game

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

/**
 * Работа с папкой игры: проверка доступа и структуры, поиск недостающих
 * модулей в System и копирование дерева через SAF.
 */
object GameFolder {

    /**
     * Returns null both when dir cannot be listed and when no entry matches; if names differ only
     * in case, the first match in listing order wins.
     */
    fun child(dir: File, name: String): File? =
        dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** null — папка годится; иначе сообщение об ошибке. */
    fun check(path: String): String? {
        val dir = File(path)
        // The checks stop at the first failure, so a folder lacking both System and Maps reports
        // only System.
        if (!dir.isDirectory) {
            return L.t(
                "Папка не найдена: $path",
                "Folder not found: $path",
            )
        }
        // isDirectory can pass while listFiles still returns null; that case gets its own message
        // pointing to import.
        if (dir.listFiles() == null) {
            return L.t(
                "Нет доступа к папке — используй «Импорт»",
                "No access to the folder — use “Import”",
            )
        }
        val system = child(dir, "System") ?: return L.t(
            "В папке нет System — нужна папка установленной игры с ПК",
            "No System folder — select the folder of the game installed on a PC",
        )
        for (u in listOf("Core.u", "Engine.u")) {
            if (child(system, u) == null) {
                return L.t(
                    "В System нет $u",
                    "System has no $u",
                )
            }
        }
        if (child(dir, "Maps") == null) {
            return L.t("В папке нет Maps", "No Maps folder")
        }
        return null
    }

    /** Исполняемые модули игры в System. */
    val MODULES = listOf("game.exe", "Core.dll", "Engine.dll")

    /**
     * Модули, которых нет ни в System (пустой файл считается отсутствующим),
     * ни в moduleDir.
     */
    fun missingModules(gameDir: String, moduleDir: File): List<String> {
        // Without a System folder the result is empty rather than all three modules.
        val system = child(File(gameDir), "System") ?: return emptyList()
        return MODULES.filter {
            // A zero-length file in System counts as absent, but any entry in moduleDir, even an
            // empty one, is enough. Example: an empty Core.dll in System with none in moduleDir
            // puts Core.dll in the result.
            val nearby = child(system, it)?.takeIf { f -> f.length() > 0 } != null
            !nearby && child(moduleDir, it) == null
        }
    }

    /** Модули, которых нет в System, но есть в moduleDir. */
    fun fromBackup(gameDir: String, moduleDir: File): List<String> {
        val system = child(File(gameDir), "System") ?: return emptyList()
        // Here any System entry counts as present, even a zero-length one, so an empty game.exe in
        // System with a copy in moduleDir appears in neither this list nor missingModules.
        return MODULES.filter { child(system, it) == null && child(moduleDir, it) != null }
    }

    /** Текст предупреждения о недостающих файлах. */
    fun missingText(missing: List<String>): String = L.t(
        "В папке игры пропали файлы: System/${missing.joinToString(", ")}.\n\n" +
            "Чаще всего их удаляет «Очистка» / «Диспетчер телефона» или антивирус: " +
            "файлы .exe и .dll с ПК они считают мусором или вирусом. Скопируйте их " +
            "заново — «Импорт из папки…» (та же копия игры) или по USB в System. " +
            "После следующего удачного запуска порт хранит копию этих файлов во " +
            "внутренней памяти приложения, куда очистка и антивирусы не добираются, — " +
            "и игра запустится, даже если их снова удалят.",
        "Files are missing from the game folder: System/${missing.joinToString(", ")}.\n\n" +
            "Usually a phone cleaner or an antivirus deletes them: .exe and .dll files " +
            "from a PC look like junk or malware to them. Copy them again — " +
            "“Import from folder…” (the same game copy) or over USB into System. " +
            "After the next successful start the port keeps a copy of these files in " +
            "the app's internal storage, out of reach of cleaners and antiviruses, so " +
            "the game starts even if they are deleted again.",
    )

    /**
     * Counters shared across the whole recursive copy: files and bytes only grow, and current
     * holds the name of the file being copied.
     */
    class Progress(var files: Int = 0, var bytes: Long = 0, var current: String = "")

    /**
     * Импорт дерева игры через SAF: tree — выбранная пользователем папка,
     * dst — каталог, куда копируется содержимое.
     */
    fun import(
        cr: ContentResolver, tree: Uri, dst: File,
        cancel: () -> Boolean,
        onProgress: (Progress) -> Unit,
    ) {
        val progress = Progress()
        val rootDoc = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree))
        // The root document ID becomes the first docId for copyDir.
        val rootId = DocumentsContract.getDocumentId(rootDoc)
        copyDir(cr, tree, rootId, dst, progress, cancel, onProgress)
    }

    private fun copyDir(cr: ContentResolver, tree: Uri, docId: String, dst: File,
                        p: Progress, cancel: () -> Boolean, onProgress: (Progress) -> Unit) {
        dst.mkdirs()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        // курсор читаем целиком и закрываем до рекурсии
        val entries = mutableListOf<Triple<String, String, Boolean>>() // id, name, isDir
        cr.query(children, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Column indices follow the order of cols: 0 is the document ID, 1 the display
                // name, 2 the MIME type. Only the directory MIME type sends an entry into
                // recursion.
                entries += Triple(c.getString(0), c.getString(1),
                    c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR)
            }
        }
        for ((id, name, isDir) in entries) {
            // Checked before every entry at each level, so after a nested return the parent loops
            // also stop at their next entry.
            if (cancel()) return
            val out = File(dst, name)
            if (isDir) {
                copyDir(cr, tree, id, out, p, cancel, onProgress)
                continue
            }
            p.current = name
            // Reported before the copy starts, so bytes and files reflect only earlier files at
            // this point.
            onProgress(p)
            val src = DocumentsContract.buildDocumentUriUsingTree(tree, id)
            // пишем во временный файл и переименовываем после полного копирования
            val tmp = File(dst, "$name.part")
            cr.openInputStream(src)?.use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(1 shl 20)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        p.bytes += n
                        // This return leaves copyDir from inside the use blocks, which still close
                        // both streams. The rename is skipped, so the partial data stays in
                        // name.part and out is not written.
                        if (cancel()) return
                    }
                }
            }
            tmp.renameTo(out)
            p.files++
        }
    }
}
