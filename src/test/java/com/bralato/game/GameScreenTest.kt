package com.bralato.game

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.bralato.game.stubs.ShadowSnxNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowInputManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Sends one touch event with one finger per (x, y) pair; pointer ids are the pair indexes. */
fun View.fingers(action: Int, vararg xy: Float): Boolean {
    val n = xy.size / 2
    val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    return dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** Screen position of a control of the view's layout. */
fun TouchControlsView.posOf(id: String): FloatArray =
    controls.first { it.id == id }.let { floatArrayOf(it.x * width, it.y * height) }

fun TouchControlsView.tapAt(x: Float, y: Float) {
    fingers(MotionEvent.ACTION_DOWN, x, y); fingers(MotionEvent.ACTION_UP, x, y)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = Settings(app)

    @Before fun engine() = ShadowSnxNative.reset()

    private fun game(intent: Intent? = null): GameActivity =
        Robolectric.buildActivity(GameActivity::class.java, intent).setup().get().also { loopFor() }

    private fun GameActivity.views() = window.decorView.all().filterIsInstance<TouchControlsView>()
    private fun GameActivity.pad() = views().first { !it.editMode }
    private fun GameActivity.gear() = resources.displayMetrics.density.let { pad().tapAt(30 * it, 30 * it) }

    /** The game screen and what the SDL stand-in was given, as it prints it. */
    private fun started(intent: Intent? = null): Pair<GameActivity, String> {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        val a = try { game(intent) } finally { System.setOut(old) }
        return a to out.toString().lines().first { it.startsWith("SDL stand-in") }
    }

    @Test // libraries by variant, arguments from the intent or Settings, overlay, display mode and report, Back
    fun startAndLeave() {
        settings.gameVariant = 2
        assertTrue(started(Intent().putExtra(GameActivity.EXTRA_ARGS, arrayOf("--x", "y"))).second
            .endsWith("libraries [SDL2, main_rus], arguments [--x, y]"))
        settings.gameVariant = 1
        settings.fpsCap = 45
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 800, 400, 60f),
            Display.Mode(2, 800, 400, 90f), Display.Mode(3, 800, 400, 135f), Display.Mode(4, 400, 200, 45f))
        val (a, line) = started()
        assertTrue(line.contains("libraries [SDL2, main], arguments [--game, ${settings.gameDir}, --user,"))
        assertTrue((a.pad().parent as ViewGroup).getChildAt(0) is SurfaceView)
        assertEquals(2, a.window.attributes.preferredDisplayModeId)
        assertEquals(60f, ShadowSnxNative.displayHz)
        assertEquals(45, ShadowSnxNative.displayFpsCap)
        a.gear()
        assertTrue(a.views().any { it.editMode })
        a.onBackPressed()
        assertFalse(a.views().any { it.editMode })
        assertEquals(View.VISIBLE, a.pad().visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        a.onBackPressed()
        val quit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Quit the game?", shadowOf(quit).title)
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        loopFor()
        assertTrue(ShadowSnxNative.exited)
    }

    @Test // buttons, sliding, sticks, d-pad, toggle, camera look and the menu hiding the controls
    fun touchControls() {
        TouchLayout.save(app, TouchLayout.defaults().onEach { if (it.id == "y") it.toggle = true })
        settings.lookSensitivity = 2f
        val a = game()
        val v = a.pad()
        val (ax, ay) = v.posOf("a")
        val (bx, by) = v.posOf("b")
        v.fingers(MotionEvent.ACTION_DOWN, ax, ay)
        assertEquals(1, ShadowSnxNative.buttons)
        v.fingers(MotionEvent.ACTION_MOVE, bx, by)
        assertEquals(1 shl 1, ShadowSnxNative.buttons)
        v.fingers(MotionEvent.ACTION_UP, bx, by)
        assertEquals(0, ShadowSnxNative.buttons)
        val (lx, ly) = v.posOf("ls")
        val r = 0.34f * v.height / 2 * 0.6f
        v.fingers(MotionEvent.ACTION_DOWN, lx, ly)
        v.fingers(MotionEvent.ACTION_MOVE, lx + r / 2, ly - r / 10)
        assertEquals(0.5f, ShadowSnxNative.axes[0], 0.02f)
        assertEquals(0f, ShadowSnxNative.axes[1])
        v.fingers(MotionEvent.ACTION_UP, lx + r / 2, ly)
        assertEquals(0f, ShadowSnxNative.axes[0])
        val (dx, dy) = v.posOf("dpad")
        v.fingers(MotionEvent.ACTION_DOWN, dx, dy - 30)
        assertEquals(1 shl 11, ShadowSnxNative.buttons)
        v.fingers(MotionEvent.ACTION_UP, dx, dy - 30)
        val (yx, yy) = v.posOf("y")
        v.tapAt(yx, yy)
        assertEquals(1 shl 3, ShadowSnxNative.buttons)
        v.tapAt(yx, yy)
        assertEquals(0, ShadowSnxNative.buttons)
        v.fingers(MotionEvent.ACTION_DOWN, 0.5f * v.width, 0.5f * v.height)
        v.fingers(MotionEvent.ACTION_MOVE, 0.5f * v.width + 10, 0.5f * v.height + 4)
        assertEquals(10 * 2000f / v.height, ShadowSnxNative.lookX, 1e-3f)
        assertEquals(4 * 2000f / v.height, ShadowSnxNative.lookY, 1e-3f)
        v.fingers(MotionEvent.ACTION_UP, 0.5f * v.width + 10, 0.5f * v.height + 4)
        val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        v.draw(canvas)
        assertTrue((0 until shadowOf(canvas).textHistoryCount).any { shadowOf(canvas).getDrawnTextEvent(it).text == "Menu" })
        val (mx, my) = v.posOf("menu")
        v.tapAt(mx, my)
        loopFor(150)
        assertTrue(v.hiddenByMenu)
        assertFalse(v.fingers(MotionEvent.ACTION_DOWN, ax, ay))
        assertEquals(0, ShadowSnxNative.buttons)
    }

    @Test // a connected gamepad hides the controls only when set; touch controls off hides them but not the gear
    fun controlsHide() {
        val im = Shadow.extract<ShadowInputManager>(app.getSystemService(InputManager::class.java))
        im.addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("pad")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build())
        val a = game()
        val v = a.pad()
        assertTrue(v.hiddenByGamepad)
        settings.hideWithGamepad = false
        a.onInputDeviceChanged(7)
        assertFalse(v.hiddenByGamepad)
        settings.touchEnabled = false
        val (ax, ay) = v.posOf("a")
        v.fingers(MotionEvent.ACTION_DOWN, ax, ay)
        assertEquals(0, ShadowSnxNative.buttons)
        a.gear()
        assertTrue(a.views().any { it.editMode })
    }

    @Test // the game screen loads the icons, the arrow wraps the slot, releasing the potion drinks
    fun potions() {
        val dir = tmp.newFolder("game")
        hudPackage(dir)
        settings.gameDir = dir.path
        settings.potionSlot = 9
        val v = game().pad()
        awaitIcons(dir)
        assertEquals(12, PotionIcons.get(1)!!.width)
        assertEquals(12, PotionIcons.get(1)!!.height)
        val (zx, zy) = v.posOf("zl")
        v.tapAt(zx + 0.16f * v.height / 2 * 1.6f, zy)
        assertEquals(1, settings.potionSlot)
        v.tapAt(zx, zy)
        assertEquals(listOf(49), ShadowSnxNative.keysPressed)
        loopFor(100)
        assertTrue(ShadowSnxNative.keysHeld.isEmpty())
    }

    @Test // gear opens the editor whose save the overlay uses; with cheats a menu, L3+R3, press and release
    fun gearAndCheats() {
        val a = game()
        val v = a.pad()
        a.gear()
        val ed = a.views().first { it.editMode }
        loopFor(20)
        val (ax, ay) = ed.posOf("a")
        ed.fingers(MotionEvent.ACTION_DOWN, ax, ay)
        ed.fingers(MotionEvent.ACTION_MOVE, ed.width / 2f, ed.height / 2f)
        ed.fingers(MotionEvent.ACTION_UP, ed.width / 2f, ed.height / 2f)
        a.window.decorView.tap("Save")
        assertEquals(0.5f, TouchLayout.load(app).first { it.id == "a" }.x)
        v.fingers(MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f)
        assertEquals(1, ShadowSnxNative.buttons)
        v.fingers(MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f)
        settings.cheats = true
        a.gear()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("✎  Layout editor", "★  Cheats…"), shadowOf(menu).items.map { it.toString() })
        shadowOf(menu).clickOnItem(1)
        val cheats = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("God mode", shadowOf(cheats).items[3].toString())
        shadowOf(cheats).clickOnItem(3)
        loopFor(260)
        assertEquals(setOf(101), ShadowSnxNative.keysHeld)
        loopFor(100)
        assertEquals(listOf(101), ShadowSnxNative.keysPressed)
        assertTrue(ShadowSnxNative.keysHeld.isEmpty())
        cheats.dismiss()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBR))
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again !== cheats && shadowOf(again).title == "Cheats")
    }
}
