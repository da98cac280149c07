/*
 * Tracks whether the app is in the foreground by watching activity resume and pause events, and
 * tells registered listeners when that state flips. A pause does not mark the app as backgrounded
 * at once. Instead it schedules a check 50 ms later, and a resume inside that window cancels the
 * check, so moving from one activity of the app to another raises no event. A resume after a real
 * background state raises onForeground. Only the single static instance is used, and
 * registerAplication hooks it into the application.
 */
package jp.welmerex.sdk.socialphoto.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android アプリライフサイクルの変更を伝達します
 * @see Application.ActivityLifecycleCallbacks
 */
public final class SpSocialAppLifecycle implements Application.ActivityLifecycleCallbacks{
	/**
	 * Created when the class initializes, so the Handler below binds to the Looper of the thread
	 * that first touches this class. Handler's no-argument constructor throws if that thread has
	 * no Looper.
	 */
	private static final SpSocialAppLifecycle INSTANCE = new SpSocialAppLifecycle();

	/**
	 * Starts true, so the first activity resume after registration counts as coming to the
	 * foreground and notifies listeners.
	 */
	private boolean _background = true;
	private boolean _paused = true;
	
	private Handler _handler = new Handler();
	
	/**
	 * A copy-on-write list lets a listener add or remove listeners from inside a callback without
	 * disturbing the loop that is calling them.
	 */
	private List<SpSocialAppLifecycleListener> _listeners = new CopyOnWriteArrayList<SpSocialAppLifecycleListener>();
	
	private Runnable _postRunnable;
	
	private SpSocialAppLifecycle(){
		super();
	}
	
	/**
	 * インスタンスを取得します。
	 * 
	 * @return インスタンス
	 */
	public static SpSocialAppLifecycle getInstance(){
		return INSTANCE;
	}

	/**
	 * 唯一のインスタンスを保証します。
	 * @return 唯一のインスタンス
	 * @throws ObjectStreamException 
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
	/**
	 * アプリケーションのライフサイクルの監視を登録します。
	 * @param application 監視対象のアプリケーション
	 */
	public void registerAplication(Application application){
		application.registerActivityLifecycleCallbacks(INSTANCE);
	}

	/**
	 * アプリが実行されていることを確認します。
	 * @return アプリが実行されていれば true
	 */
	public boolean isForeground(){
		return !_background;
	}

	/**
	 * アプリが実行されていないことを確認します。
	 * @return アプリが実行されていなければ true
	 */
	public boolean isBackground(){
		return _background;
	}
	
	/**
	 * ライフサイクルのイベントを受け取るリスナーを追加します。
	 * @param l リスナー
	 */
	public void addListener(SpSocialAppLifecycleListener l){
		_listeners.add(l);
	}

	/**
	 * 単一のライフサイクルのイベントを受け取るリスナーを除去します。
	 * @param l リスナー
	 */
	public void removeListener(SpSocialAppLifecycleListener l){
		_listeners.remove(l);
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityCreated(android.app.Activity, android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityStarted(android.app.Activity)
	 */
	@Override
	public void onActivityStarted(Activity activity) {
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityResumed(android.app.Activity)
	 */
	@Override
	public void onActivityResumed(Activity activity) {
		_paused = false;
		// The previous state is kept so that listeners hear onForeground only on a
		// background-to-foreground change, not on every activity switch.
		final boolean bkg = _background;
		_background = false;
		if(_postRunnable != null){
			// Cancels the check from the last pause. For example, if A pauses at 0 ms and B
			// resumes at 20 ms, the app stays foreground and no event is sent.
			_handler.removeCallbacks(_postRunnable);
		}
		if(bkg){
			for(SpSocialAppLifecycleListener l : _listeners){
				// Each listener is called inside its own try, so one that throws does not stop the
				// rest from being told.
				try{
					l.onForeground();
				}catch(Exception e){}
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityPaused(android.app.Activity)
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		_paused = true;
		if(_postRunnable != null){
			_handler.removeCallbacks(_postRunnable);
		}
		_handler.postDelayed(_postRunnable = new Runnable() {
			@Override
			public void run() {
				// Acts only if no resume came within the 50 ms and the app was still foreground,
				// so onBackground is sent once each time the app enters the background.
				if(!_background && _paused){
					_background = true;
					for(SpSocialAppLifecycleListener l : _listeners){
						try{
							l.onBackground();
						}catch(Exception e){}
					}
				}
			}
		}, 50);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityStopped(android.app.Activity)
	 */
	@Override
	public void onActivityStopped(Activity activity) {
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivitySaveInstanceState(android.app.Activity, android.os.Bundle)
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityDestroyed(android.app.Activity)
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
	}
	
	
	
}
