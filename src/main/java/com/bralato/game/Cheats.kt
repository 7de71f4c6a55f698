/*
 * Shows a dialog of cheat entries; picking one sends its key code to the native layer as a timed
 * press and release, and closing the dialog runs the caller's callback.
 */
package com.bralato.game

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper

object Cheats {
    class Cheat(val vk: Int, val ru: String, val en: String)

    /**
     * The dialog lists entries in this order, so the item at position i sends LIST[i].vk.
     */
    val LIST = listOf(
        Cheat(98, "Сквозь стены (noclip)", "Through walls (noclip)"),
        Cheat(99, "Полёт", "Fly"),
        Cheat(100, "Обычная ходьба (выключить полёт и noclip)", "Walk normally (turn off fly and noclip)"),
        Cheat(101, "Бессмертие", "God mode"),
        Cheat(102, "+100 монет", "+100 coins"),
        Cheat(103, "Зелья", "Potions"),
        Cheat(104, "Все плакаты «Разыскивается» (бонусы)", "All wanted posters (bonuses)"),
        Cheat(105, "Интерфейс вкл/выкл", "HUD on/off"),
    )

    // Presses and then releases the key through the native layer.
    fun send(vk: Int) {
        /**
         * Press runs at 250 ms and release at 350 ms on the main looper, holding the key about 100
         * ms; an UnsatisfiedLinkError is caught and ignored.
         */
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({ try { SnxNative.key(vk, true) } catch (e: UnsatisfiedLinkError) {} }, 250)
        h.postDelayed({ try { SnxNative.key(vk, false) } catch (e: UnsatisfiedLinkError) {} }, 350)
    }

    /**
     * onDismiss fires after Close, back, or a selection, since picking a list item also dismisses
     * the dialog.
     */
    fun show(a: Activity, onDismiss: () -> Unit) {
        val names = LIST.map { L.t(it.ru, it.en) }
        AlertDialog.Builder(a)
            .setTitle(L.t("Читы", "Cheats"))
            .setItems(names.toTypedArray()) { _, i -> send(LIST[i].vk) }
            .setNegativeButton(L.t("Закрыть", "Close"), null)
            .setOnDismissListener { onDismiss() }
            .show()
    }
}
