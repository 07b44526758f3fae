/*
 * Drives the Map activity, opened from Main or by intent, on the same host: markers, the radar
 * info panel and circle, adding, editing and deleting radars, map type, camera following and the
 * menus. AsyncTasks run on the calling thread so map work is done when each call returns, and
 * every open idles 2 s of looper time for the map to settle. Markers are the ImageView children of
 * the map fragment's view, told apart by their content description, the radar's speed.
 */
package org.syvivia.radartrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The map.
 */
public class MapTest extends AppTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Map openMapFromMain(Main main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.show_map));
        // The intent Main started is handed to a fresh Map controller, as the system would start
        // it.
        return openMap(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Kept so a test can pause and stop the map it opened last.
     */
    private ActivityController<Map> mapController;

    private Map openMap(Intent intent) {
        mapController = Robolectric.buildActivity(Map.class, intent).setup();
        // Two seconds of looper time let delayed map work run before the activity is returned.
        idleFor(2000);
        return mapController.get();
    }

    private static ViewGroup mapView(Map map) {
        return (ViewGroup) map.getFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static List<ImageView> markers(Map map) {
        List<ImageView> markers = new ArrayList<>();
        ViewGroup view = mapView(map);
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof ImageView)
                markers.add((ImageView) view.getChildAt(i));
        return markers;
    }

    @Test
    public void theMapShowsTheRadarsInViewAndTheInfoPanel() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.5, 9.25, 90, "kph"));
        Main main = openMain();
        // The fix is 333 m south of the first radar before the map opens.
        Start.fix(45.47 - 333 / 111130.0, 9.19, 14, 0);

        Map map = openMapFromMain(main);
        List<ImageView> markers = markers(map);
        // Only the first radar is in view; the second, at 45.5, 9.25, isn't.
        assertEquals(1, markers.size());
        assertEquals("50", markers.get(0).getContentDescription());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_radar_info_layout).getVisibility());
        assertEquals("50", text(map, R.id.speed_radar_info));
        assertEquals("km/h", text(map, R.id.speedunit_radar_info));
        assertEquals("333 m", text(map, R.id.distance_radar_info));
        Circle circle = ReflectionHelpers.getField(map, "mCircle");
        // An alpha 80 red stroke while the radar is near.
        assertEquals(Color.argb(80, 255, 0, 0), circle.getStrokeColor());

        // Moving away from the radar: the circle turns blue again; in mph the panel converts.
        pref("unit_pref", "1");
        // At 600 m the stroke turns alpha 80 blue.
        Start.fix(45.47 - 600 / 111130.0, 9.19, 14, 0);
        assertEquals(Color.argb(80, 0, 0, 255), circle.getStrokeColor());
        // 50 km/h in mph: 50 / 1.609344 is about 31.07, shown as 31.
        assertEquals("31", text(map, R.id.speed_radar_info));
        assertEquals("mph", text(map, R.id.speedunit_radar_info));
        String feet = text(map, R.id.distance_radar_info);
        // 600 m is about 1968.5 ft; the pattern allows 1964 to 1972 ft for the distance the map
        // computes.
        assertTrue(feet, feet.matches("19(6[4-9]|7[0-2]) ft"));

        // Closing the map leaves Main following.
        mapController.pause().stop();
        idle();
        // After the map stops, the service's listener list holds a single entry.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(service.get(), "listeners").size());
        Start.fix(45.47 - 111 / 111130.0, 9.19, 14, 0);
        // 111 m is about 364.2 ft, and Main now follows the mph setting.
        assertEquals("364 ft", text(main, R.id.distance_text));
    }

    @Test
    public void atMostAHundredMarkersAreShown() throws Exception {
        Object[] radars = new Object[150 * 4];
        for (int i = 0; i < 150; i++) {
            // A 15 by 10 grid around 45.47, 9.19: i % 15 picks one of 15 latitudes 0.0003 apart,
            // from -7 to +7 steps; i / 15 one of 10 longitudes 0.0005 apart, from -5 to +4 steps.
            radars[i * 4] = 45.47 + (i % 15 - 7) * 0.0003;
            radars[i * 4 + 1] = 9.19 + (i / 15 - 5) * 0.0005;
            radars[i * 4 + 2] = 50;
            radars[i * 4 + 3] = "kph";
        }
        startService(radarsXml("radars.xml", radars));
        Main main = openMain();
        Start.fix(45.47, 9.19, 0, 0);

        Map map = openMapFromMain(main);
        // 150 radars surround the fix, but 100 markers show.
        assertEquals(100, markers(map).size());
        assertEquals("Too many radars here: only 100 are shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radarsAreAddedEditedAndDeletedOnTheMap() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        // The fix is 0.0005 degrees south and east of the radar.
        Start.fix(45.4695, 9.1905, 0, 0);
        Map map = openMapFromMain(main);

        // A long press north of the centre adds a radar there.
        ViewGroup view = mapView(map);
        long now = SystemClock.uptimeMillis();
        // A down event 100 px above the centre comes before the long click, so the new radar lands
        // north of the fix.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f - 100, 0));
        view.performLongClick();
        idle();
        assertEquals("Speed limit of the radar", title(dialog()));
        ((android.widget.NumberPicker) dialog().findViewById(R.id.new_speed_limit)).setValue(5);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        List<Radar> mine = GlobalVars.getUserRadarList();
        assertEquals(1, mine.size());
        // North of the fix by more than 0.0005 degrees, on the fix's longitude.
        assertTrue(mine.get(0).getLat() > 45.4695 + 0.0005);
        assertEquals(9.1905, mine.get(0).getLon(), 1e-9);

        // The add button adds one where you are.
        map.findViewById(R.id.float_add_radar_button).performClick();
        idle();
        assertEquals("Add a radar here", title(dialog()));
        // A confirmation comes first, then the same speed dialog as the long press.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ((android.widget.NumberPicker) dialog().findViewById(R.id.new_speed_limit)).setValue(5);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, GlobalVars.getUserRadarList().size());
        assertEquals(45.4695, GlobalVars.getUserRadarList().get(1).getLat(), 1e-9);

        // The marker's info window leads to edit; the radar of the GPS file gets the new speed.
        idleFor(2000);
        ImageView marker = null;
        for (ImageView candidate : markers(map))
            if ("50".contentEquals(candidate.getContentDescription()))
                marker = candidate;
        // Clicking a marker adds its info window as the map view's last child.
        marker.performClick();
        View window = view.getChildAt(view.getChildCount() - 1);
        assertEquals("Lat: 45.47", ((TextView) window.findViewById(R.id.lat)).getText().toString());
        window.performClick();
        idle();
        assertEquals("Options", title(dialog()));
        // Options item 0 is edit; item 1 below is delete.
        choose(dialog(), 0);
        android.widget.NumberPicker picker = dialog().findViewById(R.id.new_speed_limit);
        picker.setValue(13);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Radar changed", ShadowToast.getTextOfLatestToast());
        // The GPS file's radar, first in GlobalVars' radar list, now has limit 70.
        assertEquals(70, GlobalVars.getRadarList().get(0).getSpeed());

        // ... or to delete it.
        for (ImageView candidate : markers(map))
            if ("70".contentEquals(candidate.getContentDescription()))
                marker = candidate;
        marker.performClick();
        view.getChildAt(view.getChildCount() - 1).performClick();
        idle();
        choose(dialog(), 1);
        assertEquals("Radar deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GlobalVars.getRadarList().size());
        // Deleting the file radar leaves the two user radars.
        assertEquals(2, GlobalVars.getUserRadarList().size());

        // The next start reads the same lists: the GPS file's radar stays deleted, the user's stay.
        startService();
        // The new host's service reads both lists again, with the counts the map left.
        assertEquals(0, ReflectionHelpers.<List<?>>getField(service.get(), "radarList").size());
        assertEquals(2, ReflectionHelpers.<List<?>>getField(service.get(), "userRadarList").size());
    }

    @Test
    public void mapModeFollowingAndTheMenus() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph"));
        Main main = openMain();
        Start.fix(45.46, 9.19, 0, 0);

        // Without a network the map is offered anyway.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.show_map));
        idle();
        assertEquals("No network", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Map map = openMap(shadowOf(main).getNextStartedActivity());
        GoogleMap googleMap = ReflectionHelpers.getField(map, "mMap");

        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_mode));
        idle();
        // Choice 1 is satellite, and a newly opened Map keeps it.
        choose(dialog(), 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        Map again = openMap(new Intent(app, Map.class));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ((GoogleMap) ReflectionHelpers.getField(again, "mMap")).getMapType());

        // A tap on the map stops following; the location item brings the camera back.
        shadowOf(map).getOptionsMenu();
        // A click on the map view stops the camera following, so the 45.465 fix leaves it at
        // 45.46.
        mapView(map).performClick();
        Start.fix(45.465, 9.19, 0, 0);
        idleFor(2000);
        assertEquals(45.46, googleMap.getCameraPosition().target.latitude, 1e-9);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.my_location));
        assertEquals(45.465, googleMap.getCameraPosition().target.latitude, 1e-9);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.radars_list_map));
        idle();
        // Item 0 of the list choice opens DisplayRadars with radarsKind 0.
        choose(dialog(), 0);
        Intent list = shadowOf(map).getNextStartedActivity();
        assertEquals(DisplayRadars.class.getName(), list.getComponent().getClassName());
        assertEquals(0, list.getIntExtra("org.syvivia.radartrap.radarsKind", -1));

        // Home starts Main and finishes the map.
        map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Main.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void fromTheRadarListTheMapOpensOnThatRadar() throws Exception {
        startService(radarsXml("radars.xml", 45.47, 9.19, 50, "kph", 45.5, 9.25, 90, "kph"));
        openMain();
        // Position 1 with radarsKind 1 selects the second radar, and the camera opens on it.
        Map map = openMap(new Intent(app, Map.class).putExtra("org.syvivia.radartrap.position", 1)
                .putExtra("org.syvivia.radartrap.radarsKind", 1));
        GoogleMap googleMap = ReflectionHelpers.getField(map, "mMap");
        assertEquals(45.5, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(9.25, googleMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(1, markers(map).size());
        // Opened from the list, the info panel isn't made visible.
        assertNotEquals(View.VISIBLE, map.findViewById(R.id.map_radar_info_layout).getVisibility());
    }
}
