/*
 * Drives the radar screens from end to end under Robolectric: adding a radar at the current fix,
 * importing XML, KML and CSV files through the file and folder browsers, and listing, editing and
 * deleting radars of each kind in DisplayRadars. Each test starts the service and Main through
 * AppTest helpers. It then walks the dialogs in the order the app opens them, taking the latest
 * dialog after every tap. Results are checked in three places: GlobalVars' radar lists, the latest
 * toast, and the XML files written under folder(). Background tasks run inline, so each tap's work
 * has finished before the next assertion.
 */
package org.syvivia.radartrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Adding, importing, listing, editing and deleting radars.
 */
public class RadarDataTest extends AppTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTasks run on the calling thread, so a load or save started by a tap completes
        // before the test goes on. Without this, the lists and files would still hold their old
        // contents when asserted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String read(String name) throws Exception {
        // Reads a whole file the app wrote in its radar folder, decoded with the platform charset.
        // A missing file throws.
        return new String(Files.readAllBytes(new File(folder(), name).toPath()));
    }

    /**
     * Turns the adapter's rows into their display names, taken from each row map's "nome" entry.
     * This lets a listing be compared as one string such as "[.., sub, broken.xml]".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(String.valueOf(((java.util.Map<?, ?>) adapter.getItem(i)).get("nome")));
        return rows;
    }

    private static void tap(ListView list, String row) {
        // Clicks a row by its name. A name that is not shown gives index -1, so callers must pass
        // a listed name.
        shadowOf(list).performItemClick(rows(list).indexOf(row));
        idle();
    }

    private static ListView browser() {
        // The file browser is the current dialog's built-in list view, found by android.R.id.list.
        return dialog().findViewById(android.R.id.list);
    }

    /**
     * Opens the add-radar menu, picks its import action and chooses kind in the dialog that
     * follows. The tests pass 0 for a single file and 1 for a folder, as the dialog titles they
     * check show.
     */
    private void importWith(Main main, int kind) {
        main.findViewById(R.id.float_add_radar_button).performClick();
        main.findViewById(R.id.fab_import).performClick();
        idle();
        choose(dialog(), kind);
    }

    @Test
    public void addARadarWhereYouAre() throws Exception {
        // Unit preference 1 makes the new radar mph, as the saved <units> shows.
        pref("unit_pref", "1");
        startService();
        Main main = openMain();
        // Gives the service a fix at 45.1, 9.2, which is where the added radar is placed.
        Start.fix(45.1, 9.2, 10, 0);

        main.findViewById(R.id.float_add_radar_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_add).getVisibility());
        main.findViewById(R.id.fab_add).performClick();
        idle();
        assertEquals("Add a radar here", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog speed = dialog();
        assertEquals("Speed limit of the radar", title(speed));
        ((NumberPicker) speed.findViewById(R.id.new_speed_limit)).setValue(15);
        // The picker's value is an index into its displayed speeds, so index 15 is expected to
        // store a limit of 80, not 15.
        press(speed, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Radar added", ShadowToast.getTextOfLatestToast());
        String saved = read("userRadars.xml");
        // The radar goes to userRadars.xml with its fields in this order, one per line, and it is
        // the only user radar in memory.
        assertTrue(saved, saved.contains("<latitude>45.1</latitude>\n<longitude>9.2</longitude>\n<speed>80</speed>\n<units>mph</units>"));
        assertEquals(1, GlobalVars.getUserRadarList().size());
    }

    @Test
    public void importXmlAndKmlFilesKeepingOrReplacingTheRadars() throws Exception {
        File imports = new File(Environment.getExternalStorageDirectory(), "imports");
        write(new File(imports, "new.xml"), "<radars><radar><latitude>46.0</latitude><longitude>10.0</longitude>"
                + "<speed>70</speed><units>kph</units><type>hidden</type></radar></radars>");
        write(new File(imports, "places.kml"), "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
                + "<description><![CDATA[speed=60;units=mph;type=fixed]]></description>"
                + "<LookAt><longitude>11.5</longitude><latitude>47.5</latitude></LookAt></Placemark></Document></kml>");
        // These files must be skipped or must fail: a non-radar XML, a truncated XML, a .txt and a
        // dot-hidden file. The empty folder "sub" is still listed.
        write(new File(imports, "notes.xml"), "<notes><note>not radars</note></notes>");
        write(new File(imports, "broken.xml"), "<radars><radar><latitude>47");
        write(new File(imports, "readme.txt"), "text");
        write(new File(imports, ".hidden.xml"), "<radars/>");
        new File(imports, "sub").mkdirs();
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        // Main has not fetched the list yet: the import still asks before replacing the radars.
        GlobalVars.setRadarList(null);

        importWith(main, 0);
        assertEquals("Choose a file to import", title(dialog()));
        ListView list = browser();
        assertEquals("[Radar Trap, imports]", rows(list).toString());
        tap(list, "imports");
        // The listing shows the parent entry, then folders, then files by name. readme.txt and
        // .hidden.xml are left out.
        assertEquals("[.., sub, broken.xml, new.xml, notes.xml, places.kml]", rows(list).toString());

        // Keep the loaded radar and add the file's.
        tap(list, "new.xml");
        assertEquals("new.xml", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Attention", title(dialog()));
        // Negative on the Attention prompt keeps the loaded radar, so the list grows from 1 to 2
        // and both radars end up in radars.xml.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, GlobalVars.getRadarList().size());
        assertEquals("Radar files loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(read("radars.xml").contains("<latitude>46.0</latitude>"));
        assertTrue(read("radars.xml").contains("<latitude>45.47</latitude>"));

        // A file that holds no radars adds nothing.
        importWith(main, 0);
        tap(browser(), "notes.xml");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // notes.xml yields no radars, so the count stays at 2.
        assertEquals(2, GlobalVars.getRadarList().size());

        // A file that cannot be read replaces nothing, and says so.
        importWith(main, 0);
        tap(browser(), "broken.xml");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Positive asks to replace, yet the unreadable file leaves the two radars and radars.xml
        // as they were.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, GlobalVars.getRadarList().size());
        assertEquals("No radar file could be read", ShadowToast.getTextOfLatestToast());
        assertTrue(read("radars.xml").contains("<latitude>46.0</latitude>"));

        // The root button goes back to the top; replace the radars with the KML's.
        importWith(main, 0);
        // The neutral button is the root button.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("[Radar Trap, imports]", rows(browser()).toString());
        tap(browser(), "imports");
        tap(browser(), "places.kml");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Positive replaces, so radars.xml ends up with only the placemark. Its coordinates come
        // from LookAt, and its speed and units come from the description.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, GlobalVars.getRadarList().size());
        Radar kml = GlobalVars.getRadarList().get(0);
        assertEquals(47.5, kml.getLat(), 0);
        assertEquals(11.5, kml.getLon(), 0);
        assertEquals(60, kml.getSpeed());
        // Units 1 is mph, taken from units=mph in the description.
        assertEquals(1, kml.getUnits());
        assertFalse(read("radars.xml").contains("<latitude>45.47</latitude>"));
    }

    @Test
    public void importAFolderOfCsvFilesInMph() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "cameras");
        write(new File(folder, "north.csv"), "9.19, 45.47, CK050\n9.3, 45.6, CM080\n");
        write(new File(folder, "other.txt"), "9.19,45.47,1,50\n");
        startService();
        Main main = openMain();

        // In folder mode only .csv files are listed, so other.txt is neither shown nor loaded.
        importWith(main, 1);
        assertEquals("Choose a folder to import", title(dialog()));
        AlertDialog browser = dialog();
        tap(browser.findViewById(android.R.id.list), "cameras");
        assertEquals("[.., north.csv]", rows(browser.findViewById(android.R.id.list)).toString());
        press(browser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("cameras", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Units of the files", title(dialog()));
        // Option 1 of the units dialog is mph, applied to every radar read from the folder.
        choose(dialog(), 1);

        List<Radar> radars = GlobalVars.getRadarList();
        assertEquals(2, radars.size());
        // Longitude comes first in each line: "9.3, 45.6, CM080" becomes lat 45.6, lon 9.3, speed
        // 80 and type 1.
        assertEquals(45.6, radars.get(1).getLat(), 0);
        assertEquals(9.3, radars.get(1).getLon(), 0);
        assertEquals(80, radars.get(1).getSpeed());
        assertEquals(1, radars.get(1).getType());
        assertEquals(1, radars.get(0).getUnits());
        assertTrue(read("radars.xml").contains("<units>mph</units>"));
    }

    /**
     * Opens DisplayRadars for one kind through the radarsKind extra: 0 for the user's radars, 1
     * for radars.xml, 2 for both. The idle call lets the list load before it is read.
     */
    private ActivityController<DisplayRadars> radarList(int kind) {
        Intent intent = new Intent(app, DisplayRadars.class).putExtra("org.syvivia.radartrap.radarsKind", kind);
        ActivityController<DisplayRadars> controller = Robolectric.buildActivity(DisplayRadars.class, intent).setup();
        idle();
        return controller;
    }

    private static ListView listOf(DisplayRadars screen) {
        return screen.findViewById(android.R.id.list);
    }

    @Test
    public void radarListShowsEditsAndDeletesRadarsOfEachKind() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.5, 9.25, 90, "kph"),
                radarsXml("userRadars.xml", 44.1, 8.1, 30, "mph"));
        openMain();

        DisplayRadars all = radarList(2).get();
        ListView list = listOf(all);
        // Kind 2 lists the two radars.xml radars first and the user's radar last, at index 2.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Speed: 30 mph", ((TextView) row.findViewById(R.id.speed)).getText().toString());
        assertEquals("Type: fixed", ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals("Lat: 44.1", ((TextView) row.findViewById(R.id.lat)).getText().toString());

        // A tap opens the map on that radar.
        shadowOf(list).performItemClick(1);
        Intent map = shadowOf(all).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        // The map gets the tapped position and the same kind, so it looks up the radar in the same
        // list.
        assertEquals(1, map.getIntExtra("org.syvivia.radartrap.position", -1));
        assertEquals(2, map.getIntExtra("org.syvivia.radartrap.radarsKind", -1));

        // A long press edits the speed, with the picker on the radar's speed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        idle();
        choose(dialog(), 0);
        NumberPicker picker = dialog().findViewById(R.id.new_speed_limit);
        // The picker opens on the radar's own speed, 30.
        assertEquals("30", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(15);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Radar changed", ShadowToast.getTextOfLatestToast());
        // Index 15 saves 80 both to userRadars.xml and to the in-memory list.
        assertTrue(read("userRadars.xml").contains("<speed>80</speed>"));
        assertEquals(80, GlobalVars.getUserRadarList().get(0).getSpeed());

        // Deleting the GPS file's radars empties radars.xml and keeps the user's file.
        DisplayRadars gps = radarList(1).get();
        // Each delete rebuilds the list, so the view is fetched again. Row 0 is deleted twice,
        // which removes both radars.xml entries.
        for (int i = 0; i < 2; i++) {
            list = listOf(gps);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            idle();
            choose(dialog(), 1);
        }
        assertFalse(read("radars.xml").contains("<radar>"));
        assertTrue(read("userRadars.xml").contains("<speed>80</speed>"));

        // Deleting the only user radar leaves that kind empty.
        DisplayRadars mine = radarList(0).get();
        list = listOf(mine);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        choose(dialog(), 1);
        assertEquals(0, GlobalVars.getUserRadarList().size());
        // Deleting the last user radar removes userRadars.xml rather than leaving an empty file.
        // With no radars of any kind left, the screen toasts and closes.
        assertFalse(new File(folder(), "userRadars.xml").exists());
        assertEquals(0, GlobalVars.getRadarList().size());
        assertEquals("No radars found", ShadowToast.getTextOfLatestToast());
        assertTrue(mine.isFinishing());
    }

    @Test
    public void withoutTheServiceTheListAndTheMapDoNotCrash() throws Exception {
        // The service is not running, so binding without creating it never connects.
        shadowOf(app).declareActionUnbindable(BackgroundService.class.getName());
        // The user list is set directly in GlobalVars, since no service loads it.
        GlobalVars.setUserRadarList(new ArrayList<>(List.of(new Radar(44.1, 8.1, "fixed", 30, "kph"), new Radar(44.2, 8.2, "fixed", 50, "kph"))));
        DisplayRadars mine = radarList(0).get();
        ListView list = listOf(mine);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        choose(dialog(), 0);
        ((NumberPicker) dialog().findViewById(R.id.new_speed_limit)).setValue(15);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The edit still reaches the list although the service never bound.
        assertEquals(80, GlobalVars.getUserRadarList().get(0).getSpeed());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        choose(dialog(), 1);
        // The delete leaves one of the two radars.
        assertEquals(1, GlobalVars.getUserRadarList().size());

        // Map's add button still opens the add dialog without a service.
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        map.findViewById(R.id.float_add_radar_button).performClick();
        idle();
        assertEquals("Add a radar here", title(dialog()));
    }

    @Test
    public void folderBrowserLoadsTheShownFolderWhenMainResumes() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "asc");
        write(new File(folder, "a.asc"), "; comment\n9.19,45.47,CK050\n");
        startService();
        // Main is set up and then paused, so the folder the browser loads only reaches the radar
        // list when Main resumes.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        main.pause();
        // The browser lists only files of this type, so a.asc is shown inside the asc folder.
        GlobalVars.fileType = "asc";

        FileBrowseListLoadFolder browser = Robolectric.buildActivity(FileBrowseListLoadFolder.class).setup().get();
        ListView list = browser.getListView();
        tap(list, "asc");
        assertEquals("[.., a.asc]", rows(list).toString());
        browser.findViewById(R.id.load_folder).performClick();
        idle();
        assertEquals("asc", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Option 1 is mph, and choosing it closes the browser.
        choose(dialog(), 1);
        assertTrue(browser.isFinishing());

        main.resume();
        idle();
        // On resume one radar is loaded, since the ';' line is skipped. Its units are 1, from the
        // mph choice.
        assertEquals(1, GlobalVars.getRadarList().size());
        assertEquals(1, GlobalVars.getRadarList().get(0).getUnits());
    }
}
