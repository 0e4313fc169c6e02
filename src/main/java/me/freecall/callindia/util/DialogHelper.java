/*
 * Builds and shows AlertDialogs from literal strings or string resource ids, with one or two
 * buttons; every public variant funnels into one builder method that uses the context given at
 * construction.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

	public Context context;

	public DialogHelper(Context context) {
		super();
		this.context = context;
	}

	public void showDialog(String title, String message, String buttonOK,
			DialogInterface.OnClickListener onOKListener) {
		// The single-button form passes null for the second label, which the builder treats as no
		// negative button.
		showAlert(title, message, buttonOK, onOKListener, null, null);
	}

	public void showDialogRes(int titleRes, int messageRes, int buttonOKRes,
			DialogInterface.OnClickListener onOKListener) {
		String title = context.getString(titleRes);
		String message = null;
		// A message resource id of 0 means no message, so the dialog shows only the title and the
		// buttons.
		if (messageRes != 0) {
			message = context.getString(messageRes);
		}
		String buttonOK = context.getString(buttonOKRes);
		showDialog(title, message, buttonOK, onOKListener);
	}

	public void showDialogWithSecond(String title, String message,
			String buttonOK, DialogInterface.OnClickListener onOKListener,
			String buttonCancel,
			DialogInterface.OnClickListener onCancelListener) {
		showAlert(title, message, buttonOK, onOKListener, buttonCancel,
				onCancelListener);
	}

	public void showDialogResWithSecond(int titleRes, int messageRes,
			int buttonOKRes, DialogInterface.OnClickListener onOKListener,
			int buttonCancelRes,
			DialogInterface.OnClickListener onCancelListener) {
		String title = context.getString(titleRes);
		String message = null;
		if (messageRes != 0) {
			message = context.getString(messageRes);
		}
		String buttonOK = context.getString(buttonOKRes);
		String buttonCancel = context.getString(buttonCancelRes);
		showDialogWithSecond(title, message, buttonOK, onOKListener,
				buttonCancel, onCancelListener);
	}

	/**
	 * A null or empty message or button label leaves that part out, so passing "" for a label
	 * hides the button and its listener is never attached.
	 */
	private void showAlert(String title, String message, String buttonOK,
			DialogInterface.OnClickListener onOKListener, String buttonCancel,
			DialogInterface.OnClickListener onCancelListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog = dialog.setTitle(title);
		if (message != null && message.length() > 0) {
			dialog = dialog.setMessage(message);
		}

		if (buttonOK != null && buttonOK.length() > 0) {
			dialog.setPositiveButton(buttonOK, onOKListener);
		}
		if (buttonCancel != null && buttonCancel.length() > 0) {
			dialog.setNegativeButton(buttonCancel, onCancelListener);
		}
		dialog.create().show();
	}

}
