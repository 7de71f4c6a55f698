package com.bralato.game

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Small view builders for the launcher and the layout editor (dark green palette).
 * Everything is built in code; there are no layout XML files.
 */
object Ui {
    // palette
    private const val CARD   = 0xFF1C2414.toInt()
    private const val PANEL  = 0xFF2B3720.toInt()
    private const val PANEL_PRESSED = 0xFF3E4E2F.toInt()
    private const val TEXT   = 0xFFEFF5E6.toInt()
    private const val DIM    = 0xFF9AA595.toInt()
    private const val ACCENT = 0xFF8DC63F.toInt()
    private const val ACCENT_PRESSED = 0xFF6F9E2F.toInt()
    private const val DARK   = 0xFF10140C.toInt()

    /** dp to pixels, rounded: 1.5f on a density-2 screen gives 3. */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).roundToInt()

    /** Vertical LinearLayout with [padDp] padding on all sides. */
    fun vbox(ctx: Context, padDp: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(ctx, padDp.toFloat()); setPadding(p, p, p, p)
    }

    /** Horizontal LinearLayout without padding. */
    fun hbox(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
    }

    /**
     * Rounded panel for one settings group. It carries its own LayoutParams (full width, gap
     * below), so callers can add it without any.
     */
    fun card(ctx: Context): LinearLayout = vbox(ctx, 14).apply {
        background = rounded(CARD, dp(ctx, 14f))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(ctx, 12f) }
    }

    /** Bold heading with a small gap below. */
    fun title(ctx: Context, text: String, sizeSp: Float = 18f): TextView = TextView(ctx).apply {
        this.text = text
        textSize = sizeSp
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(TEXT)
        setPadding(0, 0, 0, dp(ctx, 6f))
    }

    /** Plain text; [dim] uses the secondary colour for hints. */
    fun label(ctx: Context, text: String, dim: Boolean = false, sizeSp: Float = 14f): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(if (dim) DIM else TEXT)
        }

    /**
     * Rounded text button. [primary] is accent with dark text, otherwise a dark green panel with
     * light text; both change colour while pressed.
     */
    fun button(ctx: Context, text: String, primary: Boolean = false, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(if (primary) DARK else TEXT)
            val r = dp(ctx, 10f)
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed),
                    rounded(if (primary) ACCENT_PRESSED else PANEL_PRESSED, r))
                addState(intArrayOf(), rounded(if (primary) ACCENT else PANEL, r))
            }
            val h = dp(ctx, 16f); val v = dp(ctx, 10f); setPadding(h, v, h, v)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /**
     * Title above a row of chips, one of them highlighted. A tap moves the highlight and calls
     * [onPick] with the chip's index, also when the chip was already highlighted. The chips
     * scroll sideways when they do not fit.
     */
    fun choiceRow(
        ctx: Context, title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit,
    ): View {
        val box = vbox(ctx).apply { setPadding(0, dp(ctx, 10f), 0, 0) }
        box.addView(label(ctx, title))
        val row = hbox(ctx).apply { setPadding(0, dp(ctx, 6f), 0, dp(ctx, 2f)) }
        val chips = options.map { option ->
            TextView(ctx).apply {
                text = option
                textSize = 14f
                gravity = Gravity.CENTER
                val h = dp(ctx, 12f); val v = dp(ctx, 7f); setPadding(h, v, h, v)
            }
        }
        // Chosen chip: accent with dark text; the others: dark panel with light text.
        fun mark(sel: Int) = chips.forEachIndexed { i, c ->
            c.background = rounded(if (i == sel) ACCENT else PANEL, dp(ctx, 16f))
            c.setTextColor(if (i == sel) DARK else TEXT)
        }
        chips.forEachIndexed { i, c ->
            c.setOnClickListener { mark(i); onPick(i) }
            row.addView(c, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = dp(ctx, 6f) })
        }
        mark(selected)
        box.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
        return box
    }

    /** Title (and an optional dim [hint] below it) with a Switch on the right. */
    fun switchRow(
        ctx: Context, title: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit,
    ): View {
        val row = hbox(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 10f), 0, 0)
        }
        val text = vbox(ctx)
        text.addView(label(ctx, title))
        if (hint != null) text.addView(label(ctx, hint, true, 12f))
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The theme's accent colours the thumb and track when on.
        val sw = Switch(ctx).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }
        row.addView(sw, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { leftMargin = dp(ctx, 8f) })
        return row
    }

    /**
     * Title with the current value beside it, and a SeekBar from 0 to [max] below. Every change
     * rewrites the value through [format] and calls [onChange].
     */
    fun seekRow(
        ctx: Context, title: String, max: Int, progress: Int,
        format: (Int) -> String, onChange: (Int) -> Unit,
    ): View {
        val box = vbox(ctx).apply { setPadding(0, dp(ctx, 10f), 0, 0) }
        val head = hbox(ctx)
        head.addView(label(ctx, title), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val value = label(ctx, "").apply { setTextColor(ACCENT) }
        head.addView(value)
        box.addView(head)
        // max goes first, so a progress above the default max of 100 is not cut.
        val bar = SeekBar(ctx).apply {
            this.max = max
            this.progress = progress
        }
        // Shows the value the bar actually holds, after it clamps progress into 0..max.
        value.text = format(bar.progress)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                value.text = format(p)
                onChange(p)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        box.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(ctx, 4f) })
        return box
    }

    /** Filled rounded rectangle; the stroke is drawn only when [strokePx] is above 0. */
    fun rounded(color: Int, radiusPx: Int, strokePx: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusPx.toFloat()
            if (strokePx > 0) setStroke(strokePx, strokeColor)
        }
}
