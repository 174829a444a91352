/*
 * Stand-in for SDL's activity, not SDL itself: only the members DxvkCheckActivity uses. onCreate
 * loads the libraries that getLibraries names, puts the game surface into the layout, shows the
 * layout, resets the engine and runs the engine's main (the stand-in engine in stubs/native) on its own thread with
 * getArguments().
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected RelativeLayout mLayout;
    protected SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[] {"SDL2"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String library : getLibraries()) System.loadLibrary(library);
        // A new activity starts a new game: the engine's state goes back to its start.
        nativeSetupJNI();
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new ViewGroup.LayoutParams(-1, -1));
        setContentView(mLayout);
        String[] arguments = getArguments();
        new Thread(() -> nativeRunMain(arguments), "SDLThread").start();
    }

    private static native void nativeSetupJNI();

    private static native int nativeRunMain(String[] arguments);
}
