/*
 * Shows radar traps on a map around the device, keeps a live speed and distance panel and an
 * animated circle at the user's position, and lets the user add, edit and delete radars. A bound
 * background service supplies the data. Its listener callbacks arrive off the UI thread and are
 * reposted to mHandler, which copies location results and radar lists into GlobalVars. Repeating
 * runnables on that same handler reload markers for the visible region through LoadMapRadars,
 * pulse the circle and follow the user; onStart posts them and onStop cancels them. Edits and
 * deletions change the GlobalVars lists first and then send the list index to the service; unless
 * the pro package is installed, banner and interstitial ads are shown.
 */
package org.syvivia.radartrap;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most handler work and dialog callbacks reach mMap, which is set only in onMapReady once
 * getMapAsync delivers the map.
 */
public class Map extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "RadarTrapMap";

    public Map()
    {}

    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Created only when the pro package is missing. It is posted after an interstitial is
     * dismissed, and it reposts itself while no ad is ready.
     */
    private InterstitialAdRunnable interstitialAdRunnable;

    /**
     * Camera target at the last radar reload; mapMoved compares the current target against it to
     * decide whether placeRadars reloads.
     */
    private LatLng centerPoint;

    /**
     * Ids handed to showDialog and switched on in onCreateDialog; each must stay distinct, because
     * the activity keeps one managed dialog per id.
     */
    final private int DIALOG_FIND_RADARS = 0;
    public final int DIALOG_EDIT_RADAR = 1;
    final private int DIALOG_ADD_RADAR = 2;
    final private int DIALOG_UNDERSTAND_ADD_RADAR = 3;
    final private int DIALOG_ABOUT = 4;
    final private int DIALOG_MARKER = 5;
    final private int DIALOG_ADD_RADAR_WITH_POS = 6;
    final private int DIALOG_MAP_MODE = 7;

    final private int KPH = 0;
    final private int MPH = 1;

    /**
     * Delays in milliseconds: 300000 is five minutes between interstitial load retries, and 900000
     * is fifteen minutes from a dismissed interstitial to the next attempt.
     */
    private static final long INTERSTITIAL_AD_TIMER = 300000;
    private static final long INTERSTITIAL_AD_TIMER_LONG = 900000;

    /**
     * Index into the radar list selected by radarsKind, taken from the launching intent, which the
     * camera starts on. -1 means start on the current location and follow it.
     */
    private int position = -1;
    /**
     * Which radar list is shown and edited: 0 user-added radars, 1 radars from the file, 2 all.
     * The same codes go to the service in updateRadar and deleteRadar and to DisplayRadars from
     * the find dialog.
     */
    private int radarsKind = 2;

    private GoogleMap mMap;
    /**
     * Latest camera zoom, stored by the camera change listener and reused whenever the camera is
     * moved, so following keeps the user's zoom; 15 until the map reports one.
     */
    private float zoomLevel = 15.0f;
    /**
     * Zoom recorded at the last mapMoved check that saw a zoom change; mapMoved updates it so one
     * zoom change triggers a single reload.
     */
    private float lastZoomLevel = 0;

    /**
     * Makes placeRadars reload even when the camera has not moved. It is true at start and set
     * again when the service reports that loading finished.
     */
    private boolean firstTime = true;
    /**
     * While true, moveToCurrentPosition tracks the user every 2 s and the menu icon shows location
     * found; a tap on the map or on a marker turns it off.
     */
    private boolean followLocation;
    /**
     * Lets the too-many-radars toast appear once per run of over-the-cap reloads; a reload with
     * 100 or fewer visible radars re-arms it.
     */
    private boolean showToast = true;

    /**
     * Set when the settings screen is opened, so onStart redraws the info panel with units and
     * display options that may have changed there.
     */
    private boolean loadPrefs = false;
    /**
     * Records whether the placeRadars chain is scheduled, so the map tap and the location button
     * restart it only after a marker tap or onStop stopped it.
     */
    private boolean placeRadarsRunning = false;

    private AudioManager audio;

    private MenuItem myLocationActionItem;

    /**
     * Markers now on the map, each mapped to its index in the GlobalVars show list. addRadarsToMap
     * rebuilds it on every reload.
     */
    private HashMap<Marker, Integer> radarsOnMap = new HashMap<>();

    /**
     * Position of the latest long press, read when the add-with-position dialog is confirmed
     * rather than when it opens.
     */
    private LatLng lastMapLongClick;

    /**
     * True while the circle runs the fast red pulse because a radar limit is reported.
     * onLocationChange swaps pulses only when this flag changes, so repeated updates do not pile
     * up posts.
     */
    private boolean red = false;
    private ValueAnimator valueAnimatorRed, valueAnimator;
    /**
     * Circle drawn around the user's position, created in setUpMap; null until the map is ready,
     * which onLocationChange checks.
     */
    private Circle mCircle;

    /**
     * Created on the UI thread along with the activity, so every runnable posted here runs on the
     * UI thread, including work handed over from service callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Makes the first interstitial show as soon as it loads. onAdLoaded clears it, so later ads go
     * through InterstitialAdRunnable instead.
     */
    private boolean showInterstitialAd = false;

    /**
     * Remote interface of the background service; null until onServiceConnected, which the add
     * button checks but other callers do not.
     */
    private LocationCollectorAPI api;

    /**
     * Called from the gpsLost callback on a binder thread, so the view change is posted to the UI
     * thread. updateLocation hides the view again once the service reports a GPS fix.
     */
    public void showGPSWaiting(){

        mHandler.post(new Runnable() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The indeterminate progress feature has to be requested before the content view is set;
        // LoadMapRadars turns this spinner on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_plus_radar_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are optional: without them the map starts on the user with all radars
        // (position -1, radarsKind 2).
        if (getIntent().hasExtra("org.syvivia.radartrap.position")) {
            Bundle b = getIntent().getExtras();
            position = b.getInt("org.syvivia.radartrap.position");
        }

        if (getIntent().hasExtra("org.syvivia.radartrap.radarsKind")) {
            Bundle b = getIntent().getExtras();
            radarsKind = b.getInt("org.syvivia.radartrap.radarsKind");
        }

        // Only starts the asynchronous map request; setUpMap runs later from onMapReady.
        setUpMapIfNeeded();

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The ad network is initialized and banners are requested only when the pro package is
        // missing; with it the banner area is hidden.
        if (!checkIfHasProVersion()) {
            AudienceNetworkAds.initialize(this);
        }

        View adViewOrg = findViewById(R.id.adViewLayout);
        if (!checkIfHasProVersion()) {
            adViewOrg.setVisibility(View.VISIBLE);

            // The banner placement is chosen by the orientation at creation time, so a rotation
            // that recreates the activity picks the other placement.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID_LANDSCAPE", AdSize.BANNER_HEIGHT_50);
            } else {
                adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID_PORTRAIT", AdSize.BANNER_HEIGHT_50);
            }

            // Find the Ad Container
            LinearLayout adContainer = findViewById(R.id.banner_container);

            // Add the ad view to your activity layout
            adContainer.addView(adView);

            // Request an ad
            adView.loadAd();
        } else {
            adViewOrg.setVisibility(View.GONE);
        }


        // showInterstitialAd is set before the load begins, so the first interstitial that loads
        // is shown at once.
        if (!checkIfHasProVersion()) {
            interstitialAdRunnable = new InterstitialAdRunnable();
            showInterstitialAd = true;
            takeCareOfInterstitialAd();
        }

        // With a location result already in GlobalVars the panel is filled from it. Otherwise,
        // when map_info_pref is "1", the panel shows dashes with the unit labels and no limit
        // image; any other value hides it.
        if (GlobalVars.currentLocationResult != null) {
            onLocationChange();
        } else {
            int infoPref = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("map_info_pref", "0"));
            if (infoPref == 1) {
                findViewById(R.id.map_radar_info_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.image_radar_info).setVisibility(View.GONE);
                final TextView speed = findViewById(R.id.speed_radar_info);
                final TextView speedUnits = findViewById(R.id.speedunit_radar_info);
                final TextView distance = findViewById(R.id.distance_radar_info);

                boolean imperialUnits = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0").equals("0");
                // speedUnits is null when the layout has no separate unit view; the unit is then
                // appended to the speed text itself. unit_pref "0" means metric, any other value
                // imperial.
                if (speedUnits != null) {
                    if (!imperialUnits) {
                        speed.setText("-");
                        speedUnits.setText(getString(R.string.kph_label));
                        distance.setText("- " + getString(R.string.meters_label));
                    } else {
                        speed.setText("-");
                        speedUnits.setText(getString(R.string.mph_label));
                        distance.setText("- " + getString(R.string.feet_label));
                    }
                } else {
                    if (!imperialUnits) {
                        speed.setText("- " + getString(R.string.kph_label));
                        distance.setText("- " + getString(R.string.meters_label));
                    } else {
                        speed.setText("- " + getString(R.string.mph_label));
                        distance.setText("- " + getString(R.string.feet_label));
                    }

                }
            } else {
                findViewById(R.id.map_radar_info_layout).setVisibility(View.GONE);
            }
        }

        // Before the explanation and speed dialogs open, asks the service to record its saved
        // location at the moment of the press. The final addNewRadar call then sends only the
        // speed and unit. When the service is not bound, only the dialog opens.
        findViewById(R.id.float_add_radar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (api != null)
                        api.setSavedLocation();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                showDialog(DIALOG_UNDERSTAND_ADD_RADAR);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing once mMap is set; otherwise it asks again for a map that is not yet
        // available.
        setUpMapIfNeeded();
    }

    @Override
    protected void onStop() {
        // api is null if the service never connected; the binding is released all the same. The
        // catch covers a failing unbind.
        try {
            if (api != null)
                api.removeListener(collectorListener);
            unbindService(serviceConnection);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to unbind from the service", t);
        }
        super.onStop();
        // Cancels every repeating runnable posted by onStart. placeRadarsRunning is cleared as
        // well, and onStart posts the runnables again.
        placeRadarsRunning = false;
        mHandler.removeCallbacks(placeRadars);
        mHandler.removeCallbacks(animateCircle);
        mHandler.removeCallbacks(animateCircleRed);
        mHandler.removeCallbacks(moveToCurrentPosition);
    }

    @Override
    protected void onDestroy() {
        // Ads are released here, and the interstitial runnable, which onStop leaves scheduled, is
        // removed before the activity goes away.
        if (adView != null) {
            adView.destroy();
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        mHandler.removeCallbacks(interstitialAdRunnable);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds with flags 0, so this call creates no service. The connection completes only while
        // the service is running, and api stays null until then.
        Intent intent = new Intent(BackgroundService.class.getName());
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, 0);

        // After a return from settings, the info panel is redrawn with the current preferences, in
        // the same way as in onCreate.
        if (loadPrefs) {
            if (GlobalVars.currentLocationResult != null) {
                onLocationChange();
            } else {
                int infoPref = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("map_info_pref", "0"));
                if (infoPref == 1) {
                    findViewById(R.id.map_radar_info_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_radar_info).setVisibility(View.GONE);
                    final TextView speed = findViewById(R.id.speed_radar_info);
                    final TextView speedUnits = findViewById(R.id.speedunit_radar_info);
                    final TextView distance = findViewById(R.id.distance_radar_info);

                    boolean imperialUnits = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0").equals("0");
                    if (speedUnits != null) {
                        if (!imperialUnits) {
                            speed.setText("-");
                            speedUnits.setText(getString(R.string.kph_label));
                            distance.setText("- " + getString(R.string.meters_label));
                        } else {
                            speed.setText("-");
                            speedUnits.setText(getString(R.string.mph_label));
                            distance.setText("- " + getString(R.string.feet_label));
                        }
                    } else {
                        if (!imperialUnits) {
                            speed.setText("- " + getString(R.string.kph_label));
                            distance.setText("- " + getString(R.string.meters_label));
                        } else {
                            speed.setText("- " + getString(R.string.mph_label));
                            distance.setText("- " + getString(R.string.feet_label));
                        }

                    }
                } else {
                    findViewById(R.id.map_radar_info_layout).setVisibility(View.GONE);
                }
            }
        }

        // Removing before posting keeps a single placeRadars chain, where a second post would
        // double the polling. The first reload and the first follow step come after 2 s, the blue
        // pulse starts at once, and red is reset to match it.
        mHandler.removeCallbacks(placeRadars);
        placeRadarsRunning = true;
        mHandler.postDelayed(placeRadars, 2000);
        mHandler.post(animateCircle);
        mHandler.postDelayed(moveToCurrentPosition, 2000);
        red = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.map, menu);
        myLocationActionItem = menu.findItem(R.id.my_location);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the location icon matches followLocation and the
        // remove-ads item stays hidden when the pro package is installed.
        MenuItem item = menu.findItem(R.id.my_location);
        if(followLocation){
            item.setIcon(R.drawable.ic_device_access_location_found );
        } else {
            item.setIcon(R.drawable.ic_device_access_location_searching );
        }
        if (checkIfHasProVersion()) {
            MenuItem removeAd = menu.findItem(R.id.remove_ads);
            removeAd.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * CLEAR_TOP returns to an existing Main instance and removes the activities above it; finish
     * also closes this map.
     */
    private void backToMain() {
        Intent backIntent = new Intent(this,Main.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // my_location turns following back on and jumps to the current position. settings sets
        // loadPrefs, so onStart refreshes the panel on return.
        switch (item.getItemId()) {
            case android.R.id.home:
                backToMain();
                return true;
            case R.id.about_map:
                showDialog(DIALOG_ABOUT);
                return true;

            case R.id.map_mode:
                showDialog(DIALOG_MAP_MODE);
                return true;

            case R.id.my_location:
                followLocation = true;
                item.setIcon(R.drawable.ic_device_access_location_found);
                goToMyLocation();
                return true;

            case R.id.radars_list_map:
                showDialog(DIALOG_FIND_RADARS);
                return true;

            case R.id.remove_ads:
                Uri uri = Uri.parse("market://details?id=org.syvivia.radartrappro");
                Intent goToProApp = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToProApp);
                return true;

            case R.id.settings:
                loadPrefs = true;
                startActivity(new Intent(this, Prefs.class));
                return true;

            default:
                return false;
        }
    }

    /**
     * Builds one interstitial and starts loading it. Cycle: the first loaded ad shows at once
     * because of showInterstitialAd. Dismissal loads the next ad and schedules
     * InterstitialAdRunnable in 15 minutes. That runnable shows a loaded, valid ad or reloads and
     * retries every 5 minutes.
     */
    private void takeCareOfInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        // Set the Listener
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAd.loadAd(); // Load the next interstitial
                mHandler.postDelayed(interstitialAdRunnable, INTERSTITIAL_AD_TIMER_LONG);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (showInterstitialAd) {
                    showInterstitialAd = false;
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();

    }

    /**
     * This is true only when org.syvivia.radartrappro is installed; the lookup throws when the
     * package is absent.
     */
    private boolean checkIfHasProVersion(){
        PackageManager pm = getPackageManager();
        ApplicationInfo app = null;
        try {
            app = pm.getApplicationInfo( "org.syvivia.radartrappro", 0);
        } catch (Exception e){
            // Do nothing
        }
        return app != null;
    }

    /**
     * Through showDialog the activity builds each dialog once per id and reuses it, so state
     * captured here, such as a picker's last value, carries over to later showings. A null return
     * shows nothing, and the next showDialog with that id tries again.
     */
    @Override
    public Dialog onCreateDialog(int dialog) {
        switch (dialog) {
            // The chosen index 0, 1 or 2 is passed on as radarsKind, and it matches this
            // activity's codes for user, file and all radars.
            case DIALOG_FIND_RADARS: {

                CharSequence[] items = {getString(R.string.user_added), getString(R.string.gps_file), getString(R.string.all)};

                AlertDialog.Builder builder = new AlertDialog.Builder(Map.this);
                builder.setTitle(getString(R.string.choose_kind_radars));

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent displayRadars = new Intent(getApplicationContext(), DisplayRadars.class);
                        displayRadars.putExtra("org.syvivia.radartrap.radarsKind", item);
                        startActivity(displayRadars);
                    }
                });
                return builder.create();
            }
            case DIALOG_EDIT_RADAR: {
                // The edit dialog is built only after the list for radarsKind has arrived from the
                // service; until then it returns null and no dialog appears.
                switch (radarsKind) {
                    case 0:
                        if (GlobalVars.getUserRadarList() == null)
                            return null;
                        break;
                    case 1:
                        if (GlobalVars.getRadarList() == null)
                            return null;
                        break;
                    case 2:
                        if (GlobalVars.getAllRadarList() == null)
                            return null;
                        break;
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.add_radar, findViewById(R.id.layout_add_root));

                final NumberPicker mNumberPicker = layout.findViewById(R.id.new_speed_limit);

                // Builds the labels 5, 10, ... 140 in steps of 5, 28 entries for picker indexes 0
                // to 27. Index 9 shows 50, the preselected value. The button parses the label at
                // the chosen index, so index 27 sends 140.
                int number = 5;
                final String[] finalDisplaySpeeds = new String[28];
                for (int i = 0; i < finalDisplaySpeeds.length; i++) {
                    finalDisplaySpeeds[i] = Integer.toString(number);
                    number += 5;
                }

                mNumberPicker.setMaxValue(27);
                mNumberPicker.setMinValue(0);
                mNumberPicker.setValue(9);
                mNumberPicker.setWrapSelectorWheel(false);
                mNumberPicker.setDisplayedValues(finalDisplaySpeeds);
                /* Suppress keyboard */
                mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Map.this);
                builder.setView(layout);
                builder.setCancelable(true);
                builder.setTitle(getString(R.string.set_radar_speed));
                builder.setPositiveButton(getString(R.string.set_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Applies the speed to the radar stored in GlobalVars.onTapRadarOverlay by
                        // the last marker tap.
                        updateRadar(Integer.parseInt(finalDisplaySpeeds[mNumberPicker.getValue()]));
                    }

                });
                builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case DIALOG_ADD_RADAR: {
                LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout2 = inflater2.inflate(R.layout.add_radar, findViewById(R.id.layout_add_root));

                final NumberPicker mNumberPicker2 = layout2.findViewById(R.id.new_speed_limit);

                // Uses the same 5 to 140 label table and the same preselected 50 as the edit
                // dialog.
                int number2 = 5;
                final String[] finalDisplaySpeeds2 = new String[28];
                for (int i = 0; i < finalDisplaySpeeds2.length; i++) {
                    finalDisplaySpeeds2[i] = Integer.toString(number2);
                    number2 += 5;
                }

                mNumberPicker2.setMaxValue(27);
                mNumberPicker2.setMinValue(0);
                mNumberPicker2.setValue(9);
                mNumberPicker2.setWrapSelectorWheel(false);
                mNumberPicker2.setDisplayedValues(finalDisplaySpeeds2);
                /* Suppress keyboard */
                mNumberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(Map.this);
                builder2.setView(layout2);
                builder2.setCancelable(true);
                builder2.setTitle(getString(R.string.set_radar_speed));
                builder2.setPositiveButton(getString(R.string.add_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the speed is sent; the position is the one the floating button
                        // asked the service to save.
                        addNewRadar(Integer.parseInt(finalDisplaySpeeds2[mNumberPicker2.getValue()]));
                    }
                });
                builder2.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder2.create();
            }
            // Explains that the radar is added at the current location; OK opens the speed picker
            // dialog DIALOG_ADD_RADAR.
            case DIALOG_UNDERSTAND_ADD_RADAR: {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(Map.this);
                builder3.setTitle(getString(R.string.current_location));
                builder3.setMessage(getString(R.string.understand_add_radar));
                builder3.setCancelable(true);
                builder3.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(DIALOG_ADD_RADAR);
                    }
                });

                builder3.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder3.create();
            }
            case DIALOG_ABOUT: {
                // Only the title differs when the pro package is installed; the message text is
                // the same.
                boolean hasProVersion = checkIfHasProVersion();

                AlertDialog.Builder builder4 = new AlertDialog.Builder(Map.this);

                if (hasProVersion) {
                    builder4.setTitle(R.string.about_title_pro);
                    builder4.setMessage(R.string.about_text);
                } else {
                    builder4.setTitle(R.string.about_title);
                    builder4.setMessage(R.string.about_text);
                }
                builder4.setCancelable(true);
                builder4.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder4.create();
            }
            case DIALOG_MARKER: {
                // Both options act on GlobalVars.onTapRadarOverlay, which the marker click
                // listener set before this info-window dialog opened.
                CharSequence[] radarOptions = {getString(R.string.edit), getString(R.string.delete)};

                AlertDialog.Builder builderMarker = new AlertDialog.Builder(Map.this);
                builderMarker.setTitle(getString(R.string.options));

                builderMarker.setItems(radarOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                showDialog(DIALOG_EDIT_RADAR);
                                break;
                            case 1:
                                deleteRadar();
                                break;
                        }
                    }
                });
                return builderMarker.create();
            }
            case DIALOG_ADD_RADAR_WITH_POS: {
                LayoutInflater inflater3 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout3 = inflater3.inflate(R.layout.add_radar, findViewById(R.id.layout_add_root));

                final NumberPicker mNumberPicker3 = layout3.findViewById(R.id.new_speed_limit);

                // Same 5 to 140 label table, preselected at 50.
                int number3 = 5;
                final String[] finalDisplaySpeeds3 = new String[28];
                for (int i = 0; i < finalDisplaySpeeds3.length; i++) {
                    finalDisplaySpeeds3[i] = Integer.toString(number3);
                    number3 += 5;
                }

                mNumberPicker3.setMaxValue(27);
                mNumberPicker3.setMinValue(0);
                mNumberPicker3.setValue(9);
                mNumberPicker3.setWrapSelectorWheel(false);
                mNumberPicker3.setDisplayedValues(finalDisplaySpeeds3);
                /* Suppress keyboard */
                mNumberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builder5 = new AlertDialog.Builder(Map.this);
                builder5.setView(layout3);
                builder5.setCancelable(true);
                builder5.setTitle(getString(R.string.set_radar_speed));
                builder5.setPositiveButton(getString(R.string.add_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // lastMapLongClick is read when the button is pressed, so the reused
                        // dialog adds at the newest long press.
                        addNewRadarWithPos(Integer.parseInt(finalDisplaySpeeds3[mNumberPicker3.getValue()]), lastMapLongClick.latitude, lastMapLongClick.longitude);
                    }
                });
                builder5.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder5.create();
            }
            case DIALOG_MAP_MODE: {
                // Item order 0 to 3 matches the map types and the map_mode values that setUpMap
                // reads. The preselected item comes from the stored preference, and a choice is
                // saved with commit before the dialog closes.
                CharSequence[] mapModeItems = {"Normal", "Satellite", "Hybrid", "Terrain"};

                AlertDialog.Builder builderMapMode = new AlertDialog.Builder(Map.this);
                builderMapMode.setTitle(R.string.map_mode);

                builderMapMode.setSingleChoiceItems(mapModeItems, 
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("map_mode", 0), 
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item) {
                            Log.e(TAG, "-> " + item);
                            switch (item) {
                                case 0: 
                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    break;
                                case 1: 
                                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                    break;
                                case 2: 
                                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                    break;
                                case 3: 
                                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                    break;
                            }

                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("map_mode", item).commit();

                            dialog.cancel();
                        }
                    }
                );
                return builderMapMode.create();
            }
        }
        return null;
    }

    /**
     * On connect it stores api, registers collectorListener and pushes the radar toast preference
     * to the service. Disconnect only logs and leaves api as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service connection established");
            api = LocationCollectorAPI.Stub.asInterface(service);

            // register a callback
            try {
                api.addListener(collectorListener);

                passRadarToastOption();

            } catch (RemoteException e) {
                Log.e(TAG, "Failed to add listener", e);
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service connection closed");
        }
    };

    /**
     * Service callbacks run on binder threads, so each one that touches views or GlobalVars hands
     * its work to mHandler. The three buy and rate callbacks do nothing here.
     */
    private LocationCollectorListener.Stub collectorListener = new LocationCollectorListener.Stub() {
        @Override
        public void handleLocationUpdated() throws RemoteException {
            updateLocation();
        }

        @Override
        public void radarsLoaded() throws RemoteException {
            getRadars();
        }

        @Override
        public void finishLoading() throws RemoteException {
            // Forces an immediate reload. firstTime skips the moved check, and the pending chain
            // is removed before posting so only one runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    firstTime = true;
                    mHandler.removeCallbacks(placeRadars);
                    placeRadarsRunning = true;
                    mHandler.post(placeRadars);
                }
            });
        }

        @Override
        public void gpsLost() throws RemoteException {
            showGPSWaiting();
        }

        @Override
        public void thanksBuyPro() throws RemoteException {
            // Do nothing
        }

        @Override
        public void pleaseBuyPro() throws RemoteException {
            // Do nothing
        }

        @Override
        public void pleaseRate() throws RemoteException {
            // Do nothing
        }
    };

    /**
     * Called from onCreate and onResume; getMapAsync delivers the map to onMapReady.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
    }

    /**
     * Sets up the map once it exists: the location layer when permission is granted, the stored
     * map type, the info window, the listeners, the starting camera, and the circle with its two
     * pulse animators.
     */
    private void setUpMap() {

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // The built-in button is off; the menu's my_location item moves the camera instead and
        // also turns following on.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        int mapModeIndex = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("map_mode", 0);

        // Values 0 to 3 are the same indexes the map mode dialog stores; any other value keeps the
        // default map type.
        switch(mapModeIndex) {
            case 0:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }

        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Only records the zoom; mapMoved, setUpMap and updateCameraPosition read it later.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // The dialog for this id is built once and reused, so the position is read from
                // this field when the dialog is confirmed.
                lastMapLongClick = latLng;
                showDialog(DIALOG_ADD_RADAR_WITH_POS);
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map stops following. If a marker tap had stopped the reload loop,
                // the loop restarts after 200 ms.
                followLocation = false;
                myLocationActionItem.setIcon(R.drawable.ic_device_access_location_searching);
                if (!placeRadarsRunning) {
                    mHandler.removeCallbacks(placeRadars);
                    placeRadarsRunning = true;
                    mHandler.postDelayed(placeRadars, 200);
                }
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker tap stops following and the reload loop, because each reload removes
                // every marker, including the one whose info window is open. The marker's
                // show-list index goes through the map radar position table to its source-list
                // index, e.g. show index 3 mapped to 57 stores 57 for edit and delete. Returning
                // false keeps the default centering and info window.
                followLocation = false;
                myLocationActionItem.setIcon(R.drawable.ic_device_access_location_searching);

                placeRadarsRunning = false;
                mHandler.removeCallbacks(placeRadars);

                GlobalVars.onTapRadarOverlay = GlobalVars.getMapRadarPosition().get(radarsOnMap.get(marker));

                return false;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                showDialog(DIALOG_MARKER);
                marker.hideInfoWindow();
            }
        });

        LatLng latLng;
        // position indexes the list chosen by radarsKind, with any other kind falling back to the
        // all list. Without a position the camera starts on the current location, or at 0,0 when
        // none is known, and follows in both cases.
        if (position != -1) {
            Radar savedRadar;

            switch (radarsKind) {
                case 0:
                    savedRadar = GlobalVars.getUserRadarList().get(position);
                    break;
                case 1:
                    savedRadar = GlobalVars.getRadarList().get(position);
                    break;
                case 2:
                    savedRadar = GlobalVars.getAllRadarList().get(position);
                    break;
                default:
                    savedRadar = GlobalVars.getAllRadarList().get(position);
                    break;
            }
            latLng = new LatLng(savedRadar.getLat(), savedRadar.getLon());
            followLocation = false;
        } else {
            if (GlobalVars.currentLocation != null) {
                latLng = new LatLng(GlobalVars.currentLocation.getLatitude(), GlobalVars.currentLocation.getLongitude());
                followLocation = true;
            } else {
                latLng = new LatLng(0, 0);
                followLocation = true;
            }
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng) // Center map
                .zoom(zoomLevel)
                .build();

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        LatLng latLngCircle;

        if (GlobalVars.currentLocation != null) {
            latLngCircle = new LatLng(GlobalVars.currentLocation.getLatitude(), GlobalVars.currentLocation.getLongitude());
        } else {
            latLngCircle = new LatLng(0, 0);
        }

        // A blue stroke at alpha 80 of 255. 750 m is also the full radius that both pulses reach.
        CircleOptions options = new CircleOptions().center(latLngCircle) //Set center
                .strokeWidth(1) //Set stroke width
                .strokeColor(Color.argb(80, Color.red(Color.BLUE), Color.green(Color.BLUE), Color.blue(Color.BLUE))) //Set stroke color
                .radius(750); //Set radius in meters

        mCircle = mMap.addCircle(options);

        // Normal pulse: over 1.5 s the radius grows from 0 to 750 m and the stroke from 1 to 5 px,
        // so at the halfway point the radius is 375 m and the stroke 3.
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(1500);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                mCircle.setRadius(animatedFraction * 750);
                mCircle.setStrokeWidth(1 + (animatedFraction * 4));
            }
        });

        // Red pulse: the same range in 0.5 s, restarted every 750 ms instead of every 2 s.
        valueAnimatorRed = ValueAnimator.ofFloat(0, 1);
        valueAnimatorRed.setDuration(500);

        valueAnimatorRed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                mCircle.setRadius(animatedFraction * 750);
                mCircle.setStrokeWidth(1 + (animatedFraction * 4));
            }
        });
    }

    /**
     * Restarts the normal pulse every 2 s. The null check covers the time before setUpMap creates
     * the animator, while the loop keeps running.
     */
    private final Runnable animateCircle = new Runnable() {
        public void run() {
            if (valueAnimator != null) {
                valueAnimator.start();
            }
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Posted in place of animateCircle while a radar limit is reported; onLocationChange swaps the
     * two.
     */
    private final Runnable animateCircleRed = new Runnable() {
        public void run() {
            if (valueAnimatorRed != null) {
                valueAnimatorRed.start();
            }
            mHandler.postDelayed(this, 750);
        }
    };

    /**
     * Every 2 s while following, moves the camera and the circle to the map's own location fix.
     * Without a fix, updateCameraPosition shows the no-position toast instead.
     */
    private final Runnable moveToCurrentPosition = new Runnable() {
        public void run() {
            if (followLocation) {
                updateCameraPosition(mMap.getMyLocation());
                if (mMap.getMyLocation() != null) {
                    mCircle.setCenter(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()));
                }
            }
            mHandler.postDelayed(this, 2000);
        }
    };

    private final Runnable placeRadars = new Runnable() {
        public void run() {
            // The first run needs firstTime set: || short-circuits past mapMoved, which reads
            // centerPoint, and centerPoint is assigned in this block.
            if (firstTime || mapMoved()) {
                if (mMap != null) {
                    firstTime = false;

                    centerPoint = mMap.getCameraPosition().target;

                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                    LatLng northEast = bounds.northeast;
                    LatLng southWest = bounds.southwest;

                    System.out.println("-> " + northEast.latitude + ", " + northEast.longitude + ", " + southWest.latitude + ", " + southWest.longitude);

                    // Bounds go in as west, north, east, south, followed by radarsKind cast to
                    // double, because AsyncTask takes a single parameter type.
                    new LoadMapRadars().execute(southWest.longitude, northEast.latitude, northEast.longitude, southWest.latitude, (double)radarsKind);

                }
            }
            // The chain reposts itself every 2 s whether or not it reloaded; onStop and a marker
            // tap remove it.
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Filters radars and builds MarkerOptions on a background thread. Markers are added in
     * onPostExecute on the UI thread, and the title bar spinner stays on in between.
     */
    public class LoadMapRadars extends AsyncTask<Double, Integer, HashMap<MarkerOptions, Integer>> {

        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * The result maps each MarkerOptions to its radar's index in the show list, and the marker
         * click listener uses that index.
         */
        public HashMap<MarkerOptions, Integer> doInBackground(Double... values) {

            double west = values[0];
            double north = values [1];
            double east = values [2];
            double south = values [3];
            int kind = values[4].intValue();

            selectRadarsToShow(kind, west, north, east, south);

            Bitmap bitmap;
            Drawable drawable;

            HashMap<MarkerOptions, Integer> markers = new HashMap<>();

            if (GlobalVars.getShowRadarList() != null) {
                for (Radar radar : GlobalVars.getShowRadarList()) {
                    // The icon resource is limit_ followed by the speed, e.g. limit_50; a speed
                    // with no such drawable uses limit_default. Every icon is scaled to 75 by 75
                    // px.
                    int image = getResources().getIdentifier("limit_" + radar.getSpeed(), "drawable", "org.syvivia.radartrap");
                    if (image == 0)
                        image = getResources().getIdentifier("limit_default", "drawable", "org.syvivia.radartrap");
                    drawable = getResources().getDrawable(image);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();

                    // indexOf gives the first position in the show list that matches the radar.
                    markers.put(
                            new MarkerOptions().position(new LatLng(radar.getLat(), radar.getLon()))
                                    .title(Integer.toString(radar.getSpeed()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, 75, 75, false))),
                            GlobalVars.getShowRadarList().indexOf(radar));
                }
            }
            return markers;
        }

        /**
         * Replaces the GlobalVars show list with the chosen source list, then keeps only the
         * radars strictly inside the bounds. The map radar position table maps each filtered index
         * to its source index: if source radars 4 and 9 are in view, they become 0 and 1 with the
         * table 0→4, 1→9.
         */
        private void selectRadarsToShow(int kind, double west, double north, double east, double south) {
            switch (kind) {
                case 0:
                    GlobalVars.setShowRadarList(GlobalVars.getUserRadarList());
                    break;
                case 1:
                    GlobalVars.setShowRadarList(GlobalVars.getRadarList());
                    break;
                case 2:
                    GlobalVars.setShowRadarList(GlobalVars.getAllRadarList());
                    break;
                default:
                    GlobalVars.setShowRadarList(GlobalVars.getAllRadarList());
                    break;
            }

            if (GlobalVars.getShowRadarList() != null) 
            {
                SparseIntArray radarPosition = new SparseIntArray();

                List<Radar> tempList = new ArrayList<>();
                List<Radar> radarListTemp = GlobalVars.getShowRadarList();

                for (int i = 0; i < radarListTemp.size(); i++) {
                    Radar radar = radarListTemp.get(i);
                    // Strict comparisons leave out a radar lying exactly on an edge of the visible
                    // region.
                    if (radar.getLat() < north && radar.getLat() > south && radar.getLon() < east && radar.getLon() > west) {
                        radarPosition.put(tempList.size(), i);
                        tempList.add(radar);
                    }
                }

                GlobalVars.setMapRadarPosition(radarPosition);
                GlobalVars.setShowRadarList(tempList);

                // Above 100 visible radars, the first 100 in source order and their table entries
                // are kept. For example, with 250 in view, filtered indexes 0 to 99 remain. The
                // toast is requested once until a reload has 100 or fewer again.
                if (GlobalVars.getShowRadarList().size() > 100) {

                    tempList = new ArrayList<>();
                    int i = 0;
                    SparseIntArray tempPosition = new SparseIntArray();
                    while (tempList.size() < 100) {
                        tempList.add(GlobalVars.getShowRadarList().get(i));
                        tempPosition.put(i, radarPosition.get(i));
                        i++;
                    }

                    GlobalVars.setShowRadarList(tempList);
                    GlobalVars.setMapRadarPosition(tempPosition);
                    if(showToast) {
                        publishProgress(1);
                        showToast = false;
                    }
                } else {
                    showToast = true;
                }
            }
        }

        /**
         * publishProgress delivers here on the UI thread; the value passed in is not read.
         */
        public void onProgressUpdate(Integer... values) {
            Toast.makeText(getApplicationContext(), R.string.too_many_radars, Toast.LENGTH_LONG).show();
        }

        /**
         * Replaces the markers on the UI thread, then hides the spinner started in onPreExecute.
         */
        public void onPostExecute(HashMap<MarkerOptions, Integer> mapOfMarkerOptions) {
            addRadarsToMap(mapOfMarkerOptions);
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Compares the camera target with centerPoint exactly, then the zoom with lastZoomLevel. A
     * zoom change updates lastZoomLevel, so the same zoom is not counted twice. A target change
     * leaves centerPoint alone, and placeRadars resets it when it reloads.
     */
    protected boolean mapMoved() {
        if (centerPoint.latitude != mMap.getCameraPosition().target.latitude || centerPoint.longitude != mMap.getCameraPosition().target.longitude) {
            return true;
        } else {
            if (zoomLevel != lastZoomLevel) {
                lastZoomLevel = zoomLevel;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Restarts the reload loop only if it was stopped, reloading after 200 ms, then moves to the
     * map's location fix.
     */
    private void goToMyLocation() {
        if (!placeRadarsRunning) {
            mHandler.removeCallbacks(placeRadars);
            placeRadarsRunning = true;
            mHandler.postDelayed(placeRadars, 200);
        }
        updateCameraPosition(mMap.getMyLocation());
    }

    /**
     * Tilts only when the speed is above 5 m/s, the unit Location uses (18 km/h), and never beyond
     * 45 degrees: at zoom 12 getMaximumTilt gives 37.5, which is used, and at zoom 15 it gives 60,
     * cut to 45. The bearing follows the direction of travel, and a null location shows the
     * no-position toast.
     */
    private void updateCameraPosition(Location lastLocation) {
        if (lastLocation != null) {
            float currentSpeed = lastLocation.getSpeed();
            float tilt = currentSpeed > 5 ? Math.min(getMaximumTilt(zoomLevel), 45) : 0;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Center map
                    .zoom(zoomLevel)
                    .tilt(tilt)
                    .bearing(lastLocation.getBearing())
                    .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_position, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the interstitial when it is loaded and still valid, and in that case does not repost;
     * dismissal schedules the next round. Otherwise it reloads and checks again in five minutes.
     */
    private class InterstitialAdRunnable implements Runnable {
        @Override
        public void run() {
            if (interstitialAd == null) {
                return;
            }
            if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                interstitialAd.show();
            } else {
                interstitialAd.loadAd();
                mHandler.postDelayed(this, INTERSTITIAL_AD_TIMER);
            }
        }
    }

    /**
     * Sends kph when unit_pref is "0" and mph for any other value, with the speed label value
     * unchanged. The call is posted to the handler and uses api without a null check.
     */
    protected void addNewRadar(int limit) {
        boolean imperialUnits = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0").equals("0");

        final String strUnitsToPass;

        if (!imperialUnits) {
            strUnitsToPass = "kph";
        } else {
            strUnitsToPass = "mph";
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    api.setNewRadar(limit, strUnitsToPass);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same unit choice as addNewRadar, together with the long-pressed coordinates.
     */
    protected void addNewRadarWithPos(final int limit, final double lat, final double lon) {
        boolean imperialUnits = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0").equals("0");

        final String strUnitsToPass;

        if (!imperialUnits) {
            strUnitsToPass = "kph";
        } else {
            strUnitsToPass = "mph";
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    api.setNewRadarWithPos(limit, lat, lon, strUnitsToPass);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Applies the new limit to the tapped radar in the list for radarsKind, then tells the
     * service. In the all list, an index at or beyond the file list's size is taken as a user
     * radar at that index minus the size: with 300 file radars, all-list index 305 is user radar
     * 5. Lower indexes update the file radar at the same index.
     */
    protected void updateRadar(int limit) {
        Radar radarInfo;
        if (radarsKind == 0) {
            radarInfo = GlobalVars.getUserRadarList().get(GlobalVars.onTapRadarOverlay);
        } else {
            if (radarsKind == 1) {
                radarInfo = GlobalVars.getRadarList().get(GlobalVars.onTapRadarOverlay);
            } else {
                radarInfo = GlobalVars.getAllRadarList().get(GlobalVars.onTapRadarOverlay);
            }
        }
        radarInfo.setSpeed(limit);
        if (radarsKind == 0) {
            GlobalVars.getUserRadarList().set(GlobalVars.onTapRadarOverlay, radarInfo);
        } else {
            if (radarsKind == 1) {
                GlobalVars.getRadarList().set(GlobalVars.onTapRadarOverlay, radarInfo);
            } else {
                GlobalVars.getAllRadarList().set(GlobalVars.onTapRadarOverlay, radarInfo);
                if (GlobalVars.onTapRadarOverlay >= GlobalVars.getRadarList().size()) {
                    GlobalVars.getUserRadarList().set((GlobalVars.onTapRadarOverlay - GlobalVars.getRadarList().size()), radarInfo);
                } else {
                    GlobalVars.getRadarList().set(GlobalVars.onTapRadarOverlay, radarInfo);
                }
            }
        }

        try {
            api.updateRadar(GlobalVars.onTapRadarOverlay, radarsKind, radarInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same index mapping as updateRadar. For the all list the entry is removed from it
     * first; the file list size used next has not changed at that point. The service then receives
     * the index and kind.
     */
    protected void deleteRadar() {
        if (radarsKind == 0) {
            // Only user added radars
            GlobalVars.getUserRadarList().remove(GlobalVars.onTapRadarOverlay);
        } else {
            if (radarsKind == 1) {
                // Only gps file
                GlobalVars.getRadarList().remove(GlobalVars.onTapRadarOverlay);
            } else {
                GlobalVars.getAllRadarList().remove(GlobalVars.onTapRadarOverlay);
                if (GlobalVars.onTapRadarOverlay >= GlobalVars.getRadarList().size()) {
                    // Position is on user added radars
                    GlobalVars.getUserRadarList().remove((GlobalVars.onTapRadarOverlay - GlobalVars.getRadarList().size()));
                } else {
                    // Position is on gps radars
                    GlobalVars.getRadarList().remove(GlobalVars.onTapRadarOverlay);
                }
            }
        }
        try {
            api.deleteRadar(GlobalVars.onTapRadarOverlay, radarsKind);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because getInfoWindow returns null, the default frame is kept and getInfoContents supplies
     * its inside. One inflated view is reused for every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mContents;

        CustomInfoWindowAdapter() {
            mContents = getLayoutInflater().inflate(R.layout.radar_balloon, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {

            // Up to five fraction digits in the default locale, so 48.8566142 shows as 48.85661.
            NumberFormat formatter = DecimalFormat.getInstance();
            formatter.setMaximumFractionDigits(5);

            TextView latText = view.findViewById(R.id.lat);
            latText.setText("Lat: " + formatter.format(marker.getPosition().latitude));

            TextView lonText = view.findViewById(R.id.lon);
            lonText.setText("Lon: " + formatter.format(marker.getPosition().longitude));
        }
    }

    /**
     * Removes every old marker before adding the new set, so radarsOnMap only ever holds markers
     * that are on the map.
     */
    private void addRadarsToMap(HashMap<MarkerOptions, Integer> mapOfMarkerOptions) {

        for (Marker marker : radarsOnMap.keySet()) {
            marker.remove();
        }
        radarsOnMap.clear();
        for (MarkerOptions markerOptions : mapOfMarkerOptions.keySet()) {
            radarsOnMap.put(mMap.addMarker(markerOptions), mapOfMarkerOptions.get(markerOptions));
        }
    }

    /**
     * Runs when the service reports radars loaded. It refreshes the location and the three radar
     * lists on the UI thread, and the reload that finishLoading posts uses them.
     */
    public void getRadars(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    GlobalVars.currentLocation = api.getLastLocation();
                    GlobalVars.setRadarList(api.getRadarList().getRadars());
                    GlobalVars.setUserRadarList(api.getUserRadarList().getRadars());
                    GlobalVars.setAllRadarList(api.getAllRadarList().getRadars());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs for each location update from the service. It stores the result and the location, hides
     * the GPS wait view once getIsGPS reports 1, and redraws the panel.
     */
    public void updateLocation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    GlobalVars.currentLocationResult = api.getLatestLocationResult();
                    GlobalVars.currentLocation = api.getLastLocation();

                    // Has received a GPS signal?
                    if (GlobalVars.currentLocationResult.getIsGPS() == 1) {
                        findViewById(R.id.gps_waiting).setVisibility(View.GONE);
                    }

                    if (GlobalVars.currentLocationResult != null) {
                        onLocationChange();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while updating the UI", t);
                }
            }
        });
    }

    /**
     * The panel shows always when map_info_pref is "1", only while the speed is above 0 when it is
     * "0", and is hidden for other values. The speed is shown as received with the kph label, or
     * multiplied by 0.62 and truncated for mph, so 100 shows 62.
     */
    public void onLocationChange() {

        LocationResult locationChange = GlobalVars.currentLocationResult;

        int infoPref = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("map_info_pref", "0"));
        if ((infoPref == 1) || (infoPref == 0 && locationChange.getSpeed() > 0)) {

            findViewById(R.id.map_radar_info_layout).setVisibility(View.VISIBLE);

            final TextView speed = findViewById(R.id.speed_radar_info);
            final TextView speedUnits = findViewById(R.id.speedunit_radar_info);

            boolean imperialUnits = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_pref", "0").equals("0");
            if(speedUnits != null) {
                if (!imperialUnits) {
                    speed.setText(Integer.toString(locationChange.getSpeed()));
                    speedUnits.setText(getString(R.string.kph_label));
                } else {
                    speed.setText(Integer.toString((int) (locationChange.getSpeed() * 0.62)));
                    speedUnits.setText(getString(R.string.mph_label));
                }
            } else {
                if (!imperialUnits) {
                    speed.setText(Integer.toString(locationChange.getSpeed()) + " " + getString(R.string.kph_label));
                } else {
                    speed.setText(Integer.toString((int) (locationChange.getSpeed() * 0.62)) + " " + getString(R.string.mph_label));
                }
            }

            // A radar distance of -1 means no radar; the distance, arrow, limit image and circle
            // color are then left as they were.
            if (locationChange.getRadarDistance() != -1) {

                final TextView distance = findViewById(R.id.distance_radar_info);

                int rawDistance = locationChange.getRadarDistance();
                int formattedDistance = rawDistance;

                String biggerThan = "";
                // Distances above 9999 m show as "> 9999". Feet are the capped meters times 3.28,
                // truncated, so the cap shows "> 32796".
                if (rawDistance > 9999) {
                    biggerThan = "> ";
                    formattedDistance = 9999;
                }

                if (!imperialUnits) {
                    distance.setText(biggerThan + Integer.toString(formattedDistance) + " " + getString(R.string.meters_label));
                } else {
                    distance.setText(biggerThan + Integer.toString((int) (formattedDistance * 3.28)) + " " + getString(R.string.feet_label));
                }

                // The heading is raised into the non-negative range and split into a quarter turn
                // and a remainder. The remainder is rounded to the nearest 5 to pick arrow_<n>,
                // which is then rotated by the quarter turn. 200 gives rotation 180 with arrow_20;
                // 88 or 89 give rotation 90 with arrow_0, since the quarter turn has already moved
                // up.
                ImageView arrow = findViewById(R.id.arrow_radar_info);
                int angle = locationChange.getRadarHeading();
                while (angle < 0) {
                    angle += 360;
                }
                int mod = angle % 90;
                int rotation = 0;
                if (angle >= 0 && angle <= 87.5) {
                    rotation = 0;
                } else if (angle > 87.5 && angle <= 177.5) {
                    rotation = 90;
                } else if (angle > 177.5 && angle <= 267.5) {
                    rotation = 180;
                } else if (angle > 267.5 && angle <= 357.5) {
                    rotation = 270;
                }

                if (mod >= 0 && mod < 2.5) {
                    mod = 0;
                } else if (mod >= 2.5 && mod < 7.5) {
                    mod = 5;
                } else if (mod >= 7.5 && mod < 12.5) {
                    mod = 10;
                } else if (mod >= 12.5 && mod < 17.5) {
                    mod = 15;
                } else if (mod >= 17.5 && mod < 22.5) {
                    mod = 20;
                } else if (mod >= 22.5 && mod < 27.5) {
                    mod = 25;
                } else if (mod >= 27.5 && mod < 32.5) {
                    mod = 30;
                } else if (mod >= 32.5 && mod < 37.5) {
                    mod = 35;
                } else if (mod >= 37.5 && mod < 42.5) {
                    mod = 40;
                } else if (mod >= 42.5 && mod < 47.5) {
                    mod = 45;
                } else if (mod >= 47.5 && mod < 52.5) {
                    mod = 50;
                } else if (mod >= 52.5 && mod < 57.5) {
                    mod = 55;
                } else if (mod >= 57.5 && mod < 62.5) {
                    mod = 60;
                } else if (mod >= 62.5 && mod < 67.5) {
                    mod = 65;
                } else if (mod >= 67.5 && mod < 72.5) {
                    mod = 70;
                } else if (mod >= 72.5 && mod < 77.5) {
                    mod = 75;
                } else if (mod >= 77.5 && mod < 82.5) {
                    mod = 80;
                } else if (mod >= 82.5 && mod < 87.5) {
                    mod = 85;
                } else if (mod >= 87.5 && mod < 90) {
                    mod = 0;
                }

                int imageArrow = getApplicationContext().getResources().getIdentifier("arrow_" + mod, "drawable", "org.syvivia.radartrap");
                Bitmap myImg = BitmapFactory.decodeResource(getResources(), imageArrow);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // createBitmap with the matrix produces the rotated copy; the decoded bitmap is
                // left unrotated.
                Bitmap rotated = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), matrix, true);
                arrow.setImageBitmap(rotated);

                int radarLimit = locationChange.getRadarSpeed();

                ImageView limitImage = findViewById(R.id.image_radar_info);

                // A negative limit means no limit to show. The limit image is hidden and the
                // circle turns blue, and if the red pulse was running it is ended and the normal
                // pulse posted.
                if (radarLimit < 0) {

                    limitImage.setImageResource(R.drawable.none);
                    limitImage.setVisibility(View.GONE);

                    if (mCircle != null) {
                        mCircle.setStrokeColor(Color.argb(80, Color.red(Color.BLUE), Color.green(Color.BLUE), Color.blue(Color.BLUE)));
                        if (red) {
                            valueAnimatorRed.end();
                            mHandler.removeCallbacks(animateCircleRed);
                            mHandler.post(animateCircle);
                            red = false;
                        }
                    }
                } else {
                    // Same limit_<speed> drawable lookup as the markers, falling back to
                    // limit_default when no such resource exists.
                    int image = getApplicationContext().getResources().getIdentifier("limit_" + radarLimit, "drawable", "org.syvivia.radartrap");

                    if (image == 0) {
                        limitImage.setImageResource(getApplicationContext().getResources().getIdentifier("limit_default", "drawable", "org.syvivia.radartrap"));
                    } else {
                        limitImage.setImageResource(image);
                    }

                    limitImage.setVisibility(View.VISIBLE);

                    // A known limit turns the circle red and switches to the faster red pulse only
                    // once; red stops a repost on every update.
                    if (mCircle != null) {
                        mCircle.setStrokeColor(Color.argb(80, Color.red(Color.RED), Color.green(Color.RED), Color.blue(Color.RED)));
                        if (!red) {
                            valueAnimator.end();
                            mHandler.removeCallbacks(animateCircle);
                            mHandler.post(animateCircleRed);
                            red = true;
                        }
                    }

                }
            }
        } else {
            findViewById(R.id.map_radar_info_layout).setVisibility(View.GONE);
        }
    }

    /**
     * radar_toast defaults to true. The choice is sent on every connection, so a change made in
     * settings reaches the service when onStart binds again.
     */
    private void passRadarToastOption() {
        boolean showToastPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("radar_toast", true);

        if (showToastPref) {
            mHandler.post(new Runnable() {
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
            mHandler.post(new Runnable() {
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Logs the down and up actions, then dispatches every event in the usual way.
        switch ( action ) {
            case MotionEvent.ACTION_DOWN:
                Log.e(TAG, "ACTION_DOWN");
                break;
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "ACTION_UP");
                break;
        }

        return super.dispatchTouchEvent( event );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys always change the music stream and show the system volume UI; other keys
        // get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Piecewise linear in zoom: below 10 it is 30, from 10 to 14 it rises from 30 to 45 (zoom 12
     * gives 37.5), from 14 to 15.5 it rises from 45 to 67.5 (zoom 15 gives 60), and above 15.5 it
     * stays at 67.5.
     */
    private float getMaximumTilt(float x) {
        if (x > 15.5) {
            return 67.5f;
        } else {
            if (x >= 14) {
                return (((x - 14) / 1.5f) * 22.5f) + 45;
            } else {
                if (x >= 10) {
                    return (((x - 10) / 4) * 15) + 30;
                } else {
                    return 30;
                }
            }
        }
    }
}
