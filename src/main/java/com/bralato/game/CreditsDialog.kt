/*
 * Builds and shows a credits pop-up for the Android port. show() assembles a vertical card of
 * styled text rows, a tappable channel row and two buttons, stacks a custom-drawn badge over the
 * card's top edge, wraps everything in a scroll view and then sizes the dialog window. Colours
 * come from the private palette constants, while box() and lp() give rows a shared rounded frame
 * and a full-width layout with a bottom gap. The channel row and the green button both go through
 * openChannel; the repository link has its own span handler. Badge and TelegramIcon draw their art
 * in fixed grids scaled to their current size.
 */
package com.bralato.game

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Окно «О порте» (тёмно-зелёная палитра).
 */
object CreditsDialog {
    // palette
    private const val GREEN          = 0xFF9BCB3C.toInt()
    /**
     * Fill and stroke colours come in pairs (BOX_GREEN with BOX_GREEN_LINE, BOX_DARK with
     * BOX_DARK_LINE) that are passed together to box(); BOX_DARK_LINE also colours the divider.
     */
    private const val BOX_GREEN      = 0xFF1C2C12.toInt()
    private const val BOX_GREEN_LINE = 0xFF3D5F1F.toInt()
    private const val BOX_DARK       = 0xFF172117.toInt()
    private const val BOX_DARK_LINE  = 0xFF233022.toInt()
    private const val CARD_BG        = 0xFF111A0E.toInt()
    private const val CARD_LINE      = 0xFF34501C.toInt()
    private const val GREY           = 0xFF9AA595.toInt()
    /**
     * BTN_TEXT is also the dark ink of the badge face and of the icon's circle, so changing it
     * recolours those too.
     */
    private const val BTN_TEXT       = 0xFF0E1508.toInt()

    private fun dp(a: Activity, v: Float): Int = Ui.dp(a, v)

    /**
     * Each call builds a new Dialog and new views from scratch, with nothing kept between calls;
     * the dialog is created with act as its context.
     */
    fun show(act: Activity) {
        val dlg = Dialog(act)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(CARD_BG)
                cornerRadius = dp(act, 22f).toFloat()
                setStroke(dp(act, 1.5f), CARD_LINE)
            }
            // The large top padding keeps the title clear of the badge, which overlaps the card's
            // upper edge (see wrap below).
            setPadding(dp(act, 16f), dp(act, 36f), dp(act, 16f), dp(act, 8f))
        }

        // заголовок
        val title = TextView(act).apply {
            text = SpannableStringBuilder().apply {
                append("Shrek 2", StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(" · bralaTo Android")
                // The span start is the current length minus the suffix length, so only the suffix
                // just appended turns green; with the 7-character bold prefix and the 18-character
                // suffix it covers indices 7 to 25.
                setSpan(ForegroundColorSpan(GREEN), length - " · bralaTo Android".length, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(Color.WHITE)
            setTextSize(18f)
            gravity = Gravity.CENTER
        }
        card.addView(title, lp(dp(act, 10f)))

        // порт — в зелёной рамке
        card.addView(TextView(act).apply {
            text = SpannableStringBuilder().apply {
                append(L.t("Android-порт сделан ", "Android port by "))
                // s marks where the name starts; both spans run from s to the length after the
                // append, so they cover exactly the name.
                val s = length
                append("PortDev"); setSpan(StyleSpan(Typeface.BOLD), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(GREEN), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(Color.WHITE); setTextSize(14f); gravity = Gravity.CENTER
            background = box(act, BOX_GREEN, BOX_GREEN_LINE)
            setPadding(dp(act, 10f), dp(act, 8f), dp(act, 10f), dp(act, 8f))
        }, lp(dp(act, 8f)))

        // канал — тёмная строка; тап открывает канал
        val chanRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = box(act, BOX_DARK, BOX_DARK_LINE)
            setPadding(dp(act, 12f), dp(act, 7f), dp(act, 12f), dp(act, 7f))
            // With isClickable and the listener set on the row, the whole row is one tap target
            // rather than just its text.
            isClickable = true
            setOnClickListener { openChannel(act) }
        }
        chanRow.addView(TextView(act).apply {
            text = "📢"; setTextSize(20f)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(act, 10f) })
        val chanCol = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        chanCol.addView(TextView(act).apply {
            text = L.t("TELEGRAM-КАНАЛ", "TELEGRAM CHANNEL")
            setTextColor(GREY); setTextSize(10f); letterSpacing = 0.08f
        })
        chanCol.addView(TextView(act).apply {
            // Only the address without its scheme is shown; the row's listener, through
            // openChannel, opens the full address.
            text = "https://channel.example/ports".removePrefix("https://")
            setTextColor(GREEN); setTextSize(14f)
            setTypeface(typeface, Typeface.BOLD)
        })
        chanRow.addView(chanCol)
        card.addView(chanRow, lp(dp(act, 8f)))

        // благодарность — кликабельная ссылка на репозиторий (в зелёном)
        card.addView(TextView(act).apply {
            val repoLabel = "https://code.example/bralaTo".removePrefix("https://")
            text = SpannableStringBuilder().apply {
                append(L.t("Огромное спасибо репозиторию ",
                    "Huge thanks to the "))
                val s = length
                append(repoLabel)
                // updateDrawState replaces the default link look with bold green text and no
                // underline.
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        try {
                            // startActivity throws when no app can handle the intent; the empty
                            // catch keeps a tap on the link from crashing the game.
                            act.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://code.example/bralaTo")))
                        } catch (_: Exception) {}
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = GREEN
                        ds.isFakeBoldText = true
                        ds.isUnderlineText = false
                    }
                }, s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // This text is appended after the span is set, so it keeps the plain grey colour
                // and is not clickable.
                append(L.t(" — без него Android-порта бы не существовало.",
                    " repository — without it the Android port would not exist."))
            }
            setTextColor(GREY); setTextSize(12.5f)
            setLineSpacing(0f, 1.1f)
            // Without LinkMovementMethod the ClickableSpan would never receive taps; the
            // transparent highlight hides the tap highlight on the link.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            setPadding(dp(act, 4f), 0, dp(act, 4f), 0)
        }, lp(dp(act, 8f)))

        // благодарность за редизайн окна
        card.addView(TextView(act).apply {
            text = SpannableStringBuilder().apply {
                append(L.t("Спасибо ", "Thanks to "))
                val s = length
                append("@redesigner"); setSpan(StyleSpan(Typeface.BOLD), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(GREEN), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(L.t(" за редизайн всплывающего окна.",
                    " for the redesign of this pop-up window."))
            }
            setTextColor(GREY); setTextSize(12.5f)
            setPadding(dp(act, 4f), 0, dp(act, 4f), 0)
        }, lp(dp(act, 8f)))

        // разделитель
        card.addView(View(act).apply { setBackgroundColor(BOX_DARK_LINE) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 1f)).apply {
                bottomMargin = dp(act, 4f)
            })

        // кнопки: OK (серый) + «ОТКРЫТЬ КАНАЛ» (зелёный)
        val btnRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // END gravity pushes both buttons to the right edge of the row.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        btnRow.addView(TextView(act).apply {
            text = "OK"; setTextColor(0xFFB8C2B0.toInt()); setTextSize(13f)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(dp(act, 16f), dp(act, 8f), dp(act, 16f), dp(act, 8f))
            isClickable = true
            setOnClickListener { dlg.dismiss() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(act, 8f) })
        btnRow.addView(TextView(act).apply {
            text = L.t("ОТКРЫТЬ КАНАЛ", "OPEN CHANNEL")
            setTextColor(BTN_TEXT); setTextSize(12f)
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.03f
            gravity = Gravity.CENTER
            // иконка телеграма слева от текста
            setCompoundDrawablesRelative(TelegramIcon(dp(act, 16f)), null, null, null)
            compoundDrawablePadding = dp(act, 7f)
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFFA6D650.toInt(), 0xFF6E9E26.toInt())).apply {
                cornerRadius = dp(act, 20f).toFloat()
            }
            elevation = dp(act, 4f).toFloat()
            setPadding(dp(act, 14f), dp(act, 8f), dp(act, 16f), dp(act, 8f))
            isClickable = true
            // The channel is opened first, and the dialog is then dismissed.
            setOnClickListener { openChannel(act); dlg.dismiss() }
        })
        card.addView(btnRow, lp())

        // маскот Шрека поверх верхней кромки окна
        val wrap = FrameLayout(act).apply { clipChildren = false; clipToPadding = false }
        wrap.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(act, 28f) })
        wrap.addView(Badge(act), FrameLayout.LayoutParams(dp(act, 62f), dp(act, 62f),
            Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // обёртка-скролл
        val root = ScrollView(act).apply {
            // Padding with clipToPadding off lets content draw into the padded margin instead of
            // being cut at it.
            isFillViewport = true; isVerticalScrollBarEnabled = false
            setPadding(dp(act, 6f), dp(act, 6f), dp(act, 6f), dp(act, 6f))
            clipToPadding = false
            addView(wrap)
        }
        dlg.setContentView(root)
        dlg.window?.apply {
            // The window background is transparent, so only the card's rounded shape and stroke
            // are visible over the dim.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 90% of the screen width, capped at dp(act, 340f). For example, a
            // 1080-px-wide screen gives 972, which is used unless the cap is smaller.
            val w = minOf((act.resources.displayMetrics.widthPixels * 0.90f).toInt(), dp(act, 340f))
            setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.75f)
        }
        dlg.show()
    }

    private fun openChannel(act: Activity) {
        // As with the repository link, a missing handler is caught so the tap does nothing instead
        // of crashing.
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/ports"))) }
        catch (_: Exception) {}
    }

    // ---- вёрстка ----

    private fun lp(bottom: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = bottom }

    private fun box(a: Activity, fill: Int, line: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = Ui.dp(a, 16f).toFloat()
        setStroke(Ui.dp(a, 1.2f), line)
    }

    /** Значок с маскотом Шрека на зелёной градиентной плашке с подсветкой. */
    private class Badge(act: Activity) : View(act) {
        /**
         * d turns the fixed sizes in onDraw (inset, radius, shadow) into pixels for this screen.
         */
        private val d = act.resources.displayMetrics.density
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rr = RectF()
        /**
         * Shadow layers on shapes are not drawn by hardware acceleration on older API levels; a
         * software layer makes the glow render.
         */
        init { setLayerType(LAYER_TYPE_SOFTWARE, null) }
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val inset = 6f * d
            rr.set(inset, inset, w - inset, h - inset)
            val rad = 15f * d
            // тёмная подложка с подсветкой
            p.shader = null; p.style = Paint.Style.FILL; p.color = 0xFF0B1007.toInt()
            p.setShadowLayer(6f * d, 0f, 0f, 0x998DC63F.toInt())
            // The shadow is cleared right away, so the gradient and the face drawn next get no
            // glow.
            c.drawRoundRect(rr, rad, rad, p); p.clearShadowLayer()
            // зелёный градиент внутри
            rr.inset(2.5f * d, 2.5f * d)
            p.shader = LinearGradient(rr.left, rr.top, rr.right, rr.bottom,
                0xFFA6D650.toInt(), 0xFF5E8A22.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rr, rad - 2.5f * d, rad - 2.5f * d, p); p.shader = null
            // маскот — лицо Шрека в сетке 100×100
            val s = rr.width() * 0.0058f
            c.save()
            c.translate(rr.centerX() - 50f * s, rr.centerY() - 46f * s)
            c.scale(s, s)
            // The ears are drawn first, so the face circle paints over any part of them that falls
            // inside it.
            ShrekIcons.drawEars(c, 52f, BTN_TEXT, BTN_TEXT, BTN_TEXT)
            p.color = BTN_TEXT; c.drawCircle(50f, 50f, 40f, p)
            p.color = 0xFF86BC38.toInt()
            c.drawCircle(38f, 48f, 6f, p); c.drawCircle(62f, 48f, 6f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 5.5f; p.strokeCap = Paint.Cap.ROUND
            // Angles run clockwise from the 3 o'clock position, so a 140° sweep starting at 20°
            // traces the lower part of the oval as a smile.
            c.drawArc(RectF(33f, 52f, 67f, 74f), 20f, 140f, false, p)
            c.restore()
        }
    }

    /** Телеграм-самолётик на тёмном круге — значок для кнопки канала.
     *  Сам масштабируется под bounds; path из SvgPath. */
    private class TelegramIcon(private val size: Int) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // путь самолётика в сетке 24×24
        private val plane = SvgPath.parse(
            "M5.2 11.6 L17.6 6.8 C18.2 6.6 18.7 7 18.5 7.8 L16.4 17.6 " +
            "C16.2 18.3 15.8 18.5 15.2 18.1 L12 15.8 L10.5 17.3 " +
            "C10.3 17.5 10.1 17.6 9.8 17.6 L10 14.3 L16 8.9 " +
            "C16.3 8.6 15.9 8.5 15.5 8.7 L8.1 13.4 L4.9 12.4 " +
            "C4.2 12.2 4.2 11.8 5.2 11.6 Z")
        init { setBounds(0, 0, size, size) }
        override fun draw(canvas: Canvas) {
            val b = bounds
            // Only the width sets the scale. For example, 48-px bounds give sx = 2, so the 12-unit
            // circle fills them with a radius of 24 px.
            val sx = b.width() / 24f
            canvas.save()
            canvas.translate(b.left.toFloat(), b.top.toFloat())
            canvas.scale(sx, sx)
            // тёмный круг
            p.color = BTN_TEXT
            canvas.drawCircle(12f, 12f, 12f, p)
            // самолётик
            p.color = 0xFF94C843.toInt()
            canvas.drawPath(plane, p)
            canvas.restore()
        }
        /**
         * Alpha and colour filter go to the one shared paint, so they affect both the circle and
         * the plane.
         */
        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth(): Int = size
        override fun getIntrinsicHeight(): Int = size
    }
}
