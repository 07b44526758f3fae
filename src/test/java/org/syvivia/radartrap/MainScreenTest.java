/*
 * Drives Main and BackgroundService together through Start's host: each test loads a radars.xml
 * from radarsXml, opens Main, then sends GPS fixes a set distance south of a radar and reads the
 * screen, dialogs, toasts and playing sounds. Sound checks rest on timing: each sound lasts 300 ms
 * under startHost's media setup, so idleFor(600) lets one end before the next fix, and
 * Thread.sleep is used where looper time alone is not enough. Private fields of Main and the
 * service are read by name, so renaming them breaks these tests.
 */
package org.syvivia.radartrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;


/**
 * The start, the live warning, mute, exit and ads, from Main.
 */
public class MainScreenTest extends AppTest {

    /**
     * Entry name of the resource the limit sign was loaded from, such as limit_default or none.
     */
    private static String sign(Main main) {
        ImageView sign = main.findViewById(R.id.speed_limit);
        return main.getResources().getResourceEntryName(shadowOf(sign.getDrawable()).getCreatedFromResId());
    }

    /**
     * A fix 'metres' south of the radar at 45.47, 9.19, at 14 m/s (50 km/h) heading north.
     */
    private static void southOfRadar(double metres, float speed) {
        // Dividing by 111130 m per degree of latitude turns metres into degrees: 333 m gives about
        // 0.0029965, a fix at 45.4670035. Longitude stays on the radar's, and bearing 0 points
        // north toward it.
        Start.fix(45.47 - metres / 111130.0, 9.19, speed, 0);
    }

    @Test
    public void startBindsTheServiceAndShowsTheNearestRadar() throws Exception {
        // The second radar lies far from every fix used here, so the first one is the nearest.
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.5, 9.25, 90, "kph"));
        assertEquals("Radar files loaded", ShadowToast.getTextOfLatestToast());
        Main main = openMain();

        // startHost's create() isn't recorded as a start, so this intent is the one Main sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
        // Before any fix the screen shows dashes in km/h and metres.
        assertEquals("- km/h", text(main, R.id.speed_text));
        assertEquals("- m", text(main, R.id.distance_text));
        // The loading dialog closed when the bound service reported finishLoading.
        assertFalse(dialog().isShowing());

        southOfRadar(333, 14);
        assertEquals("50 km/h", text(main, R.id.speed_text));
        // Holds only because the distance computed for the 333 m offset comes back as 333.
        assertEquals("333 m", text(main, R.id.distance_text));
        assertEquals("limit_default", sign(main));
        assertEquals(View.GONE, main.findViewById(R.id.gps_waiting).getVisibility());
    }

    @Test
    public void startWithGpsOffNoRadarFilesAndMphUnits() throws Exception {
        // unit_pref "1" switches the dashes to mph and feet.
        pref("unit_pref", "1");
        startService();
        assertEquals("No radar file could be read", ShadowToast.getTextOfLatestToast());
        // GPS is turned off after the service has started and before Main opens.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main main = openMain();

        assertTrue(showing("GPS is off"));
        assertEquals("- mph", text(main, R.id.speed_text));
        assertEquals("- ft", text(main, R.id.distance_text));
    }

    @Test
    public void missingPermissionsAreAskedForAndRefusalShowsThePanel() throws Exception {
        startService();
        // The activity manager reports the service as running, so Main has a running service to
        // stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // Only two of the four permissions startHost granted are taken away; exactly these two are
        // expected to be asked for, in this order.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Main main = openMain();
        // The running service is stopped, and stays stopped until the permissions are granted.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[1]);
        // -1 is PackageManager.PERMISSION_DENIED for both permissions, under request code 0.
        main.onRequestPermissionsResult(0, asked, new int[]{-1, -1});
        assertEquals(View.VISIBLE, main.findViewById(R.id.permissionLayout).getVisibility());

        main.findViewById(R.id.permissionSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A package: URI of the app's own package opens its details page in system settings.
        assertEquals("package:org.syvivia.radartrap", settings.getDataString());

        // Granting in the shadow first lets later permission checks agree with the result of 0s,
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(0, asked, new int[]{0, 0});
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void drivingTowardsARadarRingsEachWarningOnceInOrder() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        // The first fix, 1000 m out, only plays the GPS signal sound.
        southOfRadar(1000, 14);
        assertEquals("GPSSignal", playing());
        // 600 ms outlasts the 300 ms sound, so each later playing() sees only what the next fix
        // started.
        idleFor(600);

        southOfRadar(444, 14);
        assertEquals("444 m", text(main, R.id.distance_text));
        assertEquals("limit_default", sign(main));
        assertNotNull(((ImageView) main.findViewById(R.id.distance_arrow)).getDrawable());
        assertEquals("First", playing());
        // The attention view is checked only after 20 ms of looper time.
        idleFor(20);
        assertEquals(View.VISIBLE, main.findViewById(R.id.attention_view).getVisibility());
        idleFor(600);

        // The steps at 278 and 78 m each play once; a fix at 250 m, between them, plays nothing.
        southOfRadar(278, 14);
        assertEquals("Step", playing());
        idleFor(600);
        southOfRadar(250, 14);
        assertEquals("same ring: no new sound", "", playing());
        southOfRadar(78, 14);
        assertEquals("Step", playing());
        idleFor(600);
        southOfRadar(33, 14);
        assertEquals("Last", playing());
        idleFor(600);

        // Moving away out of the last ring ends the warning.
        southOfRadar(111, 14);
        // At 111 m, farther than the 33 m fix, the sign becomes the none drawable.
        assertEquals("none", sign(main));
        idleFor(600);
        assertEquals(View.GONE, main.findViewById(R.id.attention_view).getVisibility());
        assertEquals("", playing());
    }

    @Test
    public void closingMainStopsTheBlink() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        southOfRadar(1000, 14);
        // The 444 m fix starts the blink, which Main posts on its handler.
        southOfRadar(444, 14);
        Handler handler = ReflectionHelpers.getField(controller.get(), "handler");
        // Both fields are read by name; hasCallbacks only finds the same Runnable instance that
        // was posted.
        Runnable blink = ReflectionHelpers.getField(controller.get(), "attentionViewRunnable");
        assertTrue(handler.hasCallbacks(blink));
        // After pause, stop and destroy, nothing of the blink may remain queued on the handler.
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(blink));
    }

    @Test
    public void ringSoundsFollowTheSoundPreferences() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.5, 9.2, 50, "kph"));
        openMain();
        // 10 m/s is 36 km/h, under both radars' 50 km/h limit.
        southOfRadar(1000, 10);
        idleFor(600);

        // Repeated beeps: inside the first ring the step sound repeats every second.
        pref("sound_more_speed", false);
        pref("notification_pref", "2");
        southOfRadar(444, 10);
        assertEquals("First", playing());
        idleFor(600);
        // The repeat is waited for in real time, 1.3 s against a one-second step, not by idling
        // the looper.
        Thread.sleep(1300);
        assertEquals("Step", playing());
        southOfRadar(1000, 10);
        idleFor(600);

        // Single beeps only over the limit: 36 km/h is under it, so the next radar's second ring is
        // silent.
        pref("sound_more_speed", true);
        pref("notification_pref", "1");
        // The second radar at 45.5, 9.2, reached with the same 444 m offset from its own latitude.
        Start.fix(45.5 - 444 / 111130.0, 9.2, 10, 0);
        assertEquals("First", playing());
        idleFor(600);
        Start.fix(45.5 - 278 / 111130.0, 9.2, 10, 0);
        assertEquals("", playing());

        pref("sound", false);
        // Even at 14 m/s, 50.4 km/h and over the limit, neither ring plays with sound off.
        Start.fix(45.5 - 78 / 111130.0, 9.2, 14, 0);
        Start.fix(45.5 - 33 / 111130.0, 9.2, 14, 0);
        assertEquals("", playing());
    }

    @Test
    public void lostGpsShowsTheWaitingSignAndPlaysItsSound() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        southOfRadar(1000, 14);
        assertEquals(View.GONE, main.findViewById(R.id.gps_waiting).getVisibility());
        idleFor(600);

        // 5.1 s of real time without a fix, then up to 20 steps of 100 ms looper time until the
        // waiting sign shows, so the check doesn't hinge on one exact moment.
        Thread.sleep(5100);
        for (int i = 0; i < 20 && main.findViewById(R.id.gps_waiting).getVisibility() != View.VISIBLE; i++)
            idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps_waiting).getVisibility());
        assertEquals("GPSLost", playing());
    }

    @Test
    public void withNoScreenBoundTheRadarShowsInAFloatingToast() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.6, 9.2, 50, "mph"));
        // No Main was opened, so the fix reaches only the service, and the distance comes out in a
        // toast's view.
        southOfRadar(444, 14);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("444 m", ((TextView) toast.findViewById(R.id.radarDistance)).getText().toString());

        // A radar in mph: the distance is in feet.
        Start.fix(45.6 - 444 / 111130.0, 9.2, 14, 0);
        toast = ShadowToast.getLatestToast().getView();
        assertEquals("1456 ft", ((TextView) toast.findViewById(R.id.radarDistance)).getText().toString());
    }

    @Test
    public void muteFromTheMenuAndUnmuteFromTheButton() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        View muteButton = main.findViewById(R.id.float_mute_button);
        assertEquals(View.GONE, muteButton.getVisibility());

        // Main receives the item directly, as if it were chosen from the options menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mute));
        idle();
        assertTrue(GlobalVars.soundMute);
        assertEquals(View.VISIBLE, muteButton.getVisibility());
        southOfRadar(1000, 14);
        southOfRadar(444, 14);
        // While muted, the 444 m fix that plays First otherwise plays nothing.
        assertEquals("", playing());

        muteButton.performClick();
        idle();
        assertFalse(GlobalVars.soundMute);
        assertEquals(View.GONE, muteButton.getVisibility());
        // After unmuting, the next ring plays Step at once.
        southOfRadar(278, 14);
        assertEquals("Step", playing());
    }

    @Test
    public void theMuteButtonShowsWhenChosen() throws Exception {
        pref("show_mute", true);
        startService();
        Main main = openMain();
        View muteButton = main.findViewById(R.id.float_mute_button);
        assertEquals(View.VISIBLE, muteButton.getVisibility());
        muteButton.performClick();
        idle();
        assertTrue(GlobalVars.soundMute);
        // Once muted, the button shows the ic_lock_silent_mode_off drawable.
        assertEquals(R.drawable.ic_lock_silent_mode_off, shadowOf(((ImageView) muteButton).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitFromTheMenuOrBackKeyStopsTheService() throws Exception {
        startService();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        // Opening Main cleared the first-time flag resetProcess set.
        assertFalse(GlobalVars.isFirstTime());
        // Starts recorded so far are dropped, so only what exit does is left to check.
        shadowOf(app).clearStartedServices();

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        controller.pause().stop();
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getAction());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        assertTrue(GlobalVars.isFirstTime());

        Main main = openMain();
        // The back key is checked on a second Main: it finishes it and marks the service for
        // destruction.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertTrue(GlobalVars.getDestroyService());
    }

    @Test
    public void theNotificationStopActionStopsTheService() throws Exception {
        startService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The first action's PendingIntent holds the stop intent, delivered straight to
        // onStartCommand with flags 0 and start id 1.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void adsShowWithoutTheProPackageOnly() throws Exception {
        startService();
        Main main = openMain();
        ViewGroup banner = main.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewLayout).getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Read by reflection: the interstitial ad is set without the pro package and null with it.
        assertNotNull(ReflectionHelpers.getField(main, "interstitialAd"));

        // Only a Main opened after the install is checked; the earlier one keeps its ads.
        installPro();
        main = openMain();
        assertEquals(View.GONE, main.findViewById(R.id.adViewLayout).getVisibility());
        assertNull(ReflectionHelpers.getField(main, "interstitialAd"));
        android.view.Menu menu = shadowOf(main).getOptionsMenu();
        assertFalse(menu.findItem(R.id.remove_ads).isVisible());
    }
}
