package com.bralato.game

import android.app.ActivityManager
import android.content.Context
import java.io.File

/**
 * Определение класса устройства по объёму ОЗУ и максимальной частоте CPU.
 * Класс повышается, только если подходят оба параметра; если частоту прочитать не удалось (0),
 * решает одна ОЗУ.
 *
 *   HIGH: ОЗУ ≥ 7000 МБ и частота > 2600 МГц  |  MID: ОЗУ ≥ 3500 МБ и частота > 2000 МГц  |  иначе LOW.
 *
 * Дефолты на класс:
 *   LOW:  FPS 30, масштаб 50%,  16bit, кэш файлов 96MB
 *   MID:  FPS 60, масштаб 75%,  32bit, кэш файлов 256MB
 *   HIGH: FPS 60, масштаб 100%, 32bit, кэш файлов 512MB
 */
object Device {

    data class Tier(val name: String, val scale: Float, val fps: Int, val tex16: Boolean, val fileCacheMb: Int)

    val LOW  = Tier(L.t("Слабый",  "Low"),    0.50f, 30, true,   96)
    val MID  = Tier(L.t("Средний", "Medium"), 0.75f, 60, false, 256)
    val HIGH = Tier(L.t("Мощный",  "High"),  1.00f, 60, false, 512)

    /** Объём ОЗУ в МБ (MemoryInfo.totalMem). */
    fun ramMb(ctx: Context): Long {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        /**
         * totalMem is in bytes, and integer division drops the remainder, so 8 GiB gives 8192.
         */
        return mi.totalMem / (1024L * 1024L)
    }

    /**
     * Максимальная частота CPU в МГц: читаем sysfs cpuinfo_max_freq (кГц) для каждого ядра
     * и берём максимум по всем ядрам. Ядра, которые прочитать не удалось, дают 0.
     */
    fun maxFreqMhz(): Int {
        var best = 0
        // Cores numbered at or above this count are never read.
        val cores = Runtime.getRuntime().availableProcessors()
        for (i in 0 until cores) {
            val f = File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
            // The file holds kHz with a trailing newline. For example, "2841600\n" gives 2841 MHz.
            // A missing file or unparsable text counts as 0.
            val mhz = try { f.readText().trim().toInt() / 1000 } catch (_: Exception) { 0 }
            if (mhz > best) best = mhz
        }
        return best
    }

    /** Класс устройства: оба параметра должны подходить; неизвестная частота (0) не понижает класс. */
    fun tier(ctx: Context): Tier {
        val ram = ramMb(ctx)
        val mhz = maxFreqMhz()

        // A frequency of 0 falls outside 1..2000, so unknown speed passes the check and RAM alone
        // decides. For example, 3800 MB with 0 MHz gives MID, and 8000 MB with 2400 MHz also gives
        // MID.
        return if (ram >= 3500 && mhz !in 1..2000) {
            if (ram >= 7000 && mhz !in 1..2600) HIGH else MID
        } else LOW
    }
}
