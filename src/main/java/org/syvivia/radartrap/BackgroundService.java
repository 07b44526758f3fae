/*
 * Runs as a foreground service that loads radar positions from XML files on external storage,
 * watches location fixes and raises staged sound and toast alerts as the device nears the closest
 * radar. Bound clients use the LocationCollectorAPI stub, whose editing calls are posted to a
 * main-thread Handler, so list changes and alert state are handled on one thread. Each change to
 * the main or user radar list is followed by updateAllRadars, which rebuilds the combined list and
 * the quad tree that onLocationChange searches, and then usually by a WriteXML save and a listener
 * notification. Each fix is stored in latestLocationResult, which clients fetch after
 * handleLocationUpdated. A repeating check reports GPS loss once five seconds pass without a GPS
 * fix.
 */
package org.syvivia.radartrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.syvivia.radartrap.parsers.ASCParser;
import org.syvivia.radartrap.parsers.CSVParser;
import org.syvivia.radartrap.parsers.TXTParser;
import org.syvivia.radartrap.parsers.WriteXML;
import org.syvivia.radartrap.parsers.XMLParserHandler;
import org.syvivia.radartrap.utils.MyLocation;
import org.syvivia.radartrap.utils.QuadTree;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Background service that loads GPS and monitors GPS location
 * Also manages the persistent notification
 */
public class BackgroundService extends Service implements MyLocation.OnPositionChangeListener {

    private final static String TAG = "RadarTrapBackgroundService";

    /**
     * Shared location source. It is created and subscribed in onCreate and unsubscribed in
     * onDestroy, and the stub's getLastLocation and setSavedLocation read from it.
     */
    public static MyLocation myLocation;
    private int notificationId = 1;
    private boolean DEBUG;
    /**
     * Drives the repeated step beeps. A cancelled Timer cannot schedule again, so every path that
     * restarts the beeps assigns a new Timer first. cancel is called freely, including on a timer
     * that is already cancelled.
     */
    private Timer stepSoundTimer;
    private Handler handler;
    /**
     * Last result built by onLocationChange. It is null until the first fix is processed, and
     * getLatestLocationResult returns it to clients.
     */
    private LocationResult latestLocationResult;
    private final Object latestLocationResultLock = new Object();
    /**
     * Unit codes compared with the radar's units, which distanceToNearestRadar returns in slot 3.
     */
    private final int KPH = 0;
    private final int MPH = 1;
    private String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Folder on external storage that holds radars.xml and userRadars.xml. onCreate creates it if
     * it is absent.
     */
    private String appPath = sdcardPath + "/Radar Trap";
    /**
     * Name of the open-counter file in the app's private storage, opened with openFileInput and
     * openFileOutput rather than under appPath.
     */
    private String filename = "open_counter";
    private boolean doneUpdateCounter = false;
    /**
     * While true, the next sendRadar tells listeners the radar set changed. Every edit sets it,
     * and it clears after the first listener is told.
     */
    private boolean passRadars = true;
    /**
     * Radar found nearest on the latest fix, and below it the one found on the fix before. When
     * they differ, the older radar's stage resets to 0 so its alerts can play again later.
     */
    private Radar currentRadar;
    private Radar previousRadar;
    /**
     * True while GPS fixes arrive. It flips so gps_signal plays once when the signal returns and
     * gps_lost plays once when it is lost.
     */
    private boolean gpsSignal;
    /**
     * Music stream volume saved before onCreate raises the stream to its maximum; onDestroy
     * restores it.
     */
    private int systemStreamVolume;
    private AudioManager audio;
    /**
     * Silences alert sounds while true. mute() and calls set it; unmute(), an idle call state and
     * verifySoundCall with sound_call on clear it.
     */
    private boolean muteState = false;
    /**
     * Most recent fix from any provider. sendRadar and loadGPSFileOnService replay it so an edited
     * radar set takes effect without waiting for the next fix.
     */
    public Location lastLocation;
    private MediaPlayer mpFirst, mpStep, mpLast, mpGPSLost, mpGPSSignal;

    /**
     * Position captured by setSavedLocation for the next setNewRadar. setNewRadar reads it without
     * a null check, so setSavedLocation must run first.
     */
    public Location savedLocation;

    /**
     * Alert stage already announced for the current radar. -1 means none yet, 0 to 3 is the last
     * stage played, and -2 means the previous fix dropped the alert because the driver moved past
     * that stage's distance.
     */
    private int prevStep = -1;
    /**
     * Stage distances in metres: the fast set serves limits above 50 and radars with no limit, and
     * the slow set serves limits from 1 to 50. verifyDistanceSteps overwrites only the first three
     * entries, so the last one (100 or 50) stays fixed.
     */
    private int[] stepsFastSpeeds = {750, 500, 250, 100};
    private int[] stepsSlowSpeeds = {500, 300, 100, 50};

    /**
     * Cleared by noRadarToast and set by doRadarToast. Even when it is set, createRadarToast shows
     * nothing while any listener is bound.
     */
    public boolean doRadarToast = true;
    private Toast toast;

    /**
     * radarList comes from radars.xml or imported files, userRadarList from userRadars.xml and
     * radars added on the device, and allRadarList is the two joined in that order.
     */
    private static ArrayList<Radar> radarList, userRadarList, allRadarList;
    /**
     * Spatial index over allRadarList used for the nearest-radar search. updateAllRadars rebuilds
     * it after each list change.
     */
    private static QuadTree quadTree = null;

    TelephonyManager telephonyManager;

    /**
     * Only an intent whose action is this class's name receives the API stub. Any other bind gets
     * null and so no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (BackgroundService.class.getName().equals(intent.getAction())) {
            if (DEBUG) Log.d(TAG, "Bound by intent " + intent);
            return apiEndpoint;
        } else {
            return null;
        }
    }

    /**
     * Returning false asks the system not to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG) Log.d(TAG, "OnUnbind by intent " + intent);
        return false;
    }

    /**
     * Notifies listeners only while passRadars is set. Each listener gets radarsLoaded and then
     * finishLoading, and the flag clears after the first listener that does not throw. With no
     * listener bound the loop does not run and the flag stays set, so the next addListener
     * delivers the notice. It then replays the last fix so distances and alerts reflect the new
     * radar set.
     */
    protected void sendRadar() {
        if (DEBUG) Log.d(TAG, "inside sendRadar");
        if (passRadars) {
            synchronized (listeners) {
                for (LocationCollectorListener listener : listeners) {
                    try {
                        if (DEBUG) Log.d(TAG, "radarsLoaded");
                        listener.radarsLoaded();
                        if (DEBUG) Log.d(TAG, "finishLoading");
                        listener.finishLoading();
                        passRadars = false;
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to notify listener " + listener, e);
                    }
                }
            }
        }
        if (lastLocation != null) onLocationChange(lastLocation);
    }

    public BackgroundService() {
    }

    /**
     * Mutes alerts during calls. It is registered only while the sound_call preference is off (see
     * verifySoundCall).
     */
    PhoneStateListener phoneStateListener;

    /**
     * Paths relative to appPath.
     */
    private String gpsFilePath, userGPSFilePath;
    /**
     * Watchdog that runs every 2 s on the main Handler. When more than 5 s have passed since the
     * last GPS fix, it calls gpsLost on every listener. The lost sound and the gpsSignal reset sit
     * inside that loop, so they happen only while at least one listener is bound. Because
     * lastUpdate starts at 0, the first check 2 s after onCreate reports GPS lost unless a GPS fix
     * came first.
     */
    private Runnable checkForGPSUpdate = new Runnable() {
        public void run() {
            if ((System.currentTimeMillis() - lastUpdate) > 5000) { // more than 5 seconds
                // Inform listeners GPS is lost
                synchronized (listeners) {
                    for (LocationCollectorListener listener : listeners) {
                        try {
                            listener.gpsLost();
                            if (gpsSignal) {
                                if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState)) {
                                    // MediaPlayer.create returns null when it fails, so this loop
                                    // keeps creating until it gets a player.
                                    while (mpGPSLost == null)
                                        mpGPSLost = MediaPlayer.create(getApplicationContext(), R.raw.gps_lost);
                                    mpGPSLost.start();
                                }
                                gpsSignal = false;
                            }
                        } catch (RemoteException e) {
                        }
                    }
                }
            }
            // Check again in 2 seconds
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Time of the last GPS-provider fix. Network fixes leave it unchanged, so they do not hold off
     * the loss report.
     */
    private long lastUpdate = 0;

    public void onCreate() {
        // Sets up sound, the foreground notification, call muting, the GPS watchdog and location
        // updates, then reads both radar files. Each file is parsed in its own try block, so a
        // missing or broken radars.xml still lets userRadars.xml load. A failed read leaves that
        // list empty and its flag false.
        DEBUG = getResources().getBoolean(R.bool.debug_flag);
        if (DEBUG)
            Log.d(TAG, "Service creating");

        // One Toast is reused by createRadarToast, so a new alert replaces the one showing;
        // onDestroy cancels it.
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 128);
        toast.setDuration(Toast.LENGTH_LONG);

        stepSoundTimer = new Timer();

        radarList = new ArrayList<Radar>();
        userRadarList = new ArrayList<Radar>();
        allRadarList = new ArrayList<Radar>();
        quadTree = new QuadTree();

        gpsFilePath = "/radars.xml";
        userGPSFilePath = "/userRadars.xml";
        gpsSignal = false;
        // Runs before location updates start, so the first fix already uses the preferred stage
        // distances.
        verifyDistanceSteps();
        mpFirst = MediaPlayer.create(getApplicationContext(), R.raw.first);
        mpStep = MediaPlayer.create(getApplicationContext(), R.raw.step);
        mpLast = MediaPlayer.create(getApplicationContext(), R.raw.last);
        mpGPSLost = MediaPlayer.create(getApplicationContext(), R.raw.gps_lost);
        mpGPSSignal = MediaPlayer.create(getApplicationContext(), R.raw.gps_signal);
        // Only the first, step and last players are retried here. The two GPS players are retried
        // when they are first needed.
        while (mpFirst == null)
            mpFirst = MediaPlayer.create(getApplicationContext(), R.raw.first);
        while (mpStep == null)
            mpStep = MediaPlayer.create(getApplicationContext(), R.raw.step);
        while (mpLast == null)
            mpLast = MediaPlayer.create(getApplicationContext(), R.raw.last);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_CURRENT);
        // Alerts play through the loudspeaker; onDestroy switches it off again.
        audio.setSpeakerphoneOn(true);

        // With sound_max_volume on, the current music volume is saved and the stream is raised to
        // its maximum. onDestroy restores the saved volume under the same preference.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_max_volume", true)) {
            systemStreamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
        if (DEBUG) Log.d(TAG, "MAX VOLUME: " + Integer.toString(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

        Notification notification = doNotification();
        // Keeps the service in the foreground. Its notification carries the stop action handled in
        // onStartCommand.
        startForeground(R.string.service_running_content, notification);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        //when Idle i.e no call, set the mute state to false
                        muteState = false;
                        break;
                    // Off hook and ringing both stop any repeating beeps at once and block new
                    // sounds until the call state returns to idle.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        //when Off hook i.e in call, mute any notification sound
                        if (stepSoundTimer != null) {
                            stepSoundTimer.cancel();
                            stepSoundTimer.purge();
                        }
                        muteState = true;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        //when Ringing i.e Incoming call, mute any notification sound
                        if (stepSoundTimer != null) {
                            stepSoundTimer.cancel();
                            stepSoundTimer.purge();
                        }
                        muteState = true;
                        break;
                    default:
                        break;
                }
            }
        };

        // Registers or drops phoneStateListener according to the sound_call preference, so it must
        // follow the listener's creation above.
        verifySoundCall();

        // Main-looper handler. The watchdog and every posted stub call run on it, in the order
        // they were posted.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(checkForGPSUpdate, 2000);

        // Location updates start before the radar files load. Any fix handled before
        // updateAllRadars finds an empty quad tree and publishes only speed, heading and the GPS
        // flag.
        myLocation = new MyLocation(getApplicationContext());
        myLocation.registerNotification(this);
        myLocation.requestUpdates();

        // Creates the Radar Trap folder so that later saves and imports have a target.
        File file = new File(appPath);
        if (!file.exists())
            file.mkdirs();

        boolean user_radar_file_read = false;
        boolean file_read = false;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            XMLParserHandler xmlHandler = new XMLParserHandler();
            xr.setContentHandler(xmlHandler);

            // try-with-resources closes the stream even when parsing throws. The outer catch then
            // leaves radarList empty and file_read false.
            try (FileInputStream in = new FileInputStream(appPath + gpsFilePath)) {
                xr.parse(new InputSource(in));
            }

            ArrayList<Radar> parsedradars = xmlHandler.getRadars();
            for (Radar radar : parsedradars)
                radarList.add(radar);
            file_read = true;
        } catch (Exception e) {
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            XMLParserHandler xmlHandler = new XMLParserHandler();
            xr.setContentHandler(xmlHandler);

            try (FileInputStream in = new FileInputStream(appPath + userGPSFilePath)) {
                xr.parse(new InputSource(in));
            }

            ArrayList<Radar> parsedradars = xmlHandler.getRadars();
            for (Radar radar : parsedradars)
                userRadarList.add(radar);
            user_radar_file_read = true;
        } catch (Exception e) {
        }

        // Joins both lists and builds the quad tree once, after both reads.
        updateAllRadars();

        // Listeners hear of a location result only if a fix was already processed during loading.
        if (latestLocationResult != null) {
            synchronized (listeners) {
                for (LocationCollectorListener listener : listeners) {
                    try {
                        listener.handleLocationUpdated();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to notify listener " + listener, e);
                    }
                }
            }
        }
        synchronized (listeners) {
            for (LocationCollectorListener listener : listeners) {
                try {
                    listener.finishLoading();
                } catch (RemoteException e) {

                }
            }
        }
        // The success message shows if either file loaded; the failure message appears only when
        // both fail.
        if (!file_read && !user_radar_file_read)
            Toast.makeText(getApplicationContext(), R.string.file_unsucc_load, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), R.string.file_succ_load, Toast.LENGTH_LONG).show();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here with the stop extra. A null intent from a
        // restart skips the check, and the superclass result is returned in every case.
        if (DEBUG) Log.d(TAG, "Service onStartCommand");

        Log.e(TAG, "onStartCommand!!!");

        if (intent != null) {
            boolean stop = intent.getBooleanExtra("stop", false);
            if (stop) {
                stopSelf();
                Log.e(TAG, "STOPPPP!!!");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // Undoes onCreate: stops location updates and the watchdog, cancels the beeps and the
        // toast, stops call monitoring, releases every player, and turns off the speaker. If the
        // preference is on, it also restores the saved volume.
        if (DEBUG) Log.d(TAG, "Service destroying");
        myLocation.unregisterNotification(this);
        myLocation.cancelUpdates();
        handler.removeCallbacksAndMessages(null);
        stepSoundTimer.cancel();
        stepSoundTimer.purge();
        stepSoundTimer = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        toast.cancel();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        for (MediaPlayer mediaPlayer : new MediaPlayer[]{mpFirst, mpStep, mpLast, mpGPSLost, mpGPSSignal})
            if (mediaPlayer != null)
                mediaPlayer.release();
        audio.setSpeakerphoneOn(false);
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_max_volume", true)) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, systemStreamVolume, 0);
        }
    }

    /**
     * Counts app openings and asks listeners to show the rate, buy pro and thanks prompts.
     * The counter file stores: rate reminded, open count, buy pro reminded, thanks shown.
     */
    private void updateOpenCounter() {
        if (DEBUG)
            Log.d(TAG, "updateOpenCounter");
        // Defaults used when the file is missing or unreadable. A parse failure keeps any fields
        // that parsed before it.
        int neverReminded = 0;
        int neverRatedOrReportedOpenCount = 0;
        int neverBoughtReminded = 0;
        int neverThankedReminded = 0;

        try (FileInputStream fis = openFileInput(filename)) {
            byte[] data = new byte[fis.available()];
            while (fis.read(data) > 0) ;
            String content = new String(data);

            String[] array_stats = content.split(",");

            neverReminded = Integer.parseInt(array_stats[0]);
            neverRatedOrReportedOpenCount = Integer.parseInt(array_stats[1]);
            // A file written with only two fields leaves the pro fields at 0.
            if(array_stats.length > 2)
                neverBoughtReminded = Integer.parseInt(array_stats[2]);

            if(array_stats.length > 3)
                neverThankedReminded = Integer.parseInt(array_stats[3]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // ai stays null when the pro package is not installed, because getApplicationInfo throws
        // in that case.
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo("org.syvivia.radartrappro", 0);
        } catch (Exception e) {

        }

        // Counts this opening. Example: a file holding 0,10,0,0 gives a count of 11, so with a
        // network the rate prompt fires and the file is rewritten as 1,11,0,0.
        neverRatedOrReportedOpenCount++;

        // Rate prompt is shown once, after more than 10 openings and only with an active network.
        // Otherwise it is checked again on a later opening.
        if (neverReminded == 0) {
            if (DEBUG)
                Log.d(TAG, "never shown rate app");
            if (neverRatedOrReportedOpenCount > 10 && checkIfHasWebAccess()) {
                synchronized (listeners) {
                    for (LocationCollectorListener listener : listeners) {
                        try {
                            listener.pleaseRate();
                        } catch (RemoteException e) {

                        }
                    }
                    neverReminded = 1;
                }
            }
        }
        // Buy-pro prompt is shown once after more than 20 openings while the pro package is
        // absent. When the package is installed, the flag is set without prompting.
        if (neverBoughtReminded == 0) {
            if (DEBUG)
                Log.d(TAG, "never shown buy pro");
            if (ai == null && neverRatedOrReportedOpenCount > 20 && checkIfHasWebAccess()) {
                synchronized (listeners) {
                    for (LocationCollectorListener listener : listeners) {
                        try {
                            listener.pleaseBuyPro();
                        } catch (RemoteException e) {

                        }
                    }
                }
                neverBoughtReminded = 1;
            } else if (ai != null){
                neverBoughtReminded = 1;
            }
        }
        // Thanks prompt is shown once when the pro package is installed.
        if (neverThankedReminded == 0) {
            if (DEBUG)
                Log.d(TAG, "never thanks buy pro");
            if (ai != null) {
                synchronized (listeners) {
                    for (LocationCollectorListener listener : listeners) {
                        try {
                            listener.thanksBuyPro();
                        } catch (RemoteException e) {

                        }
                    }
                }
                neverThankedReminded = 1;
            }
        }

        // Written in the order it is read: rate flag, open count, buy-pro flag, thanks flag.
        String output = "";

        output += Integer.toString(neverReminded);
        output += ",";
        output += Integer.toString(neverRatedOrReportedOpenCount);
        output += ",";
        output += Integer.toString(neverBoughtReminded);
        output += ",";
        output += Integer.toString(neverThankedReminded);
        try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
            fos.write(output.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkIfHasWebAccess() {
        // Any active network counts, whether or not it reports being connected. With no active
        // network the result is false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null)
            return true;
        else
            return false;
    }

    private void verifyDistanceSteps() {
        // Each preference holds three comma-separated distances in metres, read into the first
        // three stage slots. A value with fewer than three parts or a non-number throws, and
        // nothing here catches it. Example: 800,400,200 gives fast stages of 800, 400, 200 and
        // 100.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String stepsFast = prefs.getString("distance_radar_high_dialog_preference", "750,500,250");
        String[] arrayStepsFast = stepsFast.split(",");
        stepsFastSpeeds[0] = Integer.parseInt(arrayStepsFast[0]);
        stepsFastSpeeds[1] = Integer.parseInt(arrayStepsFast[1]);
        stepsFastSpeeds[2] = Integer.parseInt(arrayStepsFast[2]);
        String stepsSlow = prefs.getString("distance_radar_low_dialog_preference", "500,300,100");
        String[] arrayStepsSlow = stepsSlow.split(",");
        stepsSlowSpeeds[0] = Integer.parseInt(arrayStepsSlow[0]);
        stepsSlowSpeeds[1] = Integer.parseInt(arrayStepsSlow[1]);
        stepsSlowSpeeds[2] = Integer.parseInt(arrayStepsSlow[2]);
    }

    private void verifySoundCall() {
        // With sound_call off, call state is watched so calls mute alerts. With it on, the watch
        // stops and any call mute is lifted, so alerts keep sounding during calls.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_call", true)) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            muteState = false;
        }
    }

    /**
     * A directory is parsed file by file with the parser for format. Anything else is read as one
     * XML file and format is ignored. An unknown format on a directory adds nothing. clear only
     * empties radarList; user radars are kept. An XML file that fails to open or parse changes
     * neither the list nor radars.xml.
     */
    private void loadGPSFileOnService(String file, boolean clear, String format, int radarUnit) {
        Log.d(TAG, "file: " + file);

        File fileOrigin = new File(file);
        boolean file_read = true;

        if (fileOrigin.isDirectory()) {
            if (clear)
                radarList.clear();
            // listFiles returns null when the folder cannot be listed. Nothing is added then, but
            // file_read stays true and the steps below still run.
            File[] files = fileOrigin.listFiles();

            if (files != null) {
                if (format.equals("csv")) {
                    CSVParser csvfile = new CSVParser();
                    for (int i = 0; i < files.length; i++) {
                        ArrayList<Radar> radars_aux = csvfile.run(files[i].getAbsolutePath(), radarUnit);
                        for (Radar radar : radars_aux)
                            radarList.add(radar);
                    }
                } else if (format.equals("txt")) {
                    TXTParser txtfile = new TXTParser();
                    for (int i = 0; i < files.length; i++) {
                        ArrayList<Radar> radars_aux = txtfile.run(files[i].getAbsolutePath(), radarUnit);
                        for (Radar radar : radars_aux)
                            radarList.add(radar);
                    }
                } else if (format.equals("asc")) {
                    ASCParser ascfile = new ASCParser();
                    for (int i = 0; i < files.length; i++) {
                        ArrayList<Radar> radars_aux = ascfile.run(files[i].getAbsolutePath(), radarUnit);
                        for (Radar radar : radars_aux)
                            radarList.add(radar);
                    }
                }
            }
        } else {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                XMLParserHandler xmlHandler = new XMLParserHandler();
                xr.setContentHandler(xmlHandler);

                try (FileInputStream in = new FileInputStream(file)) {
                    xr.parse(new InputSource(in));
                }

                ArrayList<Radar> parsedradars = xmlHandler.getRadars();
                // Clearing only after a successful parse keeps the old list when the file is bad.
                if (clear)
                    radarList.clear();
                for (Radar radar : parsedradars)
                    radarList.add(radar);
            } catch (Exception e) {
                file_read = false;
            }
        }

        // Rebuilds the search index so new radars are found. It also runs after a failed load,
        // leaving the index unchanged in content.
        updateAllRadars();
        WriteXML fileCreation = new WriteXML();
        // Saves the merged main list with mode 0, so the next start can reload it from radars.xml.
        if (file_read)
            fileCreation.run(radarList, 0);

        synchronized (listeners) {
            for (LocationCollectorListener listener : listeners) {
                try {
                    listener.radarsLoaded();
                    listener.finishLoading();
                } catch (RemoteException e) {
                }
            }
        }

        synchronized (listeners) {
            for (LocationCollectorListener listener : listeners) {
                try {
                    listener.handleLocationUpdated();
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to notify listener " + listener, e);
                }
            }
        }
        // The message reflects file_read, which only the XML branch can set to false.
        final int message = file_read ? R.string.file_succ_load : R.string.file_unsucc_load;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        // Run to update new added radars
        if (lastLocation != null) onLocationChange(lastLocation);
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // From Android O a notification channel is required. It is created once under a fixed id
        // with low importance and reused on later calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "ServiceChannel";

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "Service", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Service background notification");
                notificationManager.createNotificationChannel(channel);
            }

            return new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            return new NotificationCompat.Builder(getApplicationContext());
        }
    }

    private Notification doNotification() {
        // Tapping the notification opens Main, and the stop action sends this service an intent
        // with the stop extra. From Android S on, a pending intent must state its mutability, so
        // both use FLAG_IMMUTABLE there and FLAG_ONE_SHOT on older versions.
        Intent intent = new Intent(getApplicationContext(), Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pintent =
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                        PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent stopPendingIntent =
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                        PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), BackgroundService.class)
                                .setPackage(getPackageName()).putExtra("stop", true), PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), BackgroundService.class)
                        .setPackage(getPackageName()).putExtra("stop", true), PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = createNotificationBuilder();

        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getString(R.string.radar_trap));
        builder.setContentText(getString(R.string.service_running_content));
        builder.setTicker(getString(R.string.service_running_ticker));
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setOngoing(true);
        builder.setContentIntent(pintent);
        builder.addAction(android.R.drawable.ic_lock_power_off, getString(R.string.stop_service), stopPendingIntent);
        builder.setColor(getColor(R.color.primary));
        return builder.build();
    }

    /**
     * Rebuild the combined radar list and the quad tree used for nearest radar lookups
     */
    private void updateAllRadars() {
        if (DEBUG) Log.d(TAG, "updateAllRadars");
        allRadarList.clear();
        // A shallow copy of radarList followed by userRadarList. Combined-index edits in the stub
        // rely on this order: indexes at or past radarList.size() map into userRadarList.
        allRadarList = (ArrayList<Radar>) radarList.clone();
        for (Radar radar : userRadarList)
            allRadarList.add(radar);
        // The tree is refilled from scratch. Alert stages live on the Radar objects, not in the
        // tree.
        quadTree.clear();
        for (Radar radar : allRadarList)
            quadTree.insert(radar);
    }

    /**
     * On location change
     *
     */

    @Override
    public void onLocationChange(Location currentLocation) {
        // Builds a LocationResult for each fix, with speed in km/h, heading and the GPS flag. When
        // radars exist it adds the distance, relative bearing and limit of the nearest one,
        // advances that radar's staged alert, and then notifies every listener. Speed converts
        // from m/s by 3.6: 25 m/s becomes 90 km/h.
        if (DEBUG) Log.d(TAG, "onLocationChange...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lastLocation = currentLocation;
        LocationResult result = new LocationResult();
        result.setSpeed((int) (currentLocation.getSpeed() * 3.6));
        int heading = (int) currentLocation.getBearing();
        result.setHeading(heading);
        // -1 means no radar, and it stays that way when the quad tree is empty.
        result.setRadarDistance(-1);
        // Only GPS-provider fixes refresh lastUpdate and can play the signal-regained sound; other
        // providers set isGPS to 0.
        if (currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            result.setIsGPS(1);
            lastUpdate = System.currentTimeMillis();
            if (!gpsSignal) {
                if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState)) {
                    while (mpGPSSignal == null)
                        mpGPSSignal = MediaPlayer.create(getApplicationContext(), R.raw.gps_signal);
                    mpGPSSignal.start();
                }
                gpsSignal = true;
            }
        } else {
            result.setIsGPS(0);
        }
        // With no radars loaded, only speed, heading and the GPS flag are published.
        if (quadTree.isEmpty()) {
            latestLocationResult = result;
            // Let listeners know that the LocationResult has been updated
            synchronized (listeners) {
                for (LocationCollectorListener listener : listeners) {
                    try {
                        listener.handleLocationUpdated();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to notify listener " + listener, e);
                    }
                }
            }
            return;
        }


        // distInt holds distance in metres, speed limit, stage and units. The call also sets
        // currentRadar and advances that radar's stored stage.
        int[] distInt = distanceToNearestRadar(currentLocation);

        // Set the distance to this radar..
        result.setRadarDistance(distInt[0]);
        // Set the direction to this radar
        result.setRadarHeading((int) currentLocation.bearingTo(currentRadar.getLocation()) - heading);
        // Set the speed limit of this radar
        result.setRadarSpeed(distInt[1]);

        // overSpeed marks driving above 90% of the limit. For mph radars, km/h is converted by
        // 0.62 and truncated: 90 km/h gives 55 mph, which is over 45 for a 50 mph limit. For km/h
        // radars, 91 km/h is over 90 for a limit of 100.
        int overSpeed = 0;
        int currentSpeed = (int) (currentLocation.getSpeed() * 3.6);

        if (distInt[3] == MPH) {
            if ((int) (currentSpeed * 0.62) > (distInt[1] * 0.9))
                overSpeed = 1;
        } else if (distInt[3] == KPH) {
            if ((currentSpeed >(distInt[1] * 0.9)))
                overSpeed = 1;
        }

        // Stage logic runs only when the radar has a stage and the previous fix did not drop the
        // alert. A prevStep of -2 sends this fix to the final else, which resets prevStep to -1.
        if (distInt[2] != -1 && prevStep != -2) {
            // Limits from 1 to 50 use the slow distances, the same choice distanceToNearestRadar
            // makes.
            int[] tempStepRadar = stepsFastSpeeds;
            if (distInt[1] <= 50 && distInt[1] > 0)
                tempStepRadar = stepsSlowSpeeds;
            // A stage one past the last announced one is new. Stage 0 plays first and may start 1
            // s beeps, stages 1 and 2 beep once or repeat every 700 or 200 ms, and stage 3 stops
            // the beeps and plays last. A radar advances only one stage per fix, so starting 50 m
            // away still walks through all four stages over four fixes.
            if (distInt[2] == prevStep + 1) {
                if (distInt[2] == 0) {
                    result.setRadarSpeed(distInt[1]);
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState) {
                        while (mpFirst == null)
                            mpFirst = MediaPlayer.create(getApplicationContext(), R.raw.first);
                        mpFirst.start();
                        stepSoundTimer.cancel();
                        stepSoundTimer.purge();
                        // With notification_pref 2 the step sound repeats. If sound_more_speed is
                        // on it repeats only when over the limit; if it is off it always repeats.
                        // The preference is a number string, defaulting to 1.
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && overSpeed != 0 && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 1000, 1000);
                        }
                        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 1000, 1000);
                        }
                    }
                    createRadarToast(result, distInt[3]);
                    prevStep = distInt[2];
                } else if (distInt[2] == 1) {
                    result.setRadarSpeed(distInt[1]);
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState) {
                        // With notification_pref 1, a single step sound plays on entering the
                        // stage, under the same speed rule.
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && overSpeed != 0 && Integer.parseInt(prefs.getString("notification_pref", "1")) == 1) {
                            playMPStep();
                        }
                        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && Integer.parseInt(prefs.getString("notification_pref", "1")) == 1) {
                            playMPStep();
                        }
                        // The old timer is cancelled before a new one may replace it, so the
                        // faster rate takes over from the slower one instead of adding to it.
                        stepSoundTimer.cancel();
                        stepSoundTimer.purge();
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && overSpeed != 0 && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 0, 700);
                        }
                        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 0, 700);
                        }
                    }
                    createRadarToast(result, distInt[3]);
                    prevStep = distInt[2];
                } else if (distInt[2] == 2) {
                    result.setRadarSpeed(distInt[1]);
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState) {
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && overSpeed != 0 && Integer.parseInt(prefs.getString("notification_pref", "1")) == 1) {
                            playMPStep();
                        }
                        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && Integer.parseInt(prefs.getString("notification_pref", "1")) == 1) {
                            playMPStep();
                        }
                        stepSoundTimer.cancel();
                        stepSoundTimer.purge();
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && overSpeed != 0 && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 0, 200);
                        }
                        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound_more_speed", true) && Integer.parseInt(prefs.getString("notification_pref", "1")) == 2) {
                            stepSoundTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    playMPStep();
                                }
                            };
                            stepSoundTimer.scheduleAtFixedRate(task, 0, 200);
                        }
                    }
                    createRadarToast(result, distInt[3]);
                    prevStep = distInt[2];
                } else if (distInt[2] == 3) {
                    result.setRadarSpeed(distInt[1]);
                    // Stage 3 ends the repeating beeps before the last sound, even when sound is
                    // off.
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", true) && !muteState) {
                        while (mpLast == null)
                            mpLast = MediaPlayer.create(getApplicationContext(), R.raw.last);
                        mpLast.start();
                    }
                    createRadarToast(result, distInt[3]);
                    prevStep = distInt[2];
                }
            } else if (distInt[2] == prevStep) {
                if (distInt[2] == 0 && distInt[0] > tempStepRadar[distInt[2]]) {
                    result.setRadarSpeed(-1);
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    // Stage 0 also resets the radar's stored stage, so approaching again replays
                    // the first alert.
                    currentRadar.setStep(0);
                    prevStep = -2;
                } else if (distInt[2] == 1 && distInt[0] > tempStepRadar[distInt[2]]) {
                    result.setRadarSpeed(-1);
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    prevStep = -2;
                } else if (distInt[2] == 2 && distInt[0] > tempStepRadar[distInt[2]]) {
                    result.setRadarSpeed(-1);
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    prevStep = -2;
                } else if (distInt[2] == 3 && distInt[0] > tempStepRadar[distInt[2]]) {
                    result.setRadarSpeed(-1);
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    prevStep = -2;
                }
            } else {
                result.setRadarSpeed(-1);
                prevStep = -1;
            }
        } else {
            result.setRadarSpeed(-1);
            prevStep = -1;
        }

        // Published here and at the empty-tree return. Listeners fetch it through
        // getLatestLocationResult.
        latestLocationResult = result;

        synchronized (listeners) {
            for (LocationCollectorListener listener : listeners) {
                try {
                    listener.handleLocationUpdated();
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to notify listener " + listener, e);
                }
            }
        }
    }

    private void playMPStep() {
        // Called on the main thread and, from scheduled beeps, on the Timer's own thread. It
        // recreates the player if it is missing.
        while (mpStep == null)
            mpStep = MediaPlayer.create(getApplicationContext(), R.raw.step);
        mpStep.start();
    }

    /**
     * Calculate the distance in metres to the nearest radar
     *
     * @return int[] The distance to nearest radar in [0], the
     * speed limit of that radar in [1], and the step of the radar in [2] and the unit in [3]
     */

    public int[] distanceToNearestRadar(Location fromLocation) {
        // Requires a non-empty quad tree, which onLocationChange checks first. The stage is the
        // radar's stored stage when the distance is within that stage's threshold, and the stored
        // stage then advances by one; otherwise the stage is the stored stage minus one. Example
        // with fast stages 750, 500, 250, 100: stored 0 at 700 m returns 0 and stores 1, and a
        // next fix at 600 m returns 0 again because 500 < 600.
        if (DEBUG) Log.d(TAG, "inside distanceToNearestRadar...");
        currentRadar = quadTree.nearestRadar(fromLocation);
        double distanceToRadar = currentRadar.getLocation().distanceTo(fromLocation);
        int currentSpeed = currentRadar.getSpeed();
        int currentUnit = currentRadar.getUnits();

        int step;
        int[] tempStepRadar = stepsFastSpeeds;
        if (currentSpeed <= 50 && currentSpeed > 0)
            tempStepRadar = stepsSlowSpeeds;

        // The bound check comes first, so once all four stages have passed (stored 4) the array is
        // not indexed and the returned stage stays 3.
        if (currentRadar.getStep() <= 3 && tempStepRadar[currentRadar.getStep()] >= distanceToRadar) {
            step = currentRadar.getStep();
            currentRadar.setStep(step + 1);
        } else
            step = currentRadar.getStep() - 1;

        // Switching to another nearest radar resets the old radar's stage and prevStep, so each
        // radar alerts afresh.
        if (previousRadar != null) {
            if (!previousRadar.equals(currentRadar)) {
                previousRadar.setStep(0);
                prevStep = -1;
            }
        }
        previousRadar = currentRadar;

        // The distance is truncated to whole metres.
        return new int[]{(int) distanceToRadar, currentSpeed, step, currentUnit};
    }

    /**
     * Show the radar alert as a floating toast when no listener is bound
     */
    private void createRadarToast(LocationResult result, int currentRadarUnit) {
        if (!doRadarToast)
            return;
        synchronized (listeners) {
            if (listeners.size() > 0)
                return;
        }
        // Fallback values used only when result is null.
        int distance = 250;
        int speed = 50;
        int heading = 5;
        String units = " m";

        if (result != null) {
            distance = result.getRadarDistance();
            speed = result.getRadarSpeed();
            heading = result.getRadarHeading();
        }

        // The distance follows the radar's unit: metres, or feet (x 3.28, truncated) for mph.
        if (currentRadarUnit == MPH) {
            // Example: 250 m becomes 820 ft.
            distance = (int) (distance * 3.28);
            units = " ft";
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.radar_toast, null);

        TextView distanceText = layout.findViewById(R.id.radarDistance);
        distanceText.setText(distance + units);

        ImageView limitSign = layout.findViewById(R.id.radarSpeed);
        final String limitName = "limit_" + speed;
        // The limit sign is looked up by name, such as limit_80 for a limit of 80. An unknown
        // limit falls back to limit_default.
        int id = getApplicationContext().getResources().getIdentifier(limitName, "drawable", "org.syvivia.radartrap");
        if (id == 0)
            id = getApplicationContext().getResources().getIdentifier("limit_default", "drawable", "org.syvivia.radartrap");
        limitSign.setImageResource(id);

        ImageView headingArrow = layout.findViewById(R.id.radarHeading);

        int rotation = 0;

        // The relative bearing can be negative, and adding 360 brings it to zero or above.
        // Example: -100 becomes 260, which falls in the 180 quadrant with a remainder of 80, so
        // arrow_80 is drawn turned 180 degrees.
        while (heading < 0)
            heading += 360;

        int rest = heading % 90;

        // Quadrant boundaries sit 2.5 degrees before each multiple of 90 to match the remainder
        // rounding below, so 88 becomes quadrant 90 with remainder 0. Headings 358 and 359 match
        // no branch and keep rotation 0, and their remainder rounds to 0, so they point straight
        // ahead.
        if (heading >= 0 && heading <= 87.5)
            rotation = 0;
        else if (heading > 87.5 && heading <= 177.5)
            rotation = 90;
        else if (heading > 177.5 && heading <= 267.5)
            rotation = 180;
        else if (heading > 267.5 && heading <= 357.5)
            rotation = 270;

        // Rounds the remainder to the nearest multiple of 5 to pick one of the arrow drawables.
        // Example: 133 gives rotation 90 and remainder 43, which rounds to 45, so arrow_45 is
        // drawn turned 90 degrees.
        if (rest >= 0 && rest < 2.5)
            rest = 0;
        else if (rest >= 2.5 && rest < 7.5)
            rest = 5;
        else if (rest >= 7.5 && rest < 12.5)
            rest = 10;
        else if (rest >= 12.5 && rest < 17.5)
            rest = 15;
        else if (rest >= 17.5 && rest < 22.5)
            rest = 20;
        else if (rest >= 22.5 && rest < 27.5)
            rest = 25;
        else if (rest >= 27.5 && rest < 32.5)
            rest = 30;
        else if (rest >= 32.5 && rest < 37.5)
            rest = 35;
        else if (rest >= 37.5 && rest < 42.5)
            rest = 40;
        else if (rest >= 42.5 && rest < 47.5)
            rest = 45;
        else if (rest >= 47.5 && rest < 52.5)
            rest = 50;
        else if (rest >= 52.5 && rest < 57.5)
            rest = 55;
        else if (rest >= 57.5 && rest < 62.5)
            rest = 60;
        else if (rest >= 62.5 && rest < 67.5)
            rest = 65;
        else if (rest >= 67.5 && rest < 72.5)
            rest = 70;
        else if (rest >= 72.5 && rest < 77.5)
            rest = 75;
        else if (rest >= 77.5 && rest < 82.5)
            rest = 80;
        else if (rest >= 82.5 && rest < 87.5)
            rest = 85;
        else if (rest >= 87.5 && rest < 90)
            rest = 0;

        final String arrowName = "arrow_" + rest;

        int arrowId = getApplicationContext().getResources().getIdentifier(arrowName, "drawable", "org.syvivia.radartrap");

        // The fine angle comes from the chosen drawable, and the quadrant from rotating its bitmap
        // with the matrix.
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), arrowId);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedArrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
        headingArrow.setImageBitmap(rotatedArrow);

        // Reusing the single toast replaces any alert still showing.
        toast.setView(layout);
        toast.show();
    }

    /**
     * Registered client callbacks. Access is guarded by this list's monitor, because binder
     * threads add and remove entries while the main thread iterates.
     */
    private final List<LocationCollectorListener> listeners = new ArrayList<LocationCollectorListener>();

    /**
     * AIDL endpoint returned by onBind. Calls that change lists, settings or alert state post to
     * handler and return at once, so changes apply in order on the main thread. The getters answer
     * directly on the calling thread.
     */
    private LocationCollectorAPI.Stub apiEndpoint = new LocationCollectorAPI.Stub() {

        @Override
        public LocationResult getLatestLocationResult() throws RemoteException {
            synchronized (latestLocationResultLock) {
                // Null until the first fix is processed.
                return latestLocationResult;
            }
        }

        @Override
        public void checkDistanceSteps() throws RemoteException {
            // Re-reads the stage distances after the preferences change.
            handler.post(new Runnable() {
                public void run() {
                    verifyDistanceSteps();
                }
            });
        }


        @Override
        public void checkSoundCall() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    verifySoundCall();
                }
            });
        }

        @Override
        public void mute() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    // Stops repeating beeps and blocks new sounds until unmute or an idle call
                    // state.
                    stepSoundTimer.cancel();
                    stepSoundTimer.purge();
                    muteState = true;
                }
            });
        }

        @Override
        public void unmute() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    muteState = false;
                }
            });
        }

        @Override
        public void setSavedLocation() throws RemoteException {
            // Captures the current position for the next setNewRadar call.
            savedLocation = myLocation.getLastLocation();
        }

        @Override
        public void setNewRadar(final int radarSpeed, final String radarUnits) throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    // Adds a user radar of type hidden at the saved position, rebuilds the index
                    // and saves the user list with mode 1. It then sets passRadars so sendRadar
                    // notifies listeners and replays the last fix.
                    userRadarList.add(new Radar(savedLocation.getLatitude(), savedLocation.getLongitude(), "hidden", radarSpeed, radarUnits));
                    updateAllRadars();
                    WriteXML fileCreation = new WriteXML();
                    fileCreation.run(userRadarList, 1);
                    passRadars = true;
                    sendRadar();
                    Toast.makeText(getApplicationContext(), R.string.radar_succ_added, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void setNewRadarWithPos(final int radarSpeed, final double lat, final double lon, final String radarUnits) throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    // Same as setNewRadar but with an explicit position, so no saved location is
                    // needed.
                    userRadarList.add(new Radar(lat, lon, "hidden", radarSpeed, radarUnits));
                    updateAllRadars();
                    WriteXML fileCreation = new WriteXML();
                    fileCreation.run(userRadarList, 1);
                    passRadars = true;
                    sendRadar();
                    Toast.makeText(getApplicationContext(), R.string.radar_succ_added, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void updateRadar(final int index, final int type, final Radar radar) throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    if (DEBUG) Log.d(TAG, "updateRadar " + index + " new speed: " + radar.getSpeed());
                    // A fresh Radar holding only position, type, speed and units replaces the old
                    // entry, so the caller's object is not stored.
                    Radar radarTemp = new Radar();
                    radarTemp.setLat(radar.getLat());
                    radarTemp.setLon(radar.getLon());
                    radarTemp.setType(radar.getType());
                    radarTemp.setSpeed(radar.getSpeed());
                    radarTemp.setUnits(radar.getUnits());
                    WriteXML fileCreation = new WriteXML();
                    if (DEBUG) Log.d(TAG, "all set");
                    // type 0 indexes userRadarList and type 1 indexes radarList. Any other value
                    // indexes the combined list, where indexes from radarList.size() on belong to
                    // user radars. Example: with 10 main radars, index 12 edits userRadarList
                    // entry 2.
                    if (type == 0) {
                        userRadarList.set(index, radarTemp);
                        if (userRadarList.size() == 0)
                            fileCreation.erase();
                        else
                            fileCreation.run(userRadarList, 1);
                    } else if (type == 1) {
                        radarList.set(index, radarTemp);
                        if (radarList.size() == 0)
                            fileCreation.erase();
                        else
                            fileCreation.run(radarList, 0);
                    } else {
                        if (DEBUG) Log.d(TAG, "all");
                        if (index >= radarList.size()) {
                            if (DEBUG) Log.d(TAG, "from user added");
                            userRadarList.set(index - radarList.size(), radarTemp);
                            if (DEBUG)
                                Log.d(TAG, "new: " + userRadarList.get(index - radarList.size()).getSpeed());
                            if (userRadarList.size() == 0)
                                fileCreation.erase();
                            else
                                fileCreation.run(userRadarList, 1);
                        } else {
                            if (DEBUG) Log.d(TAG, "from GPS");
                            radarList.set(index, radarTemp);
                            if (radarList.size() == 0)
                                fileCreation.erase();
                            else
                                fileCreation.run(radarList, 0);
                        }
                    }
                    if (DEBUG) Log.d(TAG, "ifs also");
                    // Rebuilds the index after the list and file change so the search sees the
                    // edit.
                    updateAllRadars();
                    if (DEBUG) Log.d(TAG, "updated");
                    passRadars = true;
                    sendRadar();
                    if (DEBUG) Log.d(TAG, "sended");
                    Toast.makeText(getApplicationContext(), R.string.radar_succ_edited, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void deleteRadar(final int index, final int type) throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    WriteXML fileCreation = new WriteXML();
                    // Uses the same index rules as updateRadar. An emptied user list calls erase
                    // instead of writing, while the main list is always written, even when empty.
                    if (type == 0) {
                        userRadarList.remove(index);
                        if (userRadarList.size() == 0)
                            fileCreation.erase();
                        else
                            fileCreation.run(userRadarList, 1);
                    } else if (type == 1) {
                        radarList.remove(index);
                        fileCreation.run(radarList, 0);
                    } else {
                        if (index >= radarList.size()) {
                            userRadarList.remove(index - radarList.size());
                            if (userRadarList.size() == 0)
                                fileCreation.erase();
                            else
                                fileCreation.run(userRadarList, 1);
                        } else {
                            radarList.remove(index);
                            fileCreation.run(radarList, 0);
                        }
                    }
                    updateAllRadars();
                    passRadars = true;
                    sendRadar();
                    Toast.makeText(getApplicationContext(), R.string.radar_succ_del, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public Location getLastLocation() {
            return myLocation.getLastLocation();
        }

        @Override
        public RadarList getRadarList() {
            // Wraps the live list in a RadarList for transfer to the client.
            RadarList tempList = new RadarList();
            tempList.setList(radarList);
            return tempList;
        }

        @Override
        public RadarList getUserRadarList() {
            RadarList tempList = new RadarList();
            tempList.setList(userRadarList);
            return tempList;
        }

        @Override
        public RadarList getAllRadarList() {
            RadarList tempList = new RadarList();
            tempList.setList(allRadarList);
            return tempList;
        }

        @Override
        public void loadGPSFile(final String file, final boolean clear, final String format, final int radarUnit) {
            // The import runs on the main thread; loadGPSFileOnService documents the clear and
            // format rules.
            handler.post(new Runnable() {
                public void run() {
                    loadGPSFileOnService(file, clear, format, radarUnit);
                }
            });
        }

        @Override
        public void addListener(LocationCollectorListener listener) throws RemoteException {
            synchronized (listeners) {
                listeners.add(listener);
                // Like the edits, sendRadar runs on the main thread, where the fixes arrive.
                handler.post(new Runnable() {
                    public void run() {
                        sendRadar();
                    }
                });
                // doneUpdateCounter limits the open counter to the first listener added during
                // this service's life. updateOpenCounter locks listeners again; Java monitors are
                // reentrant, so this does not block.
                if (!doneUpdateCounter) {
                    doneUpdateCounter = true;
                    updateOpenCounter();
                }
            }
        }

        @Override
        public void removeListener(LocationCollectorListener listener) throws RemoteException {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    // Matches on the underlying binder, because each call may bring a new proxy
                    // object for the same client callback. Only the first match is removed.
                    if (listeners.get(i).asBinder() == listener.asBinder()) {
                        listeners.remove(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void doRadarToast() throws RemoteException {
            doRadarToast = true;
        }

        @Override
        public void noRadarToast() throws RemoteException {
            doRadarToast = false;
        }
    };

}
