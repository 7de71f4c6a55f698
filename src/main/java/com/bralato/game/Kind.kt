/*
 * Defines three control kinds, BUTTON, STICK and DPAD, with no extra data.
 */
package com.bralato.game

enum class Kind { BUTTON, STICK, DPAD }
