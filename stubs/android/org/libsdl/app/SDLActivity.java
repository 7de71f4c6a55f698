/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which no registry here serves.
 * It builds the layout that holds the game's surface, as the real one does, and takes the
 * libraries and arguments from the subclass, but loads no native library and starts no engine:
 * it prints what it was given. Under Robolectric the engine is the SnxNative shadow of stubs/host.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.util.Arrays;

public class SDLActivity extends Activity {
    public static boolean mBrokenLibraries;
    protected static ViewGroup mLayout;
    protected static SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("SDL stand-in: libraries " + Arrays.toString(getLibraries())
                + ", arguments " + Arrays.toString(getArguments()));
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }
}
