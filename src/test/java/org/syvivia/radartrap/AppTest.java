/*
 * Base class for the app's Robolectric tests: each starts from reset static state, builds the host
 * with startService and screens with openMain, then drives them with the preference, dialog and
 * looper helpers here. startService must run before playing(), which reads the media players of
 * the service it stores. GlobalVars is reset before every test because static fields outlive a
 * single test in the same sandbox, and a leftover list or flag would change what the next test's
 * service and screens see.
 */
package org.syvivia.radartrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/**
 * The host as the start sets it up, and what the tests do on the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ServiceController<BackgroundService> service;

    @Before
    public void resetProcess() {
        app = RuntimeEnvironment.getApplication();
        // A new process starts with these values.
        GlobalVars.setFirstTime(true);
        GlobalVars.setDestroyService(false);
        GlobalVars.soundMute = false;
        GlobalVars.currentLocation = null;
        GlobalVars.currentLocationResult = null;
        GlobalVars.setRadarList(null);
        GlobalVars.setUserRadarList(null);
        GlobalVars.setAllRadarList(null);
        GlobalVars.gpsFile = null;
        GlobalVars.gpsFolder = null;
        GlobalVars.fileType = "";
        GlobalVars.hasData = false;
    }

    /**
     * The same folder Start.startHost copies radar files into.
     */
    protected static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Radar Trap");
    }

    /**
     * Creates missing parent folders and overwrites an existing file; the writer uses the
     * platform's default charset.
     */
    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * A radars.xml (in a temporary folder) of radars given as lat, lon, speed, units.
     */
    protected static File radarsXml(String name, Object... radars) throws IOException {
        // Arguments are read in groups of four, so radarsXml("radars.xml", 45.47, 9.19, 50, "kph")
        // gives one radar element; a count that isn't a multiple of four fails with an index
        // error. Every radar gets type fixed.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<radars>\n");
        for (int i = 0; i < radars.length; i += 4)
            xml.append("<radar><latitude>").append(radars[i]).append("</latitude><longitude>").append(radars[i + 1])
                    .append("</longitude><speed>").append(radars[i + 2]).append("</speed><units>").append(radars[i + 3])
                    .append("</units><type>fixed</type></radar>\n");
        // Written to the cache folder, not the radar folder: only files passed to startService are
        // copied where the host reads them.
        return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), xml + "</radars>\n");
    }

    protected void startService(File... radarFiles) throws Exception {
        // Keeps the controller so playing() and later assertions can reach the running service
        // instance.
        service = Start.startHost(radarFiles);
        // Runs what the service's onCreate posted, such as the loading toast some tests check
        // right after.
        idle();
    }

    protected Main openMain() {
        // Each call builds a new Main; instances opened earlier are left alive and still bound.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    protected void pref(String key, Object value) {
        // Booleans are stored as booleans and anything else through toString, so list choices like
        // unit_pref go in as strings such as "1".
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, value.toString());
        // commit writes synchronously, so the value is in place before the next fix or screen
        // reads it.
        editor.commit();
    }

    /**
     * Only a test installs the pro package.
     */
    protected void installPro() {
        // Only the package name is filled in, enough for a lookup of the pro package by name to
        // find it.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "org.syvivia.radartrappro";
        pro.applicationInfo = new ApplicationInfo();
        pro.applicationInfo.packageName = pro.packageName;
        shadowOf(app.getPackageManager()).installPackage(pro);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        // Searches from the window's decor view, so any view in the activity's layout is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the main looper's clock forward by the given time, running delayed tasks in order
        // as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static AlertDialog dialog() {
        // The most recently shown dialog, which may already be dismissed; the cast fails if it
        // isn't an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Whether a dialog with this title is showing.
     */
    protected static boolean showing(String title) {
        // Walks every dialog ever shown, since a newer dialog may hide an older one that is still
        // open.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shown.isShowing() && title.equals(title((AlertDialog) shown)))
                return true;
        return false;
    }

    protected static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    protected static void press(AlertDialog dialog, int button) {
        // Clicks the real button, then idles so work the listener posts has run before the caller
        // looks.
        dialog.getButton(button).performClick();
        idle();
    }

    protected static void choose(AlertDialog dialog, int item) {
        // Picks a list item as a tap would, then idles for the same reason as press.
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    /**
     * The sounds the service is playing now, in the order first, step, last, gps_lost, gps_signal.
     */
    protected String playing() {
        StringBuilder names = new StringBuilder();
        // Field names read by reflection from the service; the printed name drops the first two
        // characters, so mpGPSLost gives GPSLost.
        for (String player : new String[]{"mpFirst", "mpStep", "mpLast", "mpGPSLost", "mpGPSSignal"}) {
            MediaPlayer mediaPlayer = ReflectionHelpers.getField(service.get(), player);
            // A player that was never created is null and counts as silent.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                names.append(player.substring(2)).append(' ');
        }
        return names.toString().trim();
    }
}
