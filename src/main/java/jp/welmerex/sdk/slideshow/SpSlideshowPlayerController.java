/*
 * Runs a native slideshow engine on a GL surface view and exposes load, playback, seek and
 * per-slide property calls through one process-wide instance. Engine work goes through _addQueue.
 * When the view is ready to draw, runnables go to the GL thread with queueEvent. Otherwise they
 * wait in _pendingJobs until the renderer's onSurfaceChanged runs them. Playback state is kept in
 * static fields, and each change is announced with broadcasts limited to the app's own package,
 * while a registered receiver turns incoming buffering broadcasts into load-state, pause and
 * finish events. initialize must run first, because it creates the view, the context reference and
 * the receiver that every other path uses.
 */
package jp.welmerex.sdk.slideshow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideLoadState;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlidePlaybackFinishReason;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlidePlaybackState;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideRepeatMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSourceType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSubEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideTransitionType;
import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants;
import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants.SpBufferingFinishReason;
import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants.SpBufferingLoadState;
import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants.SpBufferingState;
import jp.welmerex.sdk.slideshow.internal.SpPhotoCacher;
import jp.welmerex.sdk.slideshow.internal.SpPhotoProgressiveDownloader;
import jp.welmerex.sdk.slideshow.internal.SpSlideshowAppLifecycle;
import jp.welmerex.sdk.slideshow.internal.SpSlideshowAppLifecycleListener;
import jp.welmerex.sdk.slideshow.internal.SpSlideshowEngine;
import jp.welmerex.sdk.slideshow.internal.SpSlideshowViewGL;

public final class SpSlideshowPlayerController
implements SpSlideshowPlaybackInterface, SpSlideshowPlayerControllerInterface
{
	private static final boolean LOGGING = false;

	/**
	 * Weak reference to the application context. Each broadcast helper reads it and sends nothing
	 * once it is cleared, and _getDownloader and _getLocalCacher pass its value to the engine.
	 */
	private static WeakReference<Context> _contextRef;
	/**
	 * Set only at the very end of initialize, so a second call returns at once without creating
	 * another view or registering the receiver again.
	 */
	private static boolean _initialized;
	/**
	 * Becomes true when a Playable load state arrives. prepareToPlay broadcasts readiness only
	 * when there is no downloader or this flag is true. It is cleared on unload and whenever the
	 * network buffering order is rebuilt.
	 */
	private static boolean _networkImageAvailable;
	/**
	 * A value of -1 means the default is used: 18 MiB for the downloader's heap and 10 MiB for the
	 * local cacher's heap. The same value is used for both.
	 */
	private static long _preferredHeapBufferSizeByte = -1;
	/**
	 * A value of -1 gives the downloader a storage budget of Long.MAX_VALUE. The local cacher is
	 * always created with 0 storage, whatever this holds.
	 */
	private static long _preferredStorageBufferSizeByte = -1;
	private static SpSlideshowViewGL _view;
	/**
	 * The first Stalled notice is swallowed and sets this flag. Later stalls pause playback and
	 * are broadcast. It is reset on unload and each time the buffering order is rebuilt.
	 */
	private static boolean _bufferingStalledBrefore;
	/**
	 * Records whether playback was running when beginUpdateParams was called, so that
	 * endUpdateParams can resume it.
	 */
	private static final AtomicBoolean _wasPlaying = new AtomicBoolean(false);
	/**
	 * Volatile because it is written both on the caller's thread (play, pause, stop) and on the GL
	 * thread (the unload runnable), and read from both.
	 */
	private static volatile SpSlidePlaybackState _playbackState = SpSlidePlaybackState.SpSlidePlaybackStateStopped;
	/**
	 * Entries are removed from the front and run in insertion order on the GL thread. The
	 * copy-on-write list lets callers append while that thread removes.
	 */
	private static List<Runnable> _pendingJobs = new CopyOnWriteArrayList<Runnable>();// jobs queued before the view is ready to draw
	/**
	 * Time of the last frame or reset, in elapsedRealtime milliseconds. The renderer turns the gap
	 * into a per-frame time step, so play, _addQueue, surface changes and foregrounding reset it
	 * to keep an idle gap from becoming one large jump.
	 */
	private static long _lastTimestamp;
	/**
	 * Time of the last accepted seek. Any seek within 100 ms of it is dropped.
	 */
	private static long _lastTimeSeek;

	private static final SpSlideshowPlayerController INSTANCE = new SpSlideshowPlayerController();
	/**
	 * Set when a slide-mode change is queued. The next endUpdateParams then calls prepareToPlay
	 * instead of play. The flag stays set until that call.
	 */
	private static final AtomicBoolean _updateNeedsPreparing = new AtomicBoolean(false);

	/**
	 * Set while a slide-mode runnable rebuilds the buffering order. The receiver drops every
	 * broadcast it gets while the flag is set.
	 */
	private static final AtomicBoolean _ignoreCallbacks = new AtomicBoolean(false);
	/**
	 * True from beginUpdateParams until the queued engine end has run on the GL thread. A play()
	 * call during this window is only recorded, not carried out.
	 */
	private static final AtomicBoolean _isUpdating = new AtomicBoolean(false);
	/**
	 * Records a play() request made during an update, so that endUpdateParams starts playback
	 * afterwards.
	 */
	private static final AtomicBoolean _pendingPlaybackRequest = new AtomicBoolean(false);
	/**
	 * Set by stop. The next onDrawFrame consumes it and renders with a time step of 0.
	 */
	private static final AtomicBoolean _requestOneshotRender = new AtomicBoolean(false);

	/**
	 * The mode last applied or stored. loadSlideItems reapplies any mode other than Sequential to
	 * newly loaded items.
	 */
	private SpSlideMode _slideMode = SpSlideMode.SpSlideModeSequential;

	private SpSlideshowPlayerController() {
	}

	public static SpSlideshowPlayerController getInstance(){
		return INSTANCE;
	}

	/* readResolve keeps the singleton */
	private Object readResolve() throws ObjectStreamException{
		return INSTANCE;
	}

	/* initialize */
	public SpSlideshowPlayerController initialize(Application app)
    {
		// Only the first call does any setup. Later calls just return the same instance.
		if (!_initialized)
		{
			// The controller always starts out Stopped.
			_playbackState = SpSlidePlaybackState.SpSlidePlaybackStateStopped;
			// The application context outlives activities, and it is what the weak reference, the
			// engine and receiver registration all use.
			Context context = app.getApplicationContext();
			// config context
			_contextRef = new WeakReference<Context>(context);

			// The engine is set up before the renderer is registered, because the renderer's
			// callbacks call straight into it.
			SpSlideshowEngine.init();
			SpSlideshowEngine.setContext(context);

			// Config _view
			_view = new SpSlideshowViewGL(app) {
				// Ties GL resume and pause to window attachment. On detach, playback is paused
				// first (which broadcasts the change), then the GL view, and readyToDraw is
				// cleared so later _addQueue calls wait in _pendingJobs until the surface changes
				// again.
				@Override
				protected void onAttachedToWindow() {
					super.onAttachedToWindow();
					// called when specified VIEW is attached to its root view
					onResume();
				}
				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					// called when specified VIEW is detached from its root view
					SpSlideshowPlayerController.this.pause();
					onPause();
					setReadyToDraw(false);
				}
			};
			// The renderer's onSurfaceCreated and onSurfaceChanged set readyToDraw back to true,
			// and onSurfaceChanged also drains the pending queue.
			_view.registerRenderer(new SpSlideshowRenderer());

			// follow app foreground/background changes
			SpSlideshowAppLifecycle.getInstance().addListener(this._appLifecycleListener);
			SpSlideshowAppLifecycle.getInstance().registerAplication(app);

			// config _lastTimeSeek
			_lastTimeSeek = SystemClock.elapsedRealtime();

			// intentFilter configuration
			IntentFilter filter = new IntentFilter();
			{
				filter.addAction("spbsdcb");
				filter.addAction("spblsdcb");
				filter.addAction("spbdfb");
				filter.addAction("spsecb");
			}
			// On API 33 and later, the receiver is registered with RECEIVER_NOT_EXPORTED, so
			// broadcasts from other apps do not reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(this._receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this._receiver, filter);
			}

			// repeat mode handling
			setRepeatMode(SpSlideRepeatMode.SpSlideRepeatModeOne);
			
			// set initialized identifier
			_initialized = true;
		}
		return this;
	}

	@Override
	protected void finalize() throws Throwable
    {
		// super.finalize runs inside try so that _release still runs if it throws.
		try {
			super.finalize();
		}
		finally{
			_release();
		}
	}
	private void _release()
	{
		// Detaches the lifecycle listener and then releases the native engine.
		SpSlideshowAppLifecycle.getInstance().removeListener(this._appLifecycleListener);
		SpSlideshowEngine.release();
	}

	/* simple getters */
	@Override
	public GLSurfaceView getView(){
		// Returns null until initialize has run.
		return SpSlideshowPlayerController._view;
	}
	@Override
	public SpSlidePlaybackState getPlaybackState() {
		return SpSlideshowPlayerController._playbackState;
	}
	@Override
	public SpSlideLoadState getLoadState() {
		// Only the network downloader's state is reported. With no downloader (only local items,
		// or nothing loaded) the result is Unknown, and setCurrentPlaybackTime treats Unknown as
		// seekable.
		SpPhotoProgressiveDownloader downloader = SpSlideshowEngine.getDownloader();
		if (downloader != null)
		{
			SpPhotoBufferingConstants.SpBufferingLoadState loadState = downloader.getLoadState();

			switch (loadState) {
				case SpBufferingLoadStateUnknown:
					return SpSlideLoadState.SpSlideLoadStateUnknown;
				case SpBufferingLoadStatePlayable:
					return SpSlideLoadState.SpSlideLoadStatePlayable;
				case SpBufferingLoadStateStalled:
					return SpSlideLoadState.SpSlideLoadStateStalled;
				default:
					return SpSlideLoadState.SpSlideLoadStateUnknown;
			}

		}
		return SpSlideLoadState.SpSlideLoadStateUnknown;
	}

	/* setters and getters */
	@Override
	public void setRepeatMode(SpSlideRepeatMode repeatMode){
		// The engine receives the enum ordinal, and getRepeatMode maps 0 back to None and 1 back
		// to One. The enum order must therefore stay in step with the engine's integers.
		SpSlideshowEngine.setRepeatMode(repeatMode.ordinal());
	}

	@Override
	public SpSlideRepeatMode getRepeatMode(){
		// Any integer other than 0 or 1 is reported as None.
		switch(SpSlideshowEngine.getRepeatMode())
		{
			case 0:
				return SpSlideRepeatMode.SpSlideRepeatModeNone;
			case 1:
				return SpSlideRepeatMode.SpSlideRepeatModeOne;
			default:
				return SpSlideRepeatMode.SpSlideRepeatModeNone;
		}
	}
	@Override
	public void setSlideMode(SpSlideshowPlayerConstants.SpSlideMode spSlideMode) {
		// Sequential and Shuffle need no option bundle, so they are applied with null. Date,
		// Geotag and any other mode are only stored here, and reach the engine only when
		// loadSlideItems restores them with fixed parameters.
		if(spSlideMode==SpSlideMode.SpSlideModeSequential||spSlideMode==SpSlideMode.SpSlideModeSuffle)
		{
			setSlideMode(spSlideMode,null);// Bundle param NULL
		}
		else{// modes that need options are only stored here
			_slideMode=spSlideMode;
		}
	}
	@Override
	public SpSlideshowPlayerConstants.SpSlideMode getSlideMode() {
		return this._slideMode;
	}

	/* finish buffering */
	private void _finishBuffering()
	{
		SpSlideshowEngine.destroyDownloaderNow();
	}
	private static SpPhotoProgressiveDownloader _getDownloader()
    {
		SpPhotoProgressiveDownloader downloader;
		downloader = SpSlideshowEngine.getDownloader();
		if (downloader == null)
		{
			// 1024 * 1024 * 18 = 18,874,368 bytes of heap when no preference is set.
			long heapBufferSize = (_preferredHeapBufferSizeByte == -1) ? (1024 * 1024 * 18) : _preferredHeapBufferSizeByte;
			long storageBufferSize = (_preferredStorageBufferSizeByte == -1) ? 0x7FFFFFFFFFFFFFFFl : _preferredStorageBufferSizeByte;
			// Must run after initialize, because _contextRef is dereferenced here without a null
			// check.
			downloader = SpSlideshowEngine.createDownloader(_contextRef.get(),heapBufferSize, storageBufferSize);
		}
		return downloader;
	}
	private static SpPhotoCacher _getLocalCacher(){
		// Same reuse rule as the downloader: an existing cacher keeps the sizes it was created
		// with.
		SpPhotoCacher localCacher;
		localCacher = SpSlideshowEngine.getLocalCacher();
		if (localCacher == null) {
			// 1024 * 1024 * 10 = 10,485,760 bytes by default, with a storage budget of 0.
			long heapBufferSize = (_preferredHeapBufferSizeByte == -1) ? (1024 * 1024 * 10) : _preferredHeapBufferSizeByte;
			localCacher = SpSlideshowEngine.createLocalCacher(_contextRef.get(), heapBufferSize,0);
		}
		return localCacher;
	}

	/* slide operation: load slide items */
	@Override
	public boolean loadSlideItems(List<SpSlideshowItem> items)
    {
		// A null list throws a NullPointerException here. An empty list returns false before
		// anything is queued.
		int itemCount = items.size();
		if (itemCount == 0)
		{
			return false;
		}
		else if (1000 < itemCount)
		{// at most 1000 items are loaded
			itemCount = 1000;
			System.err.println("*** ERROR *** loadSlideItems: You are loading too many items! See:SpSlideMaximumSlideItemCount. Limit the load count to SpSlideMaximumSlideItemCount");
		}
		// The unload is queued before the load runnable, and both go through the same ordered
		// queue, so teardown always runs first.
		if (SpSlideshowEngine.isPreparedToPlay()) {
			unloadSlideItems();
		}

		// Prepare JNI objects
		ByteBuffer imageSrcs;
		ByteBuffer lens;
		ByteBuffer contentModes;
		ByteBuffer transitionTypes;
		ByteBuffer effectTypes;
		ByteBuffer subEffectTypes;
		ByteBuffer durations;
		ByteBuffer transitionDurations;
		ByteBuffer sourceTypes;
		ByteBuffer creationDates;
		ByteBuffer modificationDates;
		ByteBuffer geoLats;
		ByteBuffer geoLons;
		int i=0;

		// Determine total length to store the path
		int totalImagePathStringCount=0;
		for (SpSlideshowItem item : items) {
			//check the INDEX <1000
			if (1000 <= i){
				break;
			}
			try {
				totalImagePathStringCount += item.getImagePath().getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			i++;
		}

		// allocate direct buffers in native byte order
		imageSrcs = ByteBuffer.allocateDirect(totalImagePathStringCount);
		imageSrcs.order(ByteOrder.nativeOrder());

		// Each int field takes 4 bytes per item and each double field 8. The buffers are direct
		// and in native byte order so the engine can read them as they are.
		lens = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		lens.order(ByteOrder.nativeOrder());

		contentModes = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		contentModes.order(ByteOrder.nativeOrder());

		transitionTypes = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		transitionTypes.order(ByteOrder.nativeOrder());

		effectTypes = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		effectTypes.order(ByteOrder.nativeOrder());

		subEffectTypes = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		subEffectTypes.order(ByteOrder.nativeOrder());

		durations = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		durations.order(ByteOrder.nativeOrder());

		transitionDurations = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		transitionDurations.order(ByteOrder.nativeOrder());

		sourceTypes = ByteBuffer.allocateDirect(itemCount * 4);// <i32>
		sourceTypes.order(ByteOrder.nativeOrder());

		creationDates = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		creationDates.order(ByteOrder.nativeOrder());

		modificationDates = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		modificationDates.order(ByteOrder.nativeOrder());

		geoLats = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		geoLats.order(ByteOrder.nativeOrder());

		geoLons = ByteBuffer.allocateDirect(itemCount * 8);// <fp64>
		geoLons.order(ByteOrder.nativeOrder());

		// These typed views share memory with the direct byte buffers, so their puts write
		// straight into what the engine reads.
		IntBuffer lensIntBuffer = lens.asIntBuffer();
		IntBuffer contentModesIntBuffer = contentModes.asIntBuffer();
		IntBuffer transitionTypesIntBuffer = transitionTypes.asIntBuffer();
		IntBuffer effectTypesIntBuffer = effectTypes.asIntBuffer();
		IntBuffer subEffectTypesIntBuffer = subEffectTypes.asIntBuffer();
		DoubleBuffer durationsDoubleBuffer = durations.asDoubleBuffer();
		DoubleBuffer transitionDurationsDoubleBuffer = transitionDurations.asDoubleBuffer();
		IntBuffer sourceTypesIntBuffer = sourceTypes.asIntBuffer();
		DoubleBuffer creationDatesDoubleBuffer = creationDates.asDoubleBuffer();
		DoubleBuffer modificationDatesDoubleBuffer = modificationDates.asDoubleBuffer();
		DoubleBuffer geoLatsDoubleBuffer = geoLats.asDoubleBuffer();
		DoubleBuffer geoLonsDoubleBuffer = geoLons.asDoubleBuffer();

		// rewind buffers
		imageSrcs.position(0);
		lensIntBuffer.position(0);
		contentModesIntBuffer.position(0);
		transitionTypesIntBuffer.position(0);
		effectTypesIntBuffer.position(0);
		subEffectTypesIntBuffer.position(0);
		durationsDoubleBuffer.position(0);
		transitionDurationsDoubleBuffer.position(0);
		sourceTypesIntBuffer.position(0);
		creationDatesDoubleBuffer.position(0);
		modificationDatesDoubleBuffer.position(0);
		geoLatsDoubleBuffer.position(0);
		geoLonsDoubleBuffer.position(0);

		// fill the buffers and hand them to the engine on the GL thread
		{
			final int finalItemCount = itemCount;
			// The fill, the buffering start and the engine update all run later, either on the GL
			// thread or from onSurfaceChanged, and never on the caller's thread.
			this._addQueue(new Runnable() {
				@Override
				public void run()
                {
					List<String> networkImageList = new CopyOnWriteArrayList<String>();
					List<String> localImageList = new CopyOnWriteArrayList<String>();
					String imagePath;

					int networkImageIndex=0;
					int localImageIndex=0;
					int imageIndex=0;
					for (SpSlideshowItem item : items) {
						//check the INDEX <1000
						if (1000 <= imageIndex){
							break;
						}

						imagePath = item.getImagePath();

						byte[] imagePathBytes=null;
						try {
							imagePathBytes = imagePath.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						SpSlideSourceType type = item.getSourceType();
						// Each item index is mapped to its position within its own source's list.
						// For items [network, local, network], the network map gets {0:0, 2:1} and
						// the local map gets {1:0}.
						if (type == SpSlideSourceType.SpSlideSourceTypeNetwork) {
							// map item index to network content index
							SpSlideshowEngine.getNetworkContentIndexes().put(imageIndex,networkImageIndex);
							networkImageList.add(imagePath);
							networkImageIndex++;
						} else {
							SpSlideshowEngine.getLocalContentIndexes().put(imageIndex,localImageIndex);
							localImageList.add(imagePath);
							localImageIndex++;
						}

						double duration = item.getDuration();
						double transitionDuration = item.getTransitionDuration();

						// Durations below 0.2 s are raised to 0.2, transitions below 0.1 s are
						// raised to 0.1, and a transition must be shorter than its slide. For
						// example, a 0.5 s slide with a 0.8 s transition ends up with a 0.499 s
						// transition.
						if (duration < 0.2f) {
							// show ERROR message
							System.err.println("*** ERROR *** Duration is too short! Item index: " + imageIndex);
							duration = 0.2f;
						}
						if (transitionDuration < 0.1f) {
							// show ERROR message
							System.err.println("*** ERROR *** Transition Duration is too short! Item index: " + imageIndex);
							transitionDuration = 0.1f;
						}
						if (duration <= transitionDuration) {
							// show ERROR message
							System.err.println("*** ERROR *** Transition Duration should be less than Duration Item index: " + imageIndex);
							transitionDuration = duration - 0.001f;
						}

						// add item values to JNI buffers
						imageSrcs.put(imagePathBytes);
						lensIntBuffer.put(imagePathBytes.length);
						contentModesIntBuffer.put(item.getScalingMode().ordinal());
						transitionTypesIntBuffer.put(item.getTransitionType()
								.ordinal());
						effectTypesIntBuffer.put(item.getEffectType().ordinal());
						subEffectTypesIntBuffer.put(item.getSubEffectType().ordinal());
						durationsDoubleBuffer.put(duration);
						transitionDurationsDoubleBuffer.put(transitionDuration);
						sourceTypesIntBuffer.put(type.ordinal());
						creationDatesDoubleBuffer.put(item.getCreationDate());
						modificationDatesDoubleBuffer.put(item.getModificationDate());
						geoLatsDoubleBuffer.put(item.getGeotagLatitude());
						geoLonsDoubleBuffer.put(item.getGeotagLongitude());
						imageIndex++;
					}

					// rewind buffers
					imageSrcs.position(0);
					lensIntBuffer.rewind();
					contentModesIntBuffer.rewind();
					transitionTypesIntBuffer.rewind();
					effectTypesIntBuffer.rewind();
					subEffectTypesIntBuffer.rewind();
					durationsDoubleBuffer.rewind();
					transitionDurationsDoubleBuffer.rewind();
					sourceTypesIntBuffer.rewind();
					creationDatesDoubleBuffer.rewind();
					modificationDatesDoubleBuffer.rewind();
					geoLatsDoubleBuffer.rewind();
					geoLonsDoubleBuffer.rewind();

					// A downloader or cacher is created only when its list has entries. Paths are
					// passed in list order, so each content index matches the maps filled above.
					if (networkImageList.size() != 0)
					{
						SpPhotoProgressiveDownloader downloader = _getDownloader();

						downloader.loadContentes(networkImageList);
					}
					if (localImageList.size() != 0)
					{
						SpPhotoCacher glfb_cacher = _getLocalCacher();

						glfb_cacher.loadContentes(localImageList);
					}

					// The mode restoration runs between beginUpdateImages and endUpdateImages, so
					// the new items are reordered before the update is closed.
					SpSlideshowEngine.beginUpdateImages();
					SpSlideshowEngine.addImages(
							imageSrcs,
							lensIntBuffer,
							finalItemCount,
							contentModesIntBuffer,
							transitionTypesIntBuffer,
							effectTypesIntBuffer,
							subEffectTypesIntBuffer,
							durationsDoubleBuffer,
							transitionDurationsDoubleBuffer,
							sourceTypesIntBuffer,
							creationDatesDoubleBuffer,
							modificationDatesDoubleBuffer,
							geoLatsDoubleBuffer,
							geoLonsDoubleBuffer);

					// A Sequential mode is left as it is. Any other mode is sent again with the
					// fixed parameters used by _setSlideModeForRestoration.
					if (SpSlideshowPlayerController.this._slideMode != SpSlideMode.SpSlideModeSequential) {
						// reapply the current slide mode to the new items
						SpSlideshowPlayerController.this._setSlideModeForRestoration(SpSlideshowPlayerController.this._slideMode);
					}
					SpSlideshowEngine.endUpdateImages();
				}
			});
		}

		return true;
	}

	/* slide operation: unload items and stop slideshow */
	@Override
	public boolean unloadSlideItems() {
		// Playback is paused right away with no broadcast. The state stays Paused until the queued
		// job sets it to Stopped on the GL thread and sends a single state-change broadcast.
		if (_playbackState == SpSlidePlaybackState.SpSlidePlaybackStatePlaying){
			this._pauseIntentionally();
		}

		_addQueue(new Runnable() {
			@Override
			public void run()
            {
				// The downloader and the cacher are each destroyed only if they exist, so a later
				// load creates fresh ones with the current preferred sizes.
				if (SpSlideshowEngine.getDownloader() != null)
				{
					SpSlideshowEngine.destroyDownloaderNow();
				}

				if (SpSlideshowEngine.getLocalCacher() != null){
					SpSlideshowEngine.destroyLocalCacherNow();
				}

				// Clearing both flags means the next load waits for a new Playable state and
				// swallows its first stall again.
				SpSlideshowPlayerController._networkImageAvailable = false;
				SpSlideshowPlayerController._bufferingStalledBrefore = false;

				SpSlideshowEngine.unloadSlideItems();
				// complete all transaction and notify

				SpSlideshowPlayerController._playbackState = SpSlidePlaybackState.SpSlidePlaybackStateStopped;

				SpSlideshowPlayerController._sendPlaybackStateDidChengeBroadcast();

			}
		});

		// Always returns true, even when no items were loaded.
		return true;
	}

	/* state broadcasts */
	private static void _sendPlaybackStateDidChengeBroadcast()
    {
		// Each broadcast helper sends nothing once the context has been collected. setPackage
		// limits delivery to receivers in this app.
		Context context = _contextRef.get();
		if (context != null)
		{
			Intent intent = new Intent();
			intent.setAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_STATE_DID_CHANGE_BROADCAST");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	private static void _sendIsPreparedToPlayBroadcast()
    {
		Context context = _contextRef.get();
		if (context != null)
		{
			// create INTENT
			Intent intent = new Intent();
			// set ACTION
			intent.setAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST");
			// restrict to this app
			intent.setPackage(context.getPackageName());
			// send BROADCAST
			context.sendBroadcast(intent);
		}
	}
	private static void _sendLoadStateDidChengeBroadcast(
			SpSlideLoadState slideLoadState)
    {
		// The load state is attached as an enum extra for listeners to read back.
		Context context = _contextRef.get();
		if (context != null)
		{
			Intent intent = new Intent();
			intent.setAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_DID_CHANGE_BROADCAST");
			intent.putExtra("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_EXTRA_KEY", slideLoadState);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	private static void _sendPlaybackDidFinishBroadcast(
			SpSlidePlaybackFinishReason reason)
    {
		// The finish reason goes out as an enum extra under the finish-reason key.
		Context context = _contextRef.get();
		if (context != null)
		{
			Intent intent = new Intent();
			intent.setAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST");
			intent.putExtra("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_REASON_EXTRA_KEY", reason);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/* ends playback */
	private void _playbackEnd()
    {
		// Acts only when playback was actually running. An end signal that arrives while paused or
		// stopped sends nothing and does not confirm the engine's auto stop. Only the finish
		// broadcast with the Completed reason is sent, not a state-change broadcast.
		if (_pauseIntentionally())
		{
			SpSlideshowEngine.autoStopOperationConfirmed();
			Context context = _contextRef.get();
			if (context != null)
			{
				// create INTENT
				Intent intent = new Intent();
				// set ACTION
				intent.setAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST");
				// set PUTEXTRA KEY-VALUE
				intent.putExtra(
						"jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_REASON_EXTRA_KEY",
						SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonCompleted);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}
	}

	/* pauses without sending a state broadcast */
	private boolean _pauseIntentionally() {
		// Returns true only when it moved the state from Playing to Paused. Callers use this to
		// know whether anything changed.
		if (_playbackState == SpSlidePlaybackState.SpSlidePlaybackStatePlaying) {
			_view.pauseRendering();
			_playbackState = SpSlidePlaybackState.SpSlidePlaybackStatePaused;
			return true;
		}
		return false;
	}

	/* playback operations */
	@Override
	public void prepareToPlay() {
		_addQueue(new Runnable() {
			@Override
			public void run()
            {
				// Buffering is started only from the Stopped state, so calling prepareToPlay again
				// leaves running buffering alone.
				SpPhotoProgressiveDownloader downloader = SpSlideshowEngine.getDownloader();
				if (downloader != null)
				{
					SpBufferingState downloaderState = downloader.getState();
					if (downloaderState == SpBufferingState.SpBufferingStateStopped) {
						downloader.startBuffering();
					}
				}

				SpPhotoCacher glfb_cacher = SpSlideshowEngine.getLocalCacher();
				if (glfb_cacher != null)
				{
					SpBufferingState glfb_cacherState = glfb_cacher.getState();
					if (glfb_cacherState == SpBufferingState.SpBufferingStateStopped) {
						glfb_cacher.startBuffering();
					}
				}

				// Everything below runs only when the engine reports a successful prepare. The
				// current view size is then sent to it.
				if (SpSlideshowEngine.prepareToPlay())
				{
					_lastTimestamp = SystemClock.elapsedRealtime();

					SpSlideshowEngine.updateViewSize(_view.getWidth(),
							_view.getHeight());

					// While network images have not yet reported Playable, readiness is not
					// broadcast. The receiver calls prepareToPlay again on Playable, and that
					// later call sends it.
					if ((downloader == null) || _networkImageAvailable)
					{
						_sendIsPreparedToPlayBroadcast();
					}
				}
			}
		});
	}
	@Override
	public boolean isPreparedToPlay() {
		// Reads the engine directly instead of queuing, so it can still be false right after
		// prepareToPlay() returns, because that work runs later.
		return SpSlideshowEngine.isPreparedToPlay();
	}
	@Override
	public void play() {
		// Does nothing when already playing.
		if (SpSlideshowPlayerController._playbackState != SpSlidePlaybackState.SpSlidePlaybackStatePlaying)
		{
			if (_isUpdating.get()) {// play once the update has ended
				SpSlideshowPlayerController._pendingPlaybackRequest.set(true);
			} else {
				// Resetting the timestamp keeps the paused interval out of the first frame. After
				// a 5 s pause, the engine would otherwise get render(5.0).
				_lastTimestamp = SystemClock.elapsedRealtime();
				SpSlideshowPlayerController._view.startRendering();
				SpSlideshowPlayerController._playbackState = SpSlidePlaybackState.SpSlidePlaybackStatePlaying;
				_sendPlaybackStateDidChengeBroadcast();
			}
		}
	}
	@Override
	public void pause() {
		// Only Playing moves to Paused. Stopped and Paused are left unchanged and nothing is
		// broadcast.
		if (SpSlideshowPlayerController._playbackState == SpSlidePlaybackState.SpSlidePlaybackStatePlaying){
			SpSlideshowPlayerController._view.pauseRendering();
			SpSlideshowPlayerController._playbackState = SpSlidePlaybackState.SpSlidePlaybackStatePaused;
			_sendPlaybackStateDidChengeBroadcast();
		}
	}
	@Override
	public void stop() {
		// Only a running slideshow can be stopped. A paused one stays Paused.
		if (SpSlideshowPlayerController._playbackState == SpSlidePlaybackState.SpSlidePlaybackStatePlaying)
		{
			SpSlideshowPlayerController._playbackState = SpSlidePlaybackState.SpSlidePlaybackStateStopped;
			SpSlideshowPlayerController._view.pauseRendering();
			// render one more frame without advancing time
			_requestOneshotRender.set(true);
			_view.requestRender();
			// queue task
			_addQueue(new Runnable() {
				@Override
				public void run() {
					SpSlideshowPlayerController._sendPlaybackStateDidChengeBroadcast();
				}
			});
		}
	}

	/* playback time */
	@Override
	public void setCurrentPlaybackTime(final double time)
    {
		long current = SystemClock.elapsedRealtime();
		// Throttles seeks. With the last seek at 1000 ms, a call at 1050 is dropped and a call at
		// 1100 goes through.
		if (current < _lastTimeSeek + 100) {// at most one seek per 100 ms
			return;
		}

		SpSlideLoadState loadState = getLoadState();
		// While the load state is Stalled the seek is dropped, and _lastTimeSeek is not updated.
		if ((loadState == SpSlideLoadState.SpSlideLoadStatePlayable)
				|| (loadState == SpSlideLoadState
						.SpSlideLoadStateUnknown)) {
			_lastTimeSeek = current;

			_addQueue(new Runnable() {
				@Override
				public void run() {
					SpSlideshowEngine.setCurrentPlaybackTime(time);
				}
			});
		}

	}
	@Override
	public double getCurrentPlaybackTime(){
		// These getters read the engine directly from the caller's thread, without queuing.
		return SpSlideshowEngine.getCurrentPlaybackTime();
	}
	@Override
	public double getTotalDuration(){
		return SpSlideshowEngine.getTotalDuration();
	}
	@Override
	public int getNumberOfSlides(){
		return SpSlideshowEngine.getNumberOfSlides();
	}

	/* buffering sizes */
	@Override
	public long getPreferredHeapBufferSizeByte() {
		return _preferredHeapBufferSizeByte;
	}

	@Override
	public void setPreferredHeapBufferSizeByte(long preferredHeapBufferSizeByte) {
		// Has effect only for a downloader or cacher created later. The heap value is shared by
		// both.
		_preferredHeapBufferSizeByte = preferredHeapBufferSizeByte;
	}

	@Override
	public long getPreferredStorageBufferSizeByte() {
		return _preferredStorageBufferSizeByte;
	}

	@Override
	public void setPreferredStorageBufferSizeByte(long preferredStorageBufferSizeByte) {
		// Has effect only for a downloader created later, after the current one is destroyed.
		_preferredStorageBufferSizeByte = preferredStorageBufferSizeByte;
	}

	/* queue paths */
	private void _addQueue(Runnable runnable)
    {
		// The choice between the two paths depends on readiness at the time of the call. Jobs
		// parked in _pendingJobs keep their order and run before any later surface-change work.
		if (_view.readyToDraw())
		{// run on the GL thread
			_view.queueEvent(runnable);
			// The timestamp is reset so that idle time before this job does not count as elapsed
			// playback in the frame that requestRender asks for.
			_lastTimestamp = SystemClock.elapsedRealtime();
			_view.requestRender();
		}
		else
		{// the _view is not readyToDraw()
			_pendingJobs.add(runnable);// run in onSurfaceChanged
		}
	}

	/*
	 * update:
	 *   set identifiers -> _playbackState -> pause -> push queue: beginUpdateParams()
	 */
	@Override
	public void beginUpdateParams()
    {
		// A begin call while an update is already open is ignored, so only one update is open at a
		// time.
		if (SpSlideshowPlayerController._isUpdating.get()) {
			return;
		}

		SpSlideshowPlayerController._isUpdating.set(true);
		// The running state must be recorded before pause() changes it.
		SpSlideshowPlayerController._wasPlaying.set((SpSlideshowPlayerController._playbackState == SpSlidePlaybackState.SpSlidePlaybackStatePlaying));

		// pause while the parameters are updated
		if (SpSlideshowPlayerController._wasPlaying.get()) {
			this.pause();
		}

		// The engine begin is queued, so it runs after any engine calls queued earlier.
		_addQueue(new Runnable()
        {
			@Override
			public void run()
            {
				SpSlideshowEngine.beginUpdateParams();
			}
		});
	}

	@Override
	public void endUpdateParams()
    {
		// Does nothing unless beginUpdateParams opened an update.
		if (SpSlideshowPlayerController._isUpdating.get())
		{
			_addQueue(new Runnable()
					{
						@Override
						public void run()
                        {
							SpSlideshowEngine.endUpdateParams();

							// The flag is cleared on the GL thread only after the engine update
							// has ended, so play() calls made before this point are still
							// deferred.
							SpSlideshowPlayerController._isUpdating.set(false);

							if (SpSlideshowPlayerController._wasPlaying.get() ||
									SpSlideshowPlayerController._pendingPlaybackRequest.get() ||
									SpSlideshowPlayerController._updateNeedsPreparing.get())
								{

								// After a slide-mode change, prepareToPlay is queued and play is
								// not called in this branch. Otherwise playback resumes if it was
								// running before or was requested during the update.
								if (SpSlideshowPlayerController._updateNeedsPreparing.get()) {
									SpSlideshowPlayerController.this.prepareToPlay();
								}
								else
								{
									SpSlideshowPlayerController.this.play();
								}

								// reset flags
								SpSlideshowPlayerController._updateNeedsPreparing.set(false);
								SpSlideshowPlayerController._wasPlaying.set(false);
								SpSlideshowPlayerController._pendingPlaybackRequest.set(false);
							}
						}
					});
		}
	}

	/*
		Adjust Properties
		the engine call runs on the GL thread
	 */
	@Override
      public void setScalingMode(final SpSlideshowPlayerConstants.SpSlideScalingMode mode, final int index)
    {
		// flag 0: scaling mode
      _addQueue(new Runnable(){

          // Runs on the GL thread. The index goes to the engine unchecked, and the engine receives
          // the enum ordinal, so the enum order must match the engine's values.
          public void run()
          {
            SpSlideshowEngine.setInt(0,mode.ordinal(),index);
          }
          
        });
    }

	@Override
	public void setTransitionType(final SpSlideTransitionType type, final int index)
	{
		// flag 1: transition type
		_addQueue(new Runnable(){
			@Override
			public void run()
            {
				// Same rule: the transition ordinal and the index go to the engine unchanged.
				SpSlideshowEngine.setInt(1,type.ordinal(),index);
			}

		});
	}

	@Override
	public void setEffectType(final SpSlideEffectType type, final int index)
	{
		// flag 2: effect type
		_addQueue(new Runnable()
		{
			@Override
			public void run()
            {
				// The effect ordinal is passed as it is.
				SpSlideshowEngine.setInt(2,type.ordinal(),index);
			}

		});
	}

	@Override
	public void setSubEffectType(final SpSlideSubEffectType subType, final int index)
	{
		// flag 3: sub effect type
		_addQueue(new Runnable(){
			@Override
			public void run()
            {
				// The sub-effect ordinal is passed as it is.
				SpSlideshowEngine.setInt(3,subType.ordinal(), index);
			}
		});
	}

	@Override
	public void setSlideDuration(final double slideDuration, final int index)
	{
		// flag 4: slide duration
		_addQueue(new Runnable()
		{
			@Override
			public void run()
            {
				// Unlike loadSlideItems, no 0.2 s minimum and no check against the transition
				// length is applied here.
				SpSlideshowEngine.setDouble(4,slideDuration,index);
			}
		});
	}

	@Override
	public void setTransitionDuration(final double transitionDuration,int index)
	{
		// flag 5: transition duration
		_addQueue(new Runnable()
		{
			@Override
			public void run()
            {
				// No 0.1 s minimum or duration check is applied here either.
				SpSlideshowEngine.setDouble(5,transitionDuration,index);
			}
		});
	}

	@Override
	public void setSlideMode(final SpSlideshowPlayerConstants.SpSlideMode mode, Bundle option)
    {
		// Any exception from the checks below is thrown on the caller's thread, before anything is
		// queued or stored.
		final int modeordinal = mode.ordinal();
		boolean needUpdate = true;

		// mode parameters
		double p1 = 0;
		double p2 = 0;

		switch (mode){
		case SpSlideModeSequential:
			// Sequential is skipped only when it is already current. Otherwise it falls through to
			// Shuffle's break and is applied. Shuffle is always applied.
			if (this._slideMode == SpSlideMode.SpSlideModeSequential) {// NO MODIFICATION REQUIRED
				return;
			}
			
		case SpSlideModeSuffle:
			break;

		case SpSlideModeDate:
			// Date mode needs a bundle with a double under "date". Geotag mode needs both
			// "latitude" and "longitude".
			if (option == null) {
				throw new IllegalArgumentException("The option can't be nil!");
			}
			if (!option.containsKey("date")) {
				throw new IllegalArgumentException("Invalid Option Property!");
			}
			p1 = option.getDouble("date");
			break;

		case SpSlideModeGeotag:
			if (option == null) {
				throw new IllegalArgumentException("The option can't be nil!");
			}
			if ( !(option.containsKey("latitude") && option.containsKey("longitude") )) {
				throw new IllegalArgumentException("Invalid Option Property!");
			}
			p1 = option.getDouble("latitude");
			p2 = option.getDouble("longitude");
			break;

		default:
			// Any other mode is neither queued nor stored.
			needUpdate=false;
			break;
		}

		if (needUpdate) {

			final double fp1 = p1;
			final double fp2 = p2;

			this._addQueue(new Runnable() {

				@Override
				public void run() {

					// While this flag is set the receiver ignores every broadcast. The engine
					// command, the readiness check and both buffering reorders happen inside this
					// window.
					_ignoreCallbacks.set(true);
					// Makes the next endUpdateParams queue prepareToPlay instead of play.
					SpSlideshowPlayerController._updateNeedsPreparing.set(true);
					SpSlideshowEngine.setDouble2f(6,modeordinal,fp1,fp2);
					// Buffers are reordered only when the engine reports it is ready for an
					// update. Otherwise only the mode command has been sent.
					if (SpSlideshowEngine.isReadyForUpdate())
					{
						SpSlideshowEngine.clearBackground();

						// rebuild the buffering order of network images
						SpPhotoProgressiveDownloader downloader = SpSlideshowEngine.getDownloader();
						if (downloader != null) {
							Map<Integer, Integer> networkContentIndexes = SpSlideshowEngine.getNetworkContentIndexes();
							networkContentIndexes.clear();

							List<Integer> networkList = new CopyOnWriteArrayList<Integer>();
							// The first numOfImages entries give the original item indexes in the
							// new order. Position i in the new buffering list maps its item back
							// to i. For an order of [2, 0], the list is [2, 0] and the map is
							// {2:0, 0:1}.
							int[] networkImageOriginalIndexes = SpSlideshowEngine.getNetworkImageOriginalIndexes();
							int networkContentIndex = 0;
							int numOfImages=downloader.getNumOfImages();
							for (int imageIndex=0; imageIndex<numOfImages; imageIndex++) {
								Integer rawIndex = networkImageOriginalIndexes[imageIndex];

								networkList.add(rawIndex);
								networkContentIndexes.put(rawIndex, networkContentIndex);
								networkContentIndex++;
							}
							// Readiness must come from a fresh Playable state, and the first stall
							// is swallowed again, once the downloader restarts in its new order.
							_networkImageAvailable = false;
							SpSlideshowPlayerController._bufferingStalledBrefore = false;
							downloader.changeBufferingOrder(networkList, true);

						}

						// rebuild the buffering order of local images
						SpPhotoCacher glfb_cacher = SpSlideshowEngine.getLocalCacher();
						if (glfb_cacher != null) {
							Map<Integer, Integer> localContentIndexes =
									SpSlideshowEngine.getLocalContentIndexes();
							localContentIndexes.clear();

							List<Integer> localList = new CopyOnWriteArrayList<Integer>();
							int[] localImageOriginalIndexes = SpSlideshowEngine.getLocalImageOriginalIndexes();
							// Same rebuild for local images, using the cacher's own image count
							// and index table.
							int localContentIndex = 0;
							for (int imageIndex=0,maxImageIndex=glfb_cacher.getNumOfImages();
									imageIndex < maxImageIndex;
									imageIndex++){
									Integer rawIndex = localImageOriginalIndexes[imageIndex];
									localList.add(rawIndex);
									localContentIndexes.put(rawIndex, localContentIndex);
									localContentIndex++;
							}
							SpSlideshowPlayerController._bufferingStalledBrefore = false;
							glfb_cacher.changeBufferingOrder(localList, true);
						}
					}
					_ignoreCallbacks.set(false);
				}
			});
			// Stored on the caller's thread right away, before the queued runnable has run.
			this._slideMode = mode;
		}
	}
	
	// reapplies a slide mode after new items were loaded
	private void _setSlideModeForRestoration(SpSlideMode mode)
    {
		// Called from the load runnable, so it already runs on the GL thread. Unlike setSlideMode,
		// it neither checks isReadyForUpdate, clears the background, suppresses callbacks nor sets
		// _updateNeedsPreparing.
		final int modeOridinal = mode.ordinal();

		boolean needUpdate = true;
		double p1 = 0;
		double p2 = 0;

		switch (mode) {
		case SpSlideModeSequential:
		case SpSlideModeSuffle:
			p1 = 0;
			break;
			
		// The option values from an earlier setSlideMode call are not stored, so fixed values are
		// sent for Geotag and Date.
		case SpSlideModeGeotag:
			p1 = -10000.0;
			p2 = -10000.0;
			break;
			
		case SpSlideModeDate:
			p1 = -1.0;
			break;

		default:
			needUpdate=false;
			break;
		}

		if (needUpdate) {
			SpSlideshowEngine.setDouble2f(6,modeOridinal, p1, p2);
		{
			{
				// rebuild the buffering order of network images
				SpPhotoProgressiveDownloader downloader = SpSlideshowEngine.getDownloader();
				// Rebuilds the network buffering order and index map exactly as setSlideMode does.
				// For example, an order of [2, 0] gives the map {2:0, 0:1}.
				if (downloader != null) {
					Map<Integer, Integer> networkContentIndexes = SpSlideshowEngine.getNetworkContentIndexes();
					networkContentIndexes.clear();

					List<Integer> networkList = new CopyOnWriteArrayList<Integer>();
					int[] networkImageOriginalIndexes = SpSlideshowEngine.getNetworkImageOriginalIndexes();
					int networkContentIndex = 0;
					int numOfImages=downloader.getNumOfImages();
					for (int imageIndex=0; imageIndex < numOfImages; imageIndex++) {
						Integer rawIndex = networkImageOriginalIndexes[imageIndex];
						
						networkList.add(rawIndex);
						networkContentIndexes.put(rawIndex, networkContentIndex);
						networkContentIndex++;
					}
					_networkImageAvailable = false;
					SpSlideshowPlayerController._bufferingStalledBrefore = false;
					downloader.changeBufferingOrder(networkList, true);

				}

				// rebuild the buffering order of local images
				SpPhotoCacher glfb_cacher = SpSlideshowEngine.getLocalCacher();
				// Rebuilds the local order from the cacher's image count in the same way.
				if (glfb_cacher != null) {
					Map<Integer, Integer> localContentIndexes =
							SpSlideshowEngine.getLocalContentIndexes();
					localContentIndexes.clear();

					List<Integer> localList = new CopyOnWriteArrayList<Integer>();
					int[] localImageOriginalIndexes = SpSlideshowEngine.getLocalImageOriginalIndexes();
					int localContentIndex = 0;
					for (int imageIndex=0,maxImageIndex=glfb_cacher.getNumOfImages();
							imageIndex < maxImageIndex;
							imageIndex++){
							Integer rawIndex = localImageOriginalIndexes[imageIndex];
							localList.add(rawIndex);
							localContentIndexes.put(rawIndex, localContentIndex);
							localContentIndex++;
					}
					SpSlideshowPlayerController._bufferingStalledBrefore = false;
					glfb_cacher.changeBufferingOrder(localList, true);
				}
			}
		}
		
			this._slideMode = mode;
		}
	}

	/* ################## INNER STATIC CLASS ################ */
	private static class SpSlideshowRenderer implements
	GLSurfaceView.Renderer {
		/**
		 * Static nested class, so it reaches controller state only through the static fields. The
		 * time step is the time since the previous frame in seconds: a 16 ms gap gives 0.016.
		 */
		@Override// called when rendering frame
      public void onDrawFrame(GL10 gl)
      {
        float duration=0;
        // On the very first frame the timestamp is still 0, so it is set to now and the step is 0.
        if (_lastTimestamp == 0)
        {
          _lastTimestamp = SystemClock.elapsedRealtime();
        }
        long ts = SystemClock.elapsedRealtime();
        duration = (ts - _lastTimestamp)/1000.0f;// seconds since last frame
        
        _lastTimestamp = ts;
        // getAndSet consumes the request, so only one frame after stop renders with 0.
        if (SpSlideshowPlayerController._requestOneshotRender.getAndSet(false))
        {
          SpSlideshowEngine.render(0);
        }
        else
        {
          SpSlideshowEngine.render(duration);
        }
      }

		@Override// called when the surface size changes
      public void onSurfaceChanged(GL10 gl, int width, int height)
      {
        // The timestamp is reset first, so time spent recreating the surface does not count as
        // playback.
        _lastTimestamp = SystemClock.elapsedRealtime();
        SpSlideshowEngine.updateViewSize(width, height);
        // The view is marked ready before the drain, so jobs that queue more work reach queueEvent
        // instead of the pending list.
        _view.setReadyToDraw(true);

        if (!_pendingJobs.isEmpty())
        {
          // Pending jobs run here on the GL thread, one at a time and in the order they were
          // added.
          while (!_pendingJobs.isEmpty())
          {
        	  Runnable runnable = _pendingJobs.remove(0);
        	  runnable.run();
          }
        }

        // If the engine was already prepared, it is prepared again for the new surface size.
        if (SpSlideshowEngine.isPreparedToPlay())
        {
          SpSlideshowEngine.prepareToPlay();
        }
      }

		@Override// called when the surface is created
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
			// The device's maximum texture size is read through GL10 and passed to the engine
			// after initGL.
			int[] textureSize = new int[1];
			gl.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSize,0);
			SpSlideshowEngine.initGL();
			SpSlideshowEngine.setMaxTextureSize(textureSize[0]);

			// Ready is set here already, so _addQueue calls between surface creation and the first
			// size change go to queueEvent.
			SpSlideshowPlayerController._view.setReadyToDraw(true);
		}
	}

	private BroadcastReceiver _receiver = new BroadcastReceiver() { @Override
		public void onReceive(Context context, Intent intent)
        {

			// The receiver runs on the main thread. While a slide-mode reorder is running, every
			// action is dropped, including finish and end signals.
			if (SpSlideshowPlayerController._ignoreCallbacks.get()) {
				return;
			}

			String action = intent.getAction();
			// This action is received but ignored.
			if (action.equals("spbsdcb"))
			{// nothing to do
			}
			else if (action.equals("spblsdcb"))
			{
				// The extra is cast straight to SpBufferingLoadState, and a null value would make
				// the switch throw.
				Bundle b = intent.getExtras();
				SpPhotoBufferingConstants.SpBufferingLoadState loadState = (SpBufferingLoadState) b
						.get("spblsek");

				boolean needNotifyPlaybackLoadStateChange = true;
				SpSlideLoadState playbackLoadState;
				switch (loadState)
                {
					case SpBufferingLoadStateUnknown:
						playbackLoadState = SpSlideLoadState.SpSlideLoadStateUnknown;
						break;
					case SpBufferingLoadStatePlayable:
						// The flag is set before prepareToPlay is queued, so the queued job can
						// broadcast readiness.
						_networkImageAvailable = true;
						SpSlideshowPlayerController.this.prepareToPlay();
						playbackLoadState = SpSlideLoadState.SpSlideLoadStatePlayable;
						break;
					case SpBufferingLoadStateStalled:
						playbackLoadState = SpSlideLoadState.SpSlideLoadStateStalled;
						// the first stall is ignored
						if (_bufferingStalledBrefore) {
							SpSlideshowPlayerController.this.pause();
						} else {
							needNotifyPlaybackLoadStateChange = false;
							_bufferingStalledBrefore = true;
						}
			
						break;
					default:
						playbackLoadState = SpSlideLoadState.SpSlideLoadStateUnknown;
					break;
				}
				if (needNotifyPlaybackLoadStateChange) {
					_sendLoadStateDidChengeBroadcast(playbackLoadState);
				}
			}
			else if (action.equals("spbdfb")) {
				Bundle b = intent.getExtras();
				SpBufferingFinishReason reason = (SpBufferingFinishReason)b.get("spbdfrek");
				// A Completed buffering finish is ignored. Every other reason maps to the playback
				// finish reason of the same name, and playback is paused before the finish
				// broadcast is sent.
				if (reason != SpBufferingFinishReason.SpBufferingFinishReasonCompleted) {
					SpSlidePlaybackFinishReason slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonCompleted;
					switch (reason) {
						case SpBufferingFinishReasonCompleted:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonCompleted;
							break;
						case SpBufferingFinishReasonReachedUserDefinedMaxCapacity:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonReachedUserDefinedMaxCapacity;
							break;
						case SpBufferingFinishReasonMemoryError:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonMemoryError;
							break;
						case SpBufferingFinishReasonNetworkError:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonNetworkError;
							break;
						case SpBufferingFinishReasonUnauthorized:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonUnauthorized;
							break;
						case SpBufferingFinishReasonNotFound:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonNotFound;
							break;
						case SpBufferingFinishReasonServiceError:
							slidePlaybackFinishReason = SpSlidePlaybackFinishReason.SpSlidePlaybackFinishReasonServiceError;
							break;
						
					default:
						break;
					}

					SpSlideshowPlayerController.this.pause();
					SpSlideshowPlayerController._sendPlaybackDidFinishBroadcast(slidePlaybackFinishReason);
				}
			}
			else if(action.equals("spsecb")){
				// The extra is unboxed to an int. 0 is the only value handled: it ends playback
				// through _playbackEnd. Any other value is ignored.
				int reqire = (Integer) ((Bundle)intent.getExtras()).get("spsecek");
				switch(reqire){
					case 0:
						SpSlideshowPlayerController.this._playbackEnd();
					break;
				}
			}
		}
	};

	SpSlideshowAppLifecycleListener _appLifecycleListener = new SpSlideshowAppLifecycleListener()
    {
		// Coming to the foreground resets the timestamp and resumes the GL view, but does not
		// restart playback. Going to the background pauses playback (with a broadcast) before
		// pausing the view.
		@Override
		public void onForeground()
        {
			_lastTimestamp = SystemClock.elapsedRealtime();
			_view.onResume();
		}

		@Override
		public void onBackground()
        {
			SpSlideshowPlayerController.this.pause();
			_view.onPause();
		}
	};
}
