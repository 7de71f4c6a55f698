package com.bralato.game

import android.content.Context
import java.io.File

/** Small settings holder wrapping SharedPreferences. */
class Settings(private val ctx: Context) {
    private val p = ctx.getSharedPreferences("snx", Context.MODE_MULTI_PROCESS)

    init {
        // One-time migration, guarded by the "fps60" flag.
        if (!p.getBoolean("fps60", false)) {
            // The flag is set in the same edit as the migration, so one commit applies both. A
            // missing fpsCap (-1) stays unset and keeps the tier default.
            val e = p.edit().putBoolean("fps60", true)
            // A stored uncapped (0) frame cap becomes 60.
            if (p.getInt("fpsCap", -1) == 0) e.putInt("fpsCap", 60)
            e.commit()
        }
    }

    /**
     * The default path is computed on each read and never stored.
     */
    var gameDir: String
        get() = p.getString("gameDir", null) ?: defaultGameDir(ctx).absolutePath
        set(v) { p.edit().putString("gameDir", v).commit() }

    var gameVariant: Int
        get() = p.getInt("gameVariant", 0)
        set(v) { p.edit().putInt("gameVariant", v).commit() }

    /**
     * An unset key reads the device tier's value, and nothing is stored until assigned. The same
     * holds for fpsCap, tex16 and fileCacheMb.
     */
    var renderScale: Float
        get() = p.getFloat("renderScale", Device.tier(ctx).scale)
        set(v) { p.edit().putFloat("renderScale", v).commit() }

    var fpsCap: Int
        get() = p.getInt("fpsCap", Device.tier(ctx).fps)
        set(v) { p.edit().putInt("fpsCap", v).commit() }

    var tex16: Boolean
        get() = p.getBoolean("tex16", Device.tier(ctx).tex16)
        set(v) { p.edit().putBoolean("tex16", v).commit() }

    var aspect: Int // 0 auto, 1 16:9, 2 4:3
        get() = p.getInt("aspect", 0)
        set(v) { p.edit().putInt("aspect", v).commit() }

    var showFps: Boolean
        get() = p.getBoolean("showFps", false)
        set(v) { p.edit().putBoolean("showFps", v).commit() }

    var sustained: Boolean
        get() = p.getBoolean("sustained", false)
        set(v) { p.edit().putBoolean("sustained", v).commit() }

    var touchEnabled: Boolean
        get() = p.getBoolean("touchEnabled", true)
        set(v) { p.edit().putBoolean("touchEnabled", v).commit() }

    var hideWithGamepad: Boolean
        get() = p.getBoolean("hideWithGamepad", true)
        set(v) { p.edit().putBoolean("hideWithGamepad", v).commit() }

    var opacity: Float
        get() = p.getFloat("opacity", 0.6f)
        set(v) { p.edit().putFloat("opacity", v).commit() }

    var lookSensitivity: Float // on-screen look-stick sensitivity (multiplier)
        get() = p.getFloat("lookSens", 1.0f)
        set(v) { p.edit().putFloat("lookSens", v).commit() }

    /** Potion hotbar slot, clamped to 1-9. */
    var potionSlot: Int
        get() = p.getInt("potionSlot", 1).coerceIn(1, 9)
        set(v) { p.edit().putInt("potionSlot", v.coerceIn(1, 9)).apply() }

    var haptics: Boolean
        get() = p.getBoolean("haptics", true)
        set(v) { p.edit().putBoolean("haptics", v).commit() }

    var padCamera: Int // 0 = mouse-style camera, 1 = joystick-style camera
        get() = p.getInt("padCamera", 0)
        set(v) { p.edit().putInt("padCamera", v).commit() }

    var cheats: Boolean // enables SNX_CHEATS; off by default
        get() = p.getBoolean("cheats", false)
        set(v) { p.edit().putBoolean("cheats", v).commit() }

    /** Automatic update check, on by default. */
    var checkUpdates: Boolean
        get() = p.getBoolean("checkUpdates", true)
        set(v) { p.edit().putBoolean("checkUpdates", v).commit() }

    /** Time of the last update check. */
    var updateCheckedAt: Long
        get() = p.getLong("updateCheckedAt", 0L)
        set(v) { p.edit().putLong("updateCheckedAt", v).commit() }

    /** Time until which update prompts are snoozed (0 = none). */
    var updateSnoozeUntil: Long
        get() = p.getLong("updateSnoozeUntil", 0L)
        set(v) { p.edit().putLong("updateSnoozeUntil", v).commit() }

    /** Version code of the last version whose credits were shown. */
    var creditsShownVersion: Int
        get() = p.getInt("creditsShown", 0)
        set(v) { p.edit().putInt("creditsShown", v).commit() }

    var fileCacheMb: Int
        get() = p.getInt("fileCacheMb", Device.tier(ctx).fileCacheMb)
        set(v) { p.edit().putInt("fileCacheMb", v).commit() }

    /** Extra `KEY=VALUE` lines (one per line) appended as engine env (advanced). */
    var extraEnv: String
        get() = p.getString("extraEnv", "") ?: ""
        set(v) { p.edit().putString("extraEnv", v).commit() }

    /** Overwrite the graphics settings with a device tier's defaults. */
    fun applyTier(t: Device.Tier) {
        // Each setter commits on its own, so these are four separate writes.
        renderScale = t.scale; fpsCap = t.fps; tex16 = t.tex16
        fileCacheMb = t.fileCacheMb
    }

    fun gameArgs(map: String? = null): Array<String> {
        // Created before its path is handed to the engine.
        val user = Settings.userDir(ctx).apply { mkdirs() }
        val args = arrayListOf("--game", gameDir, "--user", user.absolutePath)
        // Each engine variable becomes two arguments: "--env" then "KEY=VALUE".
        fun e(k: String, v: String) { args += "--env"; args += "$k=$v" }
        // Render scale passed to the engine.
        e("SNX_RENDER_SCALE", "%.3f".format(java.util.Locale.ROOT, renderScale))
        // A positive cap limits the frame rate; otherwise vsync is disabled.
        if (fpsCap > 0) e("SNX_FPS_CAP", fpsCap.toString()) else e("SNX_NOVSYNC", "1")
        // Any other aspect value, including 0, passes no SNX_ASPECT.
        if (aspect == 1) e("SNX_ASPECT", "16:9") else if (aspect == 2) e("SNX_ASPECT", "4:3")
        if (tex16) e("SNX_TEX16", "1")
        // Always passed, so the engine gets an explicit "0" when off.
        if (showFps) e("SNX_SHOW_FPS", "1") else e("SNX_SHOW_FPS", "0")
        e("SNX_FILE_CACHE_MB", fileCacheMb.toString())
        // Locale.ROOT keeps a dot as the decimal separator on every device locale, e.g. 1.25 gives
        // "1.25", never "1,25". The render scale above is formatted the same way.
        e("SNX_LOOK_SENS", "%.2f".format(java.util.Locale.ROOT, lookSensitivity))
        e("SNX_PAD_CAMERA", if (padCamera == 1) "joystick" else "mouse")
        if (cheats) e("SNX_CHEATS", "1")
        // Shader cache directory for the engine.
        e("SNX_SHADER_CACHE", File(ctx.cacheDir, "shaders").absolutePath)
        // Per-variant native-module directory.
        val modules = Settings.moduleDir(ctx).apply { mkdirs() }
        e("SNX_MODULE_DIR", modules.absolutePath)
        // Use the game's Tahoma font for GDI text when present.
        File(gameDir, "System/tahoma.ttf").takeIf { it.exists() }
            ?.let { e("SNX_GDI_FONT", it.absolutePath) }
        // Advanced: user-supplied engine env knobs, one KEY=VALUE per line.
        for (line in extraEnv.lines()) {
            val l = line.trim()
            // Blank lines, lines starting with "#", and lines without "=" are skipped. The rest
            // are passed trimmed, after all built-in pairs.
            if (l.isEmpty() || l.startsWith("#") || '=' !in l) continue
            args += "--env"; args += l
        }
        // The map goes after a lone "--" so it is taken as a positional argument. It is omitted
        // when null or empty.
        if (!map.isNullOrEmpty()) { args += "--"; args += map }
        return args.toTypedArray()
    }

    companion object {
        /** Effective game variant id. */
        fun variant(ctx: Context): String = GameVariant.effective(ctx)
        /**
         * Falls back to internal storage when getExternalFilesDir returns null.
         */
        fun defaultGameDir(ctx: Context) = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "game")
        /** Per-variant profile: the Russian variant of the universal build gets its own user dir. */
        fun userDir(ctx: Context): File {
            val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            // Only the universal build running the "rus" variant gets "user-rus". Every other case
            // shares "user".
            val name = if (GameVariant.isUniversal && variant(ctx) == "rus") "user-rus" else "user"
            return File(base, name)
        }
        /**
         * The log follows the per-variant user directory.
         */
        fun logFile(ctx: Context): File = File(userDir(ctx), "snx.log")
        /** Per-variant native-module directory. */
        fun moduleDir(ctx: Context): File =
            File(ctx.filesDir, "modules/${variant(ctx)}")
    }
}
