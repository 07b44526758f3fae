/*
 * Drives a whole run of the app from the outside. startHost prepares the device state and wires
 * BackgroundService behind a binder, run builds Main on top of it, and each fix goes through the
 * location manager before screen reads the result back off Main's views. The main looper is idled
 * after every step, so work Main and the service post to it has finished before anything is
 * printed. AppTest reuses startHost, fix and screen, so changes here reach those tests too.
 */
package org.syvivia.radartrap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs Main in Robolectric, the app's host here, doing only what Android and the device
 * would do. Radar files named in the start.args property are copied into "Radar Trap" on the
 * storage first; each fix "latitude,longitude,speed,bearing" (speed in m/s, bearing in degrees)
 * then goes to the LocationManager as a GPS fix, and what the main screen shows is printed.
 * The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The host's part before Main starts: the user granted the permissions, the GPS is on, the
     * radar files are in the app's folder, the media player can play the app's sounds, and
     * BackgroundService is there to be started and bound with the intent that Main uses.
     */
    public static ServiceController<BackgroundService> startHost(File... radarFiles) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Same folder AppTest.folder names; mkdirs leaves an existing folder as it is, and a
        // copied file replaces one of the same name.
        File folder = new File(Environment.getExternalStorageDirectory(), "Radar Trap");
        folder.mkdirs();
        for (File file : radarFiles)
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Every data source reports a 300 ms duration and no preparation delay, so the app's media
        // players can prepare and play under Robolectric, and a sound is over once 300 ms of
        // looper time pass.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));

        // The service's class name is the action and the package is this app's; bindService only
        // finds the binder registered below for an intent equal to this one.
        Intent intent = new Intent(BackgroundService.class.getName()).setPackage(app.getPackageName());
        // create() runs the service's onCreate but not onStartCommand, and is not recorded as a
        // started service, so starts seen later come from Main.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent).create();
        // The service's own binder, taken once and shared by every bind that reaches the
        // forwarding binder below.
        final IBinder binder = service.get().onBind(intent);
        // The service runs in its own process, so each call reaches it, and its answer comes back,
        // through a parcel.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        // Any bindService with an equal intent now connects to this component and receives the
        // forwarding binder rather than the service's binder itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackgroundService.class), remote);
        return service;
    }

    /**
     * A GPS fix from the device, with everything it starts on the main thread done.
     */
    public static void fix(double latitude, double longitude, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Accuracy of 5 m and the current wall-clock time are set on every fix; only position,
        // speed and bearing come from the caller.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the location callbacks and everything they post to the main looper before
        // returning, so the screen can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Speed text, distance text, the limit sign's drawable and the titles of the dialogs shown.
     */
    public static String screen(Main main) {
        ImageView sign = main.findViewById(R.id.speed_limit);
        // Robolectric records which resource id a drawable was loaded from; its entry name, such
        // as limit_default, tells which sign is shown.
        int signId = shadowOf(sign.getDrawable()).getCreatedFromResId();
        String text = ((TextView) main.findViewById(R.id.speed_text)).getText() + " | "
                + ((TextView) main.findViewById(R.id.distance_text)).getText() + " | "
                + main.getResources().getResourceEntryName(signId);
        // The shown-dialog list can still hold dialogs dismissed since, so isShowing filters them;
        // only alert dialogs have their title printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                text += " | dialog: " + shadowOf((AlertDialog) dialog).getTitle();
        return text;
    }

    @Test
    public void run() throws Exception {
        // Arguments are split on '|'. With the property unset the single empty argument is neither
        // a file nor four comma-separated parts, so only the start screen is printed.
        String[] args = System.getProperty("start.args", "").split("\\|");
        List<File> files = new ArrayList<>();
        // Arguments naming existing files are radar files wherever they stand among the fixes, and
        // all are copied before Main is built.
        for (String arg : args)
            if (new File(arg).isFile())
                files.add(new File(arg));
        startHost(files.toArray(new File[0]));
        // setup() takes Main through create, start and resume to a visible window.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("start: " + screen(main));
        for (String arg : args) {
            String[] fix = arg.split(",");
            // A file path with three commas still counts as a file and is skipped; a four-part
            // argument such as 45.47,9.19,14,0 is parsed, and a part that isn't a number ends the
            // run with an exception.
            if (fix.length != 4 || new File(arg).isFile())
                continue;
            fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]), Float.parseFloat(fix[3]));
            System.out.println(arg + ": " + screen(main));
        }
    }
}
