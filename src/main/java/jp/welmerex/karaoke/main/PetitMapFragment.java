/*
 * Shows a MapView whose camera starts at a position read from the default SharedPreferences, and
 * writes the new centre and zoom back there after the user moves it. The fragment forwards its
 * lifecycle calls to the MapView and requests the GoogleMap asynchronously on resume. In
 * onMapReady it installs UI settings and camera listeners before moving to the saved position. A
 * camera-start listener records in mMoveFromUser whether code started the move, and the idle
 * listener saves only user moves and then marks the host PetitPrefActivity dirty.
 */
package jp.welmerex.karaoke.main;

import android.Manifest;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.welmerex.karaoke.R;

import pub.devrel.easypermissions.EasyPermissions;

public class PetitMapFragment extends Fragment implements OnMapReadyCallback {

	private static final String TITLE = "マップから指定";

	/**
	 * Latitude and longitude are stored as strings, and the zoom under KEY_ZOOM_LEVEL as a float.
	 */
	private static final String KEY_LATITUDE = "PREF_SS_SORT_GEO_LATITUDE";
	private static final String KEY_LONGTITUDE = "PREF_SS_SORT_GEO_LONGTITUDE";

	private static final double DEF_LATITUDE = 35.68415451049805;
	private static final double DEF_LONGTITUDE = 139.73667907714844;

	private static final float DEFAULT_ZOOM = 16;

	private static final String KEY_ZOOM_LEVEL = "PreferenceMapZoomLevel";

	private GoogleMap mMap;
	private UiSettings mUiSettings;

	private MapView mMapView;

	/**
	 * True when the current camera move was started by a gesture or by the map's own controls
	 * rather than by moveCamera in code.
	 */
	private boolean mMoveFromUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		getActivity().getActionBar().setTitle(TITLE);
		mMapView = (MapView) view.findViewById(R.id.preference_map);
		// MapView needs onCreate with the saved state before its other lifecycle calls.
		mMapView.onCreate(savedInstanceState);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();

		// Only the first resume asks for the map; once onMapReady has set mMap, later resumes skip
		// the request.
		setUpMapIfNeeded();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMapView.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		if (mMap != null) {
			setUpMap();

			MapsInitializer.initialize(getActivity());

			CameraPosition cameraPosition = loadPosition();
			moveToPosition(cameraPosition);
		}
	}

	private void setUpMap() {
		// hasPermissions requires every permission in the array, so the my-location layer turns on
		// only when both fine and coarse location are granted. A SecurityException leaves it off.
		String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		mUiSettings = mMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);

		if (EasyPermissions.hasPermissions(getActivity(), perms)) {
			try {
				mMap.setMyLocationEnabled(true);
				mUiSettings.setMyLocationButtonEnabled(true);
			} catch (SecurityException e) {
			}
		}

		mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				// Anything other than REASON_DEVELOPER_ANIMATION counts as a user move, including
				// gestures and the zoom or my-location buttons, which report REASON_API_ANIMATION.
				mMoveFromUser = reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;
			}
		});

		// This fires after every camera move, including the initial move in onMapReady, so
		// only moves started by the user are saved and mark the host dirty.
		mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				if (!mMoveFromUser) {
					return;
				}
				CameraPosition position = mMap.getCameraPosition();
				savePosition(position);
			}
		});
	}

	private void moveToPosition(CameraPosition cameraPosition) {
		// Only target and zoom are applied; the bearing and tilt of the CameraPosition are not
		// used.
		CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom);
		mMap.moveCamera(camera);
	}

	private CameraPosition loadPosition() {
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		/* 位置情報の読み込み */
		double latitude;
		String savedLatitude = defaultPref.getString(KEY_LATITUDE, String.valueOf(DEF_LATITUDE));
		try {
			// A stored value that does not parse falls back to the default coordinate instead of
			// failing.
			latitude = Double.parseDouble(savedLatitude);
		} catch (NumberFormatException e) {
			latitude = DEF_LATITUDE;
		}

		double longitude;
		String savedLongtitude = defaultPref.getString(KEY_LONGTITUDE, String.valueOf(DEF_LONGTITUDE));
		try {
			longitude = Double.parseDouble(savedLongtitude);
		} catch (NumberFormatException e) {
			longitude = DEF_LONGTITUDE;
		}

		float zoom = defaultPref.getFloat(KEY_ZOOM_LEVEL, DEFAULT_ZOOM);

		LatLng latLng = new LatLng(latitude, longitude);
		return new CameraPosition(latLng, zoom, 0, 0);
	}

	/***************************************************************************
	 * 位置情報の保存
	 ***************************************************************************/
	private void savePosition(CameraPosition cameraPosition) {
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = defaultPref.edit();
		// Coordinates are narrowed to float before being written, so a save followed by a load
		// keeps only about seven significant digits.
		editor.putString(KEY_LATITUDE, String.valueOf((float) cameraPosition.target.latitude));
		editor.putString(KEY_LONGTITUDE, String.valueOf((float) cameraPosition.target.longitude));
		editor.putFloat(KEY_ZOOM_LEVEL, cameraPosition.zoom);
		// commit writes synchronously, so the values are stored before the host is told that
		// something changed.
		editor.commit();

		// The host activity must be a PetitPrefActivity, or this cast throws ClassCastException.
		PetitPrefActivity activity = (PetitPrefActivity) getActivity();
		activity.setChildDirty(true);
	}
}
