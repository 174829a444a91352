/*
 * Stand-in for SDL's game surface view, not SDL's: a SurfaceView whose holder always has a
 * Surface, as a device's does. A host that gives its views no Surface (Robolectric) gets one made
 * from a SurfaceTexture, so the app's surface calls run.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    private SurfaceHolder holder;

    public SDLSurface(Context context) {
        super(context);
    }

    @Override public SurfaceHolder getHolder() {
        SurfaceHolder host = super.getHolder();
        if (host.getSurface() != null) return host;
        if (holder == null) holder = new Holder(host, new Surface(new SurfaceTexture(0)));
        return holder;
    }

    /** Hands every call to the host's holder but getSurface. */
    private static final class Holder implements SurfaceHolder {
        private final SurfaceHolder host;
        private final Surface surface;

        Holder(SurfaceHolder host, Surface surface) {
            this.host = host;
            this.surface = surface;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public void addCallback(Callback callback) { host.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { host.removeCallback(callback); }
        @Override public boolean isCreating() { return host.isCreating(); }
        @Override public void setType(int type) { host.setType(type); }
        @Override public void setFixedSize(int width, int height) { host.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { host.setSizeFromLayout(); }
        @Override public void setFormat(int format) { host.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { host.setKeepScreenOn(screenOn); }
        @Override public Canvas lockCanvas() { return host.lockCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return host.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { host.unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return host.getSurfaceFrame(); }
    }
}
