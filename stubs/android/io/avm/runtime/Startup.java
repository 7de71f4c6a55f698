/*
 * Stand-in for an outside runtime initialiser that LauncherActivity calls first; nothing in the
 * project reads anything it makes, so it does nothing.
 */
package io.avm.runtime;

import android.content.Context;

public class Startup {
    public static void init(Context context) {
    }
}
