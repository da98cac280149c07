/*
 * Downloads a list of image URLs in order on one background thread. Each image is decoded to a
 * Bitmap, written to a deflate-compressed JPEG file in a cache directory, and some are also kept
 * in memory within a heap byte budget. Counters and progress are kept in the static
 * SpProgressiveDLInfo, while per-instance maps hold decoded bitmaps, their byte sizes and the
 * indices that are ready to show. Callers load URLs with loadContentes and then call
 * startBuffering. Each readImageDataAtIndex returns a ready image and queues a rebalance of the
 * in-memory window on a second single-thread executor. One static ReentrantLock serializes file
 * and cache access, and state changes are sent as package-scoped broadcasts posted on the main
 * thread.
 */
package jp.welmerex.sdk.slideshow.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants.SpBufferingFinishReason;

/**
 * 内部クラス<br>
 * プログレッシブDLを行う画像ダウンローダー
 *
 */
public final class SpPhotoProgressiveDownloader implements
		SpPhotoProgressiveDownloaderInterface, SpPhotoBufferingInterface {

	/** ログ表示の有無 */
	private static final boolean LOGGING = false;

	/** ディスクキャッシュ用ディレクトリ名 */
	private static final String NAME_CACHE_DIR = "sp_img_caches";

	/** 先頭へ戻った際のヒープメモリ読み込み率（最大ヒープ容量の半分まで読み込み） */
	private static final float FIRST_HEAP_FILL_RATIO = (float) 1 / 2;

	/** 先読み再処理までの閾値 これを上回る率でアライメント整理が発生 */
	private static final float LOOK_AHEAD_TRIGGER_RATIO = (float) 13 / 20;

	/** ローディング状態 */
	private SpPhotoBufferingConstants.SpBufferingLoadState _loadState = SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateUnknown;

	/** プログレッシブDLの状態 */
	private SpPhotoBufferingConstants.SpBufferingState _state = SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateStopped;

	/** 処理中断 */
	private static final AtomicBoolean _finalizing = new AtomicBoolean(false);

	/** オリジナルURL配列 */
	private List<String> _tempOrigins;

	/** URL配列 */
	private List<String> _contents;

	/** キャッシュSizeリスト */
	private Map<Integer, Long> _cacheSizes;

	/** キャッシュリスト */
	private Map<Integer, Bitmap> _cacheImages;

	/** 表示可能をIndexを管理するセット */
	private Set<Integer> _availableSet;

	/** 処理方向 */
	private SpPhotoBufferingConstants.SpBufferingDirection _diraction = SpPhotoBufferingConstants.SpBufferingDirection.SpBufferingDirectionForward;

	/** Handler */
	private static Handler _handler = new Handler(Looper.getMainLooper());

	/** ストレージディレクトリ */
	private static File _rootTmpDirectory;
	/** コンテキスト */
	private static WeakReference<Context> _contextRef;
	/** ロック */
	private static final ReentrantLock _lock = new ReentrantLock();

	/** 先読み処理用Executor */
	private ExecutorService _bufferingManagementExecutor = null;
	/** バッファリング処理用Executor */
	private ExecutorService _progressiveDLExecutor = null;
	/** 先読み処理Futures */
	private List<Future<Object>> _bufferingManagementFutures;
	/** バッファリング処理Futures */
	private Future<Object> _progressiveDLFuture = null;

	/**
	 * _contextRef is static, so the newest instance replaces the context used for broadcasts and
	 * cache paths by every instance. The collections are concurrent because the download thread,
	 * the alignment thread and callers all read and modify them.
	 */
	public SpPhotoProgressiveDownloader(Context context) {
		_contextRef = new WeakReference<Context>(context);
		_tempOrigins = new CopyOnWriteArrayList<String>();
		_contents = new CopyOnWriteArrayList<String>();
		_cacheSizes = new ConcurrentHashMap<Integer, Long>();
		_cacheImages = new ConcurrentHashMap<Integer, Bitmap>();
		_availableSet = new CopyOnWriteArraySet<Integer>();
		_bufferingManagementFutures = new CopyOnWriteArrayList<Future<Object>>();
		_initialize();
	}

	/**
	 * バッファリング時の条件を設定する。
	 *
	 * @param heapCapacity
	 *            メモリへの最大キャッシュ容量
	 * @param capacity
	 *            ストレージへの最大キャッシュ容量
	 *
	 * @see SpPhotoProgressiveDownloaderInterface#initialize(long, long)
	 */
	@Override
	public void initialize(long heapCapacity, long capacity) {
		// Both limits go into the shared SpProgressiveDLInfo. They are compared against sums of
		// _getBitmapSize values, so they are in bytes of decoded bitmap memory, not file bytes.
		SpProgressiveDLInfo.setMaxHeapCapacity(heapCapacity);
		SpProgressiveDLInfo.setMaxStorageCapacity(capacity);
	}

	/**
	 * 処理中断と同時に自身を破棄する<br>
	 * これ以降のイベントに関しては保証しない。
	 *
	 * @see SpPhotoProgressiveDownloaderInterface#destroyDownloaderNow()
	 */
	@Override
	public void destroyDownloaderNow() {
		// The static flag is raised before taking the lock, so readImageDataAtIndex calls in any
		// instance that check it meanwhile return null instead of queueing on the lock. Threads
		// are stopped before the bitmaps are recycled and the files deleted.
		_finalizing.set(true);
		_lock.lock();
		try {
			_releaseThread();
			_clearBitmaps();
			_clearStorageCaches();
			// Once cleared, _contextRef.get() returns null, so broadcasts that are still posted
			// are dropped and no cache path can be built anew.
			_contextRef.clear();
		} finally {
			_lock.unlock();
			_finalizing.set(false);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// _releaseThread runs in finally, so the executors are shut down even when the
			// superclass finalizer throws.
			super.finalize();
		} finally {
			_releaseThread();
		}
	}

	/**
	 * スレッドを解放する
	 */
	private void _releaseThread() {
		// Each executor is stopped in two steps: a polite shutdown with a 70 ms wait, then
		// shutdownNow with another 70 ms wait, so each executor can block the caller for about 140
		// ms. The executors are nulled afterwards so startBuffering builds fresh ones.
		_finalizing.set(true);
		if (_progressiveDLFuture != null) {
			_progressiveDLFuture.cancel(true);
		}
		if (_progressiveDLExecutor != null) {
			try {
				_progressiveDLExecutor.shutdown();
				if (!_progressiveDLExecutor.awaitTermination(70L,
						TimeUnit.MILLISECONDS)) {
					System.out.println("Waiting for shutdown...");
					_progressiveDLExecutor.shutdownNow();
					if (!_progressiveDLExecutor.awaitTermination(70L,
							TimeUnit.MILLISECONDS)) {
						System.err.println("Thread Termination faild");
						// Restores the interrupt status of the calling thread when a worker would
						// not stop within the waits.
						Thread.currentThread().interrupt();
					}
				}
			} catch (Exception e) {
				_progressiveDLExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			_progressiveDLExecutor = null;
			_progressiveDLFuture = null;
		}
		// Alignment tasks are cancelled with interruption first. _syncConfigureHeapCacheAlignment
		// checks the interrupt flag before locking, so queued tasks exit without touching the
		// heap.
		if (_bufferingManagementFutures != null) {
			for (Future<Object> f : _bufferingManagementFutures) {
				f.cancel(true);
			}
		}
		if (_bufferingManagementExecutor != null) {
			_bufferingManagementFutures.clear();
			try {
				_bufferingManagementExecutor.shutdown();
				if (!_bufferingManagementExecutor.awaitTermination(70L,
						TimeUnit.MILLISECONDS)) {
					System.out.println("Waiting for shutdown...");
					_bufferingManagementExecutor.shutdownNow();
					if (!_bufferingManagementExecutor.awaitTermination(70L,
							TimeUnit.MILLISECONDS)) {
						System.err.println("Thread Termination faild");
						Thread.currentThread().interrupt();
					}
				}
			} catch (Exception e) {
				_bufferingManagementExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			_bufferingManagementExecutor = null;
		}
		_finalizing.set(false);
	}

	/**
	 * 全てのbitmapを開放する
	 */
	public void _clearBitmaps() {
		// Recycles every cached bitmap, including the one at the read head. The partial evictions
		// further down skip that one.
		for (Map.Entry<Integer, Bitmap> entry : _cacheImages.entrySet()) {
			Bitmap bmp = entry.getValue();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		_cacheImages.clear();
	}

	/**
	 * ローディング状況をSpBufferingLoadStateの形式で返す
	 *
	 * @return SpBufferingLoadState
	 */
	@Override
	public synchronized SpPhotoBufferingConstants.SpBufferingLoadState getLoadState() {
		return _loadState;
	}

	/**
	 * ローディング状況をSpBufferingLoadStateの形式で設定する
	 *
	 * @param loadState
	 */
	public synchronized void setLoadState(
			SpPhotoBufferingConstants.SpBufferingLoadState loadState) {
		// 値の同一でも処理は実施する。
		_loadState = loadState;
	}

	/**
	 * プログレッシブDLの状態をSpBufferingStateの形式で返す
	 *
	 * @return SpBufferingState
	 */
	@Override
	public synchronized SpPhotoBufferingConstants.SpBufferingState getState() {
		return _state;
	}

	/**
	 * プログレッシブDLの状態をSpBufferingStateの形式で設定する
	 *
	 * @param state
	 */
	public synchronized void setState(
			SpPhotoBufferingConstants.SpBufferingState state) {
		// 値の同一でも処理は実施する。
		_state = state;
	}

	/**
	 * プログレッシブDLの取得方向をSpBufferingDirectionの形式で返す
	 *
	 * @return SpBufferingDireciton
	 */
	public synchronized SpPhotoBufferingConstants.SpBufferingDirection getDiraction() {
		return _diraction;
	}

	/**
	 * プログレッシブDLの取得方向をSpBufferingDirectionの形式で設定する
	 *
	 * @param diraction
	 */
	public synchronized void setDiraction(
			SpPhotoBufferingConstants.SpBufferingDirection diraction) {
		// 値の同一でも処理は実施する。
		_diraction = diraction;
	}

	/**
	 * 画像のURLリストを読み込み、プログレッシブDLの準備を行う
	 *
	 * @see SpPhotoProgressiveDownloaderInterface#loadContentes(List)
	 */
	@Override
	public boolean loadContentes(List<String> images) {
		// _reset drops all earlier URLs, files and bitmaps before the new list is stored. With a
		// null or empty list, ready is never set, so startBuffering does nothing. The result is
		// false only when the cache directory cannot be created.
		boolean result = true;
		_lock.lock();
		try {
			_reset();
			if (images != null) {
				int len = images.size();
				SpProgressiveDLInfo.setNumOfContents(len);
				if (0 < len) {
					// For example, 3 URLs give a content count of 3 and a highest read index of 2.
					SpProgressiveDLInfo.getReadHeadIndexMax().set(len - 1);
					_contents.addAll(images);
					// _tempOrigins keeps the list as loaded, so changeBufferingOrder can rebuild
					// _contents from its indices.
					_tempOrigins.addAll(images);
					if (!_createDirectoryIfNotExists()) {
						result = false;
					} else {
						SpProgressiveDLInfo.setReady(true);
						SpProgressiveDLInfo.setNeedsBuffering(true);
					}
				}
			}
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * プログレッシブDLのデータを初期化<br>
	 * キャッシュとして存在している全てのデータを処分する
	 *
	 * @see SpPhotoProgressiveDownloaderInterface#unloadContentes()
	 */
	@Override
	public boolean unloadContentes() {
		// The result is always true, because _reset returns true.
		return _reset();
	}

	/**
	 * Bitmapのサイズ取得
	 *
	 * @param bmp
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static int _getBitmapSize(Bitmap bmp) {
		// Measures decoded bitmap memory by API level: API 19 or later uses allocation byte count,
		// API 12 or later uses getByteCount, and older levels use rowBytes times height. A 100x50
		// ARGB_8888 bitmap has rowBytes 400, so 400 × 50 = 20000 bytes.
		return _hasKitKat() ? bmp.getAllocationByteCount()
				: _hasHoneycombMR1() ? bmp.getByteCount() : bmp.getRowBytes()
						* bmp.getHeight();
	}

	/**
	 * 外部記憶領域の取り外し可否を取得
	 *
	 * @return
	 */
	private static boolean _isExternalStorageRemovable() {
		// Before API 9 the storage cannot be queried, so it is treated as removable.
		return _hasGingerbread() ? Environment.isExternalStorageRemovable()
				: true;
	}

	/**
	 * キャッシュ領域を取得
	 *
	 * @param context
	 * @return
	 */
	private static File _getExternalCacheDir(Context context) {
		// getExternalCacheDir exists from API 8. Older levels build the same package-scoped path
		// under external storage by hand.
		if (_hasFroyo()) {
			return context.getExternalCacheDir();
		}
		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	/**
	 * APIレベルの判定
	 *
	 * @return KitKat以上であればtrue
	 */
	private static boolean _hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * API level 12 is Honeycomb MR1, 11 is Honeycomb, 9 is Gingerbread and 8 is Froyo.
	 */
	private static boolean _hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= 12;
	}

	private static boolean _hasHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	private static boolean _hasGingerbread() {
		return Build.VERSION.SDK_INT >= 9;
	}

	private static boolean _hasFroyo() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * サービスのストレージ領域を取得
	 *
	 * @return
	 */
	private static File _getRootPath() {
		// The directory is resolved once and kept in a static field, so every later instance uses
		// the location chosen first. It stays null while no context is reachable. External cache
		// is used when media is mounted or the storage is built in; otherwise the internal cache
		// directory is used.
		if (_rootTmpDirectory == null) {
			Context context = _contextRef.get();
			if (context != null) {
				// 外部ストレージ優先、存在しない（SDカードが刺さっていない等）のときは内部メモリにキャッシュを置く
				String cachePath = Environment.MEDIA_MOUNTED
						.equals(Environment.getExternalStorageState())
						|| !_isExternalStorageRemovable() ? _getExternalCacheDir(
						context).getPath() : context.getCacheDir().getPath();
				_rootTmpDirectory = new File(cachePath + File.separator
						+ NAME_CACHE_DIR);
			}
		}
		return _rootTmpDirectory;
	}

	/**
	 * ファイルの取得パスを取得
	 *
	 * @return ファイルの取得パス
	 */
	private static File _getFilePath(int index) {
		// Files are named by index with zero padding to five digits. Index 7 becomes "00007", and
		// index 123456 keeps all six digits.
		return new File(_getRootPath(), String.format("%05d", index));
	}

	/**
	 * ストレージの存在確認と作成
	 *
	 * @return ディレクトリの取得可否
	 */
	private static boolean _createDirectoryIfNotExists() {
		// Returns true when the path already exists or mkdir succeeds. mkdir creates only the last
		// level, so the parent cache directory must already exist.
		boolean result = false;
		File path = _getRootPath();
		if (!path.exists()) {
			if (path.mkdir()) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * リセット
	 *
	 * @return 実行可否
	 */
	private boolean _reset() {
		// stopBuffering runs first so the download thread is stopped before its files and maps are
		// wiped. The lock is reentrant, so the nested lock calls do not deadlock.
		_lock.lock();
		try {
			stopBuffering();
			_clearStorageCaches();
			_clearBitmaps();
			_cacheSizes.clear();
			_contents.clear();
			_tempOrigins.clear();
			_availableSet.clear();
			_loadState = SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateUnknown;
			SpProgressiveDLInfo.reset();
		} finally {
			_lock.unlock();
		}
		return true;
	}

	/**
	 * キャッシュを初期化する
	 */
	private static void _clearStorageCaches() {
		// listFiles covers one level only. The directory delete succeeds only after its files are
		// gone, which is why the files are deleted first.
		File path = _getRootPath();
		if (path.exists()) {
			if (path.isDirectory()) {
				for (File file : path.listFiles()) {
					file.delete();
				}
				path.delete();
			} else if (path.isFile()) {
				path.delete();
			}
		}
	}

	/**
	 * ストレージにbitmapを書き込む
	 *
	 * @param bitmap
	 * @return 処理結果
	 */
	private static boolean _writeImageBitmap(Bitmap bitmap, int i, boolean retry) {
		// Writes the JPEG bytes through a Deflater, so each file is a zlib stream that
		// _loadBitmapFromStorage must inflate. Quality is 85 when retry is true, which is what
		// every caller in this class passes, and 100 otherwise. A null bitmap counts as success.
		_lock.lock();
		boolean result = false;
		try {
			if (bitmap != null) {
				boolean success = false;
				if (_createDirectoryIfNotExists()) {
					File path = _getFilePath(i);
					try {
						FileOutputStream fos = new FileOutputStream(path);
						Deflater def = new Deflater();
						try {
							DeflaterOutputStream dos = new DeflaterOutputStream(fos, def);
							OutputStream os = new BufferedOutputStream(dos);
							bitmap.compress(Bitmap.CompressFormat.JPEG,
									retry ? 85 : 100, os);
							os.flush();
							os.close();
							success = true;
						} finally {
							// def.end() frees the Deflater's native memory. It is needed because a
							// Deflater passed in explicitly is not ended when the stream closes.
							def.end();
							fos.close();
						}
					} catch (IOException e) {
						result = false;
						e.printStackTrace();
					}
				}
				result = success;
			} else {
				result = true;
			}
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * まず画像データを書き込む
	 *
	 * @param data
	 * @return
	 */
	private static boolean _writeImageData(byte[] data, int i) {
		// Uses the same file format as _writeImageBitmap, but writes raw bytes instead of
		// compressing a Bitmap. A null array counts as success, and the elapsed write time is
		// printed.
		_lock.lock();
		boolean result = false;
		try {
			if (data != null) {
				long start = System.currentTimeMillis();
				boolean success = false;
				if (_createDirectoryIfNotExists()) {
					File path = _getFilePath(i);
					try {
						FileOutputStream fos = new FileOutputStream(path);
						DeflaterOutputStream dos = new DeflaterOutputStream(fos);
						OutputStream os = new BufferedOutputStream(dos);
						os.write(data);
						long diff = System.currentTimeMillis() - start;
						System.out.println("elapsedTime: " + diff);
						os.close();
						success = true;
					} catch (IOException e) {
						System.out.println(e);
					}
				}
				result = success;
			} else {
				result = true;
			}
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * ファイルの存在を確認する（ファイルの削除は行わない）
	 *
	 * @return 処理結果
	 */
	private static boolean _deleteImage(int i) {
		// Only checks whether the file exists, ignores the answer and always returns true. The
		// file stays on storage, so the image can be decoded again later. In the heap-fill loops,
		// a load therefore succeeds whenever the decoded bitmap is not null.
		_lock.lock();
		try {
			_getFilePath(i).exists();
		} finally {
			_lock.unlock();
		}
		return true;
	}

	/**
	 * スレッドファクトリの作成
	 *
	 * @param priority
	 * @return
	 */
	private ThreadFactory createThreadFactory(final int priority) {
		// Threads are non-daemon and get the given priority. Both executors in this class pass
		// NORM_PRIORITY.
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(priority);
				return t;
			}
		};
	}

	/**
	 * 設定された条件を元にプログレッシブDLを開始する
	 *
	 * @see SpPhotoBufferingInterface#startBuffering()
	 */
	@Override
	public void startBuffering() {
		// Runs only when loadContentes has marked the contents ready and no download is in
		// progress. _state is read and written here without the lock, and the state setters are
		// synchronized instead.
		if (SpProgressiveDLInfo.getReady().get()
				&& _state != SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateBuffuring) {
			// バッファリングの必要が無ければ、完了通知のみ行う
			if (SpProgressiveDLInfo.getNeedsBuffering().get()) {
				_state = SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateBuffuring;
				// Resumes after the last stored index. If the current buffer index is 4,
				// downloading restarts at 5; if it is 0, it starts at 0.
				int index = (int) SpProgressiveDLInfo.getCurrentBufferIndex()
						.get();
				// The executors are created lazily, and again after stopBuffering or
				// _releaseThread has nulled them.
				if (_progressiveDLExecutor == null) {
					_progressiveDLExecutor = Executors
							.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
				}
				if (_bufferingManagementExecutor == null) {
					_bufferingManagementExecutor = Executors
							.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
				}
				if (_loadState == SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateUnknown) {
					// Stalled is the starting load state for a new run, so the first successful
					// download or read can announce Playable.
					_loadState = SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateStalled;
				}
				_buffering(index != 0 ? index + 1 : index);
			} else {
				// With nothing left to download, only the completed broadcast is sent. It uses the
				// same action and extra as _notifyFinished.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						Context context = _contextRef.get();
						if (context != null) {
							Intent intent = new Intent();
							intent.setAction("spbdfb");
							intent.putExtra("spbdfrek",
									SpBufferingFinishReason.SpBufferingFinishReasonCompleted);
							intent.setPackage(context.getPackageName());
							context.sendBroadcast(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * プログレッシブDLの処理を中止させる
	 *
	 * @see SpPhotoBufferingInterface#stopBuffering()
	 */
	@Override
	public void stopBuffering() {
		// Stops only the download executor. The alignment executor keeps running, so reads still
		// rebalance the heap after buffering ends. Unlike _releaseThread, this method does not
		// re-interrupt the calling thread. _state changes to Stopped only when buffering was
		// active.
		_lock.lock();
		try {
			_finalizing.set(true);
			if (_progressiveDLFuture != null) {
				_progressiveDLFuture.cancel(true);
			}
			if (_progressiveDLExecutor != null) {
				try {
					_progressiveDLExecutor.shutdown();
					if (!_progressiveDLExecutor.awaitTermination(70L,
							TimeUnit.MILLISECONDS)) {
						System.out.println("Waiting for shutdown...");
						_progressiveDLExecutor.shutdownNow();
						if (!_progressiveDLExecutor.awaitTermination(70L,
								TimeUnit.MILLISECONDS)) {
							System.err.println("Thread Termination faild");
						}
					}
				} catch (Exception e) {
					_progressiveDLExecutor.shutdownNow();
				}
				_progressiveDLExecutor = null;
				_progressiveDLFuture = null;
			}
			if (SpProgressiveDLInfo.getReady().get()
					&& _state == SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateBuffuring) {
				_state = SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateStopped;
			}
			_finalizing.set(false);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * バッファリングの停止と終了の通知を行う。
	 *
	 * @param type
	 *            終了理由
	 */
	private void _stopBuffering(
			final SpPhotoBufferingConstants.SpBufferingFinishReason type) {
		// _bufferingOnThread calls this from the download thread. Posting to the main thread lets
		// stopBuffering wait for and cancel that thread from outside it. Alignment tasks are kept
		// on completion and cancelled for every other reason. The finish broadcast is then posted
		// again, so it goes out on a later main-loop turn.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				stopBuffering();
				if (type != SpBufferingFinishReason.SpBufferingFinishReasonCompleted) {
					if (_bufferingManagementFutures != null) {
						for (Future<Object> f : _bufferingManagementFutures) {
							f.cancel(true);
						}
					}
				}
				_notifyFinished(type);
			}
		});
	}

	/**
	 * バッファリングの順番を変更する。
	 *
	 * @param newOrder
	 *            新しい順序配列
	 * @param isResume
	 *            変更後にバッファリングを開始するか
	 * @return 処理の成否
	 *
	 */
	@Override
	public boolean changeBufferingOrder(List<Integer> newOrder, boolean isResume) {
		// newOrder holds indices into the list as first loaded. With origins [a, b, c], the order
		// [2, 0] gives contents [c, a], a content count of 2 and a highest index of 1. An index
		// out of range makes _tempOrigins.get throw. Both executors are released here, and
		// startBuffering rebuilds them when isResume is true.
		_lock.lock();
		try {
			stopBuffering();
			_releaseThread();
			_clearStorageCaches();
			_clearBitmaps();
			_cacheImages.clear();
			_cacheSizes.clear();

			_availableSet.clear();

			int len = newOrder.size();

			List<String> newArray = new CopyOnWriteArrayList<String>();
			for (int index : newOrder) {
				newArray.add(_tempOrigins.get(index));
			}

			_contents.clear();
			_contents = newArray;

			SpProgressiveDLInfo.setNumOfContents(len);
			SpProgressiveDLInfo.getReadHeadIndexMax().set(len - 1);
			_loadState = SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateUnknown;
			SpProgressiveDLInfo.resetToResume();
			if (isResume) {
				startBuffering();
			}
		} finally {
			_lock.unlock();
		}
		return true;
	}

	/**
	 * 指定インデックスの画像を取得する。<br>
	 * 取得後、メモリキャッシュの先読み調整を非同期で行う。<br>
	 * 取得できない場合はロード状態をStalledとして通知する。
	 *
	 * @param index
	 *            画像のインデックス
	 * @see SpPhotoProgressiveDownloaderInterface#readImageDataAtIndex(int)
	 */
	@Override
	public Bitmap readImageDataAtIndex(int index) {
		Bitmap result = null;
		if (!_finalizing.get()) {
			_lock.lock();
			try {
				// While stalled, reads of indices that are not yet available return null and post
				// nothing. A read of an available index moves the state back to Playable.
				if (_loadState != SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateStalled
						|| _availableSet.contains(index)) {
					// Outside the stalled state, a read of an index that is not ready posts
					// Stalled. While stalled, only ready indices get past the check above.
					final boolean success = _availableSet.contains(index);
					if (success) {
						if (_loadState == SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateStalled) {
							// _notifyLoadStateChanged assigns _loadState only when the main thread
							// runs the posted task. Until then, further reads can post Playable
							// again.
							_notifyLoadStateChanged(SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStatePlayable);
						}
						result = _readImageData(index);
						// The read head is updated before the alignment task is queued, because
						// that task decides what to evict and load from it.
						SpProgressiveDLInfo.getReadHeadIndex().set(index);
						_asyncConfigureHeapCacheAlignment();
					} else {
						// まだバッファリングされていない
						_notifyLoadStateChanged(SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateStalled);
					}
				}
			} finally {
				_lock.unlock();
			}
		}
		return result;
	}

	/**
	 * バッファサイズの取得
	 *
	 * @return
	 */
	@Override
	public long getCurrentBufferedSize() {
		return SpProgressiveDLInfo.getTotalBufferSize().get();
	}

	/**
	 * 読み込み済み最大インデックス<br>
	 * 現在のバッファリングヘッド
	 *
	 * @return 最大インデックス
	 */
	@Override
	public int getMaxPlayableIndex() {
		// This is the index of the last image the download thread stored, not a count.
		return (int) SpProgressiveDLInfo.getCurrentBufferIndex().get();
	}

	/**
	 * コンテンツの数
	 *
	 * @return コンテンツ数
	 */
	@Override
	public int getNumOfImages() {
		return (int) SpProgressiveDLInfo.getNumOfContents();
	}

	/**
	 * ヘッド情報を元にヒープの不要分を解放する
	 *
	 * @param destroyEnd
	 */
	private void _removeUselessContentsFromHeapWithHead(int destroyEnd) {
		// Evicts heap bitmaps from the start of the heap range up to destroyEnd, exclusive. When
		// destroyEnd equals the last index, it is raised by one so the last image is included. For
		// example, with the range starting at 2 and destroyEnd 5, indices 2, 3 and 4 are evicted
		// if present, and the range then starts at 5.
		_lock.lock();
		try {
			if (destroyEnd == SpProgressiveDLInfo.getReadHeadIndexMax()
					.intValue()) {
				destroyEnd++;
			}
			if (destroyEnd == 0) {
				return;
			}
			for (int i = SpProgressiveDLInfo.getHeapImgIndexRange().location; i < destroyEnd; i++) {
				final Integer key = Integer.valueOf(i);
				final Bitmap bmp = _cacheImages.get(key);
				if (bmp != null) {
					// The image at the read head may still be displayed, so it is not recycled.
					if (!bmp.isRecycled()
							&& i != SpProgressiveDLInfo.getReadHeadIndex().get()) {
						bmp.recycle();
					}
					// The read-head bitmap leaves the map unrecycled, and its bytes are still
					// taken off the heap total.
					_cacheImages.remove(key);
					SpProgressiveDLInfo.getHeapBufferSize().addAndGet(
							_cacheSizes.get(key) * -1);
					SpProgressiveDLInfo.getHeapImgIndexRange().location++;
					SpProgressiveDLInfo.getHeapImgIndexRange().length--;
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * stoargeからbitmapを読み込む
	 *
	 * @param index
	 * @return Bitmap
	 */
	private static Bitmap _loadBitmapFromStorage(int index) {
		// Inflates the file and decodes it while holding the lock. The result is null when the
		// file is missing or the bytes do not decode. The decoded bitmap is not added to any cache
		// here.
		_lock.lock();
		Bitmap result = null;
		try {
			File imageFile = _getFilePath(index);
			try {
				FileInputStream fins = new FileInputStream(imageFile);
				BufferedInputStream bins = new BufferedInputStream(fins);
				InflaterInputStream ins = new InflaterInputStream(bins);
				result = BitmapFactory.decodeStream(ins);
				try {
					ins.close();
				} catch (FileNotFoundException e) {
				}
			} catch (FileNotFoundException e) {
				// ファイルが無い場合はnullを返す
			} catch (IOException e) {
				// error
				e.printStackTrace();
			}
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * ヘッド情報を元に先読みを行う
	 *
	 * @param filling
	 *            現在のヘッド（この次のインデックスから読み込む）
	 */
	private void _fillHeapAheadWithHead(int filling) {
		// Loads images after the given head into the heap, in order. It stops at the first index
		// with no recorded size (not downloaded yet), at a failed decode, or when the budget is
		// full. Past the last index it wraps to 0 and resets the range. Indices already in the
		// heap are skipped without charging their size.
		_lock.lock();
		try {
			long accumulation = 0;
			SpRange range = SpProgressiveDLInfo.getHeapImgIndexRange();
			int start = filling + 1;
			if (start >= SpProgressiveDLInfo.getNumOfContents()) {
				range.location = 0;
				range.length = 0;
				start = 0;
			}
			long maxBufferSize = SpProgressiveDLInfo.getMaxHeapCapacity().get();
			for (int i = start;; i++) {
				final Integer key = Integer.valueOf(i);
				final Long cacheValue = _cacheSizes.get(key);
				if (cacheValue == null) {
					break;
				}
				long size = cacheValue.longValue();
				accumulation = SpProgressiveDLInfo.getHeapBufferSize().get()
						+ size;
				// For example, with a 10 MB limit, 8 MB in use and a 3 MB image, 11 MB is not
				// below 10 MB. The else branch then evicts behind the read head once and checks
				// again.
				if (accumulation < maxBufferSize) {
					// 最大ヒープキャッシュ領域に空きがある
					if (_cacheImages.containsKey(key)) {
						continue;
					}
					Bitmap bmp = _loadBitmapFromStorage(i);
					if (bmp != null && _deleteImage(i)) {
						_cacheImages.put(key, bmp);
						SpProgressiveDLInfo.getHeapBufferSize().set(
								accumulation);
						SpProgressiveDLInfo.getHeapImgIndexRange().length += 1;
						continue;
					} else {
						// read errror
						break;
					}
				} else {
					// 最大ヒープキャッシュ領域が満杯
					if (!_destroyUselessHeapBufferIfExits()) {
						// 不要になったヒープキャッシュを削除できない。
						break;
					}
					accumulation = SpProgressiveDLInfo.getHeapBufferSize()
							.get() + size;
					if (accumulation < maxBufferSize) {
						Bitmap bmp = _loadBitmapFromStorage(i);
						if (bmp != null && _deleteImage(i)) {
							_cacheImages.put(key, bmp);
							SpProgressiveDLInfo.getHeapBufferSize().set(
									accumulation);
							SpProgressiveDLInfo.getHeapImgIndexRange().length += 1;
							continue;
						} else {
							// read errror
							break;
						}
					} else {
						// 先読み制限まで到達
						break;
					}
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 不要になったヒープキャッシュがある場合は破棄する<br>
	 * 破棄が実行された場合trueを返す
	 *
	 * @return リソースの解放実行フラグ
	 */
	private boolean _destroyUselessHeapBufferIfExits() {
		// Evicts the heap range from its start through the read head inclusive, since head + 1 is
		// the exclusive end. With the range starting at 1 and the head at 3, it evicts 1, 2 and 3.
		// The result is true even if nothing was in the heap. With the head at 0 nothing is
		// evicted and the result is false.
		boolean success = false;
		long activeIndex = SpProgressiveDLInfo.getReadHeadIndex().get();
		if (activeIndex == 0) {
			// 読み込みヘッドが先頭の場合は開放しない
			return success;
		}
		_removeUselessContentsFromHeapWithHead((int) (activeIndex + 1));
		return true;
	}

	/**
	 * 同期でメモリキャッシュの最適化を行う。
	 *
	 * @throws InterruptedException
	 */
	private void _syncConfigureHeapCacheAlignment() throws InterruptedException {
		// The interrupt is checked before locking, so a cancelled task does not wait for the lock.
		// In the backward direction every branch below leaves the heap unchanged.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		_lock.lock();
		try {
			SpRange range = SpProgressiveDLInfo.getHeapImgIndexRange();
			long activeIndex = SpProgressiveDLInfo.getReadHeadIndex().get();
			int index = (int) activeIndex;
			// If the read head lies outside the cached range or the heap is empty, the window is
			// rebuilt around the head.
			if (!range.locationInRange(index)
					|| SpProgressiveDLInfo.getHeapBufferSize().get() == 0) {
				// ヘッドがヒープキャッシュに存在しない
				// 強制的にキャッシュを作り直す
				if (_diraction == SpPhotoBufferingConstants.SpBufferingDirection.SpBufferingDirectionForward) {
					_removeAllFromHeap();
					_fillUpHeapBuffer();
				}
			} else {
				// 順方向
				if (_diraction == SpPhotoBufferingConstants.SpBufferingDirection.SpBufferingDirectionForward) {
					if (activeIndex == SpProgressiveDLInfo
							.getReadHeadIndexMax().get()) {
						// At the last index, _fillUpHeapBuffer wraps to index 0, so the window is
						// rebuilt from the start.
						_removeAllFromHeap();
						_fillUpHeapBuffer();
					} else {
						// ヘッドまでのキャッシュサイズと全体のキャッシュサイズを集計
						final int limit = range.getMaxRange();
						long frontalSize = 0;
						long backSize = 0;
						for (int i = range.location; i < limit; i++) {
							final Integer key = Integer.valueOf(i);
							final long cacheSize = _cacheSizes.get(key);
							if (i <= activeIndex) {
								frontalSize += cacheSize;
							}
							backSize += cacheSize;
						}
						// The window is shifted only when more than 65% of its bytes are at or
						// before the head. For example, 3 MB of a 4 MB window gives 0.75, so
						// earlier images are evicted and later ones loaded. At 2 MB of 4 MB,
						// nothing happens.
						if (LOOK_AHEAD_TRIGGER_RATIO < (float) frontalSize
								/ (float) backSize) {
							_removeUselessContentsFromHeapWithHead(index);
							_fillHeapAheadWithHead(index);
						}
					}
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * メモリキャッシュの最適化を行う。<br>
	 * ブロックでもいいが、それをするとバッファリングに影響が出てしまう。<br>
	 * 呼び出し元スレッドを保護しているとは言えないので呼び出し元でロックすること
	 *
	 */
	private void _asyncConfigureHeapCacheAlignment() {
		// Nothing is queued for a single image or before startBuffering has created the executor.
		// The Javadoc asks callers to hold the lock, which readImageDataAtIndex does. Each queued
		// future is kept so stop paths can cancel it.
		if (_bufferingManagementExecutor != null
				&& 1 < SpProgressiveDLInfo.getNumOfContents()) {
			Future<Object> future = (Future<Object>) _bufferingManagementExecutor
					.submit(new Runnable() {
						@Override
						public void run() {
							try {
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}
								_syncConfigureHeapCacheAlignment();
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}
							} catch (InterruptedException e) {
								// 中断された場合は何もしない
							}
						}
					});
			_bufferingManagementFutures.add(future);
		}
	}

	/**
	 * ヒープキャッシュを補充する<br>
	 * 最後まで読み込んで先頭に戻った場合は最大ヒープ容量の半分までに留める
	 */
	private void _fillUpHeapBuffer() {
		// Fills the heap starting at the read head. Both callers clear the heap with
		// _removeAllFromHeap first, so no index being added is already cached.
		_lock.lock();
		try {
			long maxBufferSize = SpProgressiveDLInfo.getMaxHeapCapacity().get();
			float mexBufferRatio = maxBufferSize * FIRST_HEAP_FILL_RATIO;

			int processing = SpProgressiveDLInfo.getReadHeadIndex().intValue();
			int length = SpProgressiveDLInfo.getReadHeadIndexMax().intValue();
			boolean rollbackFlg = false;
			// When the head is on the last index, filling restarts at 0 and stops at half the heap
			// limit. With a 20 MB limit, the wrapped fill stops before reaching 10 MB.
			if (processing == length) {
				// ループオーバー
				rollbackFlg = true;
				processing = 0;
			}
			// The range start is moved to the first index to be filled. The loop below grows the
			// length by one for each loaded image.
			SpProgressiveDLInfo.getHeapImgIndexRange().location = processing;
			for (;; processing++) {
				final Integer key = Integer.valueOf(processing);
				final Long keySize = _cacheSizes.get(key);
				if (keySize == null) {
					break;
				}
				long size = keySize.longValue();
				long accumulation = SpProgressiveDLInfo.getHeapBufferSize()
						.get() + size;
				if (rollbackFlg) {
					if (accumulation < mexBufferRatio) {
						Bitmap bmp = _loadBitmapFromStorage(processing);
						if (bmp != null && _deleteImage(processing)) {
							_cacheImages.put(key, bmp);
							SpProgressiveDLInfo.getHeapBufferSize().set(
									accumulation);
							SpProgressiveDLInfo.getHeapImgIndexRange().length += 1;
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					if (accumulation < maxBufferSize) {
						// キャッシュが可能
						Bitmap bmp = _loadBitmapFromStorage(processing);
						if (bmp != null && _deleteImage(processing)) {
							_cacheImages.put(key, bmp);
							SpProgressiveDLInfo.getHeapBufferSize().set(
									accumulation);
							SpProgressiveDLInfo.getHeapImgIndexRange().length += 1;
						} else {
							break;
						}
					} else {
						// 最大ヒープキャッシュ領域が満杯
						break;
					}
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 全キャッシュ領域をfreeにする
	 */
	private void _removeAllFromHeap() {
		// max is computed once before the loop, because each eviction advances the range start and
		// shrinks its length. Recomputing it inside the loop would shrink the bound as entries are
		// removed.
		_lock.lock();
		try {
			SpRange range = SpProgressiveDLInfo.getHeapImgIndexRange();
			int max = range.getMaxRange();
			for (int i = range.location; i < max; i++) {
				final Integer key = Integer.valueOf(i);
				final Bitmap bmp = _cacheImages.get(key);
				if (bmp != null) {
					// The image at the read head may still be displayed, so it is not recycled.
					if (!bmp.isRecycled()
							&& i != SpProgressiveDLInfo.getReadHeadIndex().get()) {
						bmp.recycle();
					}
					_cacheImages.remove(key);
					SpProgressiveDLInfo.getHeapBufferSize().addAndGet(
							_cacheSizes.get(key) * -1);
					SpProgressiveDLInfo.getHeapImgIndexRange().location++;
					SpProgressiveDLInfo.getHeapImgIndexRange().length--;
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 画像取得（ヒープキャッシュに無ければストレージから読み込む）
	 *
	 * @param i
	 * @return
	 */
	private Bitmap _readImageData(int i) {
		// Falls back to decoding the stored file when the image is not in the heap. That bitmap is
		// returned without being cached, so the next read of the same index decodes it again.
		Bitmap result = null;
		_lock.lock();
		try {
			final Integer key = Integer.valueOf(i);
			result = _cacheImages.get(key);
			if (result == null) {
				result = _loadBitmapFromStorage(i);
			}
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * プログレッシブDLの終了通知
	 *
	 * @param type
	 */
	private static void _notifyFinished(final SpBufferingFinishReason type) {
		// setPackage limits the broadcast to receivers in this app. The finish reason enum travels
		// as a Serializable extra. Nothing is sent once the context has been released.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				Context context = _contextRef.get();
				if (context != null) {
					Intent intent = new Intent();
					intent.setAction("spbdfb");
					intent.putExtra("spbdfrek", type);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * プログレッシブDLの状態通知
	 */
	private static void _notifyStateChanged() {
		// Carries no extras. It is posted after each downloaded image is processed, whether
		// storing it succeeded or failed.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				Context context = _contextRef.get();
				if (context != null) {
					Intent intent = new Intent();
					intent.setAction("spbsdcb");
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * プログレッシブDL ローディング状態変化通知
	 *
	 * @param loadState
	 */
	private void _notifyLoadStateChanged(
			final SpPhotoBufferingConstants.SpBufferingLoadState loadState) {
		// _loadState is assigned on the main thread when the task runs, not when this method is
		// called.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_loadState = loadState;
				Context context = _contextRef.get();
				if (context != null) {
					Intent intent = new Intent();
					intent.setAction("spblsdcb");
					intent.putExtra("spblsek", loadState);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}

			}
		});
	}

	/**
	 * 外部接続可否の判定
	 *
	 * @return bool Y:OK,N:NG
	 */
	private static boolean _checkInternetConnection() {
		// Returns false when the context is gone. getActiveNetworkInfo needs the
		// ACCESS_NETWORK_STATE permission.
		Context context = _contextRef.get();
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}

	/**
	 * バッファーリング処理
	 *
	 * @param startIndex
	 *            取得を開始するインデックス
	 */
	private void _buffering(final int startIndex) {
		// One task downloads indices from startIndex through the last index in turn. The count is
		// read once at the start. A failed index does not end the loop by itself: the loop ends
		// when the posted stopBuffering cancels this future, or when _bufferingOnThread throws.
		_progressiveDLFuture = (Future<Object>) _progressiveDLExecutor
				.submit(new Runnable() {
					@Override
					public void run() {
						int len = (int) SpProgressiveDLInfo.getNumOfContents();
						int diff = startIndex;
						try {
							for (; diff < len && !Thread.interrupted(); diff++) {
								_bufferingOnThread(diff);
							}
						} catch (InterruptedException e) {
							// 中断された場合は終了する
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 非同期における本処理メソッド
	 *
	 * @param i
	 *            index
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void _bufferingOnThread(int i) throws InterruptedException,
			IOException {
		Bitmap bitmap = null;
		HttpURLConnection con = null;
		try {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// Without a network, needsBuffering stays true so a later startBuffering can resume.
			// The thrown InterruptedException ends the download loop.
			if (!_checkInternetConnection()) {
				// ネットワーク未接続の場合は次回に再開できるようにして中断する
				SpProgressiveDLInfo.setNeedsBuffering(true);
				_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonNetworkError);
				throw new InterruptedException();
			}

			boolean fail = false;
			// This must run before openConnection for the keep-alive setting to affect the new
			// connection.
			disableConnectionReuseIfNecessary();
			String urlStr = _contents.get(i);

			// A malformed URL throws MalformedURLException, which the first catch below swallows.
			// Only that index is skipped, and the loop moves on.
			final URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setAllowUserInteraction(false);
			// Redirects are not followed, so a 3xx response reaches the status switch below and is
			// reported as a service error.
			con.setInstanceFollowRedirects(false);
			con.setChunkedStreamingMode(0);

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			int resCode = con.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// If a 200 body does not decode, bitmap stays null and fail stays false. The index
				// is then not marked available, and the completion check still runs.
				bitmap = BitmapFactory.decodeStream(con.getInputStream());
			}

			if (bitmap != null) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// The decoded memory size is charged to both the heap and the storage budgets, not
				// the compressed file length.
				long size = _getBitmapSize(bitmap);
				// Waits for the lock interruptibly, so a stop that interrupts this thread is not
				// held up here.
				_lock.lockInterruptibly();
				try {
					boolean heapCached = false;
					boolean stored = false;
					// Takes the constrained path when the image would reach the heap limit, or
					// once any earlier image went to storage only. For example, a 10 MB limit with
					// 9 MB in use and a 2 MB image gives 11 MB, which takes this path.
					if (SpProgressiveDLInfo.getHeapBufferSize().get() + size >= SpProgressiveDLInfo
							.getMaxHeapCapacity().get()
							|| SpProgressiveDLInfo.getNoHeapBufferingContinuity()
									.get()) {
						if (!SpProgressiveDLInfo
								.getNoHeapBufferingContinuity().get()) {
							// Heap space is sought only while storage-only mode is off, by
							// evicting images up to the read head. If the image then fits, it goes
							// to the heap and a file. Otherwise it is written to a file only and
							// marked stored.
							if (_destroyUselessHeapBufferIfExits()) {
								if (SpProgressiveDLInfo.getHeapBufferSize()
										.get()
										+ size < SpProgressiveDLInfo
										.getMaxHeapCapacity().get()) {
									if (_createDirectoryIfNotExists()) {
										if (!_writeImageBitmap(bitmap, i, true)) {
											_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonMemoryError);
											fail = true;
										} else {
											SpProgressiveDLInfo
													.getStorageBufferSize()
													.addAndGet(size);
										}
									}
									_cacheImages.put(Integer.valueOf(i), bitmap);
									_cacheSizes.put(Integer.valueOf(i), size);
									SpProgressiveDLInfo.getHeapBufferSize()
											.addAndGet(size);
									SpProgressiveDLInfo.getHeapImgIndexRange().length++;
									heapCached = true;
								} else {
									if (_createDirectoryIfNotExists()) {
										if (!_writeImageBitmap(bitmap, i, true)) {
											_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonMemoryError);
											fail = true;
										} else {
											SpProgressiveDLInfo
													.getStorageBufferSize()
													.addAndGet(size);
											stored = true;
										}
									}
								}
							}
						}
						// ヒープに載せられなかった場合はストレージのみに保存
						if (!heapCached) {
							// ストレージキャッシュ容量制限を確認
							if (stored || SpProgressiveDLInfo.getStorageBufferSize()
									.get()
									+ size < SpProgressiveDLInfo
									.getMaxStorageCapacity().get()) {
								// Storage-only path. The budget check is skipped when the file was
								// already written above. After writing, the decoded bitmap is
								// recycled since no map keeps it, and its size is recorded so the
								// heap fills can load it later. Storage-only mode then applies to
								// every following image.
								if (_createDirectoryIfNotExists()) {
									if (stored || _writeImageBitmap(bitmap, i, true)) {
										if (bitmap != null
												&& !bitmap.isRecycled()) {
											bitmap.recycle();
										}
										SpProgressiveDLInfo
												.setNoHeapBufferingContinuity(true);
										SpProgressiveDLInfo
												.getStorageBufferSize()
												.addAndGet(stored ? 0 : size);
										_cacheSizes.put(Integer.valueOf(i),
												size);
									} else {
										_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonMemoryError);
										fail = true;
									}
								} else {
									_cacheSizes.put(Integer.valueOf(i), 0L);
								}
							} else {
								// A storage budget overrun ends buffering with the user-defined
								// capacity reason.
								_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonReachedUserDefinedMaxCapacity);
								fail = true;
							}
						}
					} else {
						// The image fits in the heap, so it is both written to a file and kept
						// decoded in memory.
						if (_createDirectoryIfNotExists()) {
							if (!_writeImageBitmap(bitmap, i, true)) {
								_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonMemoryError);
								fail = true;
							} else {
								SpProgressiveDLInfo.getStorageBufferSize()
										.addAndGet(size);
							}
						}
						_cacheImages.put(Integer.valueOf(i), bitmap);
						_cacheSizes.put(Integer.valueOf(i), size);
						SpProgressiveDLInfo.getHeapBufferSize().addAndGet(size);
						SpProgressiveDLInfo.getHeapImgIndexRange().length++;
					}
					if (!fail) {
						// On success the index becomes readable, and it becomes the current buffer
						// index that getMaxPlayableIndex and the completion checks use. On
						// failure, needsBuffering stays true so a later start retries.
						_availableSet.add(Integer.valueOf(i));
						SpProgressiveDLInfo.getTotalBufferSize().addAndGet(
								size);
						SpProgressiveDLInfo.getCurrentBufferIndex().set(i);
					} else {
						// バッファ失敗
						SpProgressiveDLInfo.setNeedsBuffering(true);
					}
				} finally {
					_lock.unlock();
					// Posted after unlocking on both success and failure, so listeners see each
					// processed index.
					_notifyStateChanged();
				}
			} else {
				// キャッシュデータ取得失敗
				// 一定のエラー処理はHTTPステータスコードで判断
				if (resCode != HttpURLConnection.HTTP_OK) {
					fail = true;
					// A non-200 status is treated as final: needsBuffering is cleared. 401 and 403
					// map to Unauthorized and 404 to NotFound. Any other code, such as 500 or a
					// redirect, maps to ServiceError.
					SpProgressiveDLInfo.setNeedsBuffering(false);
					switch (resCode) {
					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
						// 認証エラーの場合は、バッファリングを止めて、コールバック
						_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonUnauthorized);
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonNotFound);
						break;
					default:
						// その他ステータスエラーの場合は、バッファリングを止めて、コールバック
						_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonServiceError);
						break;
					}
				}
			}
			// 処理は継続状態にあるが、バッファリング需要を満たしているかも同時に判定しておく
			if (!fail
					&& _state == SpPhotoBufferingConstants.SpBufferingState.SpBufferingStateBuffuring) {
				// The completion check runs only for a stored or skipped index while buffering is
				// active. A stalled player becomes Playable once the download has passed the read
				// head.
				if (_diraction == SpPhotoBufferingConstants.SpBufferingDirection.SpBufferingDirectionForward) {
					// ロード状態、再生可否状態の変更
					if (_loadState == SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStateStalled) {
						long max = SpProgressiveDLInfo
								.getCurrentBufferIndex().get();
						if (SpProgressiveDLInfo.getReadHeadIndex().get() < max) {
							_notifyLoadStateChanged(SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStatePlayable);
						}
					}
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					long numOfContents = SpProgressiveDLInfo.getNumOfContents();
					// A single image finishes the run at once. Otherwise the run is complete when
					// the index after the current one reaches the count: with 5 images, storing
					// index 4 gives 5, which completes.
					if (numOfContents == 1) {
						_notifyLoadStateChanged(SpPhotoBufferingConstants.SpBufferingLoadState.SpBufferingLoadStatePlayable);
						SpProgressiveDLInfo.setNeedsBuffering(false);
						_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonCompleted);
					} else {
						int max = (int) (SpProgressiveDLInfo
								.getCurrentBufferIndex().get() + 1);
						if (max >= numOfContents) {
							// 最後まで取得したのでバッファリングを完了する
							SpProgressiveDLInfo.setNeedsBuffering(false);
							_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonCompleted);
						}
					}
				} else {
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					// 逆方向
					int max = (int) (SpProgressiveDLInfo
							.getCurrentBufferIndex().get() - 1);
					// Backward buffering completes once the current buffer index is 0, since 0 - 1
					// is below 0.
					if (max < 0) {
						// 先頭まで取得したのでバッファリングを完了する
						SpProgressiveDLInfo.setNeedsBuffering(false);
						_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonCompleted);
					}
				}
			}
		} catch (MalformedURLException e) {
		} // 予期せぬエラー
		catch (IOException e) {
			// An IOException is treated as a network error, unless it came from this thread being
			// stopped, which sets the interrupt flag. Rethrowing ends the loop in _buffering.
			if (!Thread.currentThread().isInterrupted()) {
				SpProgressiveDLInfo.setNeedsBuffering(true);
				_stopBuffering(SpBufferingFinishReason.SpBufferingFinishReasonNetworkError);
			}
			throw e;
		} // 予期せぬエラー
		finally {
			// The connection is released on every path, including early InterruptedException
			// throws. Errors from disconnect are ignored.
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Froyo未満ではHTTPのkeep-aliveを無効にする
	 */
	public static void disableConnectionReuseIfNecessary() {
		// Before API 8, keep-alive is turned off for the whole process by a system property. The
		// property stays set for every HTTP connection afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * 初期化
	 */
	private void _initialize() {

	}

}
