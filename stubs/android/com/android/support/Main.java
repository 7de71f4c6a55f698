/*
 * Stand-in for an outside initialiser that LauncherActivity calls first; nothing in the project
 * reads anything it makes, so it does nothing.
 */
package com.android.support;

import android.content.Context;

public class Main {
    public static void Start(Context context) {
    }
}
