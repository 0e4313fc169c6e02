/*
 * Runs a sticky background service whose timer, on its own thread, reports at most one "service
 * open" event per day and syncs server settings. The timer starts 30 seconds after creation,
 * repeats every 15 minutes and is cancelled when the service is destroyed.
 */
package me.freecall.callindia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import me.freecall.callindia.analytics.PageOpenEvent;
import me.freecall.callindia.util.TimeUtils;

public class NotificationService extends Service {
	private Timer timer;
	private long initialDelay = 30000L;  //30s
	private long period = 15 * 60 * 1000; //15分钟

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//每天上报一次service活跃状态
				reportIfDue();
				//同步服务器配置
				new ConfigSync().sync(NotificationService.this);
			}
		}, initialDelay, period);
	}

	/**
	 * The last report time is saved before sending, so a later tick on the same day does nothing
	 * even if the send fails.
	 */
	public void reportIfDue() {
		long rpt = AppConfig.getInstance().getLong("rpsra", 0L);
		long now = System.currentTimeMillis();
		if(!TimeUtils.isSameDay(rpt, now)) {
			AppConfig.getInstance().put("rpsra", now);
			new PageOpenEvent().openService().send();
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		return START_STICKY;
	}

}
