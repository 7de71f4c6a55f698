/*
 * Builds the launcher screen as a scrolling set of cards whose controls write straight into a
 * Settings object. It checks the game folder and shows its state, imports game files and saves on
 * worker threads, and starts GameActivity. launch sets the stale and fromGame flags, so the next
 * onResume rebuilds the screen from freshly loaded settings and then looks in the log for a failed
 * boot. Both document-tree pickers return through onActivityResult, which routes them by request
 * code. The status, path and variant labels are kept as fields so refreshStatus can update them
 * without a rebuild.
 */
package com.bralato.game

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.android.support.Main
import io.avm.runtime.Startup
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/** Main launcher: pick the game folder, choose graphics/launch options, start the engine. */
class LauncherActivity : Activity() {
    /**
     * Every card closure reads and writes this property, so it must be assigned before build()
     * runs. onResume replaces it with a newly loaded instance after a game run.
     */
    private lateinit var settings: Settings
    /**
     * Set by launch and consumed once in onResume, where it triggers explainFailedStart.
     */
    private var fromGame = false
    /**
     * Set by launch; the next onResume reloads settings and rebuilds the whole screen so it shows
     * the values as stored after the game run.
     */
    private var stale = false
    /**
     * Nullable because these views exist only after build(); refreshStatus returns early while
     * status is still null.
     */
    private var status: TextView? = null
    private var pathLabel: TextView? = null
    private var variantLabel: TextView? = null
    /**
     * Assigned by every build() call; each rebuild drops the previous tree.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(b: Bundle?) {
        // Both initialisers run before super.onCreate, ahead of any settings or UI work.
        Main.Start(this)
        Startup.init(this)
        super.onCreate(b)
        settings = Settings(this)
        // If the saved game folder fails the check, fall back to the default one.
        run {
            val defDir = Settings.defaultGameDir(this)
            // The default folder itself is never swapped out, even when it fails the check, so its
            // problem still shows in the status line. check returns a problem description, or null
            // when the folder passes.
            if (settings.gameDir != defDir.absolutePath &&
                GameFolder.check(settings.gameDir) != null) {
                settings.gameDir = defDir.absolutePath
            }
        }
        // The UI is built before the credits and update dialogs so they appear over a complete
        // screen.
        build()

        // Credits — shown once per version.
        if (settings.creditsShownVersion != BuildConfig.VERSION_CODE) {
          // The value is stored before the dialog opens, so the credits show only once even if the
          // activity is recreated while they are on screen.
          settings.creditsShownVersion = BuildConfig.VERSION_CODE
          showCredits()
        }
        // Runs after the screen exists; the manual button in advancedCard calls the same routine
        // with false.
        Updater.checkAndAsk(this, settings, true)
    }

    private fun showCredits() = CreditsDialog.show(this)

    /**
     * Order matters: rebuild if stale, refresh status, resume any pending update, then explain a
     * failed start, so the dialog sits on top of the new screen.
     */
    override fun onResume() {
        super.onResume()
        if (stale) {                        // back from the game: reload settings and rebuild
            stale = false
            settings = Settings(this)
            build()
        }
        // Runs on every resume, so folder changes made while the activity was paused show up.
        refreshStatus()
        Updater.resumePending(this)
        if (fromGame) {
            // Cleared before the dialog opens, so returning from the import picker that the dialog
            // can start does not show the dialog again.
            fromGame = false
            explainFailedStart()
        }
    }

    /**
     * Called after returning from the game. If the log shows
     * "[boot] process init failed", explain the likely cause — missing files,
     * or game files that differ from the ones the APK was built from.
     */
    private fun explainFailedStart() {
        // Reads the whole log, then keeps only its last 64 KiB of characters. Any read error,
        // including a missing log, silently skips the explanation.
        val log = try {
            Settings.logFile(this).readText().takeLast(64 * 1024)
        } catch (_: Exception) {
            return
        }
        // The check searches only that tail, so an old failure pushed out by later output is not
        // reported.
        if (!log.contains("[boot] process init failed")) return

        // The last six loader lines are both appended to the message and searched for the mismatch
        // phrase.
        val lines = log.lines().filter { it.startsWith("[loader]") }.takeLast(6)
        // Missing modules take priority over the file-mismatch hint when both apply.
        val missing = GameFolder.missingModules(settings.gameDir, Settings.moduleDir(this))
        val msg = when {
            // Missing game modules in System/.
            missing.isNotEmpty() -> GameFolder.missingText(missing)
            // The game files differ from the ones the APK was built from.
            lines.any { it.contains("differs from the one used") } ->
                L.t("Файлы игры не совпадают с теми, из которых собран этот APK " +
                        "(другая версия или копия игры, либо файл повреждён). " +
                        "Импортируйте ту же копию игры.",
                    "The game files differ from the ones this APK was built from " +
                        "(another version or copy, or a damaged file). " +
                        "Import the same game copy.")
            // Otherwise a generic hint.
            else -> L.t("Игра не запустилась.", "The game failed to start.")
        }
        // Include the loader's lines from this run's log, if present.
        val tail = if (lines.isNotEmpty()) "\n\n" + lines.joinToString("\n") else ""
        // The import button goes through pickImport, then onActivityResult, then runImport.
        AlertDialog.Builder(this)
            .setTitle(L.t("Игра не запустилась", "The game failed to start"))
            .setMessage(msg + tail)
            .setPositiveButton(L.t("Импорт из папки…", "Import from folder…")) {
                _, _ -> pickImport()
            }
            .setNegativeButton("OK", null)
            .show()
    }

    /**
     * Replaces the activity's content view on every call. In LayoutParams, 0 width with weight 1
     * means "share the remaining space".
     */
    private fun build() {
        val s = ScrollView(this).apply { setBackgroundColor(0xFF10140C.toInt()) }
        content = Ui.vbox(this, 18).also { s.addView(it) }
        setContentView(s)

        // Header
        val header = Ui.hbox(this).apply { setPadding(0, 0, 0, Ui.dp(this@LauncherActivity, 12f)) }
        val titleCol = Ui.vbox(this).apply {
            addView(Ui.title(this@LauncherActivity, getString(R.string.app_name), 28f))
            // Created empty; refreshStatus fills it with variantText().
            variantLabel = Ui.label(this@LauncherActivity, "", true, 13f)
                .also { addView(it) }
            val sub = Ui.label(this@LauncherActivity, "", false, 14f)
                .apply { setPadding(0, Ui.dp(this@LauncherActivity, 6f), 0, 0) }
            // Created empty; refreshStatus writes the folder status and its colour here.
            status = sub
            addView(sub)
        }
        // The title column takes all width left over by the wrap-sized buttons, which pushes About
        // and Play to the right edge.
        header.addView(titleCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        header.addView(Ui.button(this, L.t("О порте", "About")) {
            showCredits()
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = Ui.dp(this@LauncherActivity, 8f) })

        header.addView(Ui.button(this, L.t("▶  Играть", "▶  Play"), true) { play() })
        content.addView(header)

        // Two columns.
        val cols = Ui.hbox(this).apply { gravity = Gravity.TOP }
        val left = Ui.vbox(this)
        val right = Ui.vbox(this)
        // Both columns have width 0 and weight 1, so they split the row equally.
        cols.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            rightMargin = Ui.dp(this@LauncherActivity, 12f)
        })
        cols.addView(right, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(cols)

        // ---- Left: game files, extras, controls; right: graphics, advanced
        left.addView(gameCard())
        // Left column: levels + saves + cheats in one card.
        left.addView(extrasCard())
        left.addView(controlsCard())
        right.addView(graphicsCard())
        right.addView(advancedCard())
    }

    // ---------- Game folder ----------
    private fun gameCard(): LinearLayout {
        val card = Ui.card(this)
        card.addView(Ui.title(this, L.t("Файлы игры", "Game files")))

        val pathText = Ui.label(this, settings.gameDir, true, 12f)
        card.addView(pathText)
        card.addView(Ui.label(this, L.t(
            "Нужна папка установленной игры с ПК (System, Maps, Textures, Sounds…). " +
                "Проще всего — скопировать её по USB в папку по умолчанию:",
            "You need the folder of the game installed on a PC (System, Maps, Textures, Sounds…). " +
                "The easiest way is to copy it over USB to the default folder:") +
            "\n" + Settings.defaultGameDir(this).absolutePath,
            true, 12f).apply { setPadding(0, Ui.dp(this@LauncherActivity, 6f), 0, Ui.dp(this@LauncherActivity, 8f)) })

        val row = Ui.hbox(this)
        row.addView(Ui.button(this, L.t("Импорт из папки…", "Import from folder…")) { pickImport() }, wrapGap())
        card.addView(row)

        val row2 = Ui.hbox(this).apply { setPadding(0, Ui.dp(this@LauncherActivity, 8f), 0, 0) }
        row2.addView(Ui.button(this, L.t("По умолчанию", "Default")) {
            // mkdirs only creates the default folder when it is missing, so the user has a place
            // to copy files into. refreshStatus then reports what the folder still lacks.
            settings.gameDir = Settings.defaultGameDir(this).absolutePath
            Settings.defaultGameDir(this).mkdirs()
            pathText.text = settings.gameDir
            refreshStatus()
        }, wrapGap())
        card.addView(row2)

        // Version selector only exists in the universal APK.
        if (GameVariant.isUniversal) {
            // coerceIn clamps a stored value outside 0..2 to the nearest option, so 5 shows as
            // Russian. The indices follow the list: 0 Auto, 1 English, 2 Russian.
            card.addView(Ui.choiceRow(
                this, L.t("Версия игры", "Game version"),
                listOf(L.t("Авто", "Auto"),
                    L.t("Английская", "English"),
                    L.t("Русская", "Russian")),
                settings.gameVariant.coerceIn(0, 2)) {
                settings.gameVariant = it
                refreshStatus()
            })
            card.addView(Ui.label(this, L.t(
                "Авто — по файлам игры (Core.dll). Настройки и сохранения у версий раздельные.",
                "Auto — from the game files (Core.dll). Settings and saves are separate for each version."),
                true, 12f))
        }

        pathLabel = pathText
        return card
    }

    /**
     * Single-variant builds return fixed text. Universal builds add the effective variant and how
     * it was chosen. Example: gameVariant 0 and detect finds no variant gives "… (not detected —
     * default)"; gameVariant 2 always gives "chosen manually".
     */
    private fun variantText(): String {
        if (!GameVariant.isUniversal)
            return "bralaTo ${BuildConfig.VERSION_NAME} · " +
                L.t("английская версия", "English version")
        val eff = GameVariant.effective(this, settings)
        val how = when (settings.gameVariant) {
            1, 2 -> L.t("выбрано вручную", "chosen manually")
            else -> if (GameVariant.detect(this, settings.gameDir).variant != null)
                L.t("по файлам игры", "detected from game files")
            else L.t("не определена — по умолчанию", "not detected — default")
        }
        return "bralaTo ${BuildConfig.VERSION_NAME} · " +
            L.t("универсальная", "universal") +
            " · " + L.t("игра: ", "game: ") +
            GameVariant.label(eff) + " (" + how + ")"
    }

    /**
     * Returns a new LayoutParams on each call because callers such as the update-check and
     * shader-cache buttons change the margins of the returned object; a shared instance would
     * carry those changes to every view.
     */
    private fun wrapGap() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { rightMargin = Ui.dp(this@LauncherActivity, 8f) }

    /**
     * The status line shows the first problem found: the folder check, then missing System
     * modules. With no problem it lists modules served from the app's own copy. Example: no issue
     * and fromBackup = [A, B] gives "✓ Game found (A, B from the app's copy)" in green; any issue
     * shows "⚠ …" in orange.
     */
    private fun refreshStatus() {
        val status = status ?: return
        val moduleDir = Settings.moduleDir(this)
        val missing = GameFolder.missingModules(settings.gameDir, moduleDir)
        val issue = GameFolder.check(settings.gameDir)
            ?: if (missing.isNotEmpty()) L.t(
                "Пропали System/" + missing.joinToString(", ") + " — «Импорт из папки…»",
                "Missing System/" + missing.joinToString(", ") + " — “Import from folder…”")
            else null
        // Modules taken from the app's own copy instead of the game folder.
        val fromBackup = GameFolder.fromBackup(settings.gameDir, moduleDir)
        status.text = if (issue != null) "⚠ $issue"
            else L.t("✓ Игра найдена", "✓ Game found") + (if (fromBackup.isNotEmpty())
                L.t(" (" + fromBackup.joinToString(", ") + " — из копии приложения)",
                    " (" + fromBackup.joinToString(", ") + " from the app's copy)") else "")
        status.setTextColor(if (issue != null) 0xFFFFB74D.toInt() else 0xFF8DC63F.toInt())
        pathLabel?.text = settings.gameDir
        variantLabel?.text = variantText()
    }

    /**
     * Opens the system directory-tree picker; the chosen tree comes back through onActivityResult
     * under REQ_IMPORT.
     */
    private fun pickImport() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(i, REQ_IMPORT)
    }

    @Deprecated("Activity API")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        // A missing URI returns here before the result code is checked; a cancelled pick ends here
        // or on the next line.
        val uri = data?.data ?: return
        if (res != Activity.RESULT_OK) return
        // Unknown request codes are ignored.
        when (req) {
            REQ_IMPORT -> runImport(uri)
            REQ_SAVES -> runSaveImport(uri)
        }
    }

    /**
     * Always copies into the default folder, whatever gameDir currently is. The dialog cannot be
     * dismissed by the user, so the only way out is Cancel, which sets a flag that
     * GameFolder.import polls through the lambda. Progress callbacks arrive on the worker thread
     * and are posted to the UI thread.
     */
    private fun runImport(tree: Uri) {
        val dst = Settings.defaultGameDir(this)
        val box = Ui.vbox(this, 20)
        val msg = Ui.label(this, L.t("Подготовка…", "Preparing…"))
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }
        box.addView(msg); box.addView(bar)
        // Written by the dialog button on the UI thread and read by the worker thread, hence
        // atomic.
        val cancel = AtomicBoolean(false)
        val dlg = AlertDialog.Builder(this)
            .setTitle(L.t("Импорт игры", "Importing the game")).setView(box).setCancelable(false)
            .setNegativeButton(L.t("Отмена", "Cancel")) { _, _ -> cancel.set(true) }
            .show()
        Thread {
            var error: String? = null
            try {
                // Bytes are shown as whole megabytes by integer division: 5,000,000 bytes shows as
                // 4 MB.
                GameFolder.import(contentResolver, tree, dst, { cancel.get() }) { p ->
                    runOnUiThread {
                        msg.text = L.t(
                            "${p.files} файлов, ${p.bytes / 1048576} МБ\n${p.current}",
                            "${p.files} files, ${p.bytes / 1048576} MB\n${p.current}")
                    }
                }
            } catch (e: Exception) {
                // Some exceptions have no message, so the class text is used instead.
                error = e.message ?: e.toString()
            }
            runOnUiThread {
                dlg.dismiss()
                // After a cancel nothing else happens: no settings change and no message, even if
                // the copy also threw.
                if (cancel.get()) return@runOnUiThread
                // After success or an error, gameDir points at the default folder, since files may
                // have been partly copied there.
                settings.gameDir = dst.absolutePath
                refreshStatus()
                val text = if (error != null) {
                    L.t("Ошибка импорта: $error", "Import failed: $error")
                } else {
                    // Don't report plain success if the copied folder still fails the check.
                    val problem = GameFolder.check(dst.absolutePath)
                    if (problem != null) L.t("Скопировано, но: $problem", "Copied, but: $problem")
                    else L.t("Готово: игра скопирована.", "Done: the game has been copied.")
                }
                toastDialog(text)
            }
        }.start()
    }

    private fun extrasCard(): LinearLayout {
        val c = Ui.card(this)
        c.addView(Ui.title(this, L.t(
            "Уровни, сохранения, читы",
            "Levels, saves, cheats")))

        val row = Ui.hbox(this)
        row.addView(Ui.button(this, L.t("Выбор уровня…", "Level select…")) {
            // Level select hands the chosen map to launch, which skips the folder checks that
            // play() performs.
            Levels.show(this, settings.gameDir) { map -> launch(map) }    // picking a level starts the game
        }, wrapGap())
        row.addView(Ui.button(this, L.t("Импорт сохранений…", "Import saves…")) {
            // Uses the same tree picker as the folder import; REQ_SAVES routes the result to
            // runSaveImport.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SAVES)
        }, wrapGap())
        // Scrolls sideways instead of clipping the buttons on narrow screens.
        val scroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
        }
        scroll.addView(row)
        c.addView(scroll)
        c.addView(Ui.label(this, L.t(
            "Сохранения — папка Save с ПК (или папка, в которой она лежит). " +
                "Прежние сохранения порта не пропадут: они переименуются в Save.bak-<дата>.",
            "Saves: the Save folder from a PC (or the folder containing it). " +
                "The current saves are kept as Save.bak-<date>."),
            true, 12f).apply { setPadding(0, Ui.dp(this@LauncherActivity, 6f), 0, 0) })

        // The switch writes settings.cheats as soon as it is toggled; there is no separate save
        // step.
        c.addView(Ui.switchRow(this, L.t("Читы", "Cheats"),
            L.t(
                "В игре — шестерёнка → «Читы» или оба стика геймпада (L3+R3): " +
                    "сквозь стены, полёт, бессмертие, монеты, зелья, плакаты (бонусы)",
                "In game: gear → “Cheats” or both gamepad sticks (L3+R3): " +
                    "noclip, fly, god mode, coins, potions, posters (bonuses)"),
            settings.cheats) { settings.cheats = it })
        return c
    }

    /**
     * The progress dialog has no buttons and cannot be cancelled, so it stays until Saves.import
     * returns. The outcome is wrapped in a Result so one UI block handles both cases.
     */
    private fun runSaveImport(tree: Uri) {
        val dlg = AlertDialog.Builder(this)
            .setMessage(L.t("Копирую сохранения…", "Copying saves…"))
            .setCancelable(false).show()
        Thread {
            val result = try {
                Result.success(Saves.import(this, settings, tree))
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                dlg.dismiss()
                // Example: 12 files copied with a backup made gives "Done: 12 files → <target>"
                // plus a line naming the backup folder.
                val msg = result.fold(
                    onSuccess = {
                        L.t("Готово: ${it.files} файлов → ${it.target.path}",
                            "Done: ${it.files} files → ${it.target.path}") +
                        (if (it.backup != null)
                            L.t("\nПрежние сохранения: ${it.backup.name}",
                                "\nPrevious saves: ${it.backup.name}") else "")
                    },
                    onFailure = { L.t("Ошибка: ${it.message}", "Error: ${it.message}") })
                toastDialog(msg)
            }
        }.start()
    }

    // ---------- Graphics ----------
    private fun graphicsCard(): LinearLayout {
        val c = Ui.card(this)
        c.addView(Ui.title(this, L.t("Графика и скорость", "Graphics and speed")))

        val tier = Device.tier(this)
        // MB to GB: 6144 MB gives 6.0.
        val gb = Device.ramMb(this) / 1024.0
        val hint = L.t(
            "Телефон: ${String.format("%.1f", gb)} ГБ ОЗУ, ЦП до ${Device.maxFreqMhz()} МГц → «${tier.name}»",
            "Phone: ${String.format("%.1f", gb)} GB RAM, CPU up to ${Device.maxFreqMhz()} MHz → “${tier.name}”")
        c.addView(Ui.label(this, hint, true, 12f))

        val body = Ui.vbox(this)
        // Exact float and int equality picks the preset. A mixed custom setup matches none and
        // highlights MID (index 1), without applying it.
        c.addView(Ui.choiceRow(this, L.t("Пресет", "Preset"), listOf(Device.LOW.name, Device.MID.name, Device.HIGH.name),
            // Preset whose scale and FPS cap match the current settings; MID if none does.
            listOf(Device.LOW, Device.MID, Device.HIGH)
                .indexOfFirst { it.scale == settings.renderScale && it.fps == settings.fpsCap }
                .let { if (it < 0) 1 else it },
        ) { which ->
            settings.applyTier(listOf(Device.LOW, Device.MID, Device.HIGH)[which])
            // The rows read their values only when created, so they must be rebuilt after
            // applyTier.
            fillGraphics(body)
        })

        fillGraphics(body)
        c.addView(body)
        return c
    }

    /**
     * Clears the body first, so repeated calls from the preset row replace the rows instead of
     * stacking them.
     */
    private fun fillGraphics(body: LinearLayout) {
        body.removeAllViews()
        // render scale
        val scales = listOf(0.5f, 0.6f, 0.75f, 0.85f, 1.0f)
        body.addView(Ui.choiceRow(this, L.t("Разрешение (доля экрана)", "Resolution (share of screen)"),
            scales.map { "${(it * 100).toInt()} %" },
            scales.indexOfFirst { it >= settings.renderScale - 0.01f }.coerceAtLeast(0)) {
            settings.renderScale = scales[it]
        })
        val caps = listOf(30, 45, 60, 0)   // 0 = unlimited
        body.addView(Ui.choiceRow(this, L.t("Ограничение FPS", "FPS limit"),
            caps.map { if (it == 0) L.t("Нет", "Off") else it.toString() },
            caps.indexOf(settings.fpsCap).let { if (it < 0) 3 else it }) {
            settings.fpsCap = caps[it]
        })
        body.addView(Ui.label(this, L.t(
            "«Нет» — без ограничения: экран на самой высокой частоте, без vsync " +
                "(сильнее греется и садит батарею)",
            "“Off” — uncapped: the screen at its highest refresh rate, no vsync " +
                "(more heat and battery drain)"),
            true, 12f))
        body.addView(Ui.choiceRow(this, L.t("Формат кадра", "Aspect ratio"),
            listOf(L.t("Весь экран", "Full screen"), "16:9", "4:3"),
            settings.aspect.coerceIn(0, 2)) { settings.aspect = it })
        body.addView(Ui.label(this, L.t(
            "Весь экран — на широких телефонах (20:9, 21:9) мир шире по бокам, но меню и интерфейс игры растянуты. " +
            "16:9 и 4:3 — поля по бокам, интерфейс ближе к оригиналу (4:3 — как на ПК).",
            "Full screen — on wide phones (20:9, 21:9) you see more of the world, but the game menus and HUD are stretched. " +
            "16:9 and 4:3 add side bars, the HUD looks closer to the original (4:3 — as on PC)."),
            true, 12f))
        body.addView(Ui.switchRow(this, L.t("16-битные текстуры", "16-bit textures"),
            L.t("Меньше памяти и быстрее на слабых GPU, чуть хуже цвета",
                "Less memory and faster on weak GPUs, slightly worse colors"),
            settings.tex16) { settings.tex16 = it })

        body.addView(Ui.switchRow(this,
            L.t("Стабильная производительность", "Sustained performance"),
            L.t(
                "Частоты ниже пика, зато без перегрева и падения FPS через 10 минут (если телефон умеет)",
                "Lower peak clocks, but no overheating and FPS drops after 10 minutes (if supported)"),
            settings.sustained) { settings.sustained = it })

        body.addView(Ui.switchRow(this, L.t("Счётчик FPS", "FPS counter"), null, settings.showFps) {
            settings.showFps = it
        })
    }

    // ---------- Controls ----------
    private fun controlsCard(): LinearLayout {
        val c = Ui.card(this)
        c.addView(Ui.title(this, L.t("Управление", "Controls")))

        c.addView(Ui.button(this, L.t("✎  Редактор раскладки", "✎  Layout editor")) {
            startActivity(Intent(this, LayoutEditorActivity::class.java))
        })
        c.addView(Ui.label(this, L.t(
            "В игре — шестерёнка в левом верхнем углу. Палец на свободном месте экрана — камера.",
            "In game: the gear in the top-left corner. A finger on a free area of the screen moves the camera."),
            true, 12f).apply { setPadding(0, Ui.dp(this@LauncherActivity, 6f), 0, 0) })

        c.addView(Ui.switchRow(this, L.t("Экранное управление", "Touch controls"), null, settings.touchEnabled) {
            settings.touchEnabled = it
        })
        c.addView(Ui.switchRow(this, L.t("Прятать при геймпаде", "Hide with a gamepad"),
            L.t("Подключён геймпад — кнопки на экране не нужны",
                "A gamepad is connected — no need for on-screen buttons"),
            settings.hideWithGamepad) { settings.hideWithGamepad = it })
        c.addView(Ui.switchRow(this, L.t("Вибрация кнопок", "Button vibration"), null, settings.haptics) {
            settings.haptics = it
        })

        // Slider step p maps to p/10 + 0.1, so step 9 is 1.0. The stored value goes back through
        // the inverse formula with truncation, so 1.05 reopens as step 9.
        c.addView(Ui.seekRow(this, L.t("Чувствительность камеры", "Camera sensitivity"),
            38, ((settings.lookSensitivity - 0.1f) * 10 + 1e-3f).toInt(),
            { "%.1f".format(it / 10f + 0.1f) }) {
            settings.lookSensitivity = it / 10f + 0.1f
        })
        // Right stick camera: like a finger on the screen, or as a joystick axis.
        c.addView(Ui.choiceRow(this, L.t("Камера правым стиком геймпада", "Gamepad right stick camera"),
            listOf(L.t("Как палец", "Like touch"), L.t("Ось джойстика", "Joystick axis")),
            settings.padCamera.coerceIn(0, 1)) { settings.padCamera = it })
        c.addView(Ui.label(this, L.t(
            "«Как палец» — камера не пропадает (было на Retroid Pocket, GameSir); " +
                "скорость — ползунок выше.",
            "“Like touch” keeps the camera from dropping out (seen on Retroid Pocket, GameSir); " +
                "speed is the slider above."),
            true, 12f))
        // Slider step p maps to p/20 + 0.1, so step 8 is 0.5, shown as "50 %".
        c.addView(Ui.seekRow(this, L.t("Прозрачность кнопок", "Button opacity"),
            18, ((settings.opacity - 0.1f) * 20).toInt(),
            { "${((it / 20f + 0.1f) * 100).toInt()} %" }) {
            settings.opacity = it / 20f + 0.1f
        })
        return c
    }

    // ---------- Advanced ----------
    private fun advancedCard(): LinearLayout {
        val c = Ui.card(this)
        c.addView(Ui.title(this, L.t("Дополнительно", "Advanced")))
        // Size of the in-memory cache for game files.
        val mbOpts = listOf(64, 96, 128, 256, 512, 1024)
        c.addView(Ui.choiceRow(this, L.t(
                "Кэш файлов игры в памяти, МБ", "Game file cache in memory, MB"),
            mbOpts.map { it.toString() },
            mbOpts.indexOf(settings.fileCacheMb).let { if (it < 0) 3 else it }) {
            settings.fileCacheMb = mbOpts[it]
        })
        val logRow = Ui.hbox(this).apply { setPadding(0, Ui.dp(this@LauncherActivity, 6f), 0, 0) }
        logRow.addView(Ui.button(this, L.t("Журнал", "Log")) {
            showLog()
        }, wrapGap())
        logRow.addView(Ui.button(this, L.t(
            "Переменные SNX_*", "SNX_* variables")) {
            editEnv()
        }, wrapGap())
        c.addView(logRow)
        // Automatic update check on start; this switch turns it on or off.
        c.addView(Ui.switchRow(this, L.t(
                "Проверять обновления", "Check for updates"),
            L.t(
                "При запуске, раз в 6 часов: новая версия на GitHub — предложит скачать",
                "On start, every 6 hours: offers a new version from GitHub"),
            settings.checkUpdates) { settings.checkUpdates = it })
        c.addView(Ui.button(this, L.t(
                "Проверить обновления", "Check for updates")) {
            // The manual check passes false, unlike the automatic call in onCreate.
            Updater.checkAndAsk(this, settings, false)
        }.also {
            it.layoutParams = wrapGap().apply { bottomMargin = Ui.dp(this@LauncherActivity, 4f) }
        })
        c.addView(Ui.button(this, L.t(
                "Очистить кэш шейдеров", "Clear shader cache")) {
            // Delete results are ignored; a cache that does not exist is not an error.
            File(cacheDir, "shaders").deleteRecursively()
            // Also drop the program cache kept in the user dir.
            File(Settings.userDir(this), "System/SnxPrograms.bin").delete()
            toastDialog(L.t(
                "Кэш шейдеров очищен: при следующем запуске они соберутся заново.",
                "Shader cache cleared: shaders will be rebuilt on the next start."))
        }.also {
            it.layoutParams = wrapGap().apply { topMargin = Ui.dp(this@LauncherActivity, 8f) }
        })
        return c
    }

    /**
     * The text is saved exactly as typed, and only on Save; nothing here parses or checks the
     * NAME=VALUE lines.
     */
    private fun editEnv() {
        val edit = EditText(this).apply {
            setText(settings.extraEnv)
            hint = "SNX_NOVSYNC=1"
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = 4
            setTextColor(0xFFEFF5E6.toInt())
        }
        AlertDialog.Builder(this)
            .setTitle(L.t("Переменные окружения (ИМЯ=ЗНАЧЕНИЕ)",
                "Environment variables (NAME=VALUE)"))
            .setView(edit)
            .setPositiveButton(L.t("Сохранить", "Save")) { _, _ ->
                settings.extraEnv = edit.text.toString()
            }
            .setNegativeButton(L.t("Отмена", "Cancel"), null).show()
    }

    private fun showLog() {
        val log = Settings.logFile(this)
        // A missing log shows a hint instead of an error.
        val text = if (!log.exists())
            L.t("Журнала пока нет — запусти игру.", "No log yet — start the game.")
        else
            try {
                // Tail only — never read the whole file.
                RandomAccessFile(log, "r").use { raf ->
                    val start = (raf.length() - 65536).coerceAtLeast(0)
                    raf.seek(start)
                    // Reads at most the last 65,536 bytes: for a 100,000-byte file, start is
                    // 34,464 and 65,536 bytes are read. Smaller files are read whole.
                    val buf = ByteArray((raf.length() - start).toInt())
                    raf.readFully(buf)
                    // Decodes with the platform default charset.
                    String(buf)
                }
            } catch (e: Exception) { e.toString() }
        // Selectable plain text for copying; scroll to the end of the file.
        val tv = TextView(this).apply {
            this.text = text
            textSize = 11f
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            val p = Ui.dp(this@LauncherActivity, 12f); setPadding(p, p, p, p)
        }
        val sv = ScrollView(this).apply {
            addView(tv)
            // post defers the scroll until after layout, when the full text height is known.
            post { fullScroll(View.FOCUS_DOWN) }
        }
        AlertDialog.Builder(this)
            .setTitle(log.absolutePath)
            .setView(sv)
            .setPositiveButton(L.t("Скопировать", "Copy")) { _, _ ->
                // Copies the same tail as shown.
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("snx.log", text))
            }
            .setNeutralButton(L.t("Поделиться", "Share")) { _, _ -> shareLogs() }
            .setNegativeButton(L.t("Закрыть", "Close"), null).show()
    }

    /**
     * Up to 64 KB of a log file: the whole file if it is small enough,
     * otherwise its head and tail.
     */
    private fun shareLogpart(f: File): String {
        if (!f.exists()) return "(нет файла)\n"
        return try {
            RandomAccessFile(f, "r").use { raf ->
                val len = raf.length()
                if (len <= 65536) {
                    val buf = ByteArray(len.toInt()); raf.readFully(buf); String(buf)
                } else {
                    // Head + tail — keeps both the start of the run and its end.
                    fun read(off: Long, n: Int): String {
                        raf.seek(off); val b = ByteArray(n); raf.readFully(b); return String(b)
                    }
                    read(0, 24 * 1024) + "\n…\n" + read(len - 40 * 1024, 40 * 1024)
                }
            }
        } catch (e: Exception) { e.toString() }
    }

    /**
     * Sends the current and previous log with a device/app header. On Android 10+
     * the text is also saved to Downloads.
     */
    private fun shareLogs() {
        val log = Settings.logFile(this)
        // The log of the run before the latest one, read alongside it.
        val prev = File(log.path + ".old")
        val ver = Settings.variant(this) +
            if (GameVariant.isUniversal) ", uni: ${GameVariant.detect(this, settings.gameDir).how}" else ""
        val text = buildString {
            append("bralaTo ${BuildConfig.VERSION_NAME} ($ver), " +
                "${Build.MANUFACTURER} ${Build.MODEL}, " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("\n===== snx.log (последний запуск) =====\n")
            append(shareLogpart(log))
            append("\n\n===== snx.log.old (запуск перед ним) =====\n")
            append(shareLogpart(prev))
        }

        var saved = ""
        // MediaStore.Downloads exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= 29) try {
            val v = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME,
                    "bralaTo-log-${System.currentTimeMillis() / 1000}.txt")
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val u = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
            if (u != null) {
                contentResolver.openOutputStream(u)?.use { it.write(text.toByteArray()) }
                saved = L.t(
                    "Файл сохранён в «Загрузки».", "The file is saved to Downloads.")
            }
        } catch (_: Exception) { }

        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "bralaTo log")
            .putExtra(Intent.EXTRA_TEXT, text)
        try {
            startActivity(Intent.createChooser(send,
                L.t("Отправить журнал", "Send the log")))
        } catch (_: Exception) {
            // If no chooser can start, the save confirmation is shown as a dialog; the toast below
            // still appears too.
            if (saved.isNotEmpty()) toastDialog(saved)
        }
        if (saved.isNotEmpty()) Toast.makeText(this, saved, Toast.LENGTH_LONG).show()
    }

    // ---------- Launch ----------
    private fun play() {
        val problem = GameFolder.check(settings.gameDir)
        if (problem != null) {
            AlertDialog.Builder(this)
                .setTitle(L.t("Игра не найдена", "Game not found"))
                .setMessage(problem)
                .setPositiveButton(L.t("Всё равно запустить", "Start anyway")) { _, _ ->
                    launch()
                }
                .setNegativeButton(L.t("Отмена", "Cancel"), null).show()
            return
        }
        // Missing game modules: offer to import the folder before starting.
        val missing = GameFolder.missingModules(settings.gameDir, Settings.moduleDir(this))
        if (missing.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(L.t("Не хватает файлов игры", "Game files are missing"))
                .setMessage(GameFolder.missingText(missing))
                .setPositiveButton(L.t("Импорт из папки…", "Import from folder…")) { _, _ ->
                    pickImport()
                }
                .setNeutralButton(L.t("Всё равно запустить", "Start anyway")) { _, _ ->
                    launch()
                }
                .setNegativeButton(L.t("Отмена", "Cancel"), null).show()
            return
        }
        launch()
    }

    /**
     * Both flags are set before the game starts, even when the start is delayed by polling, so the
     * return to this activity reloads settings and checks the log. startMap is null from Play and
     * a map name from level select.
     */
    private fun launch(startMap: String? = null) {
        stale = true
        fromGame = true
        // The game runs in its own ":game" process. If one is still alive from
        // a previous run, kill it first and start only once it is gone.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // gameArgs is evaluated when start() runs, after any wait for the old process.
        fun start() = startActivity(
            Intent(this, GameActivity::class.java).putExtra(GameActivity.EXTRA_ARGS, settings.gameArgs(startMap)))
        val stalePid = gamePid(am, this)
        if (stalePid != null) {
            android.os.Process.killProcess(stalePid)
            // Start only once the old process is gone (LaunchPoller waits at most 2000 ms).
            val handler = Handler(Looper.getMainLooper())
            handler.post(LaunchPoller(SystemClock.uptimeMillis(), handler, am, this) { start() })
        } else {
            start()
        }
    }

    /**
     * Shows the message in a modal dialog that waits for OK, unlike the Toast in shareLogs.
     */
    private fun toastDialog(msg: String) {
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("OK", null).show()
    }

    companion object {
        /**
         * The two request codes must differ because both pickers use the same tree intent, and
         * onActivityResult tells them apart only by this code.
         */
        private const val REQ_IMPORT = 1
        private const val REQ_SAVES = 2
    }
}
