/*
 * Builds a full-screen dialog without a title for editing phonetic readings, driven entirely by an
 * IPhoneticRegister that the host activity supplies through IPhoneticDialog. Each navigation or
 * edit button calls one register method and then showCurrent, which redraws the target image, the
 * reading text and the location radio from the register's state. The first layout pass sets the
 * register's target text size and draws the initial state. The close button lets the host finish
 * registering before the dialog is dismissed, and a host that returns no register gets a dialog
 * with no button handlers.
 */
package jp.welmerex.karaoke.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valvotia.sdk.android.presing.IPhoneticRegister;

import jp.welmerex.karaoke.R;

public class PhoneticDialog extends DialogFragment {

	private View view;

	private IPhoneticRegister register;

	IPhoneticDialog activity;
	Dialog dialog;

	/**
	 * インスタンス
	 *
	 * @return 新しいダイアログ
	 */
	public static PhoneticDialog newInstance() {
		PhoneticDialog fragment = new PhoneticDialog();
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_phonetic, null, false);
		// The host activity must implement IPhoneticDialog, or this cast throws
		// ClassCastException.
		activity = (IPhoneticDialog) getActivity();
		dialog = new Dialog(getActivity());

		// Window features must be requested before setContentView, which is why the content is set
		// only after these two calls.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(view);

		register = activity.getPhoneticRegister();
		// Without a register no listeners are attached, so the buttons do nothing and showCurrent,
		// which reads the register, is never reached.
		if (register == null) {
			return dialog;
		}

		// ボタンイベント登録
		{
			((Button) view.findViewById(R.id.prevLine)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.prevLine();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.nextLine)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.nextLine();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.prevTerm)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.prevTerm();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.nextTerm)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.nextTerm();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.backStart)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.backStart();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.forwardStart)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.forwardStart();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.backEnd)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.backEnd();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.forwardEnd)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.forwardEnd();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.registPhonetic)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Registers the typed reading, passing true when the "specified" radio button
					// is checked and false when "whole" is.
					register.registerPhonetic(((EditText) view.findViewById(R.id.phonetic)).getText().toString(),
							((RadioButton) view.findViewById(R.id.specified)).isChecked());
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.removePhonetic)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal passes the same radio state that registration uses.
					register.removePhonetic(((RadioButton) view.findViewById(R.id.specified)).isChecked());
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.testSpeech)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register.testSpeech();
					showCurrent();
				}
			});
			((Button) view.findViewById(R.id.closePhonetic)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host is notified before dismiss, while the dialog is still showing.
					activity.finishRegister();
					dialog.dismiss();
				}
			});

			// レイアウト確定後に一度だけ文字サイズを設定して表示
			((ImageView) view.findViewById(R.id.target)).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							register.setTargetTextSize(18);
							showCurrent();
							ViewTreeObserver obs = ((ImageView) view.findViewById(R.id.target)).getViewTreeObserver();
							// The listener removes itself after its first call.
							// removeOnGlobalLayoutListener exists from API 16, and older versions
							// use the deprecated removeGlobalOnLayoutListener.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								obs.removeOnGlobalLayoutListener(this);
							} else {
								obs.removeGlobalOnLayoutListener(this);
							}
						}
			});
		}
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateDialog has built dialog, and widens the window to 98% of the
		// screen width; e.g. 1080 px gives (int) 1058.4 = 1058.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.98);
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 現在の情報表示
	 */
	private void showCurrent() {
		// The register draws the current target into the ImageView. The radio group then shows
		// "specified" when the reading is located and "whole" otherwise.
		register.getTarget((ImageView) view.findViewById(R.id.target));
		((EditText) view.findViewById(R.id.phonetic)).setText(register.getPhonetic());
		((RadioGroup) view.findViewById(R.id.location)).check((register.isPhoneticLocated() ? R.id.specified : R.id.whole));
	}

	/**
	 * IPhoneticDialog
	 */
	public interface IPhoneticDialog {
		/**
		 * A null return leaves the dialog without button handlers.
		 */
		public IPhoneticRegister getPhoneticRegister();
		/**
		 * Called by the close button just before the dialog is dismissed.
		 */
		public void finishRegister();
	}
}
