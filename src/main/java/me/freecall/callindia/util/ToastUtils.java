/*
 * Shows toasts from any thread by posting a message to a handler on the main looper, which builds
 * and shows the toast there. The context travels in the message's obj field, and the text,
 * duration and gravity travel in its data bundle under the three key fields.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
	protected static Handler handler = null;
	protected static String textKey = "text";
	protected static String durationKey = "duration";
	protected static String gravityKey = "gravity";
	/**
	 * Synchronized so that concurrent first calls create only one handler.
	 */
	protected synchronized static void ensureHandler() {

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Context context = (Context) msg.obj;
					Bundle bundle = msg.getData();
					String text = bundle.getString(textKey);
					int duration = bundle.getInt(durationKey);
					int gravity = bundle.getInt(gravityKey);
					if (context != null) {
						Toast toast = Toast.makeText(context, text, duration);
						// A gravity of 0 keeps the system's default toast position; the public
						// methods always pass CENTER.
						if (gravity != 0)
							toast.setGravity(gravity, 0, 0);
						toast.show();
					}
				}

			};
		}
	}

	public static void showToast(Context context, String text, int duration) {
		showToastWithGravity(context, text, duration, Gravity.CENTER);
	}

	public static void showToastRes(Context context, int textRes, int duration) {
		showToastWithGravity(context, context.getString(textRes), duration,
				Gravity.CENTER);
	}

	protected static void showToastWithGravity(Context context, String text,
			int duration, int gravity) {
		ensureHandler();
		Message message = new Message();
		message.what = 0;
		// getData() creates an empty bundle when the message has none, so values can be put
		// straight into it.
		Bundle bundle = message.getData();
		message.obj = context;
		bundle.putString(textKey, text);
		bundle.putInt(durationKey, duration);
		bundle.putInt(gravityKey, gravity);
		handler.sendMessage(message);
	}
}
