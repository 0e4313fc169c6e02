/*
 * Shows an AlertDialog with a message and one negative button whose null listener only dismisses
 * it; showDialog uses the app's ok_i_know string as that button's label.
 */
package me.freecall.callindia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.shadowcall.R;

public class DialogHelper {
	
	public static void showDialogWithButton(Context context, String text, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setNegativeButton(button, null);
		builder.create().show();
	}
	
	public static void showDialog(Context context, String text) {
		showDialogWithButton(context, text, context.getString(R.string.ok_i_know));
	}

}
