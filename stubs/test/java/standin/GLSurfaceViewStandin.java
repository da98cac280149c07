/*
 * Host stand-in: the device's OpenGL surface. Robolectric has no GL thread or surface, so this
 * shadow of GLSurfaceView drives the renderer on the main looper instead. As on a device, the
 * surface is created and sized each time the view with its renderer is attached to a window, then
 * a frame is drawn; it is destroyed when the view is detached, and frames and queued events not yet
 * run stop with it. Queued events run on the looper, and frames are drawn every 33 ms while the
 * render mode is continuous (once per requestRender otherwise). The GL it hands over answers only
 * the queries renderers make (a 2048 maximum texture size) and draws nothing.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandin extends ShadowGLSurfaceView {

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGetIntegerv")) {
                    ((int[]) args[1])[(int) args[2]] = 2048;
                }
                return null;
            });

    @RealObject
    private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            renderer.onDrawFrame(GL);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                handler.postDelayed(this, 33);
            }
        }
    };

    private boolean surface;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                createSurface();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                surface = false;
                handler.removeCallbacksAndMessages(null);
            }
        });
        if (view.isAttachedToWindow()) {
            createSurface();
        }
    }

    private void createSurface() {
        handler.post(() -> {
            surface = true;
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            requestRender();
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        requestRender();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (surface) {
            handler.removeCallbacks(frame);
            handler.post(frame);
        }
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        handler.post(event);
    }
}
