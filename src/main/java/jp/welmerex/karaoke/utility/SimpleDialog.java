/*
 * Static helpers that show an AlertDialog with a single OK button. The resource-id overload
 * resolves its strings and calls the string overload, which passes cancelable as true to the full
 * version. The full version builds and shows the dialog.
 */
package jp.welmerex.karaoke.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

public class SimpleDialog {
	/**
	 *
	 * @param activity
	 * @param titleId 文字列リソースid titleIdが0の場合、タイトルを表示しない
	 * @param messageId 文字列リソースid messageIdが0の場合、メッセージを表示しない
	 */
	public static final void showSimpleOkDialog(Activity activity,
			int titleId,
			int messageId,
			DialogInterface.OnClickListener listener)
	{
		// This check returns before getResources is called on a null activity.
		if(activity == null){
			return ;
		}

		Resources r = activity.getResources();

		// A resource id of 0 becomes null, which the full overload reads as "skip this part".
		showSimpleOkDialog(activity,
				(titleId == 0) ? null : r.getString(titleId),
						(messageId == 0) ? null : r.getString(messageId),
								listener);
	}

	public static final void showSimpleOkDialog(Activity activity,
			String title,
			String message,
			DialogInterface.OnClickListener listener)
	{
		showSimpleOkDialog(activity, title, message, true, listener);
	}

	 public static final void showSimpleOkDialog(Activity activity,
			String title,
			String message,
			boolean cancelable,
			DialogInterface.OnClickListener listener)
	{
		 // With no activity nothing is shown, and a null title or message leaves that part out of
		 // the dialog.
		 if(activity == null){
			 return ;
		 }
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 if(title != null){
			 builder.setTitle(title);
		 }
		 if(message != null){
			 builder.setMessage(message);
		 }
		 // The caller's listener is attached to the OK button as given, and the dialog closes when
		 // the button is tapped.
		 builder.setPositiveButton("OK", listener);
		 builder.setCancelable(cancelable);

		 AlertDialog alert = builder.create();
		 alert.show();
	}

}
