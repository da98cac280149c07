/*
 * GL ES 2.0 surface view for the slideshow. It keeps its EGL context across pauses and switches
 * between on-demand and continuous rendering. A ready-to-draw flag is shared by all instances and
 * is cleared when the surface is destroyed.
 */
package jp.welmerex.sdk.slideshow.internal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class SpSlideshowViewGL extends GLSurfaceView {
	private static final boolean LOGGING = false;
	/**
	 * Static, so one value is shared by every instance of the view.
	 */
	private static boolean _readyToDraw;
	
	public SpSlideshowViewGL(Context context) {
		super(context);
		_initialize();
	}
	
	public SpSlideshowViewGL(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize();
	}
	
	private void _initialize () {
		setEGLContextClientVersion(2);
		// Keeps the EGL context on pause, so GL resources need not be rebuilt on resume.
		setPreserveEGLContextOnPause(true);
        // Get the surface.
        SurfaceHolder holder = getHolder();
        // Use a 32-bit RGBA surface format.
        holder.setFormat(PixelFormat.RGBA_8888);
	}
	
	public synchronized boolean readyToDraw () {
		return _readyToDraw;
	}
	
	public synchronized void setReadyToDraw (boolean readyToDraw) {
		_readyToDraw = readyToDraw;
	}
	
    @Override
    public void surfaceCreated(SurfaceHolder holder){
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
    	super.surfaceDestroyed(holder);
    	// Cleared after the superclass has torn the surface down, so callers stop drawing until it
    	// is set again.
    	_readyToDraw = false;
    }
	
	/**
	 * GLSurfaceView allows setRenderer only once, and it must come before any setRenderMode call.
	 * Rendering starts on demand only.
	 */
	public void registerRenderer (Renderer renderer) {
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Continuous mode redraws every frame; pauseRendering reverts to redrawing only on request.
	 */
	public synchronized void startRendering () {
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}
	
	public synchronized void pauseRendering () {
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
