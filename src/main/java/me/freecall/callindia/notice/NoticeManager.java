/*
 * Shows server-pushed notices. Once start has registered it with CallCore, category-27 events
 * deliver a JSON string. parseNotice turns it into a Notice and checkAndShow filters it, then
 * posts a message to a main-thread handler, and showNotice builds a dialog that cannot be
 * cancelled. The notice field is shared between the event path and the main-thread dialog. The id
 * and time of the last shown notice are saved so the repeatMinutes check can suppress repeats.
 */
package me.freecall.callindia.notice;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.analytics.CloudNoticeEvent;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.util.DeviceInfo;
import me.freecall.callindia.util.MarketOpener;
import me.freecall.callindia.util.MediaHelper;
import me.freecall.callindia.util.StringUtils;

public class NoticeManager implements CallCoreListener {
	private Handler handler = null;
	private Notice notice = null;
	
	public void start() {
		// Registering before start lets events raised during start reach this listener.
		CallCore.getInstance().addListener(this);
		CallCore.getInstance().start();
	}
	
	public NoticeManager() {
		// Bound to the main looper so dialogs are always built on the UI thread, whichever thread
		// posted the message.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 1372161: show notice, 1372162: exit app
				if (msg.what == 1372161) {
					showNotice();
				}
				else if(msg.what == 1372162) {
					exitApp();
				}
			}
		};
	}
	
	public void showNotice() {
		// The dialog's buttons keep the notice it was built for, even if a later event replaces the
		// field.
		final Notice notice = this.notice;
		if(notice == null) {
			return;
		}

		// Recording here, at display time, is what the repeat check in checkAndShow later compares
		// against.
		AppConfig.getInstance().put("clcnid", notice.id)
			.put("clcpti", System.currentTimeMillis())
			.commit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CallIndiaApplication.getCurrentActivity());
		if(notice.title.length() > 0) {
			builder.setTitle(notice.title);
		}
		
		if(notice.message.length() > 0) {
			builder.setMessage(notice.message);
		}
		
		if(notice.positiveText.length() > 0) {
			// The positive button only logs the click, and the dialog then closes.
			builder.setPositiveButton(notice.positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new CloudNoticeEvent().setNoticeId(notice.id).clickPrimaryButton().send();
				}
			});
		}
		
		if(notice.negativeText.length() > 0) {
			builder.setNegativeButton(notice.negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// type 1: open page, type 2: open market
					switch (notice.type) {
						case 1: {
							if(notice.target.length() > 0) {
								MediaHelper.openUrl(CallIndiaApplication.getCurrentActivity(), notice.target);
							}
							break;
						}
						case 2: {
							String packName = notice.target;
							// An empty target opens this app's own store listing.
							if(packName.length() == 0) {
								packName = CallIndiaApplication.getContext().getPackageName();
							}
							MarketOpener.openMarket(CallIndiaApplication.getContext(), packName);
							break;
						}
						default: break;
					}
					new CloudNoticeEvent().setNoticeId(notice.id).clickSecondaryButton().send();
					// showAgain equal to 1 ends the process 1.5 seconds after the secondary click.
					if(notice.showAgain == 1) {
						handler.sendEmptyMessageDelayed(1372162, 1500L);
					}
				}
			});
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void exitApp() {
		System.exit(0);
	}
	
	public boolean parseNotice(String msg) {
		if(msg == null || msg.length() == 0) {
			return false;
		}
		
		Gson gson = new Gson();
		// Cleared first, so a parse failure leaves no stale notice for showNotice to display.
		notice = null;
		try {
			notice = gson.fromJson(msg, Notice.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (notice == null) {
			return false;
		}
		
		// True means the JSON parsed, even if checkAndShow then decides not to display it.
		checkAndShow();
		return true;
	}
	
	private void checkAndShow() {
		if(notice == null) {
			return;
		}
		
		if(notice.id == 0) {
			return;
		}
		
		if (StringUtils.isEmpty(notice.message)) {
			return;
		}
		
		if (notice.type == 1 && StringUtils.isEmpty(notice.target)) {
			return;
		}
		
		if (notice.range == null || notice.range.length != 2) {
			return;
		}
		
		int versionCode = DeviceInfo.getVersionCode(CallIndiaApplication.getContext());
		// The app version must satisfy range[0] < v <= range[1]. With range [10, 20], version 10
		// is rejected and version 20 is shown.
		if(versionCode <= notice.range[0] || versionCode > notice.range[1]) {
			return;
		}
		
		if(StringUtils.isEmpty(notice.positiveText) && StringUtils.isEmpty(notice.negativeText)) {
			return;
		}

		// skip if the same notice was shown within repeatMinutes
		if(notice.repeatMinutes > 0) {
			int lastNoticeId = AppConfig.getInstance().getInt("clcnid", 0);
			long pti = AppConfig.getInstance().getLong("clcpti", 0L);
			if(lastNoticeId != 0 && pti != 0) {
				if(lastNoticeId == notice.id) {
					// Elapsed time is truncated to whole minutes. With repeatMinutes 60, a notice
					// last shown 60.5 minutes ago gives 60 and is still skipped; at 61 minutes it
					// shows.
					long duration = (System.currentTimeMillis() - pti) / 1000 / 60;
					if(duration <= notice.repeatMinutes) {
						return;
					}
				}
			}
		}

		handler.sendEmptyMessage(1372161);
	}
	
	@Override
	public void onCoreEvent(int category, int code, Bundle data) {
		// Only category 27 reaches here (see acceptsEvent); the bundle's "notice" string may be null,
		// which parseNotice rejects.
		parseNotice(data.getString("notice"));
	}

	@Override
	public boolean acceptsEvent(int category, int code) {
		if (category == 27) {
			return true;
		}
		return false;
	}

}
