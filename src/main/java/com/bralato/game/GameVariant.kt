package com.bralato.game

import android.content.Context

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32

/**
 * Detects which language version of the game the selected folder holds - English or Russian.
 *
 * System/Core.dll decides. A CRC-32 match against the builds listed in variants.txt
 * wins first. Otherwise the PE build date of Core.dll is used: a build stamped
 * 2004-08-01 (UTC) or later counts as Russian, anything older as English.
 */
object GameVariant {

    const val ENG = "eng"      // internal ids
    const val RUS = "rus"

    private var cacheKey = ""
    private var cache: Result? = null

    class Result(val variant: String?, val how: String)

    /** Which language actually runs now - auto-detected or pinned by the user. */
    fun effective(ctx: Context, s: Settings = Settings(ctx)): String {
        /**
         * A single-language build skips detection and reports "uni" instead of a language id.
         */
        if (!isUniversal) return "uni"
        /**
         * Values 1 and 2 pin a language. Any other value auto-detects, and an undetectable folder
         * counts as English.
         */
        return when (s.gameVariant) {
            1 -> ENG
            2 -> RUS
            else -> detect(ctx, s.gameDir).variant ?: ENG
        }
    }

    fun detect(ctx: Context, gameDir: String): Result {
        val system = GameFolder.child(File(gameDir), "System")
            ?: return Result(null, "no System")
        val core = GameFolder.child(system, "Core.dll")
            ?: return Result(null, "no Core.dll")
        // (path, size, mtime) identifies the file without reading it.
        val key = "${core.absolutePath}:${core.length()}:${core.lastModified()}"
        // The lock guards only the cache fields. Detection runs outside it, so two threads may
        // both scan the file and the later write wins.
        synchronized(this) {
            cache?.let { if (key == cacheKey) return it }
        }
        // A read failure is cached like a verdict until Core.dll's size or mtime changes.
        val result = try { detectFile(ctx, core) } catch (e: Exception) { Result(null, "error: ${e.message}") }
        synchronized(this) {
            cacheKey = key
            cache = result
        }
        return result
    }

    private fun detectFile(ctx: Context, core: File): Result {
        // Exact CRC-32 match against the builds listed in variants.txt.
        val known = knownCrcs(ctx)
        // The map is empty when variants.txt is missing or unreadable. The CRC pass is then
        // skipped.
        if (known.isNotEmpty()) {
            val crc = crc32(core)
            val variant = known[crc]
            if (variant != null)
                // Pads to 8 hex digits, e.g. 0x1a2b gives "00001a2b".
                return Result(variant, "CRC %08x".format(crc))
        }

        // Unknown build: decide by the PE compile date (2004-08-01 UTC and later is Russian).
        peTimestamp(core)?.let { ts ->
            val v = if (ts >= 1_091_318_400L) RUS else ENG
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ts * 1000))
            return Result(v, "PE date $date")
        }

        // Not a PE file: no verdict.
        return Result(null, "Core.dll is not a PE file")
    }

    /** CRC-32 -> variant, from variants.txt ("<variant> <crc-hex>" per line). */
    private fun knownCrcs(ctx: Context): Map<Long, String> {
        val map = HashMap<Long, String>()
        try {
            ctx.assets.open("variants.txt").bufferedReader().useLines { lines ->
                for (line in lines) {
                    // A blank line splits to one empty element and fails the size check.
                    val p = line.trim().split(Regex("\\s+"))
                    if (p.size >= 2 && (p[0] == ENG || p[0] == RUS))
                        // A later line with the same CRC overwrites an earlier one.
                        p[1].toLongOrNull(16)?.let { map[it] = p[0] }
                }
            }
        } catch (_: Exception) {}
        return map
    }

    private fun crc32(f: File): Long {
        val crc = CRC32()
        f.inputStream().use { ins ->
            val b = ByteArray(65536)
            while (true) {
                val n = ins.read(b)
                // read() returns -1 at end of stream.
                if (n <= 0) break
                crc.update(b, 0, n)
            }
        }
        return crc.value
    }

    /** COFF header TimeDateStamp of a PE file. */
    fun peTimestamp(f: File): Long? = RandomAccessFile(f, "r").use { raf ->
        if (raf.length() < 64 || raf.u16() != 0x5A4D) return@use null // "MZ"
        raf.seek(0x3C); val pe = raf.u32()
        // The TimeDateStamp sits at pe+8..pe+11, so pe+12 must fit in the file.
        if (pe <= 0 || pe + 12 > raf.length()) return@use null
        raf.seek(pe); if (raf.u32() != 0x4550L) return@use null       // "PE\0\0"
        raf.seek(pe + 8); raf.u32()
    }

    private fun RandomAccessFile.u16(): Int = read() or (read() shl 8)
    /**
     * Long keeps stamps of 2^31 or more positive.
     */
    private fun RandomAccessFile.u32(): Long = u16().toLong() or (u16().toLong() shl 16)

    fun label(v: String): String = if (v == RUS) L.t("русская", "Russian") else L.t("английская", "English")

    /** Whether this build handles both languages; otherwise effective() reports "uni". */
    val isUniversal: Boolean get() = true
}
