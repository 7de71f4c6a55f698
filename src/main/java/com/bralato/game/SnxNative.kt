package com.bralato.game

/**
 * JNI bridge to the engine's native library, which SDLActivity loads. Every call throws
 * UnsatisfiedLinkError while that library is not loaded; the callers catch it.
 */
object SnxNative {
    /** A Windows virtual-key press (down = true) or release. */
    @JvmStatic external fun key(vk: Int, down: Boolean)

    /** The SDL game-controller button bits and the two sticks' axes (-1..1). */
    @JvmStatic external fun pad(buttons: Int, lx: Float, ly: Float, rx: Float, ry: Float)

    /** Turns the camera like a mouse move. */
    @JvmStatic external fun look(dx: Float, dy: Float)

    /** Engine state bits; bit 1: the game's menu is open. */
    @JvmStatic external fun state(): Int

    /** The display's refresh rate and the FPS cap (0 = none). */
    @JvmStatic external fun display(hz: Float, fpsCap: Int)

    /** Lets the engine exit before the process is killed. */
    @JvmStatic external fun exitNow()
}
