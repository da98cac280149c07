/*
 * Retained fragment that hosts one shared container view and sizes it by screen orientation. The
 * view must be registered before onCreateView, which detaches it from any previous parent and
 * returns it. Landscape fills the parent; portrait uses the display width with a 4:3 height.
 */
package jp.welmerex.sdk.slideshow.test;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class MainFragment extends Fragment {
	public static MainFragment newInstance () {
		return new MainFragment();
	}
	
	/**
	 * Static, so the registered view outlives fragment and activity instances.
	 */
	static View _view;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps it across configuration changes instead of recreating it.
        setRetainInstance(true);
	}
	
	public void registerContainerView (View view) {
		_view = view;
		/**
		 * We do not apply current orientation to this view, leaves the job to the onCreateView.
		 */
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrientation(newConfig.orientation);
	}
	
	private void setOrientation (int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			_view.setLayoutParams(params);
		}
		else {
			// Portrait height is three quarters of the display width, for example a 1080-pixel
			// width gives 810.
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					size.x, (int)(size.x * 0.75));
			params.leftMargin = 0;
			params.topMargin = 0;
			_view.setLayoutParams(params);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		           Bundle savedInstanceState) {
		int orientation = getOrientation(getActivity());
		setOrientation(orientation);
		// A view can have only one parent, so it is removed from its old container before being
		// returned for reattachment.
		ViewGroup p = (ViewGroup) _view.getParent();
		if (p != null)
			p.removeView(_view);
		return _view;
	}
	
	private static int getOrientation (Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
