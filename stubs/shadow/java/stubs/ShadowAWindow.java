/*
 * Stand-in help for libVLC's AWindow (org.videolan.libvlc, real and run with its natives as
 * no-ops): Robolectric's SurfaceHolder has no Surface, and AWindow refuses a null one, so the
 * video surface is handed a Surface over a SurfaceTexture instead.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.videolan.libvlc.AWindow;

@Implements(AWindow.class)
public class ShadowAWindow {
    @RealObject
    private AWindow realWindow;

    @Implementation
    protected void setVideoSurface(Surface surface, SurfaceHolder holder) {
        reflector(AWindowReflector.class, realWindow)
                .setVideoSurface(surface != null ? surface : new Surface(new SurfaceTexture(0)), holder);
    }

    @ForType(AWindow.class)
    interface AWindowReflector {
        @Direct
        void setVideoSurface(Surface surface, SurfaceHolder holder);
    }
}
