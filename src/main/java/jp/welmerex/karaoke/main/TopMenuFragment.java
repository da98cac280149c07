/*
 * Top menu screen with buttons for karaoke, ranking, recording, settings and information, each
 * routed to a MainActivity method or, for information, a separate activity. setupView wires the
 * buttons and is called both when the view is created and after a configuration change re-inflates
 * the layout. The karaoke button needs READ_EXTERNAL_STORAGE: EasyPermissions requests it, results
 * are forwarded to the library, and a settings dialog is offered once the permission has been
 * permanently denied.
 */
package jp.welmerex.karaoke.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PlayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * トップメニュー画面
 */
@SuppressWarnings("unused")
public class TopMenuFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = TopMenuFragment.class.getSimpleName();

    /**
     * Request code that links the permission request to the AfterPermissionGranted method.
     */
    protected static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1000;

    // インスタンスを取得する
    public static TopMenuFragment newInstance() {
        TopMenuFragment fragment = new TopMenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The view returned by the superclass is replaced by this layout.
        view = inflater.inflate(R.layout.fragment_top_menu, container, false);
        setupView(view);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Inflating again after the configuration change picks up resources for the new
        // configuration; the new tree is placed inside the existing root instead of recreating the
        // fragment.
        View inflater = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_top_menu, null);
        ViewGroup view = (ViewGroup) getView();
        view.removeAllViews();
        view.addView(inflater);

        // The listeners belonged to the discarded views, so the new buttons must be wired again.
        setupView(inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The top menu is shown without an action bar.
        getActionBar().hide(); // アクションバーを隠す
    }

    private void setupView(View view) {
        // カラオケボタン
        view.findViewById(R.id.top_menu_karaoke_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMusicPicker();
            }
        });

        // ランキングボタン
        view.findViewById(R.id.top_menu_ranking_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showRanking();
            }
        });

        // 録音対応
        view.findViewById(R.id.top_menu_recording_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showRecording();
            }
        });

        // 設定ボタン
        view.findViewById(R.id.top_menu_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showWholeSetting();
            }
        });

        // info画面ボタン
        view.findViewById(R.id.top_menu_information_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Information opens as its own activity rather than through MainActivity.
                Intent intent = new Intent(view.getContext(), InformationActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and re-runs the AfterPermissionGranted method when everything is
        // granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The dialog appears only after a permanent denial; an ordinary denial leaves the screen
        // as is, and the next tap asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permissions_required_title)
                    .setRationale(R.string.rational_read_external_storage_media)
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from the karaoke button and, once the permission is granted for this request code,
     * again by EasyPermissions.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_READ_EXTERNAL_STORAGE)
    private void showMusicPicker() {
        String[] perms = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            // The picker opens for the playlist returned by getHistoryPlaylistId.
            PlayList list = PlayList.getHistoryPlaylistId(getActivity());
            ((MainActivity) getActivity()).showMusicPicker(list.id, null);
        } else {
            // Passes the rationale string for the system to show when needed and requests the
            // permission with the code tied to this method.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permit_read_external_storage_media),
                    REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, perms);
        }
    }
}
