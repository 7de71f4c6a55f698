/*
 * Feeds synthetic finger events to TouchControlsView and reads what reached the engine through
 * ShadowSnxNative: button bits, four axes and the keys pressed. The @Before reset empties this
 * shadow so each test starts clean. The view is laid out at 800x400, and touches are aimed at
 * control centres from posOf, so they follow the layout rather than fixed pixels. The tests cover
 * d-pad sectors, stick axis lock and floating sticks, the potion slot and combo rule, and saving
 * and loading TouchLayout.
 */
package com.bralato.game

import android.content.Context
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import com.bralato.game.stubs.ShadowSnxNative
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TouchRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * In a pointer action the pointer index sits above bit 8 (Android's
     * ACTION_POINTER_INDEX_SHIFT), so ACTION_POINTER_DOWN or second addresses the second finger.
     */
    private val second = 1 shl 8

    @Before fun engine() = ShadowSnxNative.reset()

    private fun view() = TouchControlsView(app, Settings(app), false).apply { layout(0, 0, 800, 400) }

    /**
     * Touches a control's centre and drags dist pixels at deg degrees: 0 points right, and 90
     * points down because screen y grows downward. It reads the button bits while the finger is
     * still held, then lifts the finger.
     */
    private fun TouchControlsView.press(id: String, deg: Int, dist: Float): Int {
        val (x, y) = posOf(id)
        val a = Math.toRadians(deg.toDouble())
        fingers(ACTION_DOWN, x, y)
        fingers(ACTION_MOVE, x + dist * cos(a).toFloat(), y + dist * sin(a).toFloat())
        return ShadowSnxNative.buttons.also { fingers(ACTION_UP, x, y) }
    }

    @Test // d-pad: eight 45° sectors (diagonals set two bits), sector edges at 22.5°, a dead zone in the middle
    fun dpadSectors() {
        // Destructures the bit masks for up, down, left and right, in that order.
        val (u, d, l, r) = listOf(1 shl 11, 1 shl 12, 1 shl 13, 1 shl 14)
        val v = view()
        // 21° still gives right alone while 24° adds down, which puts that sector edge between
        // them at 22.5°. Diagonals such as 135° set two bits.
        val want = mapOf(0 to r, 21 to r, 24 to (r or d), 90 to d, 135 to (d or l), 180 to l,
            225 to (l or u), 270 to u, 315 to (u or r), 340 to r)
        for ((deg, bits) in want) assertEquals("$deg°", bits, v.press("dpad", deg, 30f))
        // An 8 px drag stays inside the dead zone, unlike the 30 px drags above, so no bit is set.
        assertEquals(0, v.press("dpad", 90, 8f))
    }

    @Test // sticks: within 25° of an axis the other axis is dropped, deflection caps at 1, right stick on axes 2-3; floating sticks start where touched, split at 42% of the width
    fun stickAxisLock() {
        val v = view()
        // 0.26 × 200 × 0.6 / 2 = 15.6 px. A drag of that length reads as deflection 0.5, so the
        // right stick's full radius here is 31.2 px.
        val half = 0.26f * 200 * 0.6f / 2
        fun axes(deg: Int, dist: Float = half): FloatArray {
            val (x, y) = v.posOf("rs")
            val a = Math.toRadians(deg.toDouble())
            v.fingers(ACTION_DOWN, x, y)
            v.fingers(ACTION_MOVE, x + dist * cos(a).toFloat(), y + dist * sin(a).toFloat())
            return ShadowSnxNative.axes.copyOf().also { v.fingers(ACTION_UP, x, y) }
        }
        // At 20° the y part is dropped because it lies within 25° of the x axis, leaving 0.5. At
        // 30° both parts stay: 0.5·cos30 = 0.433 and 0.5·sin30 = 0.25.
        assertArrayEquals(floatArrayOf(0f, 0f, 0.5f, 0f), axes(20), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.433f, 0.25f), axes(30), 1e-3f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0.5f), axes(70), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 0f, -0.5f, 0f), axes(200), 1e-4f)
        // A 500 px drag is clamped to length 1, so 315° gives (0.7071, -0.7071).
        assertArrayEquals(floatArrayOf(0f, 0f, 0.7071f, -0.7071f), axes(315, 500f), 1e-3f)
        // Once the finger lifts, all four axes are back at zero.
        assertArrayEquals(FloatArray(4), ShadowSnxNative.axes, 0f)
        v.controls = TouchLayout.defaults().onEach { it.floating = true }.toMutableList()
        // With every control floating, x=320 (40% of 800) is left of the 42% split at 336 px, so
        // this touch centres the left stick there. The second finger at 360 starts the right stick
        // where it lands.
        v.fingers(ACTION_DOWN, 320f, 200f)
        v.fingers(ACTION_POINTER_DOWN or second, 320f, 200f, 360f, 200f)
        v.fingers(ACTION_MOVE, 340f, 200f, 370f, 200f)
        // Moving 20 px and 10 px gives 20/40.8 on axis 0 and 10/31.2 on axis 2, so in this layout
        // the left stick's radius is 40.8 px and the right stick's is 31.2 px.
        assertArrayEquals(floatArrayOf(20 / 40.8f, 0f, 10 / 31.2f, 0f), ShadowSnxNative.axes, 1e-4f)
    }

    @Test // potion: the left arrow wraps 1 to 9; a button or the d-pad pressed while the potion is held makes a combo that does not drink
    fun potionSlotAndCombo() {
        val s = Settings(app).apply { potionSlot = 1 }
        val v = view()
        val (zx, zy) = v.posOf("zl")
        // Taps 0.16 × 200 × 1.6 = 51.2 px left of the zl centre, where the left arrow is expected;
        // from slot 1 it wraps to 9.
        v.tapAt(zx - 0.16f * 200 * 1.6f, zy)
        assertEquals(9, s.potionSlot)
        // For each of "a" and "dpad", a second finger lands 20 px right of that control's centre
        // while zl is held, then both fingers lift. Neither combo may send a key.
        for (other in listOf("a", "dpad")) {
            val (ox, oy) = v.posOf(other)
            v.fingers(ACTION_DOWN, zx, zy)
            v.fingers(ACTION_POINTER_DOWN or second, zx, zy, ox + 20, oy)
            v.fingers(ACTION_POINTER_UP or second, zx, zy, ox + 20, oy)
            v.fingers(ACTION_UP, zx, zy)
        }
        assertEquals(emptyList<Int>(), ShadowSnxNative.keysPressed)
        // A plain tap on zl with no other finger drinks, and exactly one key, 57, is reported.
        v.tapAt(zx, zy)
        assertEquals(listOf(57), ShadowSnxNative.keysPressed)
    }

    @Test // layout: fields come back by id, unknown ids and missing fields leave defaults, unreadable JSON gives the defaults
    fun layoutSaveLoad() {
        val c = TouchLayout.defaults()
        c.first { it.id == "a" }.apply { x = 0.3f; y = 0.4f; size = 0.2f; visible = false; opacity = 0.5f; toggle = true }
        c.first { it.id == "ls" }.floating = true
        // Saves the list in reverse order. Load must still return the defaults' order, which shows
        // that entries are matched by id and not by position.
        TouchLayout.save(app, c.reversed())
        val l = TouchLayout.load(app)
        assertEquals(TouchLayout.defaults().map { it.id }, l.map { it.id })
        val a = l.first { it.id == "a" }
        assertEquals(listOf(0.3f, 0.4f, 0.2f, 0.5f), listOf(a.x, a.y, a.size, a.opacity))
        assertEquals(listOf(false, true, true), listOf(a.visible, a.toggle, l.first { it.id == "ls" }.floating))
        val p = app.getSharedPreferences("snx", Context.MODE_PRIVATE)
        // The stored JSON has an unknown id "zz", a "b" with only x, and an entry with no id. Only
        // b's x changes; its y of 0.62 and size of 0.15 and every other control keep their
        // defaults.
        p.edit().putString("layout", """[{"id":"zz","x":0.1},{"id":"b","x":0.2},{"x":0.9}]""").commit()
        val b = TouchLayout.load(app)
        assertEquals(listOf(0.2f, 0.62f, 0.15f), b.first { it.id == "b" }.let { listOf(it.x, it.y, it.size) })
        assertEquals(TouchLayout.defaults().map { if (it.id == "b") 0.2f else it.x }, b.map { it.x })
        // JSON that cannot be parsed makes load return the defaults.
        p.edit().putString("layout", "{oops").commit()
        assertEquals(TouchLayout.defaults().map { it.x }, TouchLayout.load(app).map { it.x })
    }
}
