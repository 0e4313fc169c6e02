/*
 * Runs the app's main screen, which holds the call and score tabs, a navigation drawer of account
 * items, and a dialpad that slides over the content. CallCore and SipManager events arrive in
 * onCoreEvent, which turns each into a numbered message for MessageHandler, so the UI work runs on
 * the thread that built the handler in onCreate. A call goes from dialNumber or startCall to
 * callOut, then to CalloutActivity with request code 4, and that result reaches onCallResult for
 * balance refresh, dialogs and ads. Account loading runs on a background thread started at the end
 * of onCreate.
 */
package me.freecall.callindia.ui;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.dialer.common.widget.FloatingButtonController;
import com.android.dialer.dialpad.DialpadFragment;
import com.android.phone.common.animation.DialpadInterpolators;
import com.android.phone.common.animation.SimpleAnimationListener;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ads.AdConfig;
import me.freecall.callindia.analytics.PageOpenEvent;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.AppInitializer;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.core.ErrorMessages;
import me.freecall.callindia.core.NotificationService;
import me.freecall.callindia.notice.NoticeManager;
import me.freecall.callindia.sip.SipManager;
import me.freecall.callindia.tracking.ReferrerTracker;
import me.freecall.callindia.util.DialogHelper;
import me.freecall.callindia.util.DtmfTonePlayer;
import me.freecall.callindia.util.InternalFileUtils;
import me.freecall.callindia.util.PermissionHelper;
import me.freecall.callindia.util.StringUtils;

import net.whatscall.shadowcall.R;

/**
 * The activity registers itself as a listener with CallCore, SipManager, ReferrerTracker, the
 * bottom bar, the drawer and its fragments. It detaches from the first three in onDestroy.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,
        DialpadFragment.OnDialListener, DialpadFragment.DialpadHost,
        NavigationView.OnNavigationItemSelectedListener,
        CallCoreListener,
        ReferrerTracker.ReferrerListener,
        SipManager.SipListener,
        CallFragment.CallFragmentListener,
        ConnectTask.CallConnectorListener {

    /**
     * Dispatches message codes posted by onCoreEvent, onSyncInviterResult, onSetInviterResult,
     * onLoginSip, onCallResult, startBackgroundInit and onReferrerReady to UI methods. A code
     * without a case is ignored.
     */
    class MessageHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the Looper of the thread that creates it,
         * which is the thread running onCreate, so handleMessage runs there.
         */
        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onLoginSucc();
                    break;
                case 2:
                    onLoginFailed();
                    break;
                case 3:
                    onLoginSip();
                    break;
                case 4:
                    onSipRegSucc();
                    break;
                case 5:
                    onSipRegFailed();
                    break;
                case 6:
                    // onCallResult posts code 6 with a 200 ms delay after a call ends.
                    AdConfig.getInstance().showAd(CallCore.getInstance().getAdProfile(), 3, null);
                    break;
                case 7:
                    onTokenInvalid();
                    break;
                case 8:
                    onSetUserInfo(msg.arg1);
                    break;
                case 9:
                    onInviterRequest(msg.arg1);
                    break;
                case 10:
                    onSyncInviter();
                    break;
                case 11:
                    // startBackgroundInit schedules code 11 for 5000 ms after start-up when the
                    // user already has an id.
                    CallCore.getInstance().refreshToken();
                    break;
                case 12:
                    onInviterChanged();
                    break;
                // Code 18 comes from core event 22. For flavor code 1 it first updates the score
                // fragment's install entry, then falls through so onScoreChanged also runs.
                case 18:
                    if (CallIndiaApplication.getFlavorCode() == 1 && scoreFragment != null) {
                        scoreFragment.updateInstallAppVisibility();
                    }
                    // falls through
                case 14:
                    onScoreChanged();
                    break;
                case 16:
                    updateEmailItem();
                    break;
                case 17:
                    if (CallIndiaApplication.getFlavorCode() == 1) {
                        // Code 17 is posted after core event 13, once onCoreEvent has passed the
                        // new SIP domain to SipManager.
                        callCore.fetchPromotions();
                    }
                    break;
                case 19:
                    updateBalanceItem();
                    break;
                case 20:
                    updatePhoneItem();
                    break;
                case 21:
                    onDeleteAccountResult(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 1 when the call started from the dialpad (dialNumber), 2 when it came from CallFragment
     * (startCall). It is passed to CalloutActivity as "from".
     */
    protected int callFrom;
    protected String countryName;
    protected String countryCode;
    /**
     * dialNumber or startCall sets these, and callOut reads them later, which may happen after a
     * permission grant or a connect callback. The fields carry the pending call between those
     * steps.
     */
    protected String number;

    /**
     * Non-null only while a paid-flavor connection attempt is running. Each connect callback
     * cancels and clears it, and onConnected calls out only when it was still set.
     */
    protected ConnectTask connectTask;

    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected View headerView;

    protected DialpadFragment dialpadFragment;

    protected ScoreFragment scoreFragment;
    protected CallFragment callFragment;

    protected CallCore callCore;

    protected MessageHandler handler;

    protected FrameLayout contentFrame;
    protected BottomNavigationBar bottomNavigationBar;
    protected FloatingButtonController floatingButtonController;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    protected ReferrerTracker referrerTracker;

    /**
     * Name of a marker file, checked through InternalFileUtils, that records an accepted inviter.
     * Once the file exists, the drawer stops offering the set-inviter entry and onSyncInviter just
     * clears the pending inviter.
     */
    protected String inviteTag;

    protected FirebaseAnalytics analytics;

    /**
     * True only on the launch that found no stored first-launch time. It makes the score tab the
     * starting tab and marks the page-open event.
     */
    protected boolean isNewUser = false;

    /**
     * startBackgroundInit creates this at most once, and onDestroy removes it as a CallCore
     * listener.
     */
    protected NoticeManager noticeManager = null;

    protected SipManager sipManager;

    /**
     * True between onSaveInstanceState and the next onResume or onNewIntent. commitDialpadHide
     * checks it because committing a fragment transaction after state is saved throws
     * IllegalStateException.
     */
    protected boolean stateSaved;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stateSaved = false;
    }

    /**
     * Receives the SetPhoneActivity result for request code 3. The method body is empty in this
     * class.
     */
    public void onSetPhoneResult(Intent intent) {
    }

    @Override
    protected void onPause() {
        AdConfig.getInstance().pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        AdConfig.getInstance().resume(this);
        super.onResume();
        // After resuming, state may change again, so dialpad hides can commit their fragment
        // transaction.
        stateSaved = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Drops the saved support and framework fragment state before super.onCreate reads
            // it, so those fragments are not restored. Fragments here are always created fresh and
            // tracked only through the callFragment, scoreFragment and dialpadFragment fields,
            // which start out null.
            savedInstanceState.putParcelable("android:support:fragments", null);
            savedInstanceState.putParcelable("android:fragments", null);
        }

        // Registered before super.onCreate and cleared again in onDestroy.
        CallIndiaApplication.setCurrentActivity(this);

        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // uses AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        inviteTag = getString(R.string.invite_tag);
        handler = new MessageHandler();
        referrerTracker = new ReferrerTracker(this);
        referrerTracker.setListener(this);

        // A stored first-launch time of 0 marks a new user. The current time is stored right away,
        // so only this launch counts as new.
        if (AppInitializer.getInstance().getFirstLaunchTime() == 0L) {
            isNewUser = true;
            AppInitializer.getInstance().setFirstLaunchTime(System.currentTimeMillis());
        }

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        headerView = navigationView.inflateHeaderView(R.layout.layout_navigation_header);
        navigationView.setNavigationItemSelectedListener(this);
        ColorStateList color = ContextCompat.getColorStateList(this, R.color.navigation_view);
        navigationView.setItemTextColor(color);

        // On Lollipop and later the status bar is made transparent and the layout is drawn beneath
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title));

        setSupportActionBar(toolbar);
        // The toggle links the toolbar's navigation button to the drawer, and syncState makes the
        // icon match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        LinearLayout feedbackView = findViewById(R.id.feedback_container);
        feedbackView.setOnClickListener(this);
        LinearLayout installView = findViewById(R.id.install_container);
        installView.setOnClickListener(this);
        // Flavor code 1 shows the install entry and hides feedback. Every other flavor hides
        // install and keeps feedback.
        if (CallIndiaApplication.getFlavorCode() == 1) {
            feedbackView.setVisibility(View.GONE);
        } else {
            installView.setVisibility(View.GONE);
        }

        View buttonContainer = findViewById(R.id.floating_action_button_container);
        ImageButton dialButton = (ImageButton) findViewById(R.id.floating_action_button);
        dialButton.setOnClickListener(this);
        // The controller handles the dial button's visibility, scaling and alignment. The tab and
        // dialpad methods below all go through it.
        floatingButtonController = new FloatingButtonController(this, buttonContainer, dialButton);

        contentFrame = (FrameLayout) findViewById(R.id.frame_content);


        // Both animations are loaded once. slideOutListener finishes the hide when the slide-out
        // ends.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);

        slideInAnimation.setInterpolator(DialpadInterpolators.SLIDE_IN);
        slideInAnimation.setAnimationListener(slideInListener);

        slideOutAnimation.setInterpolator(DialpadInterpolators.SLIDE_OUT);
        slideOutAnimation.setAnimationListener(slideOutListener);

        // The listeners are registered before the background thread loads the account, so the
        // events from that loading reach this activity.
        callCore = CallCore.getInstance();
        callCore.addListener(this);

        sipManager = SipManager.getInstance();
        sipManager.addListener(this);

        initBottomNavigation();
        initNavigationHeader();
        initFragments();

        DtmfTonePlayer.obtain(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // startBackgroundInit runs last because its thread uses handler, callCore and sipManager,
        // which are all set by this point.
        startNotificationService();

        startBackgroundInit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Next it hides a visible dialpad with the slide-out
        // animation. Only then does it fall back to the default behavior.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (dialpadFragment == null) {
                super.onBackPressed();
            } else {
                if (dialpadFragment.isVisible()) {
                    hideDialpad(true, true);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    protected void onScoreChanged() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one dialNumber passes to PermissionHelper for RECORD_AUDIO. On a
        // grant, callOut places the call stored in number, countryCode and countryName. On a
        // denial the call is not placed and no message is shown.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callOut();
            }
        }
    }

    protected void startBackgroundInit() {

        // Account and config loading run off the main thread. Their results return through
        // CallCore events and handler messages, not direct UI calls.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Start-up waits 500 ms before loading. An interrupt only cuts the wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The account is loaded before getUserId is read below, and SIP is initialized
                // before any registration that follows a login event.
                callCore.loadAccount();
                sipManager.init();

                callCore.loadConfig();
                // An empty user id creates an account, whose result arrives as core event 1 and
                // leads to onLoginSucc or onLoginFailed. A known user instead requests user info
                // and schedules a token refresh (code 11) after 5000 ms. When a pending inviter is
                // stored, it also schedules an inviter sync (code 10) after 20000 ms.
                if (callCore.getUserId().length() == 0) {
                    callCore.createAccount();
                } else {

                    callCore.requestUserInfo(0, AppConfig.getInstance().getChannelId());
                    handler.sendEmptyMessageDelayed(11, 5000);

                    if (!TextUtils.isEmpty(AppInitializer.getInstance().getPendingInviter())) {
                        handler.sendEmptyMessageDelayed(10, 20000);
                    }
                }

                // The ad profile from CallCore is applied first, and AdConfig's defaults after it.
                AdConfig.getInstance().apply(callCore.getAdProfile());
                AdConfig.getInstance().apply(AdConfig.getDefaults());

                referrerTracker.start();

                // The page-open event carries the new-user flag 1 only on a first launch.
                if (MainActivity.this.isNewUser()) {
                    new PageOpenEvent().prepare().setNewUser(1).send();
                } else {
                    new PageOpenEvent().prepare().send();
                }

                // The null check keeps the notice manager from being created and started a second
                // time on the same activity.
                if (noticeManager == null) {
                    noticeManager = new NoticeManager();
                    noticeManager.start();
                }
            }
        }).start();
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * Position 0 is the call tab and position 1 the score tab. A new user starts on position 1,
     * matching the fragment initFragments shows.
     */
    private void initBottomNavigation() {
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_call_fill, getString(R.string.bottom_tab_phone))
                        .setInactiveIconResource(R.drawable.bottom_tab_call)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_score_fill, getString(R.string.bottom_tab_score))
                        .setInactiveIconResource(R.drawable.bottom_tab_score)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .setBarBackgroundColor(R.color.bottom_tab_bg).setFirstSelectedPosition(this.isNewUser ? 1 : 0)
                .initialise();

        // Each selection builds one transaction that adds the tab's fragment if needed, shows it,
        // hides the other one and commits. The dial button is visible only on the call tab.
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                switch (position) {
                    case 0:
                        floatingButtonController.setVisible(true);
                        showCallFragment(trans);
                        break;
                    case 1:
                        floatingButtonController.setVisible(false);
                        showScoreFragment(trans);
                        break;
                }
                trans.commit();
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });
    }


    /**
     * The call fragment is always added, even when the score tab shows first, so callFragment is
     * non-null for the refresh calls in login, logout and call results. The score fragment is
     * created only when first shown.
     */
    private void initFragments() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();

        addCallFragment(trans);

        if (isNewUser) {
            showScoreFragment(trans);
            floatingButtonController.setVisible(false);
        } else {
            showCallFragment(trans);
            floatingButtonController.setVisible(true);
        }
        trans.commit();
    }

    /**
     * Because it creates only when the field is null, each fragment is added to frame_content
     * once, however often the tabs are switched.
     */
    private void addCallFragment(FragmentTransaction trans) {
        if (callFragment == null) {
            callFragment = new CallFragment();
            callFragment.setListener(this);
            trans.add(R.id.frame_content, callFragment, "CallFragment");
        }
    }

    private void addScoreFragment(FragmentTransaction trans) {
        if (scoreFragment == null) {
            scoreFragment = new ScoreFragment();
            trans.add(R.id.frame_content, scoreFragment, "ScoreFragment");
        }
    }

    /**
     * The other fragment is hidden rather than removed, so both keep their views and state between
     * tab switches.
     */
    private void showCallFragment(FragmentTransaction trans) {
        addCallFragment(trans);
        trans.show(callFragment);

        if (scoreFragment != null) {
            trans.hide(scoreFragment);
        }
    }

    /**
     * Same pattern as showCallFragment: add if needed, show this one, hide the call fragment if it
     * exists.
     */
    private void showScoreFragment(FragmentTransaction trans) {
        addScoreFragment(trans);
        trans.show(scoreFragment);

        if (callFragment != null) {
            trans.hide(callFragment);
        }
    }

    /**
     * Fills the drawer header and menu from CallCore's current values. The same update methods run
     * again as account events arrive.
     */
    private void initNavigationHeader() {
        TextView loginView = (TextView) headerView.findViewById(R.id.login);
        // Paint.setFlags replaces every existing flag with the underline flag alone.
        loginView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginView.setOnClickListener(this);
        updateUserId();
        updateEmailItem();

        updateBalanceItem();
        updatePhoneItem();

        updateLogoutItem();
        updateInviterItem();

        updateUiContact();

        updateRateItem();
    }

    private void setUserIdText(String number) {
        ((TextView) headerView.findViewById(R.id.uid)).setText(getString(R.string.nv_user_id) + number);
    }

    private void showEmail(String email) {
        TextView emailView = (TextView) headerView.findViewById(R.id.email);

        emailView.setVisibility(View.VISIBLE);
        emailView.setText(email);
        ((TextView) headerView.findViewById(R.id.login)).setVisibility(View.GONE);
    }

    private void showLoginLink() {
        ((TextView) headerView.findViewById(R.id.email)).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(R.id.login)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is login, 3 is set-phone and 4 is the call screen. Other codes are
        // ignored.
        int type;
        switch (requestCode) {
            case 1:
                type = 1;
                // Type 1 (login) is assumed when no intent comes back or it has no "type" extra.
                // Type 2 is the bind-email flow opened from the header link. Any other type does
                // nothing.
                if (intent != null) {
                    type = intent.getIntExtra("type", 1);
                }

                if (type == 1) {
                    onLoginResult();
                } else if (type == 2) {
                    onBindEmailResult();
                }

                break;
            case 3:
                onSetPhoneResult(intent);
                break;
            case 4:
                onCallResult(intent);
                break;
        }
    }

    protected void onBindEmailResult() {
        // Success is judged only by whether CallCore now holds an email.
        if (callCore.getEmail().length() > 0) {
            Toast.makeText(this, "Bind email success.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Bind email failed.", Toast.LENGTH_SHORT).show();
        }

        updateEmailItem();
        updateLogoutItem();
    }

    protected void onLoginResult() {
        String email = callCore.getEmail();

        // On success every account item is refreshed. SIP is then unregistered and registered
        // again with the logged-in account's credentials and phone number, and user info is
        // requested once more.
        if (email.length() > 0) {
            Toast.makeText(this, "Login success.", Toast.LENGTH_SHORT).show();

            callFragment.refresh();
            updateUserId();
            updateEmailItem();
            updateBalanceItem();
            updateRateItem();
            updatePhoneItem();
            updateLogoutItem();
            updateInviterItem();
            updateUiContact();

            sipManager.unregister();
            sipManager.setPhoneNumber(callCore.getPhoneNumber());
            sipManager.register(callCore.getSipUser(), callCore.getSipPassword());

            CallCore.getInstance().requestUserInfo(0, AppConfig.getInstance().getChannelId());

        } else {
            Toast.makeText(this, "Login failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on message 1, after core event 1 with status 0. It refreshes the header from CallCore,
     * requests user info and starts SIP registration, which onLoginSip keeps retrying until a SIP
     * user exists.
     */
    public void onLoginSucc() {
        updateUserId();
        updateRateItem();
        updateBalanceItem();
        callCore.requestUserInfo(0, AppConfig.getInstance().getChannelId());
        onLoginSip();
    }

    public void onLoginFailed() {
        Toast.makeText(this, "Create account failed，please check the network.", Toast.LENGTH_LONG).show();
    }

    public void onSipRegSucc() {
        updateBalanceItem();
    }

    public void onSipRegFailed() {
        updateBalanceItem();
    }

    /**
     * callTime 0 means the call did not connect. Defaults: callTime 0 and endState END_CANCELED.
     */
    public void onCallResult(Intent intent) {
        if (intent == null) {
            return;
        }

        int duration = intent.getIntExtra("callTime", 0);
        int status = intent.getIntExtra("endState", CalloutActivity.END_CANCELED);
        callFragment.refresh();

        // A connected call refreshes the balance and then shows at most one follow-up. The invite
        // dialog appears once, on the first call with a callTime of 60000 or more. Later long
        // calls show the promo dialog while the promo count is 1 or less. Otherwise an ad follows
        // through code 6. Example: with the invite already shown and a count of 0, two 90000 calls
        // each show the promo and store 1, then 2. After that, long calls get the ad.
        if (duration > 0) {
            callCore.refreshBalance();
            int callNum = AppInitializer.getInstance().getPromoCount();
            if (AppInitializer.getInstance().getInviteDialogShown() == 0 && duration >= 60000) {
                AppInitializer.getInstance().setInviteDialogShown(1);
                showInviteDialog();
            } else if (callNum <= 1 && duration >= 60000) {
                AppInitializer.getInstance().setPromoCount(callNum + 1);
                showPromoDialog();
            } else {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        } else {
            // The first failed call never shows an ad; it only sets the flag. Later failed calls
            // show one unless endState is END_CANCELED.
            if (AppInitializer.getInstance().getFirstFailedCall() == 0) {
                AppInitializer.getInstance().setFirstFailedCall(1);
            } else if (status != CalloutActivity.END_CANCELED) {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        }
    }

    /**
     * Clears the account, closes the drawer and creates a fresh account. Its result returns as
     * core event 1 and runs onLoginSucc.
     */
    protected void logout() {
        clearAccount();
        drawerLayout.closeDrawer(navigationView);

        callCore.createAccount();
    }

    /**
     * After CallCore logs out, SIP is unregistered and registered again with an empty user,
     * password and phone number. The call fragment and every account item in the drawer are then
     * refreshed from the now empty account.
     */
    protected void clearAccount() {
        callCore.logout();
        sipManager.unregister();
        sipManager.setPhoneNumber("");
        sipManager.register("", "");

        callFragment.refresh();

        updateEmailItem();
        updateBalanceItem();
        updatePhoneItem();
        updateLogoutItem();
        updateUserId();
        updateInviterItem();
        updateUiContact();
    }

    protected void showPromoDialog() {
        new PromoDialog(this).show();
    }

    protected void showInviteDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.invite_friend_dialog_title));
        // The invite_desc string is formatted with 5000 and parsed as HTML.
        builderSingle.setMessage(Html.fromHtml(String.format(getString(R.string.invite_desc), 5000)));

        builderSingle.setPositiveButton(getString(R.string.yes_i_do), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });

        builderSingle.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builderSingle.create();
        // The dialog cannot be dismissed with back or an outside touch, so the user must press one
        // of its two buttons.
        dialog.setCancelable(false);

        dialog.show();

        // getButton returns the button only after show has created the dialog's views, so the
        // color is set after show.
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(getResources().getColor(R.color.text_gray_gray));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes every pending message, including the delayed token refresh, inviter sync retries
        // and SIP retries, so none of them runs against this destroyed activity.
        handler.removeCallbacksAndMessages(null);

        callCore.removeListener(this);
        sipManager.removeListener(this);
        if (noticeManager != null) {
            callCore.removeListener(noticeManager);
        }
        referrerTracker.setListener(null);
        CallIndiaApplication.setCurrentActivity(null);
    }

    /**
     * With a user id, a pending inviter is cleared when the invite tag file exists, and otherwise
     * sent to CallCore (syncInviterTag), whose result comes back as event 9.
     */
    protected void onSyncInviter() {
        String pendingInviter = AppInitializer.getInstance().getPendingInviter();
        String userId = CallCore.getInstance().getUserId();

        // Both branches need a non-empty pending inviter and user id. Without them nothing happens
        // and no retry is scheduled here.
        if (pendingInviter != null && pendingInviter.length() > 0 && userId.length() > 0
                && InternalFileUtils.fileExists(inviteTag)) {
            AppInitializer.getInstance().setPendingInviter("");
        } else if (pendingInviter != null && pendingInviter.length() > 0 && userId.length() > 0) {
            CallCore.getInstance().setInviter(pendingInviter, syncInviterTag());
        }
    }

    private void updateEmailItem() {

        String email = callCore.getEmail();
        if (email.length() > 0) {
            showEmail(email);
        } else {
            showLoginLink();
        }
    }

    /**
     * A null uid leaves the header's previous user id text in place.
     */
    private void updateUserId() {
        String uid = callCore.getUserId();
        if (uid != null) {
            setUserIdText(uid);
        }
    }

    private void updateBalanceItem() {
        // The balance fills the menu_credits format. This runs at start-up, after login, on SIP
        // registration results and on core event 24.
        int balance = callCore.getBalance();
        navigationView.getMenu().findItem(R.id.navigation_balance)
                .setTitle(String.format(getString(R.string.menu_credits), balance));
    }

    private void updateRateItem() {
        MenuItem item = navigationView.getMenu().findItem(R.id.navigation_rate);
        // Paid flavors hide the rate item. Other flavors put the current rate from CallCore into
        // its title.
        if (CallIndiaApplication.isPaidFlavor()) {
            item.setVisible(false);
        } else {
            int rate = callCore.getCallRate();
            item.setTitle(String.format(getString(R.string.menu_call_rate), rate));
        }
    }

    private void updatePhoneItem() {
        String number = callCore.getPhoneNumber();
        Menu menu = navigationView.getMenu();

        MenuItem phoneBindItem = menu.findItem(R.id.navigation_bind_phone);
        MenuItem phoneItem = menu.findItem(R.id.navigation_my_phone);

        // Exactly one of the two phone items is visible: the bound number when one exists,
        // otherwise the bind entry. Both open SetPhoneActivity through onNavigationItemSelected.
        if (number.length() > 0) {
            phoneItem.setTitle(String.format(getString(R.string.menu_my_phone), number));
            phoneItem.setVisible(true);
            phoneBindItem.setVisible(false);
        } else {
            phoneBindItem.setVisible(true);
            phoneItem.setVisible(false);
        }
    }

    private void updateLogoutItem() {
        String email = callCore.getEmail();
        MenuItem exitItem = navigationView.getMenu().findItem(R.id.navigation_logout);

        // Only an account with an email gets the logout item.
        if (email.length() > 0) {
            exitItem.setVisible(true);
        } else {
            exitItem.setVisible(false);
        }
    }

    /**
     * Shows the current inviter if there is one. Otherwise it shows the set-inviter entry when
     * CallCore allows it and the invite tag file does not exist yet, and else hides the item.
     */
    private void updateInviterItem() {

        String inviterId = callCore.getInviterId();
        boolean canSet = callCore.canSetInviter() && !InternalFileUtils.fileExists(inviteTag);

        MenuItem inviterItem = navigationView.getMenu().findItem(R.id.navigation_set_invitation_code);

        if (!TextUtils.isEmpty(inviterId)) {
            inviterItem.setTitle(String.format(getString(R.string.navigation_item_your_inviter), inviterId));
            inviterItem.setVisible(true);
        } else if (canSet) {
            inviterItem.setTitle(getString(R.string.navigation_item_set_inviter));
            inviterItem.setVisible(true);
        } else {
            inviterItem.setVisible(false);
        }
    }

    private void updateUiContact() {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.navigation_bind_phone || id == R.id.navigation_my_phone) {
            openSetPhone();
        } else if (id == R.id.navigation_logout) {
            showLogoutDialog();
        } else if (id == R.id.navigation_set_invitation_code) {
            showSetInviterDialog();
        } else if (id == R.id.navigation_feedback) {
            onFeedbackItem();
        } else if (id == R.id.navigation_setting) {
            onSettingItem();
        } else if (id == R.id.navigation_delete) {
            confirmDeleteAccount();
        }

        // Returning false means the tapped item is not shown as selected in the drawer.
        return false;
    }


    private void showSetInviterDialog() {
        // Nothing opens once an inviter is set. The drawer item then just displays that inviter.
        if (!TextUtils.isEmpty(CallCore.getInstance().getInviterId())) {
            return;
        }

        View layoutView = LayoutInflater.from(this).inflate(R.layout.dlg_set_inviter_user, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layoutView);

        final EditText inputInvite = (EditText) layoutView.findViewById(R.id.editTextInviterUserID);

        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String userId = inputInvite.getText().toString();
                        // The entered text must pass StringUtils.isValidPhone. A valid value is
                        // sent with setInviterTag, so its event 9 result is routed to
                        // onSetInviterResult.
                        if (StringUtils.isValidPhone(userId)) {
                            CallCore.getInstance().setInviter(userId, setInviterTag());
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.invalid_user_id), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /** Caller tag for inviter sync requests. */
    private int syncInviterTag() {
        // Both tags come from this activity's hash code, with offsets 101 and 102 so they differ.
        // acceptsEvent and onCoreEvent use them to tell the two kinds of inviter result apart.
        return this.hashCode() + 101;
    }

    /** Caller tag for set-inviter requests. */
    private int setInviterTag() {
        return this.hashCode() + 102;
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.logout_notice));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logout();
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showGetPointsDialog() {
        // A rate of 0 is shown as 1000 in the message. callOut, the caller here, has already
        // returned on rate 0, so the dialog sees the real rate. The confirm button switches to the
        // score tab.
        int rate = callCore.getCallRate();
        if (rate == 0) {
            rate = 1000;
        }

        String msg = String.format(getString(R.string.get_points_message), rate);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_points_title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.get_points_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bottomNavigationBar.selectTab(1);
            }
        });

        AlertDialog dialog = builder.create();
        // Back closes the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onFeedbackItem() {
        openFeedback();
    }

    private void onSettingItem() {
        openSettings();
    }

    private void confirmDeleteAccount() {
        // With no user id, deletion is refused with a toast and no dialog opens.
        String uid = callCore.getUserId();
        if (uid == null || uid.length() == 0) {
            Toast.makeText(this, R.string.delete_account_empty, Toast.LENGTH_LONG).show();
            return;
        }

        DialogHelper helper = new DialogHelper(this);

        helper.showDialogResWithSecond(R.string.delete_account_msg, R.string.delete_account_title, R.string.delete_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A balance above 2000 gets a second confirmation that states the balance.
                        // A balance of 2000 or less deletes at once. Example: 2500 asks again,
                        // 2000 does not. The result comes back as core event 28.
                        int balance = callCore.getBalance();
                        if (balance > 2000) {
                            String msg = String.format(getString(R.string.delete_have_credit), balance);
                            DialogHelper helper2 = new DialogHelper(MainActivity.this);
                            helper2.showDialogWithSecond(msg, "", getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callCore.deleteAccount();
                                }
                            }, getString(R.string.btn_cancel), null);
                        } else {
                            callCore.deleteAccount();
                        }
                    }
                }, R.string.btn_cancel, null
        );
    }

    /**
     * Hides or shows the toolbar, the tab content and the bottom bar together. The dialpad takes
     * their place while they are hidden.
     */
    private void setMainContentVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (visible) {
            actionBar.show();

            contentFrame.setVisibility(View.VISIBLE);
            bottomNavigationBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.hide();

            contentFrame.setVisibility(View.GONE);
            bottomNavigationBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The main content is hidden before the dialpad is shown with animation, so the dialpad
        // has the screen to itself.
        if (id == R.id.floating_action_button) {
            setMainContentVisible(false);
            showDialpad(true);
        } else if (id == R.id.login) {
            // Opens login with request code 1 and type 2. onActivityResult reads the type back
            // from the result intent.
            openLogin(1, 2);
        } else if (id == R.id.feedback_container) {
            openFeedback();
        } else if (id == R.id.install_container) {
            openInstallRecommend();
        }
    }

    protected void openInstallRecommend() {
        Intent intent = new Intent();
        intent.setClass(this, InstallRecommandActivity.class);
        startActivity(intent);
    }

    protected void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        startActivity(intent);
    }

    protected void openLogin(int requestCode, int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setClass(this, LoginActivity.class);

        startActivityForResult(intent, requestCode);
    }

    protected void openSetPhone() {
        Intent intent = new Intent();
        intent.setClass(this, SetPhoneActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * The first call adds a DialpadFragment to dialtacts_container, and later calls show the
     * existing one. The animate flag is stored on the fragment, and onDialpadShown reads it back.
     */
    protected void showDialpad(boolean animate) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();
            dialpadFragment.setListener(this);
            transaction.add(R.id.dialtacts_container, dialpadFragment, "dialpad");
        } else {
            transaction.show(dialpadFragment);
        }

        dialpadFragment.setAnimate(animate);

        transaction.commit();

        // An animated open scales the dial button out. Otherwise the button is hidden at once.
        if (animate) {
            floatingButtonController.scaleOut();
        } else {
            floatingButtonController.setVisible(false);
        }
    }

    @Override
    public boolean onDialpadCloseRequested() {
        hideDialpad(true, true);
        return true;
    }

    /**
     * Returns early if the dialpad was never created or has no view yet. An animated hide starts
     * the slide-out, and slideOutListener then commits the hide and restores the main content. The
     * non-animated path commits the hide directly.
     */
    public void hideDialpad(boolean animate, boolean isFinish) {
        if (dialpadFragment == null || dialpadFragment.getView() == null) {
            return;
        }

        dialpadFragment.setAnimate(animate);
        // The dial button is realigned with getFabAlignment's value before the dialpad leaves.
        floatingButtonController.align(getFabAlignment(), animate);

        if (animate) {
            dialpadFragment.getView().startAnimation(slideOutAnimation);
        } else {
            commitDialpadHide();
        }
    }

    private void commitDialpadHide() {
        // The transaction is skipped while state is saved or when the dialpad is already hidden.
        // In both cases the dial button still scales back in.
        if (!stateSaved) {
            if (dialpadFragment != null && !dialpadFragment.isHidden()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(dialpadFragment);
                ft.commit();
            }
        }
        floatingButtonController.scaleIn(0);
    }

    /**
     * With the animate flag set, the dialpad slides in. Otherwise it is placed fully in view with
     * a Y fraction of 0. dialpadFragment and its view must already exist.
     */
    public void onDialpadShown() {
        if (dialpadFragment.isAnimate()) {
            dialpadFragment.getView().startAnimation(slideInAnimation);
        } else {
            dialpadFragment.setYFraction(0.0f);
        }
    }

    private int getFabAlignment() {
        return 2;
    }

    SimpleAnimationListener slideInListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    /**
     * When the slide-out ends, the dialpad is hidden and the main content returns. This is what
     * brings back the content that onClick hid for the dialpad.
     */
    SimpleAnimationListener slideOutListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            MainActivity.this.commitDialpadHide();
            MainActivity.this.setMainContentVisible(true);
        }
    };

    /**
     * Runs on message 7, from core event 10 with status 5. OK is the only button, and it logs out,
     * which creates a new account.
     */
    protected void onTokenInvalid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tip_token_invalid));

        builder.setPositiveButton(getString(R.string.ok_i_know), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Message 8 carries the inviter sync result. The pending inviter is cleared whatever the
     * outcome, and the marker file is created only on 0.
     */
    protected void onSetUserInfo(int errorCode) {
        AppInitializer.getInstance().setPendingInviter("");
        if (errorCode == 0) {
            InternalFileUtils.createFile(inviteTag);
        }
    }

    /**
     * Message 9 carries a set-inviter result. On 0 the marker file is created, so
     * updateInviterItem drops the set entry unless an inviter id is now present. Other codes show
     * the ErrorMessages text when it has one.
     */
    protected void onInviterRequest(int errorCode) {
        if (errorCode == 0) {
            InternalFileUtils.createFile(inviteTag);

            updateInviterItem();
            Toast.makeText(this, getString(R.string.set_inviter_succ), Toast.LENGTH_LONG).show();
        } else {
            String errMsg = ErrorMessages.getMessage(errorCode, this);
            if (!TextUtils.isEmpty(errMsg)) {
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void onInviterChanged() {
        updateInviterItem();
    }

    /**
     * Message 21, from core event 28. On 0 the local account is cleared as in logout, but no new
     * account is created here.
     */
    protected void onDeleteAccountResult(int errorCode) {
        if (errorCode == 0) {
            clearAccount();
            DialogHelper helper = new DialogHelper(this);
            helper.showDialogRes(R.string.delete_account_succ, 0, R.string.btn_ok, null);
        } else {
            Toast.makeText(this, R.string.delete_account_failed, Toast.LENGTH_LONG).show();
        }
    }

    protected void onSyncInviterResult(int errorCode) {
        // -1 retries the sync (code 10) after five minutes, 1000 * 60 * 5 = 300000 ms. Any other
        // code, success or failure, goes to onSetUserInfo through code 8.
        if (errorCode == -1) {
            handler.sendEmptyMessageDelayed(10, 1000 * 60 * 5);
        } else {
            Message msg = Message.obtain();
            msg.what = 8;
            msg.arg1 = errorCode;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts code 9 so onInviterRequest, which updates the drawer and shows toasts, runs on the
     * handler's thread.
     */
    protected void onSetInviterResult(int errorCode, Bundle param) {
        Message msg = Message.obtain();
        msg.what = 9;
        msg.arg1 = errorCode;
        handler.sendMessage(msg);
    }

    /**
     * Event 9 is accepted only with one of this activity's two inviter tags. Every other event is
     * accepted only with tag 0.
     */
    @Override
    public boolean acceptsEvent(int event, int tag) {
        if (event == 9) {
            return tag == syncInviterTag() || tag == setInviterTag();
        }

        return tag == 0;
    }

    /**
     * Translates CallCore events into handler messages. Most events post only on status 0. Event
     * 10 acts only on status 5, and events 9 and 28 act on any status.
     */
    @Override
    public void onCoreEvent(int event, int status, Bundle args) {

        switch (event) {
            case 1:
                if (status == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
                break;
            case 2:
                if (status == 0) {
                    handler.sendEmptyMessage(16);
                }
                break;
            case 5:
                if (status == 0) {
                    handler.sendEmptyMessage(12);
                }
                break;
            case 6:
                if (status == 0) {
                    handler.sendEmptyMessage(4);
                }
                break;
            case 7:
                if (status == 0) {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 9: {
                // The caller tag in args decides which inviter request the result belongs to. A
                // tag matching neither is dropped.
                int callerTag = args.getInt("caller_tag", 0);
                if (callerTag == syncInviterTag()) {
                    onSyncInviterResult(status);
                } else if (callerTag == setInviterTag()) {
                    onSetInviterResult(status, args);
                }
                break;
            }
            case 10:
                if (status == 5) {
                    handler.sendEmptyMessage(7);
                }
                break;
            case 13:
                if (status == 0) {
                    // The SIP domain is set here, inside the event callback, before code 17 is
                    // posted.
                    SipManager.getInstance().setDomain(CallCore.getInstance().getSipDomain());
                    handler.sendEmptyMessage(17);
                }
                break;
            case 16:
                if (status == 0) {
                    handler.sendEmptyMessage(14);
                }
                break;
            case 22:
                if (status == 0) {
                    handler.sendEmptyMessage(18);
                }
                break;
            case 24:
                if (status == 0) {
                    handler.sendEmptyMessage(19);
                }
                break;
            case 25:
                if (status == 0) {
                    handler.sendEmptyMessage(20);
                }
                break;
            case 28: {
                Message msg = new Message();
                msg.what = 21;
                msg.arg1 = status;
                handler.sendMessage(msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A number dialed on the pad first slides the pad away, then goes through dialNumber.
     */
    @Override
    public void onDialNumber(String number) {
        hideDialpad(true, true);
        dialNumber(number);
    }

    /**
     * The country name comes from AppConfig and its code from CoreServices. Flavor codes 1 and 5
     * strip an India prefix first. RECORD_AUDIO must be granted before callOut runs, and a pending
     * request continues in onRequestPermissionsResult with code 1.
     */
    protected void dialNumber(String number) {
        countryName = AppConfig.getInstance().getCountryName();
        countryCode = CoreServices.getInstance().getCountryCode(countryName);

        if ((CallIndiaApplication.getFlavorCode() == 1) ||
                (CallIndiaApplication.getFlavorCode() == 5)) {
            this.number = stripIndiaPrefix(number);
        } else {
            this.number = number;
        }

        callFrom = 1;
        if (PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1)) {
            callOut();
        }
    }

    /** Removes a leading 91, +91 or 0091 from numbers longer than ten digits. */
    protected String stripIndiaPrefix(String number) {
        // Inputs of ten characters or fewer are kept as they are. Example: "91" plus ten digits
        // (12 characters) loses two characters, "+91" plus ten loses three, and "0091" plus ten
        // loses four. A longer number with none of these prefixes is returned unchanged.
        if (number.length() <= 10) {
            return number;
        }

        String newNumber = number;
        // The checks cannot overlap, since inputs starting with "+91" or "0091" never start with
        // "91".
        if (number.startsWith("91")) {
            newNumber = number.substring(2);
        } else {
            if (number.startsWith("+91")) {
                newNumber = number.substring(3);
            } else {

                if (number.startsWith("0091")) {
                    newNumber = number.substring(4);
                }
            }
        }

        return newNumber;
    }

    protected void startNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);
    }

    @Override
    public void onConnectCanceled() {
        // Cancelling and clearing the task means a later onConnected for it finds null and does
        // not call out.
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }


    @Override
    public void onConnected(String number, String countryCode) {
        // The call goes out only while a task is still pending. callOut uses the number and
        // country stored by startCall, not this callback's arguments.
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;

            callOut();
        }
    }

    @Override
    public void onConnectFailed() {
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }

        // The network error toast appears whether or not a task was pending.
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReferrerReady() {

        // A ready referrer schedules an inviter sync (code 10) after 20000 ms.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(10, 20000);
        }
    }

    @Override
    public void onCallNumber(String number, String ccode, String cname) {
        startCall(number, ccode, cname);
    }

    /**
     * Stores the call details with callFrom 2. Paid flavors first run a ConnectTask, which reports
     * through onConnected, onConnectFailed or onConnectCanceled. Other flavors call out directly,
     * without the RECORD_AUDIO request that dialNumber makes.
     */
    protected void startCall(String number, String ccode, String cname) {
        this.number = number;
        countryCode = ccode;
        countryName = cname;
        callFrom = 2;

        if (CallIndiaApplication.isPaidFlavor()) {
            connectTask = new ConnectTask(countryName, this.number);
            connectTask.setListener(this);
            connectTask.start(this);
        } else {
            callOut();
        }
    }

    /**
     * A rate of 0 stops with a toast. Otherwise the balance must reach the rate. Example: rate 10
     * with balance 9 opens the get-points dialog, while balance 10 launches CalloutActivity with
     * request code 4, whose result reaches onCallResult.
     */
    protected void callOut() {
        int rate = callCore.getCallRate();
        int balance = callCore.getBalance();

        if (rate == 0) {
            Toast.makeText(this, getString(R.string.error_call_rate_equal_0), Toast.LENGTH_LONG).show();
            return;
        }

        if (balance < rate) {
            showGetPointsDialog();
        } else {
            Intent intent = new Intent();
            intent.putExtra("number", this.number);
            intent.putExtra("ccode", countryCode);
            intent.putExtra("cname", countryName);

            intent.putExtra("call_rate", rate);
            intent.putExtra("balance", balance);
            intent.putExtra("from", callFrom);

            intent.setClass(this, CalloutActivity.class);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Registers SIP once CallCore has a SIP user. Until then it posts code 3 every 3000 ms, which
     * calls this method again. The retries stop when a user appears or onDestroy clears the
     * handler.
     */
    public void onLoginSip() {
        String user = callCore.getSipUser();
        if (user.length() > 0) {
            String passwd = callCore.getSipPassword();
            sipManager.setPhoneNumber(callCore.getPhoneNumber());
            sipManager.register(user, passwd);
        } else {
            handler.sendEmptyMessageDelayed(3, 3000);
        }
    }


    /**
     * The SipListener callbacks from here down take no action in this activity.
     */
    @Override
    public void onSipConnected() {
    }

    @Override
    public void onCallQualityReport(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime) {

    }

    @Override
    public void onCallFailed(int reason) {
    }

    @Override
    public void onSipDisconnected() {
    }

    @Override
    public void onCallRinging() {
    }

    @Override
    public void onCallStateChanged(int state) {
    }

    @Override
    public void onCallAnswered() {
    }

    @Override
    public void onRegistrationStateChanged(int state) {
    }
}
