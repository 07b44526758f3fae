package org.syvivia.radartrap;

import android.location.Location;
import org.syvivia.radartrap.LocationCollectorListener;
import org.syvivia.radartrap.LocationResult;
import org.syvivia.radartrap.Radar;
import org.syvivia.radartrap.RadarList;

/**
 * What BackgroundService serves to the screens that bind it.
 */
interface LocationCollectorAPI {
    LocationResult getLatestLocationResult();
    void checkDistanceSteps();
    void checkSoundCall();
    void mute();
    void unmute();
    void setSavedLocation();
    void setNewRadar(int radarSpeed, String radarUnits);
    void setNewRadarWithPos(int radarSpeed, double lat, double lon, String radarUnits);
    void updateRadar(int index, int type, in Radar radar);
    void deleteRadar(int index, int type);
    Location getLastLocation();
    RadarList getRadarList();
    RadarList getUserRadarList();
    RadarList getAllRadarList();
    void loadGPSFile(String file, boolean clear, String format, int radarUnit);
    void addListener(LocationCollectorListener listener);
    void removeListener(LocationCollectorListener listener);
    void doRadarToast();
    void noRadarToast();
}
