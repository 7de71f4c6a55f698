package com.bralato.game

import android.graphics.Path

/** Builds a [Path] from SVG path data using the absolute commands M, L, C and Z. */
object SvgPath {

    fun parse(d: String): Path {
        // Command letters become their own tokens, so "M5.2" reads as "M", "5.2";
        // e and E are left alone for exponents.
        val tokens = d.replace(Regex("([A-DF-Za-df-z])"), " $1 ")
            .split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val path = Path()
        var i = 0
        var cmd = ' '
        fun num(): Float = tokens.getOrNull(i++)?.toFloatOrNull()
            ?: throw IllegalArgumentException("Bad number in path data at token $i")
        while (i < tokens.size) {
            if (tokens[i][0].isLetter()) cmd = tokens[i++][0]
            when (cmd) {
                // Further pairs after M are lines.
                'M' -> { path.moveTo(num(), num()); cmd = 'L' }
                'L' -> path.lineTo(num(), num())
                'C' -> path.cubicTo(num(), num(), num(), num(), num(), num())
                // A number straight after Z has no command and fails below.
                'Z' -> { path.close(); cmd = ' ' }
                else -> throw IllegalArgumentException("Unsupported path command '$cmd'")
            }
        }
        return path
    }
}
