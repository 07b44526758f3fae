/*
 * Main screen of a radar-warning app: this activity starts and binds BackgroundService, reaches it
 * through the LocationCollectorAPI binder, and registers a listener stub so the service can push
 * location updates, lost-GPS notices, loaded radar lists and prompts. Callbacks from the service
 * are moved onto the UI thread through `handler`, where the speed, the distance to the next radar,
 * a direction arrow and a speed-limit sign are redrawn. State shared with other screens and with
 * later instances of this activity lives in static GlobalVars fields: last location and result,
 * radar lists, mute flag and a one-shot file-import request. onStart checks runtime permissions
 * and binds, onStop unbinds, and onPause stops the service once an exit was requested. Dialogs
 * browse external storage for radar files, record the choice in GlobalVars and hand it to the
 * service through checkForRadars.
 */
package org.syvivia.radartrap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener, so the floating buttons and the permission-settings
 * button all go through the single onClick switch.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds between two runs of AttentionRunnable. Each run toggles the view once,
     * so one full fade-in and fade-out blink takes 2 × 250 = 500 ms.
     */
    public static final int ATTENTION_RUNNABLE_TIMER = 250;
    private static final String TAG = "RadarTrapMain";
    //Other
    private final int KPH = 0;
    /**
     * KPH (0) and MPH (1) match the item positions in the units dialog built by askUnits, so the
     * `which` index it receives maps straight onto these codes and from there onto
     * GlobalVars.fileUnits.
     */
    private final int MPH = 1;
    //Permissions
    private static final int PERMISSIONS_REQUEST_ALL = 0;
    /**
     * onStart uses these codes only to count which permissions are missing. The actual request is
     * always made under PERMISSIONS_REQUEST_ALL, the only code onRequestPermissionsResult handles.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE = 2;
    private static final int PERMISSIONS_REQUEST_PHONE = 3;
    /**
     * Dialog ids for showDialog/onCreateDialog must be distinct. The activity builds a dialog once
     * per id and reuses that same instance on later showDialog calls, which is why the import
     * browsers and the speed picker keep their last state between openings.
     */
    private final int DIALOG_PROGRESS = 0;
    private final int DIALOG_FIND_RADARS = 1;
    private final int DIALOG_ADD_RADAR = 2;
    private final int DIALOG_GPS_NEEDED = 3;
    private final int DIALOG_ADD_RADAR_FILES = 4;
    private final int DIALOG_RATE_APP = 5;
    private final int DIALOG_WEB_NEEDED = 6;
    private final int DIALOG_BUY_PRO = 7;
    private final int DIALOG_THANKS_BUY_PRO = 8;
    private final int DIALOG_UNDERSTAND_ADD_RADAR = 9;
    private final int DIALOG_ADD_RADAR_COORD = 10;
    private final int DIALOG_ABOUT = 11;
    private final int DIALOG_IMPORT_FILE = 12;
    private final int DIALOG_IMPORT_FOLDER = 13;
    /**
     * Read from a boolean resource at the start of onCreate and used to gate most Log.d calls. A
     * few service callbacks log without checking it.
     */
    private boolean DEBUG = false;
    /**
     * Set when the Settings screen is opened. The next onStart then pushes the changed preferences
     * to the service and redraws the labels, and clears the flag so this happens once per visit.
     */
    private boolean loadPrefs = false;
    //Whether this activity is bound to the background service
    private boolean isBounded = false;
    /**
     * Binder proxy to the service. It is null until onServiceConnected runs, and the click and
     * menu handlers use it without a null check, so those actions require the connection to be
     * established.
     */
    private LocationCollectorAPI api;
    /**
     * Callback object handed to the service in onServiceConnected and removed in onStop. Its
     * methods run on a binder thread, so each one either calls a method that posts to `handler` or
     * posts its own UI work.
     */
    private LocationCollectorListener.Stub collectorListener =
            new LocationCollectorListener.Stub() {
                /**
                 * Called from the service thread, so the UI work is posted to the handler.
                 */
                @Override
                public void handleLocationUpdated() throws RemoteException {
                    updateLocation();
                }

                @Override
                public void gpsLost() throws RemoteException {
                    // Shows the waiting-for-GPS icon. updateLocation hides it again when a result
                    // arrives whose getIsGPS() equals 1.
                    showGPSWaiting();
                }

                @Override
                public void radarsLoaded() throws RemoteException {
                    // Only refreshes the radar lists cached in GlobalVars through getRadars; the
                    // screen itself is not redrawn here.
                    if (DEBUG)
                        Log.d(TAG, "radarsLoaded...");

                    // Update the list of radars
                    getRadars();
                }

                @Override
                public void finishLoading() throws RemoteException {
                    if (DEBUG)
                        Log.d(TAG, "finishLoading... ");
                    // Closes the progress dialog opened by onCreate, loadGPSFile or addNewRadar.
                    // dismissDialog throws when no dialog with that id was ever shown, and the
                    // empty catch absorbs that case.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissDialog(DIALOG_PROGRESS);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                @Override
                public void pleaseRate() throws RemoteException {
                    Log.d(TAG, "pleaseRate()");
                    // The service decides when to ask for a rating; the activity only shows the
                    // prompt, posted because showDialog must run on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "showDialog pleaseRate");
                            showDialog(DIALOG_RATE_APP);
                        }
                    });
                }

                @Override
                public void pleaseBuyPro() throws RemoteException {
                    Log.d(TAG, "pleaseBuyPro()");
                    // Same pattern as pleaseRate, showing the dialog that links to the pro
                    // package's store page.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "showDialog pleaseBuyPro");
                            showDialog(DIALOG_BUY_PRO);
                        }
                    });
                }

                @Override
                public void thanksBuyPro() throws RemoteException {
                    Log.d(TAG, "thanksBuyPro()");
                    // Shows the thank-you dialog; the log text is shared with pleaseBuyPro.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "showDialog pleaseBuyPro");
                            showDialog(DIALOG_THANKS_BUY_PRO);
                        }
                    });
                }

            };
    /**
     * Runs on the main thread once bindService connects. It wraps the raw binder in the AIDL
     * proxy, registers the listener and sends the radar-toast preference, in that order, because
     * api is null before this point.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service connection established");

            //Get the binder from the service
            api = LocationCollectorAPI.Stub.asInterface(service);
            try {
                api.addListener(collectorListener);
                // Sent on every connection so the service always holds the current radar_toast
                // setting, including after the activity was recreated.
                passRadarToastOption();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to add listener", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs. api keeps the old proxy, and calls made on it afterwards end in
            // RemoteException, which the call sites catch and print.
            Log.i(TAG, "Service connection closed");
        }

    };
    /**
     * Used only by onKeyDown to turn the volume keys into music-stream adjustments.
     */
    private AudioManager audio;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Scheduled first from takeCareOfInterstitialAd and again from the dismiss listener, and
     * removed in onDestroy.
     */
    private InterstitialAdRunnable interstitialAdRunnable;
    private Handler handler;
    private LocationManager locationManager;
    /**
     * 5 × 60 × 1000 = 300000 ms sets both the first show after onCreate and the retry interval
     * while no ad is loaded. The 15-minute value sets the gap after the user dismisses an ad.
     */
    private final static long INTERSTITIAL_AD_TIMER = 5 * 60 * 1000; //5 minutes
    private final static long INTERSTITIAL_AD_TIMER_LONG = 15 * 60 * 1000; //15 minutes
    //Attention view attributes
    private AttentionRunnable attentionViewRunnable;
    /**
     * Phase of the blink. 0 means the next run fades the view in, 1 means it fades out.
     * stopAttentionView resets it to 0, so a restarted blink always begins with a fade-in.
     */
    private int attentionView = 0; //Going up
    /**
     * Keeps startAttentionView from posting a second copy of the self-rescheduling runnable, which
     * would otherwise toggle the view twice per period.
     */
    private boolean attentionViewIsRunning = false;
    //Variables used to navigate between folders
    private List<String> path = null;
    /**
     * Both browsers start here and reset to it. No ".." row is offered at this path, so the list
     * cannot step above it.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    //Variables used to import a folder
    private File currentFolder;
    /**
     * Last unit picked in askUnits, KPH or MPH.
     */
    private int units;
    /**
     * Whether the mini buttons are shown; the main add button flips between openFABs and closeFABs
     * based on it.
     */
    boolean fabAddOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so even the first log call of the lifecycle honours the flag.
        DEBUG = getResources().getBoolean(R.bool.debug_flag);
        if (DEBUG)
            Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_new);
        // Created on the main thread, so every runnable posted to it, including those from binder
        // callbacks, runs on the UI thread.
        handler = new Handler();
        attentionViewRunnable = new AttentionRunnable();
        interstitialAdRunnable = new InterstitialAdRunnable();

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); //GPS System

        //init AudienceNetworkAds
        if (!checkIfHasProVersion())
            AudienceNetworkAds.initialize(this);

        //Prepare banner ad
        View contBanner = findViewById(R.id.adViewLayout);
        // Banner placement is chosen by the orientation at creation time. A rotation recreates the
        // activity, which picks the other placement.
        if (!checkIfHasProVersion()) {
            contBanner.setVisibility(View.VISIBLE);
            //Check Orientation
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adView = new AdView(this, "YOUR_BANNER_LANDSCAPE_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            } else {
                adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            }
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        } else {
            contBanner.setVisibility(View.GONE);
        }
        //Prepare interstitial ad
        if (!checkIfHasProVersion())
            takeCareOfInterstitialAd();

        // isFirstTime is set back to true only in onPause after an exit request, so this block
        // runs on first launch and after each exit, not on rotation or when returning from another
        // screen.
        if (GlobalVars.isFirstTime()) {
            if (DEBUG)
                Log.d(TAG, "isFirstTime");
            GlobalVars.setFirstTime(false);
            GlobalVars.soundMute = false;
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showDialog(DIALOG_GPS_NEEDED); //Show GPS needed dialog
            if (!isMyServiceRunning()) {
                //only show if service is not running, to avoid showing every time activity reappears
                showDialog(DIALOG_PROGRESS);
            }
        }

        ImageView speed_limit = findViewById(R.id.speed_limit);
        speed_limit.setImageResource(R.drawable.none);
        // After a rotation the last result in GlobalVars redraws the screen at once. Without one,
        // only the unit placeholders such as "- km/h" are shown until the service reports.
        if (GlobalVars.currentLocationResult != null) {
            onLocationChange(GlobalVars.currentLocationResult);
        } else {

            //Set label of speed
            TextView speed = findViewById(R.id.speed_text);
            int orientation = getResources().getConfiguration().orientation;
            //Hide the speed limit sign in landscape
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                speed_limit.setVisibility(View.GONE);
            // unit_pref "0" means metric and any other value imperial. addNewRadar, onStart and
            // onLocationChange repeat this same test.
            String units_string = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0");
            boolean imperialUnits = !units_string.equals("0");
            if (!imperialUnits) {
                speed.setText("- " + getString(R.string.kph_label));
            } else {
                speed.setText("- " + getString(R.string.mph_label));
            }
            //Set label of distance
            TextView distance = findViewById(R.id.distance_text);
            if (!imperialUnits) {
                distance.setText("- " + getString(R.string.meters_label));
            } else {
                distance.setText("- " + getString(R.string.feet_label));
            }
        }
        takeCareOfViews();

    }

    /**
     * Creates the interstitial, starts loading it and schedules the first show after 5 minutes.
     * The runnable retries while nothing is loaded, and each dismissal reloads and waits 15
     * minutes before the next show.
     */
    private void takeCareOfInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load the ad again and show it after the long timer
                interstitialAd.loadAd();

                handler.postDelayed(interstitialAdRunnable, INTERSTITIAL_AD_TIMER_LONG);

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

        });
        interstitialAd.loadAd();

        handler.postDelayed(interstitialAdRunnable, INTERSTITIAL_AD_TIMER);
    }

    /**
     * Honours the visual_attention preference (default true). The runnable is posted at once and
     * then keeps reposting itself every 250 ms until stopAttentionView removes it.
     */
    private void startAttentionView() {
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("visual_attention", true);
        if (isEnabled && !attentionViewIsRunning) {
            attentionViewIsRunning = true;
            handler.post(attentionViewRunnable);
        }
    }

    /**
     * Removes the pending repost, hides the view and resets the phase. It is a no-op when no blink
     * is running.
     */
    private void stopAttentionView() {
        if (attentionViewIsRunning) {
            handler.removeCallbacks(attentionViewRunnable);
            findViewById(R.id.attention_view).setVisibility(View.GONE);
            attentionView = 0;
            attentionViewIsRunning = false;
        }
    }

    /**
     * Wires every click target to onClick, then applies the preference-driven visibility and
     * colours. onStart reapplies the last two after a Settings visit.
     */
    private void takeCareOfViews() {
        findViewById(R.id.permissionSettings).setOnClickListener(this);
        findViewById(R.id.float_add_radar_button).setOnClickListener(this);
        findViewById(R.id.float_mute_button).setOnClickListener(this);
        findViewById(R.id.fab_add).setOnClickListener(this);
        findViewById(R.id.fab_import).setOnClickListener(this);

        checkViewsVisibility();
        checkViewsColor();
    }

    /**
     * The mute button shows when show_mute is on, or whenever sound is muted even with show_mute
     * off, so a muted user always has a way back. The icon with the "off" suffix marks the muted
     * state.
     */
    private void checkViewsVisibility() {
        if (DEBUG)
            Log.d(TAG, "checkViewsVisibility");
        boolean isEnabled;

        isEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("visual_attention", true);
        if (!isEnabled) {
            stopAttentionView();
        }

        //Mute Button
        isEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_mute", false);
        if (isEnabled) {
            if (GlobalVars.soundMute) {
                findViewById(R.id.float_mute_button).setVisibility(View.VISIBLE);
                ((FloatingActionButton) findViewById(R.id.float_mute_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode_off));
            } else {
                findViewById(R.id.float_mute_button).setVisibility(View.VISIBLE);
                ((FloatingActionButton) findViewById(R.id.float_mute_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode));
            }
        } else {
            //Check if mute is on, to need to show the button
            if (GlobalVars.soundMute) {
                findViewById(R.id.float_mute_button).setVisibility(View.VISIBLE);
                ((FloatingActionButton) findViewById(R.id.float_mute_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode_off));
            } else {
                findViewById(R.id.float_mute_button).setVisibility(View.GONE);
            }
        }

    }

    /**
     * color_pref values 1 to 4 give blue, red, yellow and green. 0 and any other number fall back
     * to the theme's default text colour, and Integer.parseInt throws on a non-numeric value.
     */
    private void checkViewsColor() {
        if (DEBUG)
            Log.d(TAG, "checkViewsColor");

        int color;
        // A throwaway TextView is created only to read the default text colour of the current
        // theme.
        TextView text = new TextView(this);

        String colorTxt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("color_pref", "0");
        int prefColor = Integer.parseInt(colorTxt);
        switch (prefColor) {
            case 1:
                color = Color.BLUE;
                break;
            case 2:
                color = Color.RED;
                break;
            case 3:
                color = Color.YELLOW;
                break;
            case 4:
                color = Color.GREEN;
                break;
            case 0:
                color = text.getTextColors().getDefaultColor();
                break;
            default:
                color = text.getTextColors().getDefaultColor();
                break;
        }
        /*Change TextViews*/
        TextView speed = findViewById(R.id.speed_text);
        speed.setTextColor(color);
        TextView nearRadar = findViewById(R.id.near_radar_label);
        nearRadar.setTextColor(color);
        TextView radar_distance = findViewById(R.id.distance_text);
        radar_distance.setTextColor(color);
    }

    /**
     * Add-radar flow: fab_add asks for confirmation, then the speed dialog, then addNewRadar.
     * fab_import opens the file-type picker, whose onPrepareDialog refreshes GlobalVars.hasData
     * first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_add:
                closeFABs();
                //Check if he has in mind what he is doing, after all he can add junk to his List of Radars
                showDialog(DIALOG_UNDERSTAND_ADD_RADAR);
                break;
            case R.id.fab_import:
                closeFABs();
                showDialog(DIALOG_ADD_RADAR_FILES);
                break;
            // Every press, whether it opens or closes the mini buttons, also calls
            // setSavedLocation on the service.
            case R.id.float_add_radar_button:
                if (!fabAddOpened) {
                    openFABs();
                } else {
                    closeFABs();
                }
                try {
                    api.setSavedLocation();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.float_mute_button:
                // The icon and GlobalVars.soundMute change immediately while the service call is
                // posted. checkViewsVisibility then hides the button again when unmuting with
                // show_mute off.
                if (!GlobalVars.soundMute) {
                    ((FloatingActionButton) findViewById(R.id.float_mute_button))
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode_off));
                    GlobalVars.soundMute = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                api.mute();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    ((FloatingActionButton) findViewById(R.id.float_mute_button))
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_silent_mode));
                    GlobalVars.soundMute = false;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                api.unmute();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                checkViewsVisibility();
                break;
            case R.id.permissionSettings:
                openAppSettings();

                break;
            default:
                break;
        }
    }

    /**
     * Hides both mini buttons, turns the add button back from 45° to 0 and shrinks both labels to
     * nothing over 200 ms.
     */
    private void closeFABs() {
        fabAddOpened = false;

        ((FloatingActionButton) findViewById(R.id.fab_add)).hide();
        ((FloatingActionButton) findViewById(R.id.fab_import)).hide();

        ViewCompat.animate(findViewById(R.id.float_add_radar_button))
                .rotation(0)
                .withLayer()
                .setDuration(300L)
                .setInterpolator(new OvershootInterpolator())
                .start();

        final View viewAddLabel = findViewById(R.id.add_label);
        // Stopping any running open animation first means its listener sees onAnimationCancel
        // instead of finishing over this close.
        viewAddLabel.animate().cancel();
        viewAddLabel.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(200L)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // Set when openFABs cancels this close midway, so onAnimationEnd does not make
                    // a label invisible that is being shown again.
                    boolean cancelled;

                    @Override
                    public void onAnimationStart(Animator animator) {
                        viewAddLabel.setVisibility(View.VISIBLE);
                        cancelled = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (!cancelled) {
                            viewAddLabel.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        cancelled = true;
                    }
                });

        final View viewImportLabel = findViewById(R.id.import_label);
        viewImportLabel.animate().cancel();
        viewImportLabel.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(200L)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    boolean cancelled;

                    @Override
                    public void onAnimationStart(Animator animator) {
                        viewImportLabel.setVisibility(View.VISIBLE);
                        cancelled = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (!cancelled) {
                            viewImportLabel.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        cancelled = true;
                    }
                });

    }

    /**
     * Mirror of closeFABs. The labels restart from zero scale and alpha, so each opening grows
     * them from nothing even after an interrupted close.
     */
    private void openFABs() {
        fabAddOpened = true;

        ((FloatingActionButton) findViewById(R.id.fab_add)).show();
        ((FloatingActionButton) findViewById(R.id.fab_import)).show();

        // The 45° turn against closeFABs's 0° is what signals the open state on the main button.
        ViewCompat.animate(findViewById(R.id.float_add_radar_button))
                .rotation(45f)
                .withLayer()
                .setDuration(300L)
                .setInterpolator(new OvershootInterpolator())
                .start();
        final View viewAddLabel = findViewById(R.id.add_label);
        viewAddLabel.animate().cancel();
        viewAddLabel.setAlpha(0f);
        viewAddLabel.setScaleX(0f);
        viewAddLabel.setScaleY(0f);
        viewAddLabel.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200L)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        viewAddLabel.setVisibility(View.VISIBLE);
                    }
                });

        final View viewImportLabel = findViewById(R.id.import_label);
        viewImportLabel.animate().cancel();
        viewImportLabel.setAlpha(0f);
        viewImportLabel.setScaleX(0f);
        viewImportLabel.setScaleY(0f);
        viewImportLabel.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200L)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        viewImportLabel.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Exit sets the destroy flag before finish, so the onPause that follows stops the service,
     * unbinds and resets the shared state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
                //Kill the service
                GlobalVars.setDestroyService(true);
                finish();
                return true;
            case R.id.settings:
                //Settings Config
                loadPrefs = true;
                startActivity(new Intent(this, Prefs.class));
                return true;
            case R.id.about:
                //About dialog
                showDialog(DIALOG_ABOUT);
                return true;
            case R.id.help:
                startActivity(new Intent(this, Help.class));
                return true;
            // Does the same as the mute button. The menu title and icon follow
            // GlobalVars.soundMute through onPrepareOptionsMenu, and the floating button is
            // updated through checkViewsVisibility.
            case R.id.mute:
                //Mute warnings
                if (!GlobalVars.soundMute) {
                    GlobalVars.soundMute = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                api.mute();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    GlobalVars.soundMute = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                api.unmute();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                checkViewsVisibility();
                return true;
            case R.id.show_map:
                preStartMapActivity();
                return true;
            case R.id.radars_list:
                showDialog(DIALOG_FIND_RADARS);
                return true;
            // Opens the store page of the pro package; onPrepareOptionsMenu hides this item once
            // that package is installed.
            case R.id.remove_ads:
                Uri uri = Uri.parse("market://details?id=" + "org.syvivia.radartrappro");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the system details page for this app. It is reached from the permission layout, so the
     * user can grant permissions there.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

    }

    private void preStartMapActivity() {
        startMapActivity();
    }

    private void startMapActivity() {
        if (checkIfHasWebAccess()) {
            startActivity(new Intent(this, Map.class));
        } else {
            showDialog(DIALOG_WEB_NEEDED);
        }
    }

    /**
     * True whenever the system reports any active network. It does not test whether that network
     * actually reaches the internet.
     */
    private boolean checkIfHasWebAccess() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;

    }

    /**
     * Runs before each showing of the menu, so the mute item's title and icon match
     * GlobalVars.soundMute at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mute = menu.findItem(R.id.mute);
        if (!GlobalVars.soundMute) {
            mute.setTitle(R.string.mute);
            mute.setIcon(R.drawable.ic_lock_silent_mode);
        } else {
            mute.setTitle(R.string.unmute);
            mute.setIcon(R.drawable.ic_lock_silent_mode_off);
        }
        if (checkIfHasProVersion()) {
            MenuItem removeAds = menu.findItem(R.id.remove_ads);
            removeAds.setVisible(false);
        }
        return true;
    }

    /**
     * Rows go in this order: ".." (except at rootPath), then sorted folders, then sorted .xml/.kml
     * files, with dot-names skipped, and `path` is rebuilt in the same order. Example: in
     * /sdcard/maps with folders b and a and files z.kml and x.txt, the rows are "..", a, b, z.kml
     * and `path` holds the parent, …/a, …/b, …/z.kml.
     */
    private void getFileList(String dirPath, ListView lvDir) {
        path = new ArrayList<>();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> dirNames = new ArrayList<>();
        ArrayList<String> fileNames = new ArrayList<>();
        // Contains one HashMap for every item in the list view.
        List<java.util.Map<String, ?>> items = new ArrayList<>();
        File dir = new File(dirPath);
        // listFiles returns null for a folder that cannot be listed. The list then holds only the
        // ".." row, if any.
        File[] files = dir.listFiles();


        if (!dirPath.equals(rootPath)) {
            path.add(dir.getParent());
            HashMap<String, String> item = new HashMap<>();
            item.put("nome", "..");
            items.add(item);
        }

        if (files != null) {
            for (File file : files) {

                if (!file.getName().startsWith(".")) {
                    if (file.isDirectory())
                        dirNames.add(file.getName());
                    else if (file.getName().endsWith(".xml") || file.getName().endsWith(".kml"))//filter xml or kml files
                        fileNames.add(file.getName());
                    // paths and names take every non-hidden entry, filtered-out ones included.
                    // They serve only to find a full path by name, and names are unique within one
                    // folder.
                    paths.add(file.getPath());
                    names.add(file.getName());
                }

            }
            Collections.sort(dirNames);
            Collections.sort(fileNames);

            //Add folder items first
            for (String name : dirNames) {

                // Maps the sorted name back to its entry so `path` gets the full path of the same
                // row.
                int realPos = names.indexOf(name);
                path.add(paths.get(realPos));
                HashMap<String, String> item = new HashMap<>();
                item.put("nome", name);
                items.add(item);  //Add name of folder to screen
            }
            //Add file items
            for (String name : fileNames) {

                int realPos = names.indexOf(name);
                path.add(paths.get(realPos));
                HashMap<String, String> item = new HashMap<>();
                item.put("nome", name);
                items.add(item);  //Add name of file to screen
            }
        }

        // The adapter reads `path` to choose each row's icon, so `path` must be complete before
        // setAdapter.
        IconicList adapter = new IconicList(
                this.getApplicationContext(),
                items,
                R.layout.file_row,
                new String[]{"nome"},
                new int[]{R.id.file_text});

        lvDir.setAdapter(adapter);
    }

    /**
     * Same listing as getFileList, but files are filtered by GlobalVars.fileType ("csv", "txt" or
     * "asc"); any other type lists folders only. It also records the shown folder in
     * currentFolder, which is what "load files" later loads.
     */
    private void getFileListFolder(String dirPath, final ListView lvDir) {
        path = new ArrayList<>();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> dirNames = new ArrayList<>();
        ArrayList<String> fileNames = new ArrayList<>();
        // Contains one HashMap for every item in the list view.
        List<java.util.Map<String, ?>> items = new ArrayList<>();
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        currentFolder = dir;

        if (!dirPath.equals(rootPath)) {
            path.add(dir.getParent());
            HashMap<String, String> item = new HashMap<>();
            item.put("nome", "..");
            items.add(item);
        }

        if (files != null) {
            for (File file : files) {

                if (!file.getName().startsWith(".")) {
                    if (file.isDirectory())
                        dirNames.add(file.getName());
                    else if (GlobalVars.fileType.equals("csv")) { //filter .csv files
                        if (file.getName().endsWith(".csv"))
                            fileNames.add(file.getName());
                    } else if (GlobalVars.fileType.equals("txt")) { //filter .txt files
                        if (file.getName().endsWith(".txt"))
                            fileNames.add(file.getName());
                    } else if (GlobalVars.fileType.equals("asc")) { //filter .asc files
                        if (file.getName().endsWith(".asc"))
                            fileNames.add(file.getName());
                    }
                    paths.add(file.getPath());
                    names.add(file.getName());
                }

            }
            Collections.sort(dirNames);
            Collections.sort(fileNames);

            //Add folder items first
            for (String name : dirNames) {

                int realPos = names.indexOf(name);
                path.add(paths.get(realPos));
                HashMap<String, String> item = new HashMap<>();
                item.put("nome", name);
                items.add(item);  //Add name of folder to screen
            }
            //Add file items
            for (String name : fileNames) {

                int realPos = names.indexOf(name);
                path.add(paths.get(realPos));
                HashMap<String, String> item = new HashMap<>();
                item.put("nome", name);
                items.add(item);  //Add name of file to screen
            }
        }

        IconicList adapter = new IconicList(
                this.getApplicationContext(),
                items,
                R.layout.file_row,
                new String[]{"nome"},
                new int[]{R.id.file_text});

        lvDir.setAdapter(adapter);
    }

    //Called after the file has been selected
    private void askToDelete(final File file) {

        //Check previously if there are radars already loaded, to ask if he wants to delete the list before adding new one.
        if (GlobalVars.hasData) {
            // hasData is refreshed by addRadarFiles when the file-type dialog opens. With radars
            // loaded, Yes loads with remove=true and No with remove=false. With none loaded, the
            // list is always loaded with remove=true.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.attention).setMessage(R.string.delete_radar_list_dialog)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            prepareToLoadFile(file, true);

                        }

                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    prepareToLoadFile(file, false);

                }
            }).show();
        } else {
            prepareToLoadFile(file, true);
        }

    }

    private void askUnits() {

        // Item order must stay kph then mph, since the index is compared against KPH (0) and MPH
        // (1).
        CharSequence[] items = {getString(R.string.kph_extend), getString(R.string.mph_extend)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.units_load_folder);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case KPH:
                        units = KPH;
                        break;
                    case MPH:
                        units = MPH;
                        break;
                    default:
                        break;
                }
                // The picked unit travels with the folder request; the folder then goes through
                // askToDelete like a single file.
                GlobalVars.fileUnits = units;
                askToDelete(currentFolder);
            }

        });
        builder.show();
    }

    /**
     * Stores a one-shot load request in GlobalVars and hands it at once to checkForRadars. A folder
     * goes to gpsFolder and a file to gpsFile, so only one of the two is pending.
     */
    protected void prepareToLoadFile(File file, boolean remove) {
        GlobalVars.gpsFile = file.isDirectory() ? null : file.getPath();
        GlobalVars.gpsFolder = file.isDirectory() ? file.getPath() : null;
        // The request is consumed right away by checkForRadars, which clears all three fields
        // after forwarding it.
        GlobalVars.deleteGPSFile = remove;

        checkForRadars();
    }

    /**
     * getApplicationInfo throws when the pro package is not installed. The catch leaves app null,
     * so the result simply says whether that package is present.
     */
    private boolean checkIfHasProVersion() {
        boolean hasProVersion = false;
        ApplicationInfo app;
        app = null;
        try {
            app = getPackageManager().getApplicationInfo("org.syvivia.radartrappro", 0);
        } catch (Exception ignored) {
        }

        if (app != null) {
            hasProVersion = true;
        }
        return hasProVersion;
    }

    /**
     * Runs only the first time an id is shown, and the returned dialog is reused afterwards.
     * Per-show work belongs in onPrepareDialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        if (DEBUG)
            Log.d(TAG, "onCreateDialog");

        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            // Not cancelable, so it closes only through dismissDialog, which finishLoading calls
            // when the service reports it is done.
            case DIALOG_PROGRESS: // we are using just one dialog for progressdialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading_gps_file));

                dialog = progressDialog;
                break;

            // The chosen index (0 user-added, 1 from file, 2 all) goes to DisplayRadars as the
            // radarsKind extra.
            case DIALOG_FIND_RADARS:
                // Display a dialog.
                CharSequence[] items = {getString(R.string.user_added), getString(R.string.gps_file),
                        getString(R.string.all)};
                AlertDialog.Builder builderFindRadar = new AlertDialog.Builder(this);
                builderFindRadar.setTitle(getString(R.string.choose_kind_radars));
                builderFindRadar.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection) {
                        Intent intent = new Intent(getApplicationContext(), DisplayRadars.class);
                        intent.putExtra("org.syvivia.radartrap.radarsKind", selection);
                        startActivity(intent);
                    }
                });
                return builderFindRadar.create();

            case DIALOG_ADD_RADAR:
                // Creation of a new dialog
                LayoutInflater factoryAddRadar = LayoutInflater.from(this);
                final View viewRadar =
                        factoryAddRadar.inflate(R.layout.add_radar, findViewById(R.id.layout_add_root));
                // Set up the wheel
                final NumberPicker speedPicker = viewRadar.findViewById(R.id.new_speed_limit);
                // Index i shows 5 × (i + 1), giving 28 values from 5 to 140. The default index 9
                // displays 50, and the positive button parses the displayed string, so addNewRadar
                // receives 50.
                final String[] finalDisplaySpeeds = new String[28];
                for (int i = 0, a = 5; i < 28; i++, a += 5) {
                    finalDisplaySpeeds[i] = Integer.toString(a);
                }
                speedPicker.setMaxValue(27); //28 Speed limits
                speedPicker.setMinValue(0);
                speedPicker.setValue(9); //Will be 50
                speedPicker.setWrapSelectorWheel(false);
                speedPicker.setDisplayedValues(finalDisplaySpeeds);
                // Keeps the picker's text field from taking focus, so the value changes only by
                // scrolling.
                speedPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builderRadar = new AlertDialog.Builder(this);
                builderRadar.setView(viewRadar);
                builderRadar.setCancelable(true);
                builderRadar.setTitle(getString(R.string.set_radar_speed));
                builderRadar.setPositiveButton(getString(R.string.add_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addNewRadar(Integer.parseInt(finalDisplaySpeeds[speedPicker.getValue()]));
                    }
                });
                builderRadar.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builderRadar.create();

            case DIALOG_GPS_NEEDED:
                AlertDialog.Builder builderGPS = new AlertDialog.Builder(this);
                builderGPS.setTitle(getString(R.string.gps_needed_title));
                builderGPS.setMessage(getString(R.string.gps_needed_message));
                builderGPS.setCancelable(true);
                // Opens the system location settings so GPS can be switched on.
                builderGPS.setPositiveButton(getString(R.string.go_location_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                builderGPS.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builderGPS.create();

            // Item 0 browses for a single XML/KML file and leaves GlobalVars.fileType as it was.
            // Items 1 to 3 set the type before showing the folder browser, whose listing and
            // loadGPSFile both read it.
            case DIALOG_ADD_RADAR_FILES:
                // Display a dialog.
                CharSequence[] items_files = {getString(R.string.xml_file), getString(R.string.csv_file),
                        getString(R.string.txt_file), getString(R.string.asc_file)};
                AlertDialog.Builder builderRadarFiles = new AlertDialog.Builder(this);
                builderRadarFiles.setTitle(getString(R.string.choose_files_kind));
                builderRadarFiles.setItems(items_files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //XML File
                                showDialog(DIALOG_IMPORT_FILE);
                                break;
                            case 1://CSV Folder
                                GlobalVars.fileType = "csv"; //filter csv files
                                showDialog(DIALOG_IMPORT_FOLDER);
                                break;
                            case 2://TXT Folder
                                GlobalVars.fileType = "txt"; //filter txt files
                                showDialog(DIALOG_IMPORT_FOLDER);
                                break;
                            case 3://ASC Folder
                                GlobalVars.fileType = "asc"; //filter asc files
                                showDialog(DIALOG_IMPORT_FOLDER);
                                break;
                            default:
                                break;
                        }
                    }
                });
                return builderRadarFiles.create();

            case DIALOG_RATE_APP:
                AlertDialog.Builder builder_new = new AlertDialog.Builder(this);
                builder_new.setTitle(getString(R.string.rate_app));
                builder_new.setMessage(getString(R.string.rate_app_message));
                builder_new.setCancelable(true);
                builder_new.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + "org.syvivia.radartrap");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));

                    }
                });
                builder_new.setNegativeButton(getString(R.string.cancel_label_sad), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder_new.create();


            case DIALOG_WEB_NEEDED:

                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.web_needed));
                builder.setMessage(getString(R.string.web_needed_message));
                builder.setCancelable(true);
                // The continue-anyway button, which opens the map without a network, is only added
                // when Google Play services report SUCCESS.
                if (checkGooglePlayServicesAvailability()) {
                    builder.setPositiveButton(getString(R.string.continue_anyway),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), Map.class));
                                }
                            });
                }
                builder.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case DIALOG_BUY_PRO:
                AlertDialog.Builder builderBuyPro = new AlertDialog.Builder(this);
                builderBuyPro.setTitle(getString(R.string.buy_pro));
                builderBuyPro.setMessage(getString(R.string.buy_pro_message));
                builderBuyPro.setCancelable(true);
                builderBuyPro.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + "org.syvivia.radartrappro");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));

                    }
                });
                builderBuyPro.setNegativeButton(getString(R.string.cancel_label_sad), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builderBuyPro.create();
            case DIALOG_THANKS_BUY_PRO:
                AlertDialog.Builder builderThanksBuyPro = new AlertDialog.Builder(this);
                builderThanksBuyPro.setTitle(getString(R.string.thanks));
                builderThanksBuyPro.setMessage(getString(R.string.thanks_buy_pro_message));
                builderThanksBuyPro.setCancelable(true);
                builderThanksBuyPro.setNegativeButton(getString(R.string.youre_welcome), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builderThanksBuyPro.create();
            // OK leads to the speed-limit dialog, whose positive button calls addNewRadar.
            case DIALOG_UNDERSTAND_ADD_RADAR:
                AlertDialog.Builder builder_add_radar = new AlertDialog.Builder(this);
                builder_add_radar.setTitle(getString(R.string.current_location));
                builder_add_radar.setMessage(getString(R.string.understand_add_radar));
                builder_add_radar.setCancelable(true);
                builder_add_radar.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Add Current Location
                        showDialog(DIALOG_ADD_RADAR);
                    }
                });
                builder_add_radar.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder_add_radar.create();
            case DIALOG_ADD_RADAR_COORD:
                LayoutInflater factoryRadarform = LayoutInflater.from(this);
                final View viewRadarform =
                        factoryRadarform.inflate(R.layout.add_radar_form, findViewById(R.id.add_radar_form_layout));
                builder = new AlertDialog.Builder(this);
                builder.setView(viewRadarform);
                builder.setTitle(R.string.add_radar_coord);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Show regular dialog for speed limit
                        showDialog(DIALOG_ADD_RADAR);
                    }
                });
                builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            // The pro package picks the title and removes the neutral buy button.
            case DIALOG_ABOUT:

                boolean hasPro = checkIfHasProVersion();

                builder = new AlertDialog.Builder(this);
                if (hasPro) {
                    builder.setTitle(R.string.about_title_pro);
                    builder.setMessage(R.string.about_text);
                } else {
                    builder.setTitle(R.string.about_title);
                    builder.setMessage(R.string.about_text);
                }
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                if (!hasPro) {
                    builder.setNeutralButton(getString(R.string.buy), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=" + "org.syvivia.radartrappro");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));

                        }
                    });
                }
                return builder.create();
            // The list is filled at creation. Cancel resets it to rootPath because the dialog
            // instance is reused and would otherwise reopen in the last folder.
            case DIALOG_IMPORT_FILE:

                builder = new AlertDialog.Builder(this);

                View rl_import_main = getLayoutInflater().inflate(R.layout.file_browse_main, null);
                builder.setView(rl_import_main);
                final ListView lv = rl_import_main.findViewById(android.R.id.list);
                lv.setDivider(null);
                builder.setTitle(R.string.browse_for_file_to_import);
                builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getFileList(rootPath, lv);
                    }
                });

                // The null listener here is replaced in onShow. A button listener set directly on
                // the shown dialog does not dismiss it, so "root" refills the list and keeps the
                // browser open.
                builder.setNeutralButton(R.string.root, null);

                lv.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                        // position indexes the `path` list built for this list view by
                        // getFileList, with the ".." row at 0 mapping to the parent folder.
                        File file = new File(path.get(position));
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                getFileList(path.get(position), lv);
                            } else {
                                new AlertDialog.Builder(Main.this)
                                        .setTitle(file.getName() + " " + getString(R.string.folder_cant_be_read))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        } else {
                            new AlertDialog.Builder(Main.this).setIcon(R.drawable.ic_file).setTitle(file.getName())
                                    .setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The request is recorded and forwarded first, then
                                            // the browser is dismissed; the listing itself stays
                                            // in the last folder.
                                            askToDelete(file);

                                            dismissDialog(DIALOG_IMPORT_FILE);
                                        }
                                    }).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                        }
                    }
                });

                getFileList(rootPath, lv);

                final AlertDialog importDialog = builder.create();
                importDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button neutralButton = importDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        neutralButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getFileList(rootPath, lv);
                            }
                        });

                    }
                });

                return importDialog;

            // Clicking a row only navigates into folders; files are listed but not clickable. The
            // positive button loads the whole folder on screen (currentFolder) after a
            // confirmation and the units question.
            case DIALOG_IMPORT_FOLDER:


                builder = new AlertDialog.Builder(this);

                View rl_import_main_folder = getLayoutInflater().inflate(R.layout.file_browse_main, null);
                builder.setView(rl_import_main_folder);
                final ListView lvFolder = rl_import_main_folder.findViewById(android.R.id.list);
                lvFolder.setDivider(null);
                builder.setTitle(R.string.broser_for_folder_to_import);
                builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getFileListFolder(rootPath, lvFolder);
                    }
                });

                builder.setNeutralButton(R.string.root, null);


                builder.setPositiveButton(R.string.load_files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        new AlertDialog.Builder(Main.this).setIcon(R.drawable.ic_file).setTitle(currentFolder.getName())
                                .setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The chain continues in askUnits, which stores the unit
                                        // and passes currentFolder to askToDelete.
                                        askUnits();
                                    }
                                }).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();

                    }
                });

                lvFolder.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                        File file = new File(path.get(position));
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                getFileListFolder(path.get(position), lvFolder);
                            } else {
                                new AlertDialog.Builder(Main.this)
                                        .setTitle(file.getName() + " " + getString(R.string.folder_cant_be_read))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        }
                    }
                });

                // Initial listing at rootPath, which also sets currentFolder before the first
                // show.
                getFileListFolder(rootPath, lvFolder);

                final AlertDialog importDialogFolder = builder.create();
                importDialogFolder.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button neutralButton = importDialogFolder.getButton(AlertDialog.BUTTON_NEUTRAL);
                        neutralButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getFileListFolder(rootPath, lvFolder);
                            }
                        });

                    }
                });

                return importDialogFolder;


            default:
                // Setting it to null so it doesn't create empty
                // dialog if there is no such dialog
                dialog = null;
        }

        return dialog;
    }

    /**
     * Runs before every show, so hasData is recomputed each time the file-type picker opens.
     * askToDelete later reads it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (DEBUG)
            Log.d(TAG, "onPrepareDialog");
        switch (id) {
            case DIALOG_ADD_RADAR_FILES:
                addRadarFiles();
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    private boolean checkGooglePlayServicesAvailability() {

        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Fills the cached radar list from the service when it is missing; any failure, including a
     * null api, leaves it null. Null and empty lists both give hasData false; for example, 12
     * radars give true.
     */
    private void addRadarFiles() {
        //Check previously if there are radars already loaded, to check if IMPORT Radars from files is allowed
        if (GlobalVars.getRadarList() == null) {
            try {
                GlobalVars.setRadarList(api.getRadarList().getRadars());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (GlobalVars.getRadarList() == null) {
            GlobalVars.hasData = false;
        } else if (GlobalVars.getRadarList().size() == 0) {
            GlobalVars.hasData = false;
        } else {
            GlobalVars.hasData = true;
        }
        if (DEBUG)
            Log.d(TAG, "hasData: " + GlobalVars.hasData);
    }

    //Ask the service to load the chosen GPS file or folder
    public void loadGPSFile() {
        if (DEBUG)
            Log.d(TAG, "loadGPSFile");

        // Snapshots the request because checkForRadars clears these GlobalVars fields right after
        // this method returns, before the posted runnables run.
        final String file = GlobalVars.gpsFile;
        final String folder = GlobalVars.gpsFolder;
        final boolean delete = GlobalVars.deleteGPSFile;
        final String fileType = GlobalVars.fileType;
        final int fileUnits = GlobalVars.fileUnits;
        // Closed by the service's finishLoading callback.
        showDialog(DIALOG_PROGRESS); //Show dialog

        //Send to Service one file to load
        if (GlobalVars.gpsFile != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A single file is sent with the KPH code; only folders carry the unit
                        // chosen in askUnits.
                        api.loadGPSFile(file, delete, fileType, KPH);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        //Send to Service an entire folder with files to load
        if (GlobalVars.gpsFolder != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        api.loadGPSFile(folder, delete, fileType, fileUnits);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from the service whenever a location update occurs
     */
    public void updateLocation() {
        // Fetches the result and raw Location from the service on the UI thread. A null result
        // leaves the screen unchanged, and Throwable is caught so a dead binder or null api only
        // logs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //update UI
                try {
                    GlobalVars.currentLocationResult = api.getLatestLocationResult();
                    GlobalVars.currentLocation = api.getLastLocation();
                    //Means that returned null from Service
                    if (GlobalVars.currentLocationResult == null) {
                        if (DEBUG)
                            Log.d(TAG, "result == null");
                        return;
                    }
                    //Turn-off GPS waiting icon if we have gps
                    if (GlobalVars.currentLocationResult.getIsGPS() == 1)
                        findViewById(R.id.gps_waiting).setVisibility(View.GONE);

                    onLocationChange(GlobalVars.currentLocationResult); //pass to interface

                } catch (Throwable t) {
                    Log.e(TAG, "Error while updating the UI", t);
                }
            }
        });
    }

    public void showGPSWaiting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.gps_waiting).setVisibility(View.VISIBLE);
                } catch (Throwable t) {
                    Log.e(TAG, "Error while updating the UI", t);
                }
            }
        });
    }

    /**
     * Refreshes the location and the three radar lists (from files, user-added, all) that other
     * screens read from GlobalVars.
     */
    public void getRadars() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalVars.currentLocation = api.getLastLocation();
                    GlobalVars.setRadarList(api.getRadarList().getRadars());
                    GlobalVars.setUserRadarList(api.getUserRadarList().getRadars());
                    GlobalVars.setAllRadarList(api.getAllRadarList().getRadars());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The speed is in the display unit of unit_pref and goes to the service tagged "kph" or "mph".
     * The progress dialog opened here is closed by finishLoading.
     */
    protected void addNewRadar(int new_speed_limit) {
        // add radar to existing ones and save to file
        showDialog(DIALOG_PROGRESS); //Show dialog
        String units_string = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0");
        boolean imperialUnits = !units_string.equals("0");
        final int speed = new_speed_limit;
        final String strUnitsToPass;

        if (!imperialUnits) {
            strUnitsToPass = "kph";

        } else {
            strUnitsToPass = "mph";
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    api.setNewRadar(speed, strUnitsToPass);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Matches running services by class name against BackgroundService; used to skip the progress
     * dialog on first start and to stop the service when permissions are missing.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DEBUG)
                Log.d("TESTER isMyService", service.service.getClassName());
            if (BackgroundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first entry of grantResults is tested, which is the first missing permission in
     * onStart's order: location, then storage, then phone. Success starts and binds the service
     * that onStart held back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted: start the service that onStart stopped for it
                    if (!isBounded) {
                        Intent intent = new Intent(BackgroundService.class.getName());
                        intent.setPackage(getPackageName());
                        startService(intent);
                        isBounded = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    }
                } else {
                    // permission denied, show the permission layout
                    findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);

                    // On denial the permission layout stays visible with the text for the first
                    // permission that still needs a rationale; its button opens the app settings.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Location permission to run");

                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Storage permission to run");

                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Phone permission to run");
                    }

                }
            }
        }

    }

    private boolean checkPermission(String permission) {
        int granted = checkSelfPermission(permission);
        if (granted == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStart() {
        if (DEBUG)
            Log.d(TAG, "onStart");
        // Hidden at each start and shown again below only when a permission still needs
        // explaining.
        findViewById(R.id.permissionLayout).setVisibility(View.GONE);
        //check permissions
        List<Integer> requestCode = new ArrayList<Integer>();
        List<String> permissionRequest = new ArrayList<String>();
        // Location counts as missing when either fine or coarse is missing, but only the fine
        // permission is put in the request.
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) || !checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestCode.add(PERMISSIONS_REQUEST_LOCATION);
            permissionRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestCode.add(PERMISSIONS_REQUEST_STORAGE);
            permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            requestCode.add(PERMISSIONS_REQUEST_PHONE);
            permissionRequest.add(Manifest.permission.READ_PHONE_STATE);
        }
        boolean stoppedForPermissions = false;
        if (requestCode.size() > 0) {
            // At least one permission is needed

            // Service is running but we don't have all permissions
            if (this.isMyServiceRunning()) {
                // A running service is stopped and unbound when any permission is missing, and
                // stoppedForPermissions keeps the code below from restarting it.
                Intent backgroundService = new Intent(BackgroundService.class.getName());
                backgroundService.setPackage(getPackageName());
                stopService(backgroundService);
                if (isBounded) {
                    unbindService(serviceConnection);
                    isBounded = false;
                }
                stoppedForPermissions = true;
            }

            // Explains the first missing permission for which the platform asks for a rationale.
            // Only when none needs one are all missing permissions requested together, under
            // PERMISSIONS_REQUEST_ALL, handled in onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Location permission to run");

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Storage permission to run");

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.permissionLabel)).setText("Radar Trap requires Phone permission to run");

            } else {
                // No explanation needed, we can request all missing permissions at once.
                requestPermissions(permissionRequest.toArray(new String[permissionRequest.size()]), PERMISSIONS_REQUEST_ALL);
            }

        }


        Intent intent = new Intent(BackgroundService.class.getName());
        intent.setPackage(getPackageName());
        // startService keeps the service alive after unbinding. bindService with BIND_AUTO_CREATE
        // attaches to it, and the result decides whether later code may unbind. A service stopped
        // above for missing permissions stays stopped until they are granted.
        if (!stoppedForPermissions) {
            startService(intent);
            isBounded = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // bindService above completes asynchronously, so these calls go through the proxy stored
        // by an earlier connection; a null api here throws NullPointerException.
        if (loadPrefs) {
            //updated shared preferences stored in api instance
            passRadarToastOption();

            //Update speed on screen
            LocationResult result = null;
            try {
                // checkDistanceSteps and checkSoundCall run before the result is fetched; a
                // RemoteException skips the rest of the block and leaves result null, which shows
                // the placeholder labels.
                api.checkDistanceSteps();
                api.checkSoundCall();
                result = api.getLatestLocationResult();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            if (result != null) {
                try {
                    onLocationChange(api.getLatestLocationResult());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                //Set ON SCREEN labels of speed and distance
                TextView speed = findViewById(R.id.speed_text);
                //Set label of speed
                String units_string = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0");
                boolean imperialUnits = !units_string.equals("0");

                if (!imperialUnits) {
                    speed.setText("- " + getString(R.string.kph_label));
                } else {
                    speed.setText("- " + getString(R.string.mph_label));
                }
                //Set label of distance
                TextView distance = findViewById(R.id.distance_text);
                if (!imperialUnits) {
                    distance.setText("- " + getString(R.string.meters_label));
                } else {
                    distance.setText("- " + getString(R.string.feet_label));
                }
            }
            //Visibility of Buttons and colors of Views
            checkViewsVisibility();
            checkViewsColor();

            loadPrefs = false;
        }

        // super.onStart is called only after binding and redrawing.
        super.onStart();
        if (DEBUG)
            Log.d(TAG, "finnish onStart");
    }

    /**
     * radar_toast defaults to true. The call is posted so that, when it comes from
     * onServiceConnected, it runs after api has been assigned.
     */
    private void passRadarToastOption() {
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("radar_toast", true);
        if (isEnabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        api.doRadarToast();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        api.noRadarToast();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {

        if (DEBUG)
            Log.d(TAG, "onResume");

        super.onResume();
        // Picks up any import request still pending in GlobalVars when the activity comes back to
        // the foreground.
        checkForRadars();


    }

    /**
     * One-shot hand-off: the request fields are always cleared, whether or not a load was sent, so
     * no request reaches the service twice.
     */
    private void checkForRadars() {
        if (GlobalVars.gpsFile != null || GlobalVars.gpsFolder != null) {
            loadGPSFile();
        }
        GlobalVars.gpsFile = null;
        GlobalVars.gpsFolder = null;
        GlobalVars.deleteGPSFile = false;
    }

    /**
     * Another Activity is taking focus, this Activity is about to be paused.
     */
    @Override
    protected void onPause() {

        if (DEBUG)
            Log.d(TAG, "onPause");

        // Set only by the exit menu item and the back key. The service is stopped and unbound,
        // isFirstTime is reset so the next onCreate repeats the first-run checks, and the cached
        // location and mute state are cleared.
        if (GlobalVars.getDestroyService()) {
            if (DEBUG)
                Log.d(TAG, "DestroyService");
            Intent backgroundService = new Intent(BackgroundService.class.getName());
            backgroundService.setPackage(getPackageName());
            stopService(backgroundService);
            if (isBounded) {
                unbindService(serviceConnection);
                isBounded = false;
            }
            GlobalVars.setFirstTime(true);
            GlobalVars.setDestroyService(false);
            //Destroy variables
            GlobalVars.currentLocation = null;
            GlobalVars.currentLocationResult = null;
            GlobalVars.soundMute = false;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DEBUG)
            Log.d(TAG, "onStop");

        // Posted, so it runs after onStop returns. The listener is removed before unbinding, so
        // the service stops calling into this activity, and any failure is only logged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (api != null)
                        api.removeListener(collectorListener);
                    if (isBounded) {

                        unbindService(serviceConnection);
                        isBounded = false;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to unbind from the service", t);
                }
            }
        });

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both ads are destroyed first. Then the two self-reposting runnables are removed.
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        // The interstitial and attention runnables reschedule themselves, so they must be removed
        // here or they would keep running after the activity is destroyed.
        handler.removeCallbacks(interstitialAdRunnable);
        handler.removeCallbacks(attentionViewRunnable);
        super.onDestroy();
    }

    /**
     * Metric shows result.getSpeed() as is. Imperial multiplies by 0.62 and truncates, so 100
     * becomes 62. A radar distance of -1 returns early, leaving the distance, arrow and sign from
     * the previous update.
     */
    public void onLocationChange(LocationResult result) {
        Location loc = GlobalVars.currentLocation;

        if (DEBUG)
            Log.d(TAG, "speed: " + result.getSpeed());


        TextView speed = findViewById(R.id.speed_text);
        String units_string = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0");
        boolean imperialUnits = !units_string.equals("0");
        if (!imperialUnits) {
            speed.setText(Integer.toString(result.getSpeed()) + " " + getString(R.string.kph_label));
        } else {
            speed.setText(Integer.toString((int) (result.getSpeed() * .62)) + " " + getString(R.string.mph_label));
        }

        //Set ON SCREEN LABELS OF DISTANCE AND DISTANCE ARROW

        //Set DISTANCE TEXT
        if (result.getRadarDistance() == -1)
            return;

        TextView distance = findViewById(R.id.distance_text);
        int finalDistance = result.getRadarDistance();

        if (DEBUG)
            Log.d(TAG, "distance radar: " + finalDistance);

        if (!imperialUnits) {
            distance.setText(Integer.toString(finalDistance) + " " + getString(R.string.meters_label));
        } else {
            // Meters are converted to feet by × 3.28 and truncated, so 500 becomes 1640.
            distance.setText(Integer.toString((int) (finalDistance * 3.28)) + " " + getString(R.string.feet_label));
        }

        //Set DISTANCE ARROW
        ImageView distanceArrow = findViewById(R.id.distance_arrow);
        // The arrow is a 0–85° drawable in 5° steps rotated by a whole quadrant. Example: heading
        // 133 gives quadrant 90 and remainder 43, so arrow_45 is rotated 90°. Heading 88 lands in
        // quadrant 90 with remainder 88, which maps to arrow_0 and points exactly at 90°.
        double direction = result.getRadarHeading();
        double angle = 0, angleOrId = 0, rest = 0;
        //put positive heading
        while (direction < 0)
            direction += 360;
        //set turn angle of heading
        rest = direction % 90;
        // Quadrant bounds sit at 87.5, 177.5, 267.5 and 357.5, matching the remainder rounding
        // below, so a remainder of 87.5–90 uses arrow_0 while the quadrant has already moved up by
        // 90.
        if (direction < 0 || direction <= 87.5)
            angle = 0;
        else if (direction > 87.5 && direction <= 177.5) {
            angle = 90;
        } else if (direction > 177.5 && direction <= 267.5) {
            angle = 180;
        } else if (direction > 267.5 && direction <= 357.5) {
            angle = 270;
        } else {
            angle = 0;
        }
        //set id of the arrow drawable, rounded to 5 degrees
        if (rest < 0 || rest < 2.5)
            angleOrId = 0;
        else if (rest >= 2.5 && rest < 7.5) {
            angleOrId = 5;
        } else if (rest >= 7.5 && rest < 12.5) {
            angleOrId = 10;
        } else if (rest >= 12.5 && rest < 17.5) {
            angleOrId = 15;
        } else if (rest >= 17.5 && rest < 22.5) {
            angleOrId = 20;
        } else if (rest >= 22.5 && rest < 27.5) {
            angleOrId = 25;
        } else if (rest >= 27.5 && rest < 32.5) {
            angleOrId = 30;
        } else if (rest >= 32.5 && rest < 37.5) {
            angleOrId = 35;
        } else if (rest >= 37.5 && rest < 42.5) {
            angleOrId = 40;
        } else if (rest >= 42.5 && rest < 47.5) {
            angleOrId = 45;
        } else if (rest >= 47.5 && rest < 52.5) {
            angleOrId = 50;
        } else if (rest >= 52.5 && rest < 57.5) {
            angleOrId = 55;
        } else if (rest >= 57.5 && rest < 62.5) {
            angleOrId = 60;
        } else if (rest >= 62.5 && rest < 67.5) {
            angleOrId = 65;
        } else if (rest >= 67.5 && rest < 72.5) {
            angleOrId = 70;
        } else if (rest >= 72.5 && rest < 77.5) {
            angleOrId = 75;
        } else if (rest >= 77.5 && rest < 82.5) {
            angleOrId = 80;
        } else if (rest >= 82.5 && rest < 87.5) {
            angleOrId = 85;
        } else if (rest >= 87.5 && rest < 90)
            angleOrId = 0;

        // Looks up "arrow_<n>" by name, so a drawable must exist for every step 0, 5, …, 85.
        int id = this.getApplicationContext().getResources().getIdentifier("arrow_" + (int) angleOrId, "drawable", "org.syvivia.radartrap");

        //Rotate canvas
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), id);
        Matrix matrix = new Matrix();
        matrix.postRotate((int) angle);
        // Rotates the decoded bitmap by the quadrant angle with filtering and shows the rotated
        // copy.
        distanceArrow.setImageBitmap(Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
                matrix, true));

        //Set SPEED LIMIT OF RADAR SIGN
        int speedLimit = result.getRadarSpeed();
        if (DEBUG)
            Log.d(TAG, "speed radar: " + speedLimit);
        ImageView sign = findViewById(R.id.speed_limit);
        TextView speedText = findViewById(R.id.speed_text);

        // A negative limit means no speed limit is known for the radar: the "none" sign is shown
        // (hidden in landscape) and blinking stops. Otherwise "limit_<speed>" is used, falling
        // back to limit_default when getIdentifier returns 0; for example 50 gives limit_50.
        if (speedLimit < 0) {
            sign.setImageResource(R.drawable.none);
            //Hide the sign in landscape
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                sign.setVisibility(View.GONE);
            else
                sign.setVisibility(View.VISIBLE);

            //Stop Attention View
            stopAttentionView();

        } else {
            int signId = this.getApplicationContext().getResources().getIdentifier("limit_" + speedLimit, "drawable", "org.syvivia.radartrap");
            //Change sign if necessary
            if (signId == 0)
                sign.setImageResource(this.getApplicationContext().getResources().getIdentifier("limit_default", "drawable", "org.syvivia.radartrap"));
            else
                sign.setImageResource(signId);

            sign.setVisibility(View.VISIBLE);

            //Start Attention View
            startAttentionView();


        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed and adjust the music stream with the system volume UI shown.
        // Back sets the exit flag and calls finish, then falls through to the default branch, so
        // the key also goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                GlobalVars.setDestroyService(true);
                finish();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //Attention Runnable Class

    private class AttentionRunnable implements Runnable {
        @Override
        public void run() {
            // Phase 0 fades the view in over 50 ms. Phase 1 fades it out and sets it GONE when
            // done. Each run flips the phase and reposts itself 250 ms later, so the view blinks
            // until stopAttentionView removes the runnable.
            if (attentionView == 0) {
                findViewById(R.id.attention_view).setAlpha(0f);
                findViewById(R.id.attention_view).animate()
                        .alpha(1f)
                        .setDuration(50L)
                        .setInterpolator(new LinearOutSlowInInterpolator())
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                findViewById(R.id.attention_view).setVisibility(View.VISIBLE);
                            }
                        });
                attentionView = 1; //Going down

            } else {
                findViewById(R.id.attention_view).animate()
                        .alpha(0f)
                        .setDuration(50L)
                        .setInterpolator(new FastOutLinearInInterpolator())
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                findViewById(R.id.attention_view).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                findViewById(R.id.attention_view).setVisibility(View.GONE);
                            }
                        });
                attentionView = 0; //Going up

            }

            handler.postDelayed(this, ATTENTION_RUNNABLE_TIMER);
        }
    }

    /**
     * Shows the ad only when it is loaded and still valid. Otherwise it starts another load and
     * retries 5 minutes later; after a show it does not repost, because the dismiss listener
     * schedules the next attempt.
     */
    private class InterstitialAdRunnable implements Runnable {
        @Override
        public void run() {

            if (interstitialAd == null) {
                // Ad not ready to show.
                return;
            }

            // Only show if the ad is loaded and still valid
            if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                interstitialAd.show();
            } else {
                //If we weren't ready, let's try to load another one, and let's reschedule
                interstitialAd.loadAd();
                handler.postDelayed(this, INTERSTITIAL_AD_TIMER);
            }
        }
    }

    // Own design of the list view rows for file import
    private class IconicList extends SimpleAdapter {

        /**
         * Binds the "nome" key of each row map to the file_text view of the file_row layout.
         */
        public IconicList(Context context, List<? extends java.util.Map<String, ?>> data,
                          int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = super.getView(position, convertView, parent);

            ImageView iv = v.findViewById(R.id.file_image);

            // The icon comes from `path` at the same position, so this adapter is only correct
            // while `path` holds the rows it was built with.
            File file = new File(path.get(position));

            if (file.isDirectory()) {
                iv.setImageResource(R.drawable.ic_folder);
            } else {
                iv.setImageResource(R.drawable.ic_file);
            }

            return v;
        }

    }

}
