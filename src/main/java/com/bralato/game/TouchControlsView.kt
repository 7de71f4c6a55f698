package com.bralato.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Translucent on-screen controls drawn over the running game, and the layout
 * editor when [editMode] is set.
 *
 * A touch that hits no control drags the camera. The potion button is drawn as
 * the current slot's icon: releasing it drinks that slot by sending the slot's
 * digit key, and the arrows beside it step the slot. Other buttons can be
 * flagged "toggle": tapping latches them on like a key held until tapped
 * again. Gamepad buttons and sticks reach the game through SnxNative.pad,
 * keyboard fallbacks as synthetic key presses.
 */
class TouchControlsView(ctx: Context, private val settings: Settings, val editMode: Boolean) : View(ctx) {

    init {
        // post() queues the redraw on the view's UI thread.
        PotionIcons.load(settings.gameDir) { post { invalidate() } }
    }

    /**
     * Fingers may reference controls from the old layout, so everything is released.
     */
    var controls = TouchLayout.load(ctx)
        set(v) { field = v; releaseAll(); invalidate() }

    var selected: Control? = null
        private set
    var onSelect: ((Control?) -> Unit)? = null
    var onEmptyTap: (() -> Unit)? = null
    var onDrag: ((Boolean) -> Unit)? = null
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    private var emptyDown = false
    private var downX = 0f
    private var downY = 0f

    /** Hiding releases everything so no command is left pressed. */
    var hiddenByMenu = false
        set(v) { if (field != v) { field = v; releaseAll(); invalidate() } }
    /** Hides the touch controls while a controller is in use. Edit mode
     *  ignores it. */
    var hiddenByGamepad = false
        set(v) { if (field != v) { field = v; releaseAll(); invalidate() } }
    /** Called when the gear button is tapped. */
    var onGear: (() -> Unit)? = null
    private val d = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * d
    }
    private val dashed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * d
        pathEffect = DashPathEffect(floatArrayOf(8f * d, 6f * d), 0f)
    }
    private val grid = Paint().apply { strokeWidth = 1f; color = 0x22FFFFFF }
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val nameText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true; textSize = 14f * d
    }
    private val path = Path()
    private val rect = RectF()

    // --- live binding state ---------------------------------------------------
    private enum class Bind { NONE, CONTROL, LOOK, GEAR, SLOT }
    private class Finger(var bind: Bind = Bind.NONE, var ctl: Control? = null,
                         var lastX: Float = 0f, var lastY: Float = 0f,
                         var combo: Boolean = false)
    private class StickSt(var pointer: Int = -1, var cx: Float = 0f, var cy: Float = 0f,
                          var vx: Float = 0f, var vy: Float = 0f)

    private val fingers = HashMap<Int, Finger>()
    private val sticks = HashMap<String, StickSt>()
    private val latched = HashSet<String>() // toggle buttons held on
    /** Last state pushed to the game; only a change crosses JNI again. */
    private var sentButtons = -1
    private var sentAxes = FloatArray(4) { Float.NaN }
    // The potion button shows the current slot's icon, drinks on release and
    // steps the slot through its arrows (with a hint naming the new slot).
    // Pressing it never marks a combo.
    private var slotNameUntil = 0L
    private var slotFlash = 0  // arrow drawn filled right after a slot step
    /** Keyboard sends we've pushed and not yet released. */
    private val heldVk = HashSet<Int>()

    private var dragId = -1                // pointer moving a control in edit mode
    private var pinchStart = 0f
    private var sizeStart = 0f

    private fun w() = width.toFloat()
    private fun h() = height.toFloat()
    private fun cx(c: Control) = c.x * w()
    private fun cy(c: Control) = c.y * h()
    /**
     * size is the diameter as a fraction of the view height, so size 0.2 at h=1000 gives r=100.
     */
    private fun rOf(c: Control) = c.size * h() / 2f
    private fun gearR() = 18f * d
    private fun gearX() = 30f * d
    private fun gearY() = 30f * d

    private fun active() = editMode || (!hiddenByMenu && !hiddenByGamepad && settings.touchEnabled)

    override fun onDraw(canvas: Canvas) {
        if (editMode) drawGrid(canvas)
        val op = settings.opacity
        if (active()) {
            for (c in controls) {
                if (!c.visible && !editMode) continue
                // In edit mode, hidden controls are shown faintly at 0.25 alpha, ignoring the
                // opacity settings.
                val a = if (c.visible) c.opacity * op else 0.25f
                when (c.kind) {
                    Kind.BUTTON -> drawButton(canvas, c, a)
                    Kind.STICK -> drawStick(canvas, c, a)
                    Kind.DPAD -> drawDpad(canvas, c, a)
                }
                if (editMode && c === selected) {
                    ring.color = 0xFFFFD54F.toInt()
                    canvas.drawCircle(cx(c), cy(c), rOf(c) + 6f * d, dashed.apply {
                        color = 0xFFFFD54F.toInt()
                    })
                }
                if (editMode && !c.visible) {
                    dashed.color = 0x99FFFFFF.toInt()
                    canvas.drawCircle(cx(c), cy(c), rOf(c), dashed)
                }
            }
        }
        if (!editMode) drawGear(canvas)
    }

    private fun drawGrid(canvas: Canvas) {
        canvas.drawColor(0xFF1A2212.toInt())
        val n = 20
        for (i in 1 until n) {
            canvas.drawLine(w() * i / n, 0f, w() * i / n, h(), grid)
            canvas.drawLine(0f, h() * i / n, w(), h() * i / n, grid)
        }
    }

    private fun alpha(a: Float) = (a.coerceIn(0f, 1f) * 255).toInt()

    private fun drawButton(canvas: Canvas, c: Control, a: Float) {
        val pressed = isPressed(c)
        val icon = if (c.id == POTION_ID) PotionIcons.get(settings.potionSlot) else null
        // A pressed button is drawn 20% more opaque, capped at full.
        val al = alpha(if (pressed) minOf(1f, a * 1.2f) else a)
        ShrekIcons.drawButton(canvas, cx(c), cy(c), rOf(c),
            if (icon != null) null else ShrekIcons.iconFor(c.id),
            if (icon != null) "" else c.label,
            pressed, c.toggle && latched.contains(c.id),
            al)
        if (icon != null) drawPotion(canvas, c, icon, pressed, al)
        if (c.id == POTION_ID) drawSlot(canvas, c, a)
    }

    /** Draws the slot's icon centered on the button, scaled to fit it. */
    private fun drawPotion(canvas: Canvas, c: Control, b: Bitmap, pressed: Boolean, al: Int) {
        // The longest bitmap side spans 1.34 radii, or 1.2 radii while pressed. With r=50, a
        // 100×50 icon is drawn at 67×33.5.
        val size = rOf(c) * (if (pressed) 1.2f else 1.34f) / maxOf(b.width, b.height)
        val bw = b.width * size
        val bh = b.height * size
        rect.set(cx(c) - bw / 2f, cy(c) - bh / 2f, cx(c) + bw / 2f, cy(c) + bh / 2f)
        bmpPaint.alpha = al
        canvas.drawBitmap(b, null, rect, bmpPaint)
    }

    private fun slotArrowX(c: Control, dir: Int) = cx(c) + dir * rOf(c) * 1.6f
    private fun slotArrowR(c: Control) = rOf(c) * 0.42f

    /** The slot arrows on both sides, the current slot number as a badge, and
     *  for a short while after a change the slot's name above the button. */
    private fun drawSlot(canvas: Canvas, c: Control, a: Float) {
        val r = rOf(c)
        val cy = cy(c)
        for (dir in intArrayOf(-1, 1))
            ShrekIcons.drawArrow(canvas, slotArrowX(c, dir), cy, slotArrowR(c),
                dir < 0, slotFlash == dir, alpha(a))
        ShrekIcons.drawBadge(canvas, cx(c) + r * 0.8f, cy + r * 0.8f, r * 0.36f,
            settings.potionSlot.toString(), alpha(minOf(1f, a * 1.3f)))
        if (editMode) return
        val remaining = slotNameUntil - SystemClock.uptimeMillis()
        if (remaining > 0) {
            val name = PotionIcons.name(settings.potionSlot)
            if (name.isNotEmpty()) {
                // The name fades out over its final 300 ms; with 150 ms remaining it is drawn at
                // half alpha.
                val pa = minOf(1f, remaining / 300f)
                val y = cy - r * 1.25f
                nameText.style = Paint.Style.STROKE
                nameText.strokeWidth = 3.5f * d
                nameText.color = 0xFF16210A.toInt()
                nameText.alpha = (230 * pa).toInt()
                canvas.drawText(name, cx(c), y, nameText)
                nameText.style = Paint.Style.FILL
                nameText.color = 0xFFF2EBC9.toInt()
                nameText.alpha = (255 * pa).toInt()
                canvas.drawText(name, cx(c), y, nameText)
                // This sleeps until the fade begins, then redraws every 30 ms during the fade.
                postInvalidateDelayed(if (remaining > 300) remaining - 300 else 30)
            }
        }
    }

    /** Which slot arrow (if any) sits under the finger — so a tap on an arrow
     *  steps the slot instead of drinking. */
    private fun slotArrowAt(tx: Float, ty: Float): Int {
        val c = controls.firstOrNull { it.id == POTION_ID && it.visible } ?: return 0
        for (dir in intArrayOf(-1, 1)) {
            if (hypot(tx - slotArrowX(c, dir),
                    ty - cy(c)) < slotArrowR(c) * 1.35f) return dir
        }
        return 0
    }

    /** A tap drinks whatever is in the chosen slot: it sends the slot's digit
     *  key (48 + slot) as a short press. */
    private fun drinkSlot() {
        // 48 is the '0' key code, so slot 3 sends 51, the '3' key.
        val vk = 48 + settings.potionSlot
        try {
            SnxNative.key(vk, true)
            // The digit key is released 90 ms later. A missing native library is ignored in both
            // places rather than crashing the view.
            postDelayed({ try { SnxNative.key(vk, false) } catch (e: UnsatisfiedLinkError) {} }, 90)
        } catch (e: UnsatisfiedLinkError) {}
    }

    private fun drawStick(canvas: Canvas, c: Control, a: Float) {
        val s = sticks[c.id]
        val active = s != null && s.pointer >= 0
        if (c.floating && !active && !editMode && a < 0.3f) return
        val bx = if (active) s.cx else cx(c)
        val by = if (active) s.cy else cy(c)
        val r = rOf(c)
        ShrekIcons.drawStick(canvas, bx, by, r, bx + (s?.vx ?: 0f) * r * 0.6f,
            by + (s?.vy ?: 0f) * r * 0.6f, active, a)
    }

    private fun drawDpad(canvas: Canvas, c: Control, a: Float) {
        val x = cx(c); val y = cy(c); val r = rOf(c)
        val t = r * 0.36f
        // Button bits of the up, right, down and left rays.
        val dirs = intArrayOf(11, 14, 12, 13)
        for ((i, bit) in dirs.withIndex()) {
            canvas.save()
            canvas.rotate(i * 90f, x, y)
            rect.set(x - t, y - r, x + t, y - 0.6f * t)
            val on = (dpadMask and (1 shl bit)) != 0
            // These colors have no alpha byte; the alpha set on the next line supplies it and must
            // follow setting the color.
            fill.color = if (on) 0x8DC63F else 0x16210A
            fill.alpha = alpha((if (on) 0.9f else 0.55f) * a)
            canvas.drawRoundRect(rect, 0.4f * t, 0.4f * t, fill)
            ring.color = 0x8DC63F; ring.alpha = alpha(a)
            canvas.drawRoundRect(rect, 0.4f * t, 0.4f * t, ring)
            // Arrow head on the ray.
            path.reset()
            path.moveTo(x, y - 0.86f * r)
            path.lineTo(x - 0.45f * t, y - 0.62f * r)
            path.lineTo(x + 0.45f * t, y - 0.62f * r)
            path.close()
            fill.color = if (on) 0x1B2A0B else 0xF2EBC9
            fill.alpha = alpha(a)
            canvas.drawPath(path, fill)
            canvas.restore()
        }
    }

    private fun drawGear(canvas: Canvas) {
        val x = gearX(); val y = gearY(); val gr = gearR()
        // Transparent black with alpha 90 gives a translucent black disc.
        fill.color = 0x00000000; fill.alpha = 90
        canvas.drawCircle(x, y, gr, fill)
        ring.color = 0xFFFFFFFF.toInt(); ring.alpha = 140
        canvas.drawCircle(x, y, 0.45f * gr, ring)
        // Gear teeth.
        for (i in 0 until 8) {
            canvas.save()
            canvas.rotate(i * 45f, x, y)
            canvas.drawLine(x, y - 0.55f * gr, x, y - 0.80f * gr, ring)
            canvas.restore()
        }
    }

    private fun isPressed(c: Control) =
        (c.toggle && latched.contains(c.id)) ||
        fingers.values.any { it.bind == Bind.CONTROL && it.ctl === c }

    // --- touch input ------------------------------------------------------------

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (editMode) return editTouch(e)
        val idx = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.getX(idx); val y = e.getY(idx)
                // Returning false on a down that is neither the gear nor an active control lets
                // the whole gesture go to views underneath. The gear keeps working while the
                // controls are hidden.
                if (onGearAt(x, y) || active()) down(e.getPointerId(idx), x, y)
                else return false
            }
            MotionEvent.ACTION_POINTER_DOWN ->
                down(e.getPointerId(idx), e.getX(idx), e.getY(idx))
            MotionEvent.ACTION_MOVE ->
                for (i in 0 until e.pointerCount) move(e.getPointerId(i), e.getX(i), e.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                up(e.getPointerId(idx), e.getX(idx), e.getY(idx))
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        send()
        return true
    }

    private fun onGearAt(x: Float, y: Float) =
        hypot(x - gearX(), y - gearY()) < gearR() * 1.6f

    /** The nearest control within its hit radius; sticks and d-pads get a
     *  slightly larger one than buttons. */
    private fun hit(x: Float, y: Float, kinds: Set<Kind>): Control? {
        var best: Control? = null
        var bestScore = Float.MAX_VALUE
        for (c in controls) {
            if (!c.visible || c.kind !in kinds) continue
            // Floating sticks are never hit directly; floatingStickAt claims them only after no
            // fixed control matched.
            if (c.kind == Kind.STICK && c.floating) continue
            val dist = hypot(x - cx(c), y - cy(c))
            val r = rOf(c) * (if (c.kind == Kind.BUTTON) 1.12f else 1.25f)
            // The score is distance relative to the hit radius, so a small button close to the
            // finger beats a larger one farther off.
            if (dist < r && dist / r < bestScore) { best = c; bestScore = dist / r }
        }
        return best
    }

    /** A free floating stick for the touched side of the screen: left of 42%
     *  of the width the left stick, otherwise the right one. */
    private fun floatingStickAt(x: Float): Control? {
        val wantRight = x >= w() * 0.42f
        return controls.firstOrNull { c ->
            c.visible && c.kind == Kind.STICK && c.floating && c.rightStick == wantRight &&
                (sticks[c.id]?.pointer ?: -1) < 0
        }
    }

    private fun down(id: Int, x: Float, y: Float) {
        val f = Finger(lastX = x, lastY = y)
        fingers[id] = f
        if (onGearAt(x, y)) { f.bind = Bind.GEAR; return }
        // While inactive, the finger stays bound to NONE, so its moves and release do nothing.
        if (!active()) return
        // The current slot's chevrons step it without drinking.
        val step = slotArrowAt(x, y)
        if (step != 0) {
            f.bind = Bind.SLOT
            // Kotlin's % keeps the sign of the left side, so the +9 keeps it non-negative and the
            // slot wraps within 1..9. Slot 9 stepping right gives ((9-1+1+9)%9)+1 = 1, and slot 1
            // stepping left gives ((0-1+9)%9)+1 = 9.
            settings.potionSlot = ((settings.potionSlot - 1 + step + 9) % 9) + 1
            slotNameUntil = SystemClock.uptimeMillis() + 1500
            slotFlash = step
            buzz()
            invalidate()
            return
        }
        val c = hit(x, y, ALL_KINDS)
        if (c != null) {
            f.bind = Bind.CONTROL; f.ctl = c
            // The potion button itself never marks a combo, and sticks never do either. Other
            // buttons and the d-pad cancel a held potion's drink.
            if (c.kind == Kind.BUTTON && c.id != POTION_ID) markCombo()
            when (c.kind) {
                Kind.BUTTON -> {
                    if (c.toggle) {
                        // remove() is false when the id was not latched, so this flips the latch.
                        if (!latched.remove(c.id)) latched.add(c.id)
                    }
                    buzz()
                }
                Kind.STICK -> startStick(c, id, cx(c), cy(c), x, y)
                Kind.DPAD -> { markCombo(); updateDpad(c, x, y) }
            }
        } else {
            val fs = floatingStickAt(x)
            if (fs != null) {
                f.bind = Bind.CONTROL; f.ctl = fs
                startStick(fs, id, x, y, x, y)
            } else f.bind = Bind.LOOK
        }
        invalidate() // pressed state
    }

    private fun move(id: Int, x: Float, y: Float) {
        val f = fingers[id] ?: return
        when (f.bind) {
            Bind.LOOK -> {
                // Dividing by the view height makes the same fraction of the screen turn the
                // camera equally at any resolution. maxOf avoids dividing by zero before layout;
                // for example, sensitivity 1 at h=1000 gives a scale of 1.
                val s = settings.lookSensitivity * 1000f / maxOf(1f, h())
                SnxNative.look((x - f.lastX) * s, (y - f.lastY) * s)
            }
            Bind.CONTROL -> {
                // A CONTROL binding always has ctl set in down(), so this is non-null.
                val c = f.ctl!!
                when (c.kind) {
                    Kind.BUTTON -> {
                        // Sliding onto another button moves the press to it;
                        // a toggle button keeps its finger.
                        if (!c.toggle) {
                            val other = hit(x, y, BUTTONS)
                            // A press never slides onto or off a toggle button, so a latch is
                            // changed only by a direct tap.
                            if (other != null && other !== c && !other.toggle) {
                                f.ctl = other; if (other.id != POTION_ID) markCombo(); buzz(); invalidate()
                            }
                        }
                    }
                    Kind.STICK -> moveStick(c, x, y)
                    Kind.DPAD -> updateDpad(c, x, y)
                }
                f.lastX = x; f.lastY = y
                return
            }
            else -> {}
        }
        f.lastX = x; f.lastY = y
    }

    private fun up(id: Int, x: Float, y: Float) {
        val f = fingers.remove(id) ?: return
        // Releasing the potion button drinks the current slot unless the
        // press was part of a combo.
        if (f.bind == Bind.GEAR && onGearAt(x, y)) onGear?.invoke()
        if (f.bind == Bind.SLOT) slotFlash = 0  // arrow fills during the step itself
        val c = f.ctl
        if (f.bind == Bind.CONTROL && c != null) {
            // A gear-to-potion toggle layout is excluded, so a toggle potion button never drinks.
            if (c.id == POTION_ID && !c.toggle && !f.combo) {
                drinkSlot()
            }
        }
        if (c != null) {
            // The stick is reset only if this pointer owns it, because another finger may already
            // hold it.
            if (c.kind == Kind.STICK) sticks[c.id]?.let { if (it.pointer == id) { it.pointer = -1; it.vx = 0f; it.vy = 0f } }
            if (c.kind == Kind.DPAD) {
                // Keep the mask while another finger is still on the d-pad.
                if (fingers.values.any { it.ctl === c }) { invalidate(); return }
                dpadMask = 0
            }
        }
        invalidate()
    }

    /** Another press while the potion button is held makes it part of a
     *  combo, so releasing it no longer drinks. */
    private fun markCombo() {
        for (f in fingers.values)
            if (f.bind == Bind.CONTROL && f.ctl?.id == POTION_ID) f.combo = true
    }

    private fun startStick(c: Control, id: Int, ox: Float, oy: Float, x: Float, y: Float) {
        val s = sticks.getOrPut(c.id) { StickSt() }
        s.pointer = id; s.cx = ox; s.cy = oy
        moveStick(c, x, y)
    }

    private fun moveStick(c: Control, x: Float, y: Float) {
        val s = sticks[c.id] ?: return
        val r = rOf(c) * 0.6f
        var vx = (x - s.cx) / r
        var vy = (y - s.cy) / r
        val m = hypot(vx, vy)
        // Full deflection is reached at 60% of the control's radius, and any movement past that
        // keeps the direction with magnitude 1.
        if (m > 1f) { vx /= m; vy /= m }
        // Axis lock: within the vertical/horizontal cone the other axis is
        // dropped.
        if (vx != 0f || vy != 0f) {
            // abs() folds every quadrant into 0..90°, so a single pair of thresholds covers all
            // four axes.
            val ang = Math.toDegrees(atan2(abs(vy).toDouble(), abs(vx).toDouble()))
            val mag = minOf(1f, hypot(vx, vy))
            when {
                // Within 25° of horizontal the stick becomes purely horizontal at full magnitude.
                // For vx=0.8, vy=0.3 the angle is about 20.6°, so the result is vx≈0.854, vy=0.
                ang < SNAP_DEG -> { vx = if (vx < 0) -mag else mag; vy = 0f }
                ang > 90 - SNAP_DEG -> { vy = if (vy < 0) -mag else mag; vx = 0f }
            }
        }
        s.vx = vx; s.vy = vy
        invalidate()
    }

    /**
     * A single mask serves every d-pad on screen.
     */
    private var dpadMask = 0
    private fun updateDpad(c: Control, x: Float, y: Float) {
        val dx = (x - cx(c)).toDouble()
        val dy = (y - cy(c)).toDouble()
        var mask = 0
        if (hypot(dx, dy) > rOf(c) * 0.2f) {
            // Eight 45° sectors, the first centered on the right ray.
            val ang = (Math.toDegrees(atan2(dy, dx)) + 360 + 22.5) % 360
            mask = when ((ang / 45).toInt()) {
                0 -> 1 shl 14
                1 -> (1 shl 14) or (1 shl 12)
                2 -> 1 shl 12
                3 -> (1 shl 12) or (1 shl 13)
                4 -> 1 shl 13
                5 -> (1 shl 13) or (1 shl 11)
                6 -> 1 shl 11
                else -> (1 shl 11) or (1 shl 14)
            }
        }
        if (mask != dpadMask) {
            // This buzzes only when the new mask holds a bit the old one lacked. Going from right
            // to right+down buzzes, but going back to right or leaving the d-pad does not.
            if (mask != 0 && (dpadMask.inv() and mask) != 0) buzz()
            dpadMask = mask; invalidate()
        }
    }

    private fun buzz() {
        if (settings.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun releaseAll() {
        fingers.clear()
        for (s in sticks.values) { s.pointer = -1; s.vx = 0f; s.vy = 0f }
        dpadMask = 0; slotFlash = 0
        // In edit mode nothing is sent and latches are left alone.
        if (!editMode) { latched.clear(); send() }
    }

    /** The single place every held command reaches the game: gamepad buttons
     *  and stick axes go through SnxNative.pad, keyboard fallbacks become
     *  synthetic key presses and releases. */
    private fun send() {
        if (editMode) return
        var buttons = dpadMask
        val vkNow = HashSet<Int>()
        fun press(c: Control) {
            if (c.button >= 0) buttons = buttons or (1 shl c.button)
            else if (c.vk != 0) vkNow.add(c.vk)
        }
        for (f in fingers.values) {
            val c = f.ctl ?: continue
            // Toggle buttons are skipped here because they count only through latched. A finger
            // resting on a toggle never holds it.
            if (f.bind != Bind.CONTROL || c.kind != Kind.BUTTON || c.toggle) continue
            press(c)
        }
        for (id in latched) controls.firstOrNull { it.id == id }?.let(::press)
        val axes = FloatArray(4)
        for (c in controls) {
            if (c.kind != Kind.STICK) continue
            val st = sticks[c.id] ?: continue
            val base = if (c.rightStick) 2 else 0
            // When several sticks share a side, each axis takes the larger deflection.
            if (abs(st.vx) > abs(axes[base])) axes[base] = st.vx
            if (abs(st.vy) > abs(axes[base + 1])) axes[base + 1] = st.vy
        }
        // Only cross JNI when the state actually changed.
        if (buttons != sentButtons || !axes.contentEquals(sentAxes)) {
            try { SnxNative.pad(buttons, axes[0], axes[1], axes[2], axes[3]) }
            catch (e: UnsatisfiedLinkError) { return }
            // axes is allocated fresh on every send, so keeping the reference here is never
            // changed behind this comparison.
            sentButtons = buttons; sentAxes = axes
        }
        // Diff the held keyboard set.
        for (vk in vkNow) if (heldVk.add(vk)) SnxNative.key(vk, true)
        val it = heldVk.iterator()
        while (it.hasNext()) {
            val vk = it.next()
            if (vk !in vkNow) { SnxNative.key(vk, false); it.remove() }
        }
    }

    // --- editor ----------------------------------------------------------------

    private fun editHit(x: Float, y: Float): Control? {
        var best: Control? = null
        var bestScore = Float.MAX_VALUE
        for (c in controls) {
            val dist = hypot(x - cx(c), y - cy(c))
            // Unlike hit(), this includes hidden controls so the editor can still select them.
            if (dist < rOf(c) * 1.1f && dist / rOf(c) < bestScore) {
                best = c; bestScore = dist / rOf(c)
            }
        }
        return best
    }

    fun select(c: Control?) { selected = c; onSelect?.invoke(c); invalidate() }

    private fun editTouch(e: MotionEvent): Boolean {
        val idx = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.getX(idx); val y = e.getY(idx)
                val c = editHit(x, y)
                select(c)
                emptyDown = c == null; downX = x; downY = y
                if (c != null) {
                    dragId = e.getPointerId(idx)
                    dragX = cx(c) - x; dragY = cy(c) - y
                    setDragging(true)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger turns the gesture into resizing.
                if (e.pointerCount == 2 && selected != null) {
                    setDragging(true)
                    pinchStart = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))
                    sizeStart = selected!!.size
                    dragId = -1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Only movement past the touch slop cancels an empty-space tap.
                if (emptyDown && hypot(e.getX(0) - downX, e.getY(0) - downY) > touchSlop)
                    emptyDown = false
                val c = selected ?: return true
                if (e.pointerCount >= 2 && pinchStart > 0f) {
                    val len = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))
                    // The size scales with finger spread; at 0.2, spreading from 100 to 150 px
                    // gives 0.3, clamped to 0.06..0.55.
                    c.size = (sizeStart * len / pinchStart).coerceIn(0.06f, 0.55f)
                    onSelect?.invoke(c)
                } else if (dragId >= 0) {
                    val p = e.findPointerIndex(dragId)
                    if (p >= 0) {
                        // dragX/dragY keep the control at the same offset from the finger as when
                        // it was grabbed. The position is clamped first and then snapped.
                        c.x = snap(((e.getX(p) + dragX) / w()).coerceIn(0.02f, 0.98f))
                        c.y = snap(((e.getY(p) + dragY) / h()).coerceIn(0.03f, 0.97f))
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the finger that is lifting, so at most one remains
                // and the pinch ends without resuming the drag.
                if (e.pointerCount <= 2) pinchStart = 0f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragId = -1; pinchStart = 0f; setDragging(false)
                if (e.actionMasked == MotionEvent.ACTION_UP && emptyDown) onEmptyTap?.invoke()
                emptyDown = false
            }
        }
        return true
    }

    private var dragX = 0f
    private var dragY = 0f
    private var dragging = false
    private fun setDragging(v: Boolean) {
        if (v == dragging) return
        dragging = v; onDrag?.invoke(v)
    }

    /** Rounds to a 0.5% grid. */
    private fun snap(v: Float) = Math.round(v * 200f) / 200f

    companion object {
        private const val POTION_ID = "zl"
        private const val SNAP_DEG = 25.0
        private val ALL_KINDS = setOf(Kind.BUTTON, Kind.STICK, Kind.DPAD)
        private val BUTTONS = setOf(Kind.BUTTON)
    }
}
