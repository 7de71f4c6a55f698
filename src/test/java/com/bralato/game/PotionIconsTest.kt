package com.bralato.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private class Frame(val name: String, val fmt: Int, val w: Int, val h: Int, val data: ByteArray)

private fun ByteArrayOutputStream.ci(v: Int) {
    var x = v ushr 6
    write((v and 0x3F) or (if (x > 0) 0x40 else 0))
    while (x > 0) { write((x and 0x7F) or (if (x > 0x7F) 0x80 else 0)); x = x ushr 7 }
}

private fun ByteArrayOutputStream.int(v: Int) { for (k in 0..3) write(v ushr (8 * k)) }

/** RGBA8 frame: gray, with a red square over x and y in [lo, hi]. */
private fun rgba(name: String, w: Int, lo: Int = 99, hi: Int = -1) = ByteArrayOutputStream().run {
    for (y in 0 until w) for (x in 0 until w) int(if (x in lo..hi && y in lo..hi) 0xFFFF0000.toInt() else 0xFF808080.toInt())
    Frame(name, 0x05, w, w, toByteArray())
}

/** DXT1 frame of 4x4 blocks: gray, with red blocks over block x and y in [lo, hi] whose last pixel is transparent. */
private fun dxt1(name: String, w: Int, lo: Int, hi: Int) = ByteArrayOutputStream().run {
    for (by in 0 until w / 4) for (bx in 0 until w / 4) {
        val red = bx in lo..hi && by in lo..hi
        val c = if (red) 0xF800 else 0x8410
        repeat(2) { write(c); write(c ushr 8) }
        int(if (red) 3 shl 30 else 0)
    }
    Frame(name, 0x03, w, w, toByteArray())
}

/** Writes Textures/SH_Hud.utx: background Potion0, an RGBA8 Potion1, a DXT1 Potion2, a 12x12 Potion3. */
fun hudPackage(gameDir: File) {
    val frames = listOf(rgba("Potion0_Hud", 16), rgba("Potion1_Hud", 16, 3, 12), dxt1("Potion2_Hud", 16, 1, 2),
        rgba("Potion3_Hud", 12, 1, 10))
    val names = listOf("None", "Potions", "Format") + frames.map { it.name }
    val o = ByteArrayOutputStream()
    repeat(32) { o.write(0) }
    for (n in names) { o.ci(n.length + 1); o.write(n.toByteArray()); o.write(0); o.int(0) }
    val objs = frames.map { f ->
        val off = o.size()
        o.ci(2); o.write(0x01); o.write(f.fmt); o.ci(0)
        o.ci(1); o.int(0); o.ci(f.data.size); o.write(f.data); o.int(f.w); o.int(f.h)
        intArrayOf(off, o.size() - off)
    }
    val exports = o.size()
    o.ci(0); o.ci(0); o.int(0); o.ci(1); o.int(0); o.ci(0)
    objs.forEachIndexed { k, (off, size) -> o.ci(0); o.ci(0); o.int(1); o.ci(3 + k); o.int(0); o.ci(size); o.ci(off) }
    val b = o.toByteArray()
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x9E2A83C1.toInt()).putShort(4, 69)
        .putInt(12, names.size).putInt(16, 32).putInt(20, frames.size + 1).putInt(24, exports)
    File(gameDir, "Textures").apply { mkdirs() }.resolve("SH_Hud.utx").writeBytes(b)
}

/** Waits until PotionIcons holds the icons of this game folder. */
fun awaitIcons(gameDir: File) {
    val ready = CountDownLatch(1)
    PotionIcons.load(gameDir.path) { ready.countDown() }
    check(ready.await(10, TimeUnit.SECONDS))
}

@RunWith(RobolectricTestRunner::class)
class PotionIconsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test // RGBA8 and DXT1 frames are cut out against Potion0 and cropped; a frame of another size is skipped
    fun decodesAndCrops() {
        hudPackage(tmp.root)
        awaitIcons(tmp.root)
        val rgba = PotionIcons.get(1)!!
        assertEquals(listOf(12, 12), listOf(rgba.width, rgba.height))
        assertEquals(0xFFFF0000.toInt(), rgba.getPixel(6, 6))
        assertEquals(0xFF808080.toInt(), rgba.getPixel(0, 6))
        assertEquals(0, rgba.getPixel(0, 0))
        val dxt = PotionIcons.get(2)!!
        assertEquals(listOf(10, 10), listOf(dxt.width, dxt.height))
        assertEquals(0xFFFF0000.toInt(), dxt.getPixel(5, 5))
        assertEquals(0xFF838183.toInt(), dxt.getPixel(0, 5))
        assertEquals(0, dxt.getPixel(4, 4))
        assertNull(PotionIcons.get(3))
        assertNull(PotionIcons.get(4))
    }
}
