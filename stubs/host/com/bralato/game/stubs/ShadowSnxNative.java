/*
 * Stand-in for the game engine behind SnxNative (a native library on a device): a Robolectric
 * shadow, registered for every Robolectric run in robolectric.properties. It keeps what the
 * launcher's game screen sends: pad buttons and axes, the keys held and pressed, the summed look,
 * the display figures and exitNow. Its game menu opens and closes on each press of the Menu
 * button (SDL START, bit 6) or of Escape (VK 27), and state() reports it in bit 1.
 */
package com.bralato.game.stubs;

import com.bralato.game.SnxNative;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SnxNative.class)
public class ShadowSnxNative {
    private static final int START = 1 << 6;
    private static final int VK_ESCAPE = 27;

    public static int buttons;
    public static float[] axes = new float[4];
    public static Set<Integer> keysHeld = new HashSet<>();
    public static List<Integer> keysPressed = new ArrayList<>();
    public static float lookX, lookY;
    public static float displayHz;
    public static int displayFpsCap = -1;
    public static boolean exited;
    private static boolean menuOpen;

    @Implementation
    protected static void key(int vk, boolean down) {
        if (!down) { keysHeld.remove(vk); return; }
        if (keysHeld.add(vk)) {
            keysPressed.add(vk);
            if (vk == VK_ESCAPE) menuOpen = !menuOpen;
        }
    }

    @Implementation
    protected static void pad(int b, float lx, float ly, float rx, float ry) {
        if ((b & ~buttons & START) != 0) menuOpen = !menuOpen;
        buttons = b;
        axes = new float[] { lx, ly, rx, ry };
    }

    @Implementation
    protected static void look(float dx, float dy) {
        lookX += dx;
        lookY += dy;
    }

    @Implementation
    protected static int state() {
        return menuOpen ? 1 : 0;
    }

    @Implementation
    protected static void display(float hz, int fpsCap) {
        displayHz = hz;
        displayFpsCap = fpsCap;
    }

    @Implementation
    protected static void exitNow() {
        exited = true;
    }

    /** Forgets everything; Robolectric keeps a shadow's statics between tests, so tests call it first. */
    public static void reset() {
        buttons = 0;
        axes = new float[4];
        keysHeld = new HashSet<>();
        keysPressed = new ArrayList<>();
        lookX = lookY = displayHz = 0f;
        displayFpsCap = -1;
        exited = menuOpen = false;
    }
}
