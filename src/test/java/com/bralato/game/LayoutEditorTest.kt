/*
 * Exercises the touch layout editor, both directly and when opened from the launcher's Controls
 * card. TouchControlsView is found in the activity's view tree, and gestures are sent at control
 * positions from posOf. The tests check drag clamping and snapping, pinch resizing, the options
 * panel, hidden controls and the movable panel. They also check that Save writes through
 * TouchLayout and finishes with RESULT_OK, while Cancel finishes with RESULT_CANCELED and restores
 * the stored state.
 */
package com.bralato.game

import android.app.Activity
import android.app.AlertDialog
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class LayoutEditorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Requires exactly one controls view in the editor.
     */
    private fun Activity.field() = window.decorView.all().filterIsInstance<TouchControlsView>().single()

    @Test // drag (clamped, snapped), pinch, the selected control's options, hidden controls, overall opacity, panel, Save
    fun editAndSave() {
        // The extra loop lets the view finish layout, so the sizes and positions used below are
        // real.
        val a = Robolectric.buildActivity(LayoutEditorActivity::class.java).setup().get()
        loopFor()
        val root = a.window.decorView
        val f = a.field()
        val c = f.controls.first { it.id == "a" }
        val (ax, ay) = f.posOf("a")
        f.fingers(ACTION_DOWN, ax, ay)
        // Dragging to twice the view width clamps x to 0.98, and a y of 0.5013 snaps to 0.5.
        f.fingers(ACTION_MOVE, 2f * f.width, 0.5013f * f.height)
        f.fingers(ACTION_UP, 2f * f.width, 0.5013f * f.height)
        assertEquals(listOf(0.98f, 0.5f), listOf(c.x, c.y))
        val (px, py) = f.posOf("a")
        f.fingers(ACTION_DOWN, px, py - 20)
        // The second pointer goes down with index 1 shifted into bits 8 and up of the action, 40
        // px away from the first.
        f.fingers(ACTION_POINTER_DOWN or (1 shl 8), px, py - 20, px, py + 20)
        // Spreading the fingers from 40 to 80 px sets the size to 0.3.
        f.fingers(ACTION_MOVE, px, py - 20, px, py + 60)
        assertEquals(0.3f, c.size, 1e-4f)
        // A very wide spread stops at the upper size of 0.55.
        f.fingers(ACTION_MOVE, px, py - 20, px, py + 900)
        assertEquals(0.55f, c.size)
        f.fingers(ACTION_POINTER_UP or (1 shl 8), px, py - 20, px, py + 900)
        f.fingers(ACTION_UP, px, py - 20)
        // Lifting the fingers leaves A selected, so its options panel is titled with it.
        assertTrue(root.texts().contains("Button “A”"))
        root.switchOf("Toggle").isChecked = true
        root.switchOf("Visible").isChecked = false
        root.seekOf("Opacity").progress = 4
        root.seekOf("Size").progress = 20
        // Overall opacity progress 8 is stored straight into Settings as 0.5 while the editor is
        // still open.
        root.seekOf("Overall opacity").progress = 8
        assertEquals(0.5f, Settings(app).opacity)
        val card = root.find("⠿  Layout").parent.parent as View
        // Tapping an empty spot clears the selection and hides the panel.
        f.tapAt(0.3f * f.width, 0.55f * f.height)
        assertEquals(View.GONE, card.visibility)
        root.tap("Show hidden controls…")
        val hidden = ShadowAlertDialog.getLatestAlertDialog()
        // Since A was made not visible, it is the only entry offered; picking it makes it visible
        // again and selects it.
        assertEquals(listOf("Button “A”"), shadowOf(hidden).items.map { it.toString() })
        shadowOf(hidden).clickOnItem(0)
        assertTrue(c.visible && f.selected === c)
        root.tap("☰")
        assertEquals(View.VISIBLE, card.visibility)
        root.tap("▾")
        // ▾ hides the panel body, its second child, and ▴ shows it again before ✕ closes the
        // panel.
        assertEquals(View.GONE, (card as ViewGroup).getChildAt(1).visibility)
        root.tap("▴")
        root.tap("✕")
        assertEquals(View.GONE, card.visibility)
        root.tap("☰")
        loopFor()
        val head = card.getChildAt(0)
        val x0 = card.x
        // The panel header is dragged 100 px left, and the card moves by the same amount.
        head.fingers(ACTION_DOWN, 10f, 10f)
        head.fingers(ACTION_MOVE, -90f, 10f)
        assertEquals(x0 - 100, card.x)
        // A drag far off screen stops the card at the top left corner.
        head.fingers(ACTION_MOVE, -2000f, -2000f)
        assertEquals(listOf(0f, 0f), listOf(card.x, card.y))
        root.tap("Save")
        val s = TouchLayout.load(app).first { it.id == "a" }
        // The stored control keeps the drag result, the Size slider's 0.26 over the pinch, and
        // opacity 0.5 from progress 4.
        assertEquals(listOf(0.98f, 0.5f, 0.26f, 0.5f), listOf(s.x, s.y, s.size, s.opacity))
        assertTrue(s.visible && s.toggle)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // A new editor, opened after Save and tapping A, must show the stored size back on the
        // slider at progress 20.
        val g = Robolectric.buildActivity(LayoutEditorActivity::class.java).setup().get().also { loopFor() }.field()
        g.posOf("a").let { (x, y) -> g.tapAt(x, y) }
        assertEquals(20, g.rootView.seekOf("Size").progress)
    }

    @Test // the launcher's Controls card opens the editor; Reset restores the defaults, Cancel stores nothing and restores the overall opacity
    fun fromLauncherResetAndCancel() {
        // A stored layout with A moved to x 0.5 proves the editor loads what was saved, not the
        // defaults.
        TouchLayout.save(app, TouchLayout.defaults().onEach { if (it.id == "a") it.x = 0.5f })
        val l = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        l.window.decorView.tap("✎  Layout editor")
        val intent = shadowOf(l).nextStartedActivity
        assertEquals(LayoutEditorActivity::class.java.name, intent.component!!.className)
        // The editor is built from the launcher's own intent, so any extras it carries are kept.
        val a = Robolectric.buildActivity(LayoutEditorActivity::class.java, intent).setup().get()
        val f = a.field()
        assertEquals(0.5f, f.controls.first { it.id == "a" }.x)
        a.window.decorView.tap("Reset")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        loopFor()
        // After confirming Reset, A returns to its default x of 0.88.
        assertEquals(0.88f, f.controls.first { it.id == "a" }.x)
        a.window.decorView.seekOf("Overall opacity").progress = 18
        a.window.decorView.tap("Cancel")
        // Cancel puts back the overall opacity held before the editor changed it, and the stored
        // layout still has the x of 0.5 rather than the reset value.
        assertEquals(0.6f, Settings(app).opacity)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertEquals(0.5f, TouchLayout.load(app).first { it.id == "a" }.x)
    }
}
