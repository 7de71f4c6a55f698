/*
 * Holds one on-screen control's identity, placement, size and display state; copy() builds a new
 * instance with the same field values, so later edits to its mutable fields leave the source
 * untouched.
 */
package com.bralato.game

class Control(
    val id: String,
    val kind: Kind,
    val label: String,
    var x: Float,
    var y: Float,
    var size: Float,
    var visible: Boolean = true,
    var opacity: Float = 1f,
    val button: Int = -1,
    val vk: Int = 0,
    val rightStick: Boolean = false,
    var floating: Boolean = false,
    var toggle: Boolean = false,
) {
    fun copy(): Control =
        Control(id, kind, label, x, y, size, visible, opacity, button, vk, rightStick, floating, toggle)
}
