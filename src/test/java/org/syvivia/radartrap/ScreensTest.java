/*
 * Exercises the screens around the radar data. These are the Prefs screen and its three-step
 * distance dialog, and how Main, Map and the service pick up changed settings on resume. They also
 * include the Help page, the About and store links with and without the pro app, the rate and buy
 * prompts driven by the open_counter file, and AddRadarForm. Activities are built with Robolectric
 * and driven through menu items and dialog buttons. Results are read from views, started intents,
 * shared preferences and the counter file.
 */
package org.syvivia.radartrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Settings, help, about, the prompts and the form screen.
 */
public class ScreensTest extends AppTest {

    /**
     * Clicks the preference's own row, found by identity in the settings list, then returns the
     * dialog that preference opened. The idle call lets the dialog appear first.
     */
    private AlertDialog openSteps(Prefs prefs) {
        DistanceRadarDialogPreference steps = (DistanceRadarDialogPreference) prefs.findPreference("distance_radar_high_dialog_preference");
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == steps)
                shadowOf(list).performItemClick(i);
        idle();
        return (AlertDialog) steps.getDialog();
    }

    @Test
    public void settingsShowEveryPreferenceAndTheStepsDialogKeepsThreeNestedValues() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        idle();
        for (String key : new String[]{"unit_pref", "color_pref", "visual_attention", "show_mute", "radar_toast", "sound",
                "sound_call", "sound_max_volume", "sound_more_speed", "notification_pref", "map_info_pref",
                "distance_radar_high_dialog_preference", "distance_radar_low_dialog_preference"})
            assertNotNull(key, prefs.findPreference(key));
        Preference low = prefs.findPreference("distance_radar_low_dialog_preference");
        // The low preference's summary shows its three default distances in order.
        assertEquals("First warning at 500 m, then at 300 m and 100 m", low.getSummary().toString());

        AlertDialog dialog = openSteps(prefs);
        // The high steps start at 750 m.
        assertEquals("750", text(dialog.getWindow().getDecorView(), R.id.textFirstValue));
        // Lowering the first distance below the second pulls the second down with it.
        ((SeekBar) dialog.findViewById(R.id.seekBarFirst)).setProgress(400 - 50);
        // Bar progress is the distance minus 50, so 350 sets 400 m. The second distance, 500 by
        // default, would then exceed the first, so it follows it down to 400, and the third bar's
        // maximum falls to 350.
        assertEquals("400", text(dialog.getWindow().getDecorView(), R.id.textStep1Value));
        assertEquals(350, ((SeekBar) dialog.findViewById(R.id.seekBarStep2)).getMax());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The three distances are saved as one comma-separated string, first to last, and the
        // summary is rebuilt from them.
        assertEquals("400,400,250", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("distance_radar_high_dialog_preference", null));
        assertEquals("First warning at 400 m, then at 400 m and 250 m",
                prefs.findPreference("distance_radar_high_dialog_preference").getSummary().toString());

        // Reset shows the defaults again; cancel keeps what was saved.
        dialog = openSteps(prefs);
        dialog.findViewById(R.id.buttonResetToDefault).performClick();
        assertEquals("750", text(dialog.getWindow().getDecorView(), R.id.textFirstValue));
        assertEquals("500", text(dialog.getWindow().getDecorView(), R.id.textStep1Value));
        assertEquals("250", text(dialog.getWindow().getDecorView(), R.id.textStep2Value));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("400,400,250", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("distance_radar_high_dialog_preference", null));
    }

    @Test
    public void returningFromSettingsAppliesThemToMainAndTheService() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 90, "kph"));
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        Main main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Main is paused and stopped while the preferences change, then restarted, so it reads the
        // new values on the way back.
        controller.pause().stop();
        idle();
        pref("unit_pref", "1");
        pref("color_pref", "2");
        pref("show_mute", true);
        pref("radar_toast", false);
        pref("sound_call", false);
        pref("distance_radar_high_dialog_preference", "1000,600,300");
        controller.restart().resume();
        idle();

        // Unit 1 shows mph and feet, and with no fix the numbers are dashes.
        assertEquals("- mph", text(main, R.id.speed_text));
        assertEquals("- ft", text(main, R.id.distance_text));
        // color_pref 2 gives red text.
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.speed_text)).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.float_mute_button).getVisibility());
        assertEquals(false, service.get().doRadarToast);

        // The first warning now comes at 1000 m; during a call there is no sound.
        Start.fix(45.47 - 2000 / 111130.0, 9.19, 30, 0);
        idleFor(600);
        // One degree of latitude is taken as 111130 m here. So the earlier fix was 2000 m south of
        // the radar, outside the new 1000 m first warning, and this one is 900 m, inside it.
        Start.fix(45.47 - 900 / 111130.0, 9.19, 30, 0);
        // At 900 m the first warning sound plays.
        assertEquals("First", playing());
        idleFor(600);
        // A ringing call is set, and at 550 m, inside the 600 m step, nothing plays.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        Start.fix(45.47 - 550 / 111130.0, 9.19, 30, 0);
        assertEquals("", playing());
    }

    @Test
    public void returningFromSettingsTheMapShowsItsPanelAsChosen() throws Exception {
        startService();
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class).setup();
        idle();
        Map map = controller.get();
        // With the default setting the radar panel starts hidden.
        assertEquals(View.GONE, map.findViewById(R.id.map_radar_info_layout).getVisibility());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        controller.pause().stop();
        pref("map_info_pref", "1");
        controller.restart().resume();
        idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_radar_info_layout).getVisibility());
        // With metric defaults and no radar near, the panel shows km/h and a dash for distance.
        assertEquals("km/h", text(map, R.id.speedunit_radar_info));
        assertEquals("- m", text(map, R.id.distance_radar_info));
    }

    @Test
    public void helpShowsItsPageAndGoesBackToMain() throws Exception {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        WebView page = help.findViewById(R.id.webview);
        // The page is loaded from the raw help resource, whose text is checked to mention
        // radars.xml.
        assertEquals("file:///android_res/raw/help.html", shadowOf(page).getLastLoadedUrl());
        String html = new String(app.getResources().openRawResource(R.raw.help).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("radars.xml"));
        assertTrue((help.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home starts Main and finishes Help.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Main.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    private static String storePage(android.app.Activity activity) {
        // Takes the next started activity, checks that it is a view intent, and returns its data
        // as the store page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void aboutAndRemoveAdsLeadToTheStoreWithoutPro() throws Exception {
        startService();
        Main main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        idle();
        assertEquals("About Radar Trap", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // Neutral in About links to the pro app's page, and Remove ads goes to the same page.
        assertEquals("market://details?id=org.syvivia.radartrappro", storePage(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.remove_ads));
        assertEquals("market://details?id=org.syvivia.radartrappro", storePage(main));

        Map map = Robolectric.buildActivity(Map.class).setup().get();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.about_map));
        idle();
        assertEquals("About Radar Trap", title(dialog()));

        // Once the pro app is installed, the About title changes and the store button is hidden.
        installPro();
        main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        idle();
        assertEquals("About Radar Trap Pro", title(dialog()));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    private void openCounter(String value) throws Exception {
        // Replaces the private open_counter file that Main updates when it opens.
        try (FileOutputStream out = app.openFileOutput("open_counter", 0)) {
            out.write(value.getBytes());
        }
    }

    private String openCounter() throws Exception {
        return new String(app.openFileInput("open_counter").readAllBytes());
    }

    @Test
    public void theRatePromptComesOnceAfterTenOpens() throws Exception {
        // An empty counter file starts the count again.
        openCounter("");
        startService();
        openMain();
        // The counter holds four comma-separated numbers, the second being the open count. An
        // empty file restarts the count at 0,1,0,0.
        assertEquals("0,1,0,0", openCounter());

        // At 10 opens the rate prompt shows. Accepting it links to this app's page and sets the
        // first number to 1 as the count goes to 11.
        openCounter("0,10,0,0");
        startService();
        Main main = openMain();
        assertTrue(showing("Rate Radar Trap"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.syvivia.radartrap", storePage(main));
        assertEquals("1,11,0,0", openCounter());
    }

    @Test
    public void theBuyPromptComesOnceAfterTwentyOpensAndTheThanksOnceWithPro() throws Exception {
        // With the first number already 1 and the count at 20, the buy prompt shows. Accepting it
        // sets the third number.
        openCounter("1,20,0,0");
        startService();
        Main main = openMain();
        assertTrue(showing("Radar Trap Pro"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.syvivia.radartrappro", storePage(main));
        assertEquals("1,21,1,0", openCounter());

        installPro();
        startService();
        // With pro installed, the thanks prompt shows on the next open and sets the fourth number.
        openMain();
        assertTrue(showing("Thank you"));
        assertEquals("1,22,1,1", openCounter());
    }

    @Test
    public void theFormScreenShowsWithTheUpButton() {
        AddRadarForm form = Robolectric.buildActivity(AddRadarForm.class).setup().get();
        assertNotNull(form.findViewById(R.id.add_radar_form_layout));
        assertTrue((form.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up is taken by the framework's up navigation, to Main.
        assertTrue(form.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        // onMenuItemSelected returning true means Up was handled, and the parent intent names
        // Main.
        assertEquals(Main.class.getName(), form.getParentActivityIntent().getComponent().getClassName());
    }
}
