package com.bralato.game

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

/**
 * Potion HUD icons, cut out of the Potions group of the game's Textures/SH_Hud.utx.
 * Potion0_Hud is the empty background frame; Potion1_Hud..Potion9_Hud are compared
 * against it to separate each potion from the background.
 */
object PotionIcons {

  /**
   * Russian names in slot order (slot 1 is the first entry), each paired with its
   * English name.
   */
  val NAMES = arrayOf(
      "Сила" to "Strength",
      "Лягушка" to "Frog",
      "Невидимость" to "Invisibility",
      "Сон" to "Sleep",
      "Вонь" to "Stink",
      "Уменьшение" to "Shrink",
      "Уменьшение врагов" to "Shrink enemies",
      "Заморозка" to "Freeze",
      "Любовь" to "Love",
  )

  fun name(slot: Int): String {
    val pair = NAMES.getOrNull(slot - 1) ?: return ""
    return L.t(pair.first, pair.second)
  }

  @Volatile
  private var icons: Array<Bitmap?>? = null
  @Volatile
  private var loadedFor: String? = null
  private var loading: String? = null
  private val waiters = ArrayList<() -> Unit>()

  fun get(slot: Int): Bitmap? = icons?.getOrNull(slot - 1)

  /** Idempotent per folder; onReady runs only when the icons actually appeared. */
  fun load(gameDir: String, onReady: () -> Unit) {
    val start: Boolean
    synchronized(this) {
      // Once a folder has been tried, later calls for it never decode again; onReady runs at once
      // only if icons exist, so after a failed load it is dropped.
      if (loadedFor == gameDir) {
        if (icons != null) onReady()
        return
      }
      waiters.add(onReady)
      // A second caller for a folder already being decoded only queues its callback.
      start = loading != gameDir
      if (start) loading = gameDir
    }
    if (!start) return
    // Decode off the calling thread.
    Thread {
      val made = try {
        extract(gameDir)
      } catch (t: Throwable) {
        Log.w("snx", "potion icons: $t")
        null
      }
      val callbacks: ArrayList<() -> Unit>
      synchronized(this) {
        // A failed decode stores null and still marks the folder as loaded, so it is not retried.
        icons = made
        loadedFor = gameDir
        loading = null
        callbacks = ArrayList(waiters)
        waiters.clear()
      }
      // Callbacks run on the worker thread, outside the lock, and are discarded when nothing was
      // decoded.
      if (made != null) for (cb in callbacks) cb()
    }.start()
  }

  private fun extract(gameDir: String): Array<Bitmap?>? {
    val textures = GameFolder.child(File(gameDir), "Textures") ?: return null
    val utx = GameFolder.child(textures, "SH_Hud.utx") ?: return null
    val pkg = Pkg(utx.readBytes())
    val bg = pkg.texture("Potions", "Potion0_Hud") ?: return null
    val out = arrayOfNulls<Bitmap>(9)
    for (s in 1..9) {
      val tex = pkg.texture("Potions", "Potion${s}_Hud") ?: continue
      // Only frames of the background's size can be compared against it.
      if (tex.w != bg.w || tex.h != bg.h) continue
      out[s - 1] = cutOut(tex, bg)
    }
    return if (out.any { it != null }) out else null
  }

  /**
   * Cuts the potion out of a frame by comparing it with the background frame: pixels
   * that differ from the background, grown by one pixel, form the foreground; the
   * background is flood-filled from the edges, and what remains is cropped to its
   * bounding box. Returns null when that box is too small.
   */
  private fun cutOut(tex: Tex, bg: Tex): Bitmap? {
    val w = tex.w
    val h = tex.h
    val n = w * h
    val diff = BooleanArray(n) {
      val fx = tex.px[it]
      val bx = bg.px[it]
      var worst = 0
      for (s in intArrayOf(0, 8, 16, 24)) {
        worst = maxOf(worst, abs((fx ushr s and 0xFF) - (bx ushr s and 0xFF)))
      }
      // A pixel is foreground when any channel differs by more than 48.
      worst > 48
    }
    // Grow the foreground by one pixel in the four directions.
    val keep = diff.copyOf()
    // The outer rows and columns are skipped, so growth never wraps across a row end.
    for (y in 1 until h - 1) {
      for (x in 1 until w - 1) {
        val i = y * w + x
        if (diff[i]) continue
        if (diff[i - 1] || diff[i + 1] || diff[i - w] || diff[i + w]) keep[i] = true
      }
    }
    // Flood-fill the background from the frame edges.
    val vis = BooleanArray(n)
    // Each pixel is pushed at most once because vis is set on push, so n slots always suffice.
    val st = IntArray(n)
    var sp = 0
    fun push(i: Int) {
      if (!vis[i] && !keep[i]) {
        vis[i] = true
        st[sp++] = i
      }
    }
    for (x in 0 until w) {
      push(x)
      push((h - 1) * w + x)
    }
    for (y in 0 until h) {
      push(y * w)
      push(y * w + w - 1)
    }
    while (sp > 0) {
      val i = st[--sp]
      val y = i / w
      val x = i - y * w
      if (x > 0) push(i - 1)
      if (x < w - 1) push(i + 1)
      if (y > 0) push(i - w)
      if (y < h - 1) push(i + w)
    }
    var minX = w
    var maxX = -1
    var minY = h
    var maxY = -1
    val out = IntArray(n)
    for (i in 0 until n) {
      if (vis[i]) continue
      out[i] = tex.px[i]
      val y = i / w
      val x = i - y * w
      if (x < minX) minX = x
      if (x > maxX) maxX = x
      if (y < minY) minY = y
      if (y > maxY) maxY = y
    }
    // The kept region must span at least 9 pixels each way; maxX < minX means the flood fill
    // reached every pixel.
    if (maxX < minX || maxX - minX < 8 || maxY - minY < 8) return null
    // Offset minY * w + minX with stride w crops the bounding box straight out of the full frame.
    return Bitmap.createBitmap(out, minY * w + minX, w, maxX - minX + 1, maxY - minY + 1, Bitmap.Config.ARGB_8888)
  }

  class Tex(val w: Int, val h: Int, val px: IntArray)

  /** Minimal Unreal package reader: only the name and export tables and the Format property of textures. */
  private class Pkg(val b: ByteArray) {
    private val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    private var i = 0
    private val names = ArrayList<String>()
    private val exports = ArrayList<Export>()

    private class Export(val outer: Int, val name: String, val size: Int, val off: Int)

    init {
      require(bb.getInt(0) == 0x9E2A83C1.toInt()) { "not an Unreal package" }
      val ver = bb.getShort(4).toInt() and 0xFFFF
      require(ver >= 68) { "package version $ver" }
      val nameCount = bb.getInt(12)
      val nameOff = bb.getInt(16)
      val eCount = bb.getInt(20)
      val eOff = bb.getInt(24)
      i = nameOff
      repeat(nameCount) {
        val len = ci()
        // The length counts a terminating byte, which is dropped; the 4 bytes after each name are
        // skipped.
        val s = if (len > 0) String(b, i, len - 1, Charsets.ISO_8859_1) else ""
        names.add(s)
        i += max(len, 0) + 4
      }
      i = eOff
      repeat(eCount) {
        // Two compact indices are skipped before the outer index.
        ci()
        ci()
        // outer is a 1-based export index; 0 means no enclosing group.
        val outer = bb.getInt(i)
        i += 4
        val name = names[ci()]
        i += 4
        val size = ci()
        // The offset is present only when size is positive.
        val offset = if (size > 0) ci() else 0
        exports.add(Export(outer, name, size, offset))
      }
    }

    /** Reads a compact index: sign and 6 bits in the first byte, then 7 bits per byte. */
    private fun ci(): Int {
      val b0 = b[i++].toInt() and 0xFF
      var v = b0 and 0x3F
      if (b0 and 0x40 != 0) {
        var shift = 6
        do {
          val next = b[i++].toInt() and 0xFF
          v = v or ((next and 0x7F) shl shift)
          shift += 7
        } while (next and 0x80 != 0 && shift <= 27)
      }
      return if (b0 and 0x80 != 0) -v else v
    }

    /** Decodes the texture export with the given name in the given group, or returns null. */
    fun texture(group: String, name: String): Tex? {
      val e = exports.firstOrNull {
        it.name.equals(name, true) && it.size > 0 && it.outer > 0 && exports[it.outer - 1].name.equals(group, true)
      } ?: return null
      i = e.off
      var fmt = -1
      while (true) {
        val pname = names.getOrNull(ci()) ?: return null
        if (pname == "None") break
        // Low 4 bits are the type, bits 4-6 a size code, bit 7 a flag.
        val info = b[i++].toInt() and 0xFF
        val type = info and 0x0F
        if (type == 0x0A) ci()
        val size = when (info shr 4 and 0x07) {
          0 -> 1
          1 -> 2
          2 -> 4
          3 -> 12
          4 -> 16
          // Codes 5, 6 and 7 read the size from the next 1, 2 or 4 bytes.
          5 -> { val s = b[i].toInt() and 0xFF; i++; s }
          6 -> { val s = bb.getShort(i).toInt() and 0xFFFF; i += 2; s }
          else -> { val s = bb.getInt(i); i += 4; s }
        }
        // Type 0x03 carries no payload, so neither its flag nor its size moves the cursor.
        if (info and 0x80 != 0 && type != 0x03) i++
        if (pname == "Format" && type == 0x01) fmt = b[i].toInt() and 0xFF
        if (type != 0x03) i += size
        // Stops a bad size from walking past the end of the export.
        if (i > e.off + e.size) return null
      }
      // The property list must be followed by a positive compact index, then 4 skipped bytes and
      // the data length.
      if (ci() <= 0) return null
      i += 4
      val dataLen = ci()
      val dataOff = i
      if (dataLen <= 0 || dataOff + dataLen + 8 > b.size) return null
      // Width and height are stored as two ints right after the pixel data.
      val w = bb.getInt(dataOff + dataLen)
      val h = bb.getInt(dataOff + dataLen + 4)
      if (w !in 4..2048 || h !in 4..2048) return null
      val px = when (fmt) {
        0x05 -> if (dataLen >= w * h * 4) IntArray(w * h) { bb.getInt(dataOff + it * 4) } else null
        // DXT3 and DXT5 take one byte per pixel, DXT1 half a byte: 64x64 DXT1 needs 2048.
        0x07 -> if (dataLen >= w * h) dxt(dataOff, w, h, 3) else null
        0x08 -> if (dataLen >= w * h) dxt(dataOff, w, h, 5) else null
        0x03 -> if (dataLen >= w * h / 2) dxt(dataOff, w, h, 1) else null
        else -> null
      } ?: return null
      return Tex(w, h, px)
    }

    /**
     * Example: 0xF800 gives r = 31, so 0xFF0000.
     */
    private fun c565(c: Int): Int {
      val r = c shr 11 and 0x1F
      val g = c shr 5 and 0x3F
      val b = c and 0x1F
      return (r * 255 / 31 shl 16) or (g * 255 / 63 shl 8) or (b * 255 / 31)
    }

    /**
     * Alpha is left out; dxt adds it per pixel.
     */
    private fun mix(a: Int, b: Int, wa: Int, wb: Int, div: Int): Int {
      var r = 0
      for (s in intArrayOf(0, 8, 16)) {
        val ca = a shr s and 0xFF
        val cb = b shr s and 0xFF
        r = r or (((ca * wa + cb * wb) / div) shl s)
      }
      return r
    }

    /** Decodes DXT1, DXT3 or DXT5 (mode 1, 3 or 5) blocks into ARGB pixels. */
    private fun dxt(start: Int, w: Int, h: Int, mode: Int): IntArray {
      val out = IntArray(w * h)
      var pos = start
      val step = if (mode == 1) 8 else 16
      val pal = IntArray(4)
      val alpha = IntArray(8)
      var by = 0
      while (by < h) {
        var bx = 0
        while (bx < w) {
          var aBits = 0L
          if (mode == 3) {
            aBits = bb.getLong(pos)
          } else if (mode == 5) {
            val a0 = b[pos].toInt() and 0xFF
            val a1 = b[pos + 1].toInt() and 0xFF
            alpha[0] = a0
            alpha[1] = a1
            // With a0 > a1 six values are interpolated; otherwise four, plus 0 and 255.
            if (a0 > a1) for (k in 1..6) alpha[k + 1] = ((7 - k) * a0 + k * a1) / 7
            else {
              for (k in 1..4) alpha[k + 1] = ((5 - k) * a0 + k * a1) / 5
              alpha[6] = 0
              alpha[7] = 255
            }
            for (k in 0..5) aBits = aBits or ((b[pos + 2 + k].toLong() and 0xFFL) shl (k * 8))
          }
          // The colour half is always the last 8 bytes of a block, read back from pos.
          pos += step
          val c0 = bb.getShort(pos - 8).toInt() and 0xFFFF
          val c1 = bb.getShort(pos - 6).toInt() and 0xFFFF
          val bits = bb.getInt(pos - 4)
          pal[0] = c565(c0)
          pal[1] = c565(c1)
          // DXT1 with c0 <= c1 has three colours, and index 3 is transparent black.
          val use3 = mode == 1 && c0 <= c1
          if (use3) {
            pal[2] = mix(pal[0], pal[1], 1, 1, 2)
            pal[3] = 0
          } else {
            pal[2] = mix(pal[0], pal[1], 2, 1, 3)
            pal[3] = mix(pal[0], pal[1], 1, 2, 3)
          }
          for (t in 0 until 16) {
            val x = bx + (t and 3)
            val y = by + (t shr 2)
            if (x >= w || y >= h) continue
            val idx = bits ushr (t * 2) and 3
            val pixelAlpha = when {
              // The 4-bit alpha times 17 maps 15 to 255.
              mode == 3 -> ((aBits ushr (t * 4)).toInt() and 0xF) * 17
              mode == 5 -> alpha[(aBits ushr (t * 3) and 7L).toInt()]
              use3 && idx == 3 -> 0
              else -> 255
            }
            out[y * w + x] = pixelAlpha shl 24 or pal[idx]
          }
          bx += 4
        }
        by += 4
      }
      return out
    }
  }
}
