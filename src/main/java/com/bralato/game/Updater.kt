/*
 * Finds a newer build of this APK among GitHub Releases, downloads and verifies it, and hands it
 * to the system installer. checkAndAsk is the entry point: it applies the Settings schedule, runs
 * check on a worker thread, then shows ask on the UI thread, whose Download button starts
 * runDownload. runDownload runs download on another thread and then install. When installing from
 * this app is not yet allowed, the APK is kept in pending, and resumePending must be called once
 * the user comes back from system settings.
 */
package com.bralato.game

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.ProgressBar
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.json.JSONArray

object Updater {

    // Где искать обновления. Репозиторий APK-загрузчика (GitHub Releases).
    const val REPO = "example-user/bralaTo"
    /**
     * Only one page of the 15 newest releases is read, so assets in older releases are never
     * considered.
     */
    private const val API = "https://api.github.com/repos/$REPO/releases?per_page=15"

    /**
     * Automatic checks run at most every 6 hours, and pressing Later mutes them for 24 hours.
     */
    private const val AUTO_EVERY_MS = 6 * 3_600_000L
    private const val SNOOZE_MS = 24 * 3_600_000L

    // Своя сборка APK: номер после последнего "-" в версии ("0.1.0-37" → 37)
    fun ownBuild(): Int = BuildConfig.VERSION_NAME
        .substringAfterLast('-')
        .toIntOrNull() ?: 0

    // Внешний APK (с игрой) отличается от базового большим lib/arm64-v8a/libmain.so
    fun hasGame(ctx: Context): Boolean {
        // Any failure to read the archive counts as having the game, so the game-bearing asset
        // prefix is searched.
        return try {
            val f = ZipFile(ctx.applicationInfo.sourceDir)
            // A missing entry counts as 0 and an unknown size as -1, both below the 12 MiB
            // threshold.
            f.use { val e = it.getEntry("lib/arm64-v8a/libmain.so"); (e?.size ?: 0L) > 12 * 1024 * 1024L }
        } catch (e: Exception) { true }
    }

    /** Какие APK-варианты языка пробовать для этой сборки (свой — первым, универсальный — запасной) */
    private fun variants(): List<String> = when (BuildConfig.VARIANT) {
        "eng" -> listOf("eng", "uni")
        "rus" -> listOf("rus")
        else -> listOf("uni")
    }

    /**
     * build is the number after the version in the asset name and is the only field compared with
     * ownBuild. size is GitHub's byte count and may be 0.
     */
    class Release(val tag: String, val notes: String, val asset: String, val url: String, val size: Long, val build: Int)

    /** Обращение к GitHub. Бросает исключение при ошибке сети/разборе. null — обновлений нет. */
    fun check(ctx: Context): Release? {
        /**
         * Blocking network I/O: checkAndAsk calls this only from a worker thread.
         */
        val conn = URL(API).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        conn.setRequestProperty("User-Agent", "bralaTo-launcher")
        val root = try {
            // error throws IllegalStateException, and finally disconnects whether reading or JSON
            // parsing fails.
            if (conn.responseCode != 200) error("GitHub: HTTP ${conn.responseCode}")
            JSONArray(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
        /**
         * The prefix depends on this APK's contents, so a build without the game only looks at
         * assets of the same kind.
         */
        val prefix = if (hasGame(ctx)) "Shrek2-" else "bralaTo-nogame-"

        var best: Release? = null
        /**
         * Holds the variants() index of best, so a later equal build can replace it only with a
         * preferred language.
         */
        var bestRank = Int.MAX_VALUE   // меньше индекс варианта = лучше
        for (i in 0 until root.length()) {
            val rel = root.getJSONObject(i)
            // Drafts and prereleases are skipped.
            if (rel.optBoolean("draft") || rel.optBoolean("prerelease")) continue
            val assets = rel.optJSONArray("assets") ?: continue
            for (a in 0 until assets.length()) {
                val asset = assets.getJSONObject(a)
                val name = asset.optString("name")
                for ((rank, v) in variants().withIndex()) {
                    // Example: with prefix "bralaTo-nogame-" and variants eng, uni,
                    // "bralaTo-nogame-uni-0.2.0-41.apk" yields build 41 at rank 1.
                    // "…-eng-0.2.0-41.apk" then wins at rank 0, whatever the order. A build 42
                    // asset beats both.
                    val m = Regex("""^${Regex.escape(prefix + v + "-")}[0-9.]+-(\d+)\.apk$""")
                        .find(name) ?: continue
                    val build = m.groupValues[1].toInt()
                    // берём самую свежую сборку; при равной — предпочтительный вариант языка
                    if (best == null || build > best.build || (build == best.build && rank < bestRank)) {
                        best = Release(rel.optString("tag_name"), rel.optString("body"),
                            name, asset.optString("browser_download_url"),
                            asset.optLong("size"), build)
                        bestRank = rank
                    }
                }
            }
        }
        /**
         * Null unless the best build is strictly above ownBuild and its URL is https.
         */
        val r = best ?: return null
        if (r.build <= ownBuild()) return null
        if (!r.url.startsWith("https://")) return null
        return r
    }

    /**
     * Uses external cache when available, otherwise internal cache.
     */
    fun dir(ctx: Context): File =
        File(ctx.externalCacheDir ?: ctx.cacheDir, "updates")

    /** Скачивает и проверяет APK; про отмену не считает ошибкой (вернёт null). */
    fun download(ctx: Context, r: Release, cancel: () -> Boolean,
                 onProgress: (Long, Long) -> Unit): File? {
        val d = dir(ctx)
        // This also removes an APK held in pending, and resumePending's isFile check then skips
        // it.
        d.deleteRecursively()   // предыдущие (вдруг надкушенные) скачивания — долой
        d.mkdirs()
        // Every character outside letters, digits, dot, underscore and hyphen becomes '_', e.g. "a
        // b.apk" → "a_b.apk".
        val safe = r.asset.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val final = File(d, safe)
        // Data goes to .part and is renamed only after the package check, so the final name exists
        // only for a checked APK.
        val part = File(d, "$safe.part")

        val conn = URL(r.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "bralaTo-launcher")
        val input = try {
            // Failures before the stream exists still disconnect, then rethrow.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            conn.inputStream
        } catch (e: Throwable) { conn.disconnect(); throw e }

        // Falls back to the release size. If both are 0, the short-download check and the progress
        // bar are skipped.
        val total = conn.contentLengthLong.takeIf { it > 0 } ?: r.size
        var done = 0L
        var stopped = false
        try {
            input.use { inp ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Cancel is polled once per 64 KiB chunk before each read, so a stalled
                        // read delays it up to the 30 s read timeout.
                        if (cancel()) { stopped = true; break }
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Runs on the download thread, so callers must post UI changes themselves.
                        onProgress(done, total)
                    }
                }
            }
            // короткое скачивание (сеть оборвалась — чтение дочитало и "вышло за конец")
            if (!stopped && total > 0 && done != total) error(L.t("загрузка оборвалась", "the download was cut off"))
        } catch (e: Throwable) {
            conn.disconnect(); throw e
        }
        conn.disconnect()
        // On cancel the .part file stays until the next download clears the directory.
        if (stopped) return null

        // Целостность: APK с нашим пакетом. Версия не проверяется.
        val pi = ctx.packageManager.getPackageArchiveInfo(part.path, 0)
            ?: error(L.t("файл не похож на APK", "the file is not an APK"))
        // Only the package name is compared; a file the package manager cannot parse already
        // failed above.
        if (pi.packageName != ctx.packageName)
            error(L.t("в APK другой пакет (${pi.packageName})", "the APK has another package (${pi.packageName})"))

        // Both files share a directory, so this is a plain rename.
        if (!part.renameTo(final)) error(L.t("не записать файл", "cannot write the file"))
        return final
    }

    fun install(a: Activity, apk: File): Boolean {
        // On API 26+ without the per-app install permission, this opens that settings screen and
        // returns false so the caller can keep the file in pending.
        if (Build.VERSION.SDK_INT >= 26 && !a.packageManager.canRequestPackageInstalls()) {
            a.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.packageName)))
            return false
        }
        // The authority is the package name plus ".apk" and the path is the encoded file name. The
        // read-grant flag lets the installer open it.
        val uri = Uri.parse("content://${a.packageName}.apk/${Uri.encode(apk.name)}")
        a.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }

    // Скачанный APK, ждущий разрешения на установку из этого приложения
    var pending: File? = null

    /** После возврата из настроек: если установка разрешена — ставит отложенный APK. */
    fun resumePending(a: Activity) {
        val apk = pending ?: return
        if (Build.VERSION.SDK_INT >= 26 && !a.packageManager.canRequestPackageInstalls()) return
        // Cleared before installing, so a second resume does nothing.
        pending = null
        if (apk.isFile) install(a, apk)
    }

    /** auto — автоматическая проверка: учитывает расписание и «Позже»; ручная (кнопка в настройках) — нет */
    fun checkAndAsk(a: Activity, s: Settings, auto: Boolean) {
        val now = System.currentTimeMillis()
        // Автоматическая проверка — не чаще обычного и не раньше «Позже»
        if (auto) {
            if (!s.checkUpdates) return
            if (now < s.updateSnoozeUntil) return
            // Manual checks skip all three gates.
            if (now - s.updateCheckedAt < AUTO_EVERY_MS) return
        }
        Thread {
            // Network, HTTP and JSON errors are all carried as a failure to the UI thread.
            val r: Result<Release?> = try { Result.success(check(a)) } catch (e: Exception) { Result.failure(e) }
            a.runOnUiThread {
                // If the activity is closing, the result is dropped and the check time is not
                // recorded.
                if (a.isFinishing) return@runOnUiThread
                // Recorded after a failure as well, so a failing automatic check retries only
                // after another 6 hours.
                s.updateCheckedAt = System.currentTimeMillis()
                val release = r.getOrNull()
                when {
                    release != null -> ask(a, s, release)
                    // Automatic checks show nothing when there is no update or the check failed.
                    auto -> {}   // авто: тихо — проверим позже
                    r.isFailure -> msg(a, L.t("Не удалось проверить обновления: ${r.exceptionOrNull()?.message}", "Could not check for updates: ${r.exceptionOrNull()?.message}"))
                    else -> msg(a, L.t("У тебя последняя версия (${BuildConfig.VERSION_NAME}).", "You have the latest version (${BuildConfig.VERSION_NAME})."))
                }
            }
        }.start()
    }

    private fun msg(a: Activity, text: String) {
        AlertDialog.Builder(a).setMessage(text)
            .setPositiveButton("OK", null).show()
    }

    private fun ask(a: Activity, s: Settings, r: Release) {
        // "bralaTo-nogame-eng-0.2.0-41.apk" gives "0.2.0-41"; names that do not match fall back to
        // the tag.
        val ver = Regex("""([0-9.]+-\d+)\.apk$""").find(r.asset)?.groupValues?.get(1) ?: r.tag
        // Release notes are capped at 600 characters.
        val notes = r.notes.trim().take(600)
        // Size is rounded down to whole MiB: 26,000,000 bytes shows as 24.
        AlertDialog.Builder(a)
            .setTitle(L.t("Доступно обновление", "Update available"))
            .setMessage(
                L.t("Новая версия: $ver (у тебя ${BuildConfig.VERSION_NAME}).", "New version: $ver (you have ${BuildConfig.VERSION_NAME}).") +
                    (if (r.size > 0) L.t("\nРазмер: ${r.size / 1048576} МБ.", "\nSize: ${r.size / 1048576} MB.") else "") +
                    (if (notes.isNotEmpty()) "\n\n$notes" else "") +
                    L.t("\n\nНастройки и сохранения останутся.", "\n\nSettings and saves are kept.")
            )
            .setPositiveButton(L.t("Скачать", "Download")) { _, _ -> runDownload(a, r) }
            .setNegativeButton(L.t("Позже", "Later")) { _, _ ->
                s.updateSnoozeUntil = System.currentTimeMillis() + SNOOZE_MS
            }
            .show()
    }

    private fun runDownload(a: Activity, r: Release) {
        val box = Ui.vbox(a, 20)
        val status = Ui.label(a, L.t("Загрузка…", "Downloading…"))
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal)
        // Progress is in thousandths: 5 MiB of 20 MiB gives 250.
        bar.max = 1000
        box.addView(status)
        box.addView(bar)
        // Shared between the Cancel button on the UI thread and the download thread's cancel
        // lambda.
        val cancelled = AtomicBoolean(false)
        val dlg = AlertDialog.Builder(a)
            .setTitle(r.asset)
            .setView(box)
            .setCancelable(false)
            .setNegativeButton(L.t("Отмена", "Cancel")) { _, _ -> cancelled.set(true) }
            .show()
        Thread {
            var lastUi = 0L
            val res: Result<File?> = try {
                Result.success(download(a, r, { cancelled.get() }, { done, total ->
                    val t = System.currentTimeMillis()
                    // Throttles UI updates to about one per 150 ms. lastUi is touched only by the
                    // download thread.
                    if (t - lastUi > 150) {
                        lastUi = t
                        a.runOnUiThread {
                            val mb = 1_048_576L
                            val mbLabel = L.t("МБ", "MB")
                            status.text = (if (total > 0) "${done / mb} / ${total / mb}" else "${done / mb}") + " $mbLabel"
                            // Computed in Long so done * 1000 cannot overflow before dividing.
                            if (total > 0) bar.progress = (done * 1000 / total).toInt()
                        }
                    }
                }))
            } catch (e: Exception) {
                Result.failure(e)
            }
            a.runOnUiThread {
                dlg.dismiss()
                // After a cancel nothing is reported, even if the download had already finished.
                if (cancelled.get() || a.isFinishing) return@runOnUiThread
                val apk = res.getOrNull()
                if (apk == null) {
                    msg(a, L.t("Не удалось скачать: ${res.exceptionOrNull()?.message}", "Download failed: ${res.exceptionOrNull()?.message}"))
                } else if (!install(a, apk)) {
                    // Kept for resumePending, which installs it once the permission is granted.
                    pending = apk   // поставится в resumePending, когда установка будет разрешена
                    Toast.makeText(a, L.t("Разреши установку из этого приложения и вернись назад", "Allow installing from this app, then go back"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
