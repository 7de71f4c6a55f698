/*
 * Builds the touch-control layout editor: a full-size TouchControlsView in edit mode sits under a
 * floating, draggable panel with overall opacity, per-control properties and reset, cancel and
 * save actions. Selecting a control in the field calls showProps, which rebuilds the property rows
 * for that control; each row writes straight into the Control object and redraws the field.
 * clampCard keeps the panel inside the root after layouts, drags, collapsing and re-showing.
 * Closing always goes through onClose: save() persists the controls first and passes true, while
 * Cancel passes false.
 */
package com.bralato.game

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

/**
 * Fullscreen layout editor: drag a control to move, pinch to resize,
 * tap to configure it in the floating panel.
 */
class LayoutEditor(
    private val ctx: Context,
    private val settings: Settings,
    private val onClose: (save: Boolean) -> Unit,
) {
    /**
     * The edit-mode field whose controls list is what Reset replaces, pickHidden searches and
     * save() persists.
     */
    val field = TouchControlsView(ctx, settings, true)
    val root = FrameLayout(ctx)

    private val card = Ui.vbox(ctx, 10)
    private val body = Ui.vbox(ctx)
    private val props = Ui.vbox(ctx)
    private lateinit var collapseBtn: TextView
    private lateinit var scroll: ScrollView
    /**
     * Whether the scroll body is hidden; only the ▾ header button flips it.
     */
    private var collapsed = false
    /**
     * Set once both root and card have a width, so the bottom-centre placement happens once and
     * later layouts only clamp.
     */
    private var placed = false
    private val showBtn: TextView
    // Overall opacity is written to settings as the slider moves; Cancel puts this back.
    private val openedOpacity = settings.opacity

    init {
        // With splitting off, every pointer of a gesture goes to the view that got the first one,
        // so a pinch started on the field is not split off to the panel.
        root.setMotionEventSplittingEnabled(false)
        root.addView(field, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Draggable floating panel, placed at the bottom centre on the first layout.
        card.background = Ui.rounded(0xE61C2414.toInt(), Ui.dp(ctx, 14f),
            Ui.dp(ctx, 1f), 0x558DC63F)
        card.addView(header())
        scroll = object : ScrollView(ctx) {
            override fun onMeasure(w: Int, h: Int) {
                // Body scrolls, capped at 60% of the height; the header stays above it.
                val avail = root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
                // For example, a 1080 px root caps the body at 648 px; before the root is laid
                // out, the display height is used instead.
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(avail * 6 / 10, MeasureSpec.AT_MOST))
            }
        }.also { it.addView(body) }
        card.addView(scroll)
        // START|TOP gravity puts the card's left and top at 0, so card.x and card.y are its offset
        // from the root's corner, which clampCard relies on.
        root.addView(card, FrameLayout.LayoutParams(Ui.dp(ctx, 330f),
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.START or Gravity.TOP
        })

        // Tiny "show panel" handle, visible once the panel is hidden.
        showBtn = TextView(ctx).apply {
            text = "☰"
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(0xFFEFF5E6.toInt())
            background = Ui.rounded(0xE61C2414.toInt(), Ui.dp(ctx, 24f),
                Ui.dp(ctx, 1f), 0x998DC63F.toInt())
            contentDescription = L.t("Показать панель", "Show panel")
            visibility = View.GONE
            setOnClickListener { setPanelShown(true) }
        }
        root.addView(showBtn, FrameLayout.LayoutParams(Ui.dp(ctx, 48f), Ui.dp(ctx, 48f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = Ui.dp(ctx, 8f)
        })

        // Example: root 1920×1080, card 990×500 and 8 dp = 24 px give x = 465 and y = 556.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!placed && root.width > 0 && card.width > 0) {
                placed = true
                card.x = (root.width - card.width) / 2f
                card.y = (root.height - card.height - Ui.dp(ctx, 8f)).toFloat()
            }
            clampCard()
        }

        field.onSelect = { showProps(it) }
        // Translucent while you drag controls so you see what's underneath.
        field.onDrag = { dragging ->
            card.animate().alpha(if (dragging) 0.12f else 1f).setDuration(120).start()
            showBtn.alpha = if (dragging) 0.12f else 1f
        }
        // An empty-field tap toggles the panel.
        field.onEmptyTap = { setPanelShown(card.visibility != View.VISIBLE) }

        body.addView(Ui.label(ctx, L.t(
            "Тяни элемент — переместить, двумя пальцами — размер. Скрытые — пунктиром. " +
            "Панель тащи за заголовок, «▾» — свернуть, «✕» или касание пустого места — спрятать.",
            "Drag a control to move it, pinch to resize. Hidden ones are dashed. " +
            "Drag the panel by its title, “▾” collapses it, “✕” or a tap on empty space hides it."), true, 12f))

        // Eighteen steps of 0.05: progress 0 gives 0.1 (10 %), 18 gives 1.0 (100 %), and a stored
        // 0.55 starts the slider near step 9.
        body.addView(Ui.seekRow(ctx, L.t("Прозрачность всего", "Overall opacity"),
            18, ((settings.opacity - 0.1f) * 20f).toInt(), { "${((0.1f + it / 20f) * 100).toInt()} %" })
        { settings.opacity = 0.1f + it / 20f; field.invalidate() })

        body.addView(props)

        // Reset / cancel / save.
        val row = Ui.hbox(ctx)
        row.setPadding(0, Ui.dp(ctx, 8f), 0, 0)
        row.addView(Ui.button(ctx, L.t("Сброс", "Reset")) {
            // Each default is copied, so later edits change the copies rather than the objects
            // TouchLayout.defaults() returned.
            AlertDialog.Builder(ctx)
                .setMessage(L.t("Вернуть раскладку по умолчанию?", "Restore the default layout?"))
                .setPositiveButton(L.t("Да", "Yes")) { _, _ ->
                    field.controls = TouchLayout.defaults().map { it.copy() }.toMutableList()
                    field.select(null)
                }
                .setNegativeButton(L.t("Нет", "No"), null).show()
        }, gap())
        row.addView(Ui.button(ctx, L.t("Отмена", "Cancel")) {
            // Only the opacity is restored here; control edits are simply not passed to
            // TouchLayout.save on this path.
            settings.opacity = openedOpacity; onClose(false) }, gap())
        row.addView(Ui.button(ctx, L.t("Сохранить", "Save"), false) {
            save()
        })
        body.addView(row)

        showProps(null)
    }

    /**
     * Shared by the Save row button and the ✓ header button; the controls are persisted before
     * onClose(true) runs.
     */
    private fun save() {
        TouchLayout.save(ctx, field.controls)
        onClose(true)
    }

    private fun header(): View {
        val row = Ui.hbox(ctx).apply {
            addView(Ui.title(ctx, "⠿  " + L.t("Раскладка", "Layout"), 16f),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(headerButton("▾", L.t("Свернуть", "Collapse")) { setCollapsed(!collapsed) }
                .also { collapseBtn = it })
            addView(headerButton("✓", L.t("Сохранить", "Save")) {
                save()
            })
            addView(headerButton("✕", L.t("Спрятать панель", "Hide panel")) {
                setPanelShown(false)   // hides; tap the ☰ handle to bring it back
            })
        }
        // Drag the card by its header, clamped to the field so it can't be lost.
        var dx = 0f; var dy = 0f; var cx = 0f; var cy = 0f
        // DOWN records the finger's screen position and the card's position; each MOVE puts the
        // card at its start plus the total finger delta. Raw coordinates are used because the
        // header moves with the card, so view-local ones would shift under the finger. Returning
        // true keeps the MOVE events coming.
        val drag = View.OnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; cx = card.x; cy = card.y }
                MotionEvent.ACTION_MOVE -> {
                    card.x = cx + e.rawX - dx
                    card.y = cy + e.rawY - dy
                    clampCard()
                }
            }
            true
        }
        row.setOnTouchListener(drag)
        // The title text takes most of the row, so it gets the same listener; the header buttons
        // keep their own click handlers.
        row.getChildAt(0).setOnTouchListener(drag)
        return row
    }

    private fun headerButton(label: String, desc: String, onClick: () -> Unit): TextView = TextView(ctx).apply {
        text = label
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(0xFFEFF5E6.toInt())
        contentDescription = desc
        background = Ui.rounded(0xFF2B3720.toInt(), Ui.dp(ctx, 10f))
        layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 38f), Ui.dp(ctx, 34f))
            .apply { leftMargin = Ui.dp(ctx, 6f) }
        setOnClickListener { onClick() }
    }

    /**
     * Hiding the scroll leaves only the header, so the card shrinks and its arrow and description
     * swap to the expand form.
     */
    private fun setCollapsed(v: Boolean) {
        collapsed = v
        scroll.visibility = if (v) View.GONE else View.VISIBLE
        collapseBtn.text = if (v) "▴" else "▾"
        collapseBtn.contentDescription =
            if (v) L.t("Развернуть", "Expand") else L.t("Свернуть", "Collapse")
        // Posted so clamping uses the card's new height after the relayout rather than the old
        // one.
        card.post { clampCard() }
    }

    private fun setPanelShown(v: Boolean) {
        card.visibility = if (v) View.VISIBLE else View.GONE
        showBtn.visibility = if (v) View.GONE else View.VISIBLE
        // Clamping runs only when showing, after the card is visible and measured again.
        if (v) card.post { clampCard() }
    }

    /**
     * Example: root 1080 px tall, card 700 px gives y in 0..380. If the card is taller than the
     * root, max(0f, …) makes the range 0..0, because coerceIn throws when the lower bound exceeds
     * the upper.
     */
    private fun clampCard() {
        if (root.width <= 0 || card.width <= 0) return
        card.x = card.x.coerceIn(0f, max(0f, (root.width - card.width).toFloat()))
        card.y = card.y.coerceIn(0f, max(0f, (root.height - card.height).toFloat()))
    }

    private fun gap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(ctx, 8f) }

    /**
     * Sticks are named by side, then the D-pad, then buttons by label; anything else falls back to
     * its id.
     */
    private fun nameOf(c: Control): String = when {
        c.kind == Kind.STICK -> if (c.rightStick) L.t("Правый стик (камера)", "Right stick (camera)")
            else L.t("Левый стик (ходьба)", "Left stick (move)")
        c.kind == Kind.DPAD -> L.t("Крестовина", "D-pad")
        c.label.isNotEmpty() -> L.t("Кнопка «${c.label}»", "Button “${c.label}”")
        else -> c.id
    }

    /**
     * Rebuilt from scratch on every selection; each row's callback captures c, so edits go to that
     * control alone. Null shows the hint and the hidden-controls picker instead.
     */
    private fun showProps(c: Control?) {
        props.removeAllViews()
        if (c == null) {
            props.addView(Ui.label(ctx, L.t("Выбери элемент на экране.", "Select a control on the screen."), true))
            props.addView(Ui.button(ctx, L.t("Показать скрытые элементы…", "Show hidden controls…")) { pickHidden() })
            return
        }
        props.addView(Ui.title(ctx, nameOf(c), 15f))
        props.addView(Ui.switchRow(ctx, L.t("Показывать", "Visible"), null, c.visible)
        { v -> c.visible = v; field.invalidate() })
        // Forty-nine steps of 0.01: progress 0 gives size 0.06 (shown as "6"), 49 gives 0.55
        // ("55"). The 1e-3 keeps a value such as 0.9999 from truncating one step low when the
        // slider starts.
        props.addView(Ui.seekRow(ctx, L.t("Размер", "Size"), 49,
            ((c.size - 0.06f) / 0.49f * 49f + 1e-3f).toInt(), { "${(6 + it)}" })
        { c.size = 0.06f + it * 0.49f / 49f; field.invalidate() })
        // Nine steps of 0.1: progress 0 gives 0.1 (10 %), 9 gives 1.0 (100 %).
        props.addView(Ui.seekRow(ctx, L.t("Непрозрачность", "Opacity"), 9,
            ((c.opacity - 0.1f) * 10f).toInt(), { "${((0.1f + it / 10f) * 100).toInt()} %" })
        { c.opacity = 0.1f + it / 10f; field.invalidate() })
        if (c.kind == Kind.STICK) {
            props.addView(Ui.switchRow(ctx, L.t("Плавающий", "Floating"),
                L.t("Появляется там, где коснулся пальцем (в своей половине экрана)",
                    "Appears where you touch (in its half of the screen)"), c.floating)
            { c.floating = it; field.invalidate() })
        }
        if (c.kind == Kind.BUTTON) {
            props.addView(Ui.switchRow(ctx, L.t("Залипание", "Toggle"),
                L.t("Нажал — держится до следующего нажатия (бег, блок)",
                    "Tap to hold until the next tap (run, block)"), c.toggle)
            { c.toggle = it })
        }
    }

    /**
     * The hidden list is taken once, so the dialog's index i maps back to the same control; with
     * none hidden, no dialog opens. Picking one makes it visible and selects it, which fills the
     * property panel.
     */
    private fun pickHidden() {
        val hidden = field.controls.filter { !it.visible }
        if (hidden.isEmpty()) return
        AlertDialog.Builder(ctx)
            .setTitle(L.t("Скрытые элементы", "Hidden controls"))
            .setItems(hidden.map { nameOf(it) }.toTypedArray()) { _, i ->
                hidden[i].visible = true; field.select(hidden[i])
            }.show()
    }
}
