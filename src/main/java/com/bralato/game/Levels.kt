/*
 * Reads the .unr files in the game's Maps folder, sorts them into titled groups and shows them as
 * a scrollable pick list in a dialog. maps supplies the raw file names, and groups orders and
 * splits them. show builds one clickable row per name and passes the chosen file name to the
 * caller's onPick. Each name lands in exactly one group, checked in the order story, bonus, books,
 * other.
 */
package com.bralato.game

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale

// Вытаскивает список уровней из Maps/*.unr.
object Levels {
    fun maps(gameDir: String): List<String> {
        // A missing Maps folder or a null from listFiles gives an empty list, not an error.
        val mapsDir = GameFolder.child(File(gameDir), "Maps") ?: return emptyList()
        return mapsDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".unr", true) }
            ?.map { it.name }
            ?: emptyList()
    }

    // Номер в начале имени (N_...); без номера — Int.MAX_VALUE.
    private fun num(name: String): Int =
        Regex("^(\\d+)_").find(name)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE

    class Group(val title: String, val maps: List<String>)

    // Делит уровни на группы: сюжет (с номером в имени), бонусные уровни, книги
    // и остальные карты; пустые группы отбрасываются.
    fun groups(maps: List<String>): List<Group> {
        /**
         * Story maps sort by their number, then by name ignoring case, so 2_Castle.unr comes
         * before 10_Tower.unr. A numbered name such as 2_Bonus.unr stays in story because this
         * filter runs first. A prefix too big for Int fails toIntOrNull, counts as unnumbered and
         * drops to the later groups.
         */
        val story = maps.filter { num(it) != Int.MAX_VALUE }.sortedWith(compareBy({ num(it) }, { it.lowercase(Locale.ROOT) }))
        /**
         * Each later group takes only names the earlier ones left, so no name appears twice.
         */
        val left = maps - story.toSet()
        val bonus = left.filter { isBonus(it) }.sortedBy { it.lowercase(Locale.ROOT) }
        val left2 = left - bonus.toSet()
        val books = left2.filter { it.startsWith("Book", true) }.sortedBy { it.lowercase(Locale.ROOT) }
        val other = (left2 - books.toSet()).sortedBy { it.lowercase(Locale.ROOT) }
        return listOf(
            Group(L.t("Сюжет", "Story"), story),
            Group(L.t("Бонусные уровни", "Bonus levels"), bonus),
            Group(L.t("Книги", "Books"), books),
            Group(L.t("Другие карты", "Other maps"), other),
        ).filter { it.maps.isNotEmpty() }
    }

    // Бонусный уровень: «bonus» в имени или имя начинается с Beanstalk.
    fun isBonus(map: String): Boolean =
        map.contains("bonus", true) || map.startsWith("Beanstalk", true)

    /**
     * Drops the last extension and turns underscores into spaces, so 3_Dark_Woods.unr shows as "3
     * Dark Woods".
     */
    fun title(map: String): String = map.substringBeforeLast('.').replace('_', ' ')

    // Диалог выбора уровня, сгруппированный по назначению; вызывает onPick(имя.unr).
    fun show(a: Activity, gameDir: String, onPick: (String) -> Unit) {
        val all = maps(gameDir)
        // With no maps, a plain message dialog is shown instead of the picker, and onPick is never
        // called.
        if (all.isEmpty()) {
            AlertDialog.Builder(a).setMessage(L.t(
                "В папке игры нет карт (Maps/*.unr).",
                "The game folder has no maps (Maps/*.unr).")).setPositiveButton("OK", null).show()
            return
        }
        val v = Ui.vbox(a, 16)
        v.addView(Ui.label(a, L.t(
            "Уровень запускается напрямую, минуя сюжет: инвентарь и прогресс — как с нуля. Не сохраняйтесь поверх нужного слота.",
            "The level starts directly, skipping the story: inventory and progress start from scratch. Don't save over a slot you need."), true, 12f))
        // The bonus-level note is added only when at least one map matches isBonus.
        if (all.any { isBonus(it) }) v.addView(Ui.label(a, L.t(
            "Бонусные уровни (ферма Джека): вступление рассказчика, затем мини-игра с монетами на время. Когда время выйдет или герой упадёт, игра загрузит слот, последним выбранный в меню игры (собранные монеты добавятся к нему, как после плаката); если сохранений нет — выход через меню паузы.",
            "Bonus levels (Jack's farm): the narrator's intro, then the timed coin mini-game. When time runs out or the hero falls, the game loads the save slot last chosen in the game menu (the coins you collected are added to it, as after a wanted poster); with no saves, leave through the pause menu."), true, 12f).apply {
            setPadding(0, Ui.dp(a, 6f), 0, 0)
        })
        // Declared before the rows so their click listeners can close the dialog. It is assigned
        // only at the end, and the listeners read it only when a row is tapped.
        var dialog: AlertDialog? = null
        fun addMap(map: String) {
            val tv = TextView(a).apply {
                text = title(map)
                textSize = 15f
                setTextColor(0xFFEFF5E6.toInt())
                gravity = Gravity.CENTER_VERTICAL
                val p = Ui.dp(a, 10f); setPadding(p, p, p, p)
                background = Ui.rounded(0xFF2B3720.toInt(), Ui.dp(a, 10f))
                isFocusable = true
                setOnClickListener {
                    dialog?.dismiss()
                    onPick(map)
                }
            }
            val glp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            glp.bottomMargin = Ui.dp(a, 6f)
            v.addView(tv, glp)
        }
        // Groups appear in the fixed order groups returns, each under its title, with empty groups
        // already dropped.
        for (group in groups(all)) {
            v.addView(Ui.title(a, group.title, 16f).apply {
                setPadding(0, Ui.dp(a, 12f), 0, Ui.dp(a, 4f))
            })
            group.maps.forEach { addMap(it) }
        }
        dialog = AlertDialog.Builder(a)
            .setTitle(L.t("Выбор уровня", "Level select"))
            .setView(ScrollView(a).apply { addView(v) })
            .setNegativeButton(L.t("Отмена", "Cancel"), null)
            .show()
    }
}
