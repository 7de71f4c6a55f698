/*
 * Picks Russian or English text by the device's default locale language, and holds fixed project
 * links and credit names.
 */
package com.bralato.game

import java.util.Locale

object L {
    const val UPSTREAM = "https://code.example/project"
    const val AUTHOR = "ExampleAuthor"
    const val DESIGNER = "@example_designer"
    const val TG_CHANNEL = "https://channel.example/news"

    private val RU_LANGS = setOf("ru", "be", "kk")

    /**
     * Read on each access, so a locale change applies to the next t() call.
     */
    val ru: Boolean get() = Locale.getDefault().language in RU_LANGS

    fun t(ru: String, en: String): String = if (this.ru) ru else en
}
