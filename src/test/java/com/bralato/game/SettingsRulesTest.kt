/*
 * Checks three rules under Robolectric: the argument list gameArgs builds from the current
 * settings, a one-time migration of a stored FPS cap of 0, and how Device.tier weighs total RAM
 * against the CPU's top clock. Each test constructs fresh Settings objects over the app's "snx"
 * preferences, so a value written through one Settings is read back by the next one constructed.
 * The tier test cannot fix the host CPU, so it derives its expected tiers from Device.maxFreqMhz.
 */
package com.bralato.game

import android.app.ActivityManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    // gameArgs: folders first, cap or no vsync, aspect only when set, dots in any locale, the map after "--".
    @Test
    fun gameArgsFollowTheSettings() {
        val s = Settings(ctx)
        // Pairs each argument with the next one and keeps the value after every "--env". For
        // example, ["--env","A=1","--env","B=2"] gives ["A=1","B=2"]. zipWithNext also pairs each
        // value with the following "--env", and the filter drops those pairs.
        fun env(map: String? = null) = s.gameArgs(map).toList().zipWithNext().filter { it.first == "--env" }.map { it.second }
        // A cap of 0 is expected to give SNX_NOVSYNC and no SNX_FPS_CAP. Aspect 1 maps to
        // SNX_ASPECT=16:9, and tex16 false leaves SNX_TEX16 out entirely.
        s.fpsCap = 0; s.aspect = 1; s.tex16 = false
        var e = env()
        assertTrue(e.containsAll(listOf("SNX_NOVSYNC=1", "SNX_ASPECT=16:9", "SNX_SHOW_FPS=0")))
        assertFalse(e.any { it.startsWith("SNX_FPS_CAP") || it.startsWith("SNX_TEX16") })
        s.fpsCap = 45; s.aspect = 0; s.renderScale = 0.85f; s.lookSensitivity = 1.25f
        val locale = Locale.getDefault()
        // The German locale formats decimals with a comma, so the expected "0.850" and "1.25"
        // prove that the floats are written with dots whatever the default locale. The finally
        // block restores the locale even if gameArgs throws.
        Locale.setDefault(Locale.GERMANY)
        try { e = env() } finally { Locale.setDefault(locale) }
        assertTrue(e.containsAll(listOf("SNX_FPS_CAP=45", "SNX_RENDER_SCALE=0.850", "SNX_LOOK_SENS=1.25")))
        assertFalse(e.any { it.startsWith("SNX_NOVSYNC") || it.startsWith("SNX_ASPECT") })
        val args = s.gameArgs("Map 1.unr").toList()
        // The game and user folders always lead the list, and building the arguments must also
        // create the user folder (checked on the next line).
        assertEquals(listOf("--game", s.gameDir, "--user", Settings.userDir(ctx).path), args.take(4))
        assertTrue(Settings.userDir(ctx).isDirectory)
        assertEquals(listOf("--", "Map 1.unr"), args.takeLast(2))
        // An empty map name adds no "--" separator at all.
        assertFalse("--" in s.gameArgs("").toList())
    }

    // The one-time migration turns a stored uncapped FPS into 60 once, and leaves an unset cap unset.
    @Test
    fun uncappedFpsBecomes60Once() {
        val p = ctx.getSharedPreferences("snx", Context.MODE_PRIVATE)
        // Stores an uncapped value as an earlier run would have left it; the next Settings reads
        // it back as 60.
        p.edit().putInt("fpsCap", 0).commit()
        assertEquals(60, Settings(ctx).fpsCap)
        // Setting 0 after the migration is kept, so the migration does not run a second time.
        Settings(ctx).fpsCap = 0
        assertEquals(0, Settings(ctx).fpsCap)
        // With empty preferences the migration still records its fps60 flag but writes no fpsCap,
        // so an unset cap stays unset.
        p.edit().clear().commit()
        Settings(ctx)
        assertTrue(p.getBoolean("fps60", false))
        assertFalse(p.contains("fpsCap"))
    }

    // Device.tier: RAM below 3500 MB is Low whatever the CPU; above, the CPU (this host's, 0 when unknown) decides.
    @Test
    fun tierFollowsRamAndCpu() {
        val am = shadowOf(ctx.getSystemService(ActivityManager::class.java))
        // Replaces the shadowed ActivityManager's total memory and then asks Device.tier to
        // classify it.
        fun tierAt(bytes: Long): Device.Tier {
            am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = bytes })
            return Device.tier(ctx)
        }
        val mhz = Device.maxFreqMhz()
        // When the clock is unknown, maxFreqMhz gives 0, so slow is false and RAM alone decides.
        val slow = mhz in 1..2000
        // 3500L shl 20 is 3500 MB in bytes (3,670,016,000). One byte less falls below the
        // threshold and must be Low.
        assertEquals(Device.LOW, tierAt((3500L shl 20) - 1))
        assertEquals(if (slow) Device.LOW else Device.MID, tierAt(3500L shl 20))
        assertEquals(if (slow) Device.LOW else Device.MID, tierAt((7000L shl 20) - 1))
        // From 7000 MB the CPU picks all three tiers: up to 2000 MHz gives Low, up to 2600 MHz
        // gives Mid, and above that or unknown (0) gives High.
        assertEquals(if (slow) Device.LOW else if (mhz in 1..2600) Device.MID else Device.HIGH, tierAt(7000L shl 20))
    }
}
