/*
 * Runs a reward screen with a three-digit rolling number, a video-ad offer and entries for
 * check-in, phone setup and buying credits. A roll picks a value, animates it in ScrollNumberView,
 * and in onScrollEnd asks CallCore to add it. CallCore replies through onCoreEvent, and the
 * replies become numbered messages to a Handler that shows dialogs and toasts and refreshes the
 * text. pendingAction records which CallCore request is outstanding, and activeContainerId records
 * which entry an ad result belongs to. AdStats counts ad outcomes, and CreditTimer keeps a saved
 * countdown that blocks rolling once AdStats thresholds are crossed.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Random;

import me.freecall.callindia.ads.AdConfig;
import me.freecall.callindia.ads.CallTimer;
import me.freecall.callindia.analytics.AutoClickEvent;
import me.freecall.callindia.analytics.SlotClickEvent;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.AppInitializer;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.tracking.DeviceStateTracker;
import me.freecall.callindia.tracking.PromoAppList;
import net.whatscall.shadowcall.R;

public class ScoreFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdConfig.AdCallback, CallCoreListener, ScrollNumberView.OnScrollListener, CreditDialog.CreditDialogListener {

	protected TextView myCreditText;
	protected TextView remainingCountText;
	protected TextView watchVideoCreditText;
	
	protected CreditTimer creditTimer;
	
	protected RelativeLayout remainCountContainer;
	
	protected ScrollNumberView scrollNumberView;
	protected LinearLayout scrollNumberContainer;
	protected LinearLayout checkInContainer;
	protected LinearLayout watchVideoContainer;
	protected LinearLayout setPhoneContainer;
	
	protected LinearLayout installAppContainer;

	
	/**
	 * Counts rolls computed by this instance; computeRollValue uses the local fallback value only
	 * while it is still zero.
	 */
	protected int rollCount = 0;
	
	/**
	 * Value of the current roll, kept so the result dialog and analytics can read it after the
	 * request finishes; onScrollEnd accepts only 1 to 999.
	 */
	protected int rollResult = 0;
	/**
	 * False while a roll is animating or waiting for CallCore; onClick and onTouch ignore input
	 * while it is false.
	 */
	protected boolean interactive = true;
	
	/**
	 * Local count of rolls left. onScrollEnd lowers it before the server answers, finishRoll adds
	 * it back on failure, and core event 10 reloads it.
	 */
	protected int remainingCount;
	
	protected Handler handler = null;
	protected Context context;

	protected View rootView = null;

	/**
	 * Outstanding CallCore request: 1 for a roll, 6 for a video reward, -1 for none. onCoreEvent
	 * code 7 is routed by comparing it with 1, 5 and 6.
	 */
	protected int pendingAction = -1;
	
	protected boolean resumed = false;
	
	protected AdStats adStats;
	
	protected int adSlot;

	/**
	 * Id of the entry last tapped; onAdResult uses it to treat an ad result as part of a roll or
	 * as the video offer.
	 */
	protected int activeContainerId = 0; 
	/**
	 * Fetched from CallCore at each roll; applyAdResult indexes it by the ad result's category to
	 * pick slotReward.
	 */
	protected int[] slotValues;
	protected int slotIndex;
	protected int slotReward;
	
	/**
	 * Bonus from the last roll ad, added to the next valid roll and then cleared.
	 */
	protected int carryOver = 0;
	
	protected SlotClickEvent slotClickEvent;
	
	protected int adDuration;
	
	/**
	 * Read in startWatchVideo before the ad is shown, so the reward request later sends that same
	 * figure.
	 */
	protected int videoCredit;
	
	/**
	 * Counts successful ad closes; maybeShowPromoDialog acts only on the fifth.
	 */
	protected int promptCount = 0;
	
	/**
	 * Counts empty survey results; it picks the retry delay in handleSurveyResult.
	 */
	protected int surveyAttempts = 0;
	
	/**
	 * Sent again to querySurvey on each delayed retry (message 10).
	 */
	protected String pendingText = "";
	
	protected static boolean debugFlag;
	
	protected Dialog dialog = null;
	
	protected Random random;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_score, container, false);

		// The hosting Activity. Later helpers use it for strings and intents, so they rely on the
		// fragment still being attached.
		context = getActivity();
		
		scrollNumberView = (ScrollNumberView)rootView.findViewById(R.id.scrollNumber);
		scrollNumberView.setOnScrollListener(this);

		scrollNumberContainer = (LinearLayout) rootView.findViewById(R.id.scrollNumberCotainer);
		scrollNumberContainer.setOnClickListener(this);
		scrollNumberContainer.setOnTouchListener(this);
		
		checkInContainer = (LinearLayout) rootView.findViewById(R.id.check_in_container);
		checkInContainer.setOnClickListener(this);

		watchVideoContainer = (LinearLayout) rootView.findViewById(R.id.watch_video_container);
		watchVideoContainer.setOnClickListener(this);
		
		setPhoneContainer = (LinearLayout) rootView.findViewById(R.id.set_phone_container);
		setPhoneContainer.setOnClickListener(this);
		
		installAppContainer = (LinearLayout) rootView.findViewById(R.id.install_app_container);
		installAppContainer.setOnClickListener(this);
		// Hidden at first; updateInstallAppVisibility then shows it only when PromoAppList has
		// apps.
		installAppContainer.setVisibility(View.GONE);
		
		View scoreCreditContainer = rootView.findViewById(R.id.scoreCreditCotainer);
		scoreCreditContainer.setClickable(true);
		scoreCreditContainer.setOnClickListener(this);
		
		updateInstallAppVisibility();
		
		setContainersClickable(interactive);

		adStats = new AdStats();
		// Restores totals saved earlier so success rates span sessions.
		adStats.load();
		
		random = new Random();
		
		watchVideoCreditText = (TextView) rootView.findViewById(R.id.watch_video_credit);
		updateWatchVideoText();

		myCreditText = (TextView) rootView.findViewById(R.id.text_my_credit);
		refreshMyCredit();		
		
		creditTimer = new CreditTimer();
		// Restores a countdown saved by an earlier session, so a block survives a restart.
		creditTimer.loadFromStorage();
		
		remainCountContainer = (RelativeLayout) rootView.findViewById(R.id.remain_count_container);
		remainingCount = CallCore.getInstance().getRemainingRandTimes();
		remainingCountText = (TextView) rootView.findViewById(R.id.remaining_count);
		refreshRemainingCount();
		
		updateSetPhoneVisibility();
		
		adSlot = CallCore.getInstance().getAdSlot();
		
		slotClickEvent = new SlotClickEvent();
		
		// Created without a Looper, so it uses the looper of the thread running onCreateView, the
		// main thread, and every case below may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Drops messages that arrive after detach, since the cases need getString and the
				// Activity.
				if (getActivity() == null) return;
				
				switch (msg.what) {
				// Roll value was invalid when the animation ended.
				case 1:
					Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_LONG)
							.show();
					setContainersClickable(interactive);
					slotClickEvent.setRandCredit(rollResult)
							.setAdLoaded(AdConfig.getInstance().isAdReady(adSlot))
							.setAddCredit(false)
							.send();
					break;
				// The server rejected the roll; finishRoll has already restored remainingCount
				// before this refresh.
				case 2:
					Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_LONG)
							.show();
					pendingAction = -1;
					setContainersClickable(interactive);
					
					refreshRemainingCount();
					slotClickEvent.setRandCredit(rollResult)
							.setAdLoaded(true)
							.setAddCredit(false)
							.send();
					break;
				// Roll credited. Containers are not re-enabled here; that happens on message 4 or
				// 5 after the roll ad closes.
				case 3:
					showRollResultDialog();
					refreshRemainingCount();
					pendingAction = -1;
					slotClickEvent.setRandCredit(rollResult)
							.setAdLoaded(true)
							.setAddCredit(true)
							.send();
					break;
				case 4:
					pendingAction = -1;
					setContainersClickable(interactive);
					break;
				// The roll ad closed normally.
				case 5:
					maybeShowPromoDialog();
					pendingAction = -1;
					setContainersClickable(interactive);
					break;
				case 6:
					showVideoCreditDialog();
					pendingAction = -1;
					break;
				case 7:
					Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_SHORT).show();
					pendingAction = -1;
					break;
				// No ad was ready when the animation ended; loading starts so a later roll can use
				// one.
				case 8:
					Toast.makeText(context, getString(R.string.load_ad_failed), Toast.LENGTH_LONG)
					.show();
					setContainersClickable(interactive);
					slotClickEvent.setRandCredit(rollResult)
							.setAdLoaded(false)
							.setAddCredit(false)
							.send();
					AdConfig.getInstance().loadAd(adSlot);
					
					break;
				case 9:
					onCreditChanged();
					break;
				case 10:
					CallCore.getInstance().querySurvey(pendingText);
					break;
				case 11:
					refreshMyCredit();
					break;
				// Countdown tick that reschedules itself each second. When it reaches zero,
				// refreshRemainingCount re-enables the count container and shows the roll count
				// again.
				case 12:
					creditTimer.tick();
					refreshRemainingCount();
					if (creditTimer.getRemainingMs() > 0) {
						handler.sendEmptyMessageDelayed(12, 1000);
					}
					break;
				// Messages 13 to 15 come from onAdResult and each starts a CreditTimer block.
				case 13:
					showClickAdTooHighDialog();
					break;
				case 14:
					showWatchAdTooShortDialog();
					break;
				case 15:
					showAdBottomLineDialog();
					break;
				default:
					break;
				}
			}
		};

		// Resumes ticking when a restored countdown is still running.
		if (creditTimer.getRemainingMs() > 0) {
			handler.sendEmptyMessageDelayed(12, 1000);
		}


		// Registered only after handler exists, because onCoreEvent posts work to it.
		CallCore.getInstance().addListener(this);


		return rootView;
	}
	
	/**
	 * Formats the CallCore balance into my_credit_text; it is called after each event that may
	 * change the balance.
	 */
	protected void refreshMyCredit() {
		int credit = CallCore.getInstance().getBalance();
		String fmt = context.getString(R.string.my_credit_text);
		String creditText = String.format(fmt, credit);
		myCreditText.setText(creditText);
	}
	
	protected void updateInstallAppVisibility() {
		if (installAppContainer == null) return;
		
		PromoAppList apps = PromoAppList.getInstance();
		if (apps.hasApps()) {
			installAppContainer.setVisibility(View.VISIBLE);
		} else {
			installAppContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-zero value from CallCore is used as is. Only the first roll falls back to a local
	 * value when CallCore gives zero: 150 to 159 for a new user, 100 to 109 otherwise, because
	 * nextInt(10) yields 0 to 9. For example, a new user whose first roll gets 0 from CallCore and
	 * 7 from random rolls 157. A zero on a later roll is returned, and onScrollEnd rejects it.
	 */
	protected int computeRollValue() {
		int result = CallCore.getInstance().getRandCredit();
		if (result != 0 || rollCount >= 1) {
			rollCount++;
			return result;
		}
		
		// Assumes the host Activity is a MainActivity.
		if (((MainActivity)getActivity()).isNewUser()) {
			result = 150 + random.nextInt(10);
		} else {
			result = 100 + random.nextInt(10);
		}

		rollCount++;
				
		return result;
	}

	public void updateSetPhoneVisibility() {
		
		String phone = CallCore.getInstance().getPhoneNumber();
		if (phone == null || phone.length() <= 0) {
			setPhoneContainer.setVisibility(View.VISIBLE);
		} else {
			setPhoneContainer.setVisibility(View.GONE);
		}

	}
	
	/**
	 * While a countdown runs, the count container is disabled and shows the remaining time instead
	 * of the roll count; setEnabled is called only when the state changes.
	 */
	protected void refreshRemainingCount() {
		String formatString;
		
		if (creditTimer.getRemainingMs() > 0) {
			if (remainCountContainer.isEnabled()) {
				remainCountContainer.setEnabled(false);
			}
			remainingCountText.setText(creditTimer.formatRemaining());
			return;
		}
		
		if (!remainCountContainer.isEnabled()) {
			remainCountContainer.setEnabled(true);
		}

		formatString = context.getString(R.string.remaining_rand_times);
		remainingCountText.setText(String.format(formatString, remainingCount));
		
	}
	
	@Override
	public void onScrollStart() {
	}
	
	protected void updateWatchVideoText() {
		int watchVideoCredit = CallCore.getInstance().getVideoCredit();
		// Shows half and all of the video credit with integer division, so 41 shows 20 and 41.
		String queryText = String.format(getString(R.string.watch_video_credit), watchVideoCredit / 2, watchVideoCredit);
		watchVideoCreditText.setText(queryText);
	}

	/**
	 * Only the three reward entries change clickability; the others are still blocked by the
	 * interactive check in onClick.
	 */
	protected void setContainersClickable(boolean enabled) {
		scrollNumberContainer.setClickable(enabled);
		checkInContainer.setClickable(enabled);
		watchVideoContainer.setClickable(enabled);
	}

	protected void showRollResultDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		CreditDialog dialog = new CreditDialog(activity);
		dialog.setCredit(rollResult);
		// The listener lets this dialog call back into the fragment; the video dialog below sets
		// none.
		dialog.setListener(this);
		dialog.show();
		refreshMyCredit();
	}

	
	protected void showVideoCreditDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		CreditDialog dialog = new CreditDialog(activity);
		dialog.setCredit(videoCredit);
		dialog.show();
		refreshMyCredit();
	}
	
	protected void showChanceOutDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.rand_chance_out));
		builder.setNegativeButton(getString(R.string.btn_i_know), null);
		builder.create().show();
	}
	
	protected void showVideoAdNotDoneDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.video_ad_not_done));
		builder.setNegativeButton(getString(R.string.btn_i_know), null);
		builder.create().show();
	}
	
	protected void showBalanceLimitDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String message = String.format(getString(R.string.today_balance_limit), 
				CallCore.getInstance().getDailyBalanceLimit());
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.btn_i_know), null);
		builder.create().show();
	}

	/**
	 * Acts only on the fifth call in this instance, and later calls count past 5. The dialog also
	 * needs the saved shown-count to be zero, so it appears at most once.
	 */
	protected void maybeShowPromoDialog() {
		AppInitializer initializer;
		int promoTimes;
		
		promptCount++;
		if (promptCount != 5) return;
		initializer = AppInitializer.getInstance();
		
		promoTimes = initializer.getPromoShownTimes();
		if (promoTimes == 0) {
			initializer.setPromoShownTimes(promoTimes + 1);
			new PromoDialog(context).show();
		}
		
	}
	
	protected void showClickAdTooHighDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		// Each abuse level starts its own block: the default 24 hours here, 2 minutes for
		// too-short views, and 24 hours plus a server report for the bottom line. The countdown
		// begins when the dialog button is pressed, the only way to close the dialog.
		creditTimer.startDefault();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.click_ad_too_high));
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(12);
			}
		});
		builder.create().show();
	}
	
	protected void showWatchAdTooShortDialog() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		// 120000 ms is a two-minute block.
		creditTimer.start(120000);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.watch_ad_too_short));
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(12);
			}
		});
		builder.create().show();
	}
	
	protected void showAdBottomLineDialog() {
		// Sent before the Activity check, so the report goes out even when detached.
		CallCore.getInstance().reportAdAbuse();

		Activity activity = getActivity();
		if (activity == null) return;
		
		creditTimer.start(86400000);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.ad_breaking_bottom_line));
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(12);
			}
		});
		builder.create().show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		
		if (event.getAction() == MotionEvent.ACTION_UP && interactive) {
			if (id == R.id.scrollNumberCotainer) {
				DeviceStateTracker tracker = DeviceStateTracker.peekInstance();
				tracker.addPoint((int)event.getRawX(), (int)event.getRawY());
			}
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {

		// Each reward entry sets activeContainerId before acting, so later ad results are routed
		// by the entry tapped last.
		int id = v.getId();

		if (!interactive) return;

		if (id == R.id.scrollNumberCotainer) {
			activeContainerId = R.id.scrollNumberCotainer;
			startRoll();
		} else if (id == R.id.check_in_container) {
			activeContainerId = R.id.check_in_container;
			Intent intent = new Intent();
			intent.setClass(context, DailyCheckinActivity.class);
			context.startActivity(intent);
		} else if (id == R.id.watch_video_container) {
			activeContainerId = R.id.watch_video_container;
			
			if (CallCore.getInstance().isDailyBalanceLimitReached()) {
				showBalanceLimitDialog();
			} 
			else {
				startWatchVideo();
			}
		} else if (id == R.id.set_phone_container) {
			activeContainerId = R.id.set_phone_container;
			openSetPhone();
		}  else if (id == R.id.install_app_container) {
			startActivity(new Intent().setClass(context, InstallRecommandActivity.class));
		} else if (id == R.id.scoreCreditCotainer) {
			openBuyCredits();
		}
	}

	/**
	 * Checks in order: a running countdown ignores the tap silently, then no rolls left, then the
	 * daily limit. Only after these checks is input disabled.
	 */
	protected void startRoll() {
		
		if (creditTimer.getRemainingMs() > 0) {
			return;
		}
		
		if (remainingCount <= 0) {
			showChanceOutDialog();
			return;
		}
		
		if (CallCore.getInstance().isDailyBalanceLimitReached()) {
			showBalanceLimitDialog();
			return;
		}
		
		interactive = false;
		setContainersClickable(interactive);

		rollResult = computeRollValue();
		slotValues = CallCore.getInstance().getSlotValues();

		// An invalid value sends request 0 with the saved roll record and animates 000;
		// onScrollEnd then raises message 1.
		if (rollResult <= 0 || rollResult >= 1000) {

			CallCore.getInstance().sendRequest(0, AppConfig.getInstance().getRandRecord());	
			
			scrollNumberView.reset();
			scrollNumberView.setTargetNumbers(new int[]{0, 0, 0});
			scrollNumberView.startScroll();
			
		} else {
			// Adds the previous ad bonus and keeps three digits. For example, 157 plus a carryOver
			// of 20 gives 177, shown as digits 1, 7, 7.
			rollResult += carryOver;
			carryOver = 0;
			rollResult = rollResult % 1000;
			
			scrollNumberView.reset();
			scrollNumberView.setTargetNumbers(new int[] {
					rollResult / 100,
					(rollResult % 100) / 10,
					rollResult % 10
			});
			scrollNumberView.startScroll();

		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 100 is the request code used by openSetPhone.
		if (requestCode == 100) {
			refreshAfterResult(data);
		}
		
	}
	
	protected void openBuyCredits() {
		Intent intent = new Intent();
		intent.setClass(context, BuyCreditsActivity.class);
		startActivity(intent);
	}
	
	protected void refreshAfterResult(Intent data) {
		refreshMyCredit();
		updateSetPhoneVisibility();
	}
	
	protected void onCreditChanged() {
		refreshMyCredit();
	}
	
	protected void openSetPhone() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SetPhoneActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onScrollEnd() {
		boolean validValue, adReady;
		
		// A roll proceeds only when its value is in 1 to 999 and the roll ad is ready.
		// pendingAction 1 routes the reply (core event 7) to finishRoll.
		validValue = rollResult > 0 && rollResult < 1000;
		adReady = AdConfig.getInstance().isAdReady(adSlot);
		
		if (validValue && adReady) {
			if (remainingCount > 0) {
				--remainingCount;
			}
			pendingAction = 1;
			CallCore.getInstance().sendRequest(1, rollResult);
		} else {
			// An invalid value takes precedence, so message 1 is sent even if no ad is ready;
			// those messages re-enable the containers.
			if (!validValue) {
				handler.sendEmptyMessage(1);
			} else if (!adReady) {
				handler.sendEmptyMessage(8);
			}
			interactive = true;
		}
		
	}



	@Override
	public void onCoreEvent(int code, int result, Bundle data) {
		if (code == 7) {
			if (pendingAction == 1) {
				finishRoll(result);
			} else if (pendingAction == 5) {
				onVideoAdClosed(result);
			} else if (pendingAction == 6) {
				onVideoAdRewarded(result);
			}
		} else if (code == 10) {
			if (result == 0) {
				remainingCount = CallCore.getInstance().getRemainingRandTimes();
				// A new user's config arrives after onCreateView, before this first user info.
				adSlot = CallCore.getInstance().getAdSlot();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						refreshRemainingCount();
						updateWatchVideoText();
					}
				});
			}
		} else if (code == 3) {
			if (result == 0) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						updateSetPhoneVisibility();
						refreshMyCredit();
					}
				});
			}
		} else if (code == 16) {
			if (result == 0) {
				handler.sendEmptyMessage(9);
			}
		} else if (code == 18) {
			handleSurveyResult(result, data);
		}
		
	}

	/**
	 * A reply with survey credits refreshes the balance. An empty reply retries after 15 s the
	 * first time and after 60 s the second; later empty replies stop the retries. data is read
	 * only when result is 0.
	 */
	protected void handleSurveyResult(int result, Bundle data) {
		if (result != 0) return;
		if (data.getInt("survey_credits") > 0) {
			handler.sendEmptyMessage(11);
		} else {
			surveyAttempts += 1;
			if (surveyAttempts == 1) {
				handler.sendEmptyMessageDelayed(10, 15*1000);
			} else if (surveyAttempts == 2) {
				handler.sendEmptyMessageDelayed(10, 60*1000);
			}
		}
	}

	@Override
	public void onAdRequest() {
		// Marks when the ad is shown, so AdStats.record can count a result arriving within 5 s as
		// rapid.
		adStats.markTime();
		AdConfig.getInstance().showAd(adSlot, 1, this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshMyCredit();
			updateSetPhoneVisibility();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshMyCredit();
		if (!resumed) {
			resumed = true;
		}
	}



	@Override
	public void onAdResult(int code, CallTimer result) {
		// For a roll, thresholds are checked from highest first and only one dialog is sent: at
		// least 15 successes at a 40% rate gives 15; at least 6 at 15%, or a streak of 6, gives
		// 13; three rapid results in a row gives 14.
		if (activeContainerId == R.id.scrollNumberCotainer) {
			applyAdResult(result);
			adStats.record(result);
			if (adStats.isHighSuccess()) {
				handler.sendEmptyMessage(15);
			} else if (adStats.isModerateSuccess() || adStats.hasLongStreak()) {
				handler.sendEmptyMessage(13);
			} else if (adStats.isRapid()) {
				handler.sendEmptyMessage(14);
			}
			reportRollStats();
		} else if (activeContainerId == R.id.watch_video_container) {
			playVideoAd(result);
		}
	}

	@Override
	public boolean canShowAd(int slot, int nextSlot) {
		// Allows an ad only when nextSlot is 0.
		return nextSlot == 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adStats.save();
		scrollNumberView.stopScroll();
		CallCore.getInstance().removeListener(this);
		handler.removeCallbacksAndMessages(null);
	}
	
	protected void reportRollStats() {
		AutoClickEvent event;
		DeviceStateTracker tracker = DeviceStateTracker.peekInstance();
		tracker.updateBattery();
		int rule = tracker.getRiskFlags();
		if (rule > 0) {
			event = new AutoClickEvent();
			event.setPosition(tracker.getLastPoint())
				.setSensor(tracker.getSensorCount())
				.setBatteryCurrent(tracker.getBatteryLevel())
				.setRule(rule)
				.send();
		}
	}
	
	/**
	 * Duration is kept in seconds. A missing slotValues array or an out-of-range category gives
	 * reward 0 and index -1, and a positive index with zero reward also becomes -1. For example,
	 * with slotValues {0, 30, 50} and category 2 the next roll gains 50. The roll then finishes as
	 * a normal ad close.
	 */
	protected void applyAdResult(CallTimer result) {
		slotIndex = result.getCategory();
		adDuration = result.getDuration() / 1000;
		if (slotValues != null && slotIndex < slotValues.length) {
			slotReward = slotValues[slotIndex];
		} else {
			slotReward = 0;
			slotIndex = -1;
		}
		
		if (slotIndex > 0 && slotReward == 0) {
			slotIndex = -1;
		}
		
		carryOver = slotReward;
		
		onVideoAdClosed(0);
	}

	protected void playVideoAd(CallTimer result) {
		// A disconnected result counts as a finished video and requests the reward with
		// pendingAction 6; any other result shows the not-done dialog.
		if (result.isDisconnected()) {
			pendingAction = 6;
			CallCore.getInstance().sendRequest(6, videoCredit);
		} else {
			showVideoAdNotDoneDialog();
		}
	}
	
	/**
	 * On success the roll record is refreshed and sent with request 0; on failure the roll is
	 * given back and input re-enabled.
	 */
	protected void finishRoll(int result) {
		if (result ==0) {
			AppConfig.getInstance().refreshRandRecord();
			CallCore.getInstance().sendRequest(0, AppConfig.getInstance().getRandRecord());
			handler.sendEmptyMessage(3);
		} else {
			interactive = true;
			remainingCount += 1;
			handler.sendEmptyMessage(2);
		}
	}

	protected void onVideoAdClosed(int result) {
		interactive = true;
		if (result == 0) {
			handler.sendEmptyMessage(5);
		} else {
			handler.sendEmptyMessage(4);
		}
	}

	protected void onVideoAdRewarded(int result) {
		if (result == 0) {
			handler.sendEmptyMessage(6);
		} else {
			handler.sendEmptyMessage(7);
		}
	}
	
	/**
	 * Refuses when the video ad isn't ready or the credit is outside 1 to 1999, and starts loading
	 * so a later tap can succeed.
	 */
	protected void startWatchVideo() {
		
		AdConfig adConfig = AdConfig.getInstance();
		videoCredit = CallCore.getInstance().getVideoCredit();
		if (!adConfig.isAdReady(AdConfig.getVideoAdSlot()) || videoCredit <= 0
				|| videoCredit >= 2000) {
			Toast.makeText(this.getActivity(), getString(R.string.watch_video_no_ad), Toast.LENGTH_SHORT).show();
			adConfig.loadAd(AdConfig.getVideoAdSlot());
			return;
		}
		
		adConfig.showAd(AdConfig.getVideoAdSlot(), 1, this);
	}
	
	/**
	 * Totals persist under two keys; savedCount marks the total at the last save, while streak and
	 * rapid counts live only in memory.
	 */
	protected class AdStats {
		
		protected int savedCount = 0;
		protected int successCount = 0;
		protected int totalCount = 0;
		protected int streakCount = 0;
		protected double successRate = 0.0;
		protected long lastTime = 0;
		protected long rapidCount = 0;
		
		public AdStats() {			
		}
		
		public void load() {
			savedCount = AppConfig.getInstance().getInt("adscs", 0);
			// totalCount resumes from the saved total, so rates include earlier sessions.
			totalCount = savedCount;
			successCount = AppConfig.getInstance().getInt("adccs", 0);
		}
		
		public void save() {
			AppConfig.getInstance().putInt("adscs", totalCount);
			AppConfig.getInstance().putInt("adccs", successCount);
		}
		
		public void markTime() {
			lastTime = System.currentTimeMillis();
		}
		
		public void record(CallTimer info) {
			totalCount += 1;
			if (info.isAnswered()) {
				streakCount += 1;
				successCount += 1;
			} else {
				streakCount = 0;
			}
			// For example, 6 successes in 40 results gives 0.15, which meets isModerateSuccess.
			successRate = successCount * 1.0 / totalCount;
			
			long current = System.currentTimeMillis();
			if (lastTime != 0 && current - lastTime <= 5000) {
				rapidCount += 1;
			} else {
				rapidCount = 0;
			}
			
			// Saves every five records, in addition to the save in onDestroy.
			if (totalCount - savedCount >= 5) {
				savedCount = totalCount;
				save();
			}
		}
		
		public boolean isRapid() {
			return rapidCount >= 3;
		}
		
		public boolean isModerateSuccess() {
			return successCount >= 6
					&& successRate >= 0.15;
		}
		
		public boolean hasLongStreak() {
			return streakCount >= 6;
		}
		
		public boolean isHighSuccess() {
			return successCount >= 15
					&& successRate >= 0.4;
		}
		
		
		
	}
	
	/**
	 * Stores the start time and length under two keys, so the remaining time is recomputed from
	 * the wall clock after a restart.
	 */
	protected class CreditTimer {
		
		/**
		 * 86400000 ms is 24 hours.
		 */
		protected int durationMs = 86400000;
		protected long startTime = 0;
		protected long remainingMs = 0;
		protected long totalMs = 0;
		
		public CreditTimer() {
		}
		
		public void loadFromStorage() {
			startTime = AppConfig.getInstance().getLong("addt", 0L);
			totalMs = AppConfig.getInstance().getLong("addv", 0L);
			if (startTime == 0) {
				remainingMs = 0;
			} else {
				remainingMs = computeRemaining(startTime);
			}
		}
		
		public void startDefault() {
			start(durationMs);
		}
		
		public void start(int durationMs) {
			startTime = System.currentTimeMillis();
			totalMs = durationMs;
			remainingMs = totalMs;

			AppConfig.getInstance().putLong("addt", startTime)
				.putLong("addv", totalMs)
				.commit();
		}
		
		public void tick() {
			// Does nothing once the countdown is zero, so it stays at zero until the next start.
			if (startTime <= 0 || remainingMs <= 0) {
				return;
			}
			remainingMs = computeRemaining(startTime);
		}
		
		public long getRemainingMs() {
			return remainingMs;
		}
		
		/**
		 * Minutes do not wrap into hours: 125000 ms prints 02:05, and a full day prints 1440:00.
		 */
		public String formatRemaining() {
			long second = remainingMs / 1000;
			long minute = second / 60;
			second = second % 60;
			return String.format("%02d:%02d", minute, second);
		}
		
		/**
		 * Clamps elapsed time to between 0 and totalMs. If the clock moves backwards the full
		 * length remains; once the time has passed, the result is 0.
		 */
		protected int computeRemaining(long startTime) {
			long spent = System.currentTimeMillis() - startTime;
			if (spent < 0) {
				spent = 0;
			}
			if (spent > totalMs) {
				spent = totalMs;
			}
			return (int) (totalMs - spent);
		}
	}
}
