package com.bralato.game

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-screen controls: the default layout and the one saved by the layout editor. Positions
 * are fractions of the view (x of the width, y of the height); size is a fraction of the height.
 */
object TouchLayout {
    private const val KEY = "layout"

    /** Buttons carry SDL game-controller button numbers: A 0, B 1, X 2, Y 3, START 6, LB 9, RB 10. */
    fun defaults(): List<Control> = listOf(
        Control("ls", Kind.STICK, "", 0.14f, 0.70f, 0.34f),
        Control("dpad", Kind.DPAD, "", 0.12f, 0.30f, 0.24f),
        Control("rs", Kind.STICK, "", 0.66f, 0.74f, 0.26f, rightStick = true),
        Control("zl", Kind.BUTTON, L.t("Зелье", "Potion"), 0.40f, 0.84f, 0.16f),
        Control("menu", Kind.BUTTON, L.t("Меню", "Menu"), 0.50f, 0.09f, 0.12f, button = 6),
        Control("a", Kind.BUTTON, "A", 0.88f, 0.80f, 0.15f, button = 0),
        Control("b", Kind.BUTTON, "B", 0.95f, 0.62f, 0.15f, button = 1),
        Control("x", Kind.BUTTON, "X", 0.81f, 0.62f, 0.15f, button = 2),
        Control("y", Kind.BUTTON, "Y", 0.88f, 0.44f, 0.15f, button = 3),
        Control("lb", Kind.BUTTON, "LB", 0.24f, 0.10f, 0.13f, button = 9),
        Control("rb", Kind.BUTTON, "RB", 0.76f, 0.10f, 0.13f, button = 10),
    )

    /** Copies of the defaults with the editable fields of the saved layout, matched by id. */
    fun load(ctx: Context): MutableList<Control> {
        val out = defaults().toMutableList()
        val saved = try {
            JSONArray(prefs(ctx).getString(KEY, null) ?: return out)
        } catch (_: Exception) { return out }
        for (i in 0 until saved.length()) {
            val o = saved.optJSONObject(i) ?: continue
            val c = out.firstOrNull { it.id == o.optString("id") } ?: continue
            c.x = o.optDouble("x", c.x.toDouble()).toFloat()
            c.y = o.optDouble("y", c.y.toDouble()).toFloat()
            c.size = o.optDouble("size", c.size.toDouble()).toFloat()
            c.visible = o.optBoolean("visible", c.visible)
            c.opacity = o.optDouble("opacity", c.opacity.toDouble()).toFloat()
            c.floating = o.optBoolean("floating", c.floating)
            c.toggle = o.optBoolean("toggle", c.toggle)
        }
        return out
    }

    fun save(ctx: Context, controls: List<Control>) {
        val a = JSONArray()
        for (c in controls) a.put(JSONObject()
            .put("id", c.id).put("x", c.x.toDouble()).put("y", c.y.toDouble())
            .put("size", c.size.toDouble()).put("visible", c.visible)
            .put("opacity", c.opacity.toDouble()).put("floating", c.floating).put("toggle", c.toggle))
        prefs(ctx).edit().putString(KEY, a.toString()).commit()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("snx", Context.MODE_MULTI_PROCESS)
}
