/*
 * Checks the data rules beneath the screens without driving the UI: the CSV, TXT and ASC folder
 * parsers, the SAX handler for radar XML and KML, the XML writer, the QuadTree nearest-radar
 * search, and MyLocation's choice between GPS and network fixes. Input files are written to the
 * app's cache folder and parsed at once. Written radar files go to folder() and are read back
 * through the same SAX handler. Radar fields are compared as numbers: type 0 is fixed and 1
 * hidden, units 0 are kph and 1 mph.
 */
package org.syvivia.radartrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import org.junit.Test;
import org.syvivia.radartrap.parsers.ASCParser;
import org.syvivia.radartrap.parsers.CSVParser;
import org.syvivia.radartrap.parsers.TXTParser;
import org.syvivia.radartrap.parsers.WriteXML;
import org.syvivia.radartrap.parsers.XMLParserHandler;
import org.syvivia.radartrap.utils.MyLocation;
import org.syvivia.radartrap.utils.QuadTree;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * The rules under the screens: the file formats, the nearest-radar search and the location filter.
 */
public class RulesTest extends AppTest {

    /**
     * Writes a test input into the app's cache folder and returns the file.
     */
    private File file(String name, String text) throws Exception {
        return write(new File(app.getCacheDir(), name), text);
    }

    private static List<Radar> parseXml(File file) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets the handler see KML elements that sit under their xmlns.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        XMLParserHandler handler = new XMLParserHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new FileInputStream(file)));
        // Returns whatever the handler collected. For a document with no radar elements that is
        // null.
        return handler.getRadars();
    }

    /**
     * Values are compared exactly (delta 0), since they are read from text.
     */
    private static void assertRadar(Radar radar, double lat, double lon, int speed, int type, int units) {
        assertEquals(lat, radar.getLat(), 0);
        assertEquals(lon, radar.getLon(), 0);
        assertEquals(speed, radar.getSpeed());
        assertEquals(type, radar.getType());
        assertEquals(units, radar.getUnits());
    }

    @Test
    public void folderFormatsReadLongitudeFirstWithTheirCodes() throws Exception {
        // CSV lines are longitude, latitude, code, and the code gives speed and type. CK050 gives
        // 50 and type 0; CM120 gives 120 and type 1. The second argument of run is stored as
        // units.
        List<Radar> csv = new CSVParser().run(file("a.csv", "9.1, 45.2, CK050\n9.3, 45.4, CM120\n").getPath(), 0);
        assertRadar(csv.get(0), 45.2, 9.1, 50, 0, 0);
        assertRadar(csv.get(1), 45.4, 9.3, 120, 1, 0);

        // The header line is skipped. DirType 5 gives type 1 and DirType 1 gives type 0, and speed
        // is the fourth field.
        List<Radar> txt = new TXTParser().run(file("a.txt", "X,Y,DirType,Speed\n9.1,45.2,5,70\n9.3,45.4,1,90\n").getPath(), 1);
        assertEquals(2, txt.size());
        assertRadar(txt.get(0), 45.2, 9.1, 70, 1, 1);
        assertRadar(txt.get(1), 45.4, 9.3, 90, 0, 1);

        // Comment and blank lines are skipped and the 0,0 row is dropped, so three data lines give
        // two radars.
        List<Radar> asc = new ASCParser().run(file("a.asc", "; cameras\n\n9.1, 45.2, CK030\n0,0,CK050\n9.3,45.4,CM100\n").getPath(), 0);
        assertEquals(2, asc.size());
        assertRadar(asc.get(0), 45.2, 9.1, 30, 0, 0);
        assertRadar(asc.get(1), 45.4, 9.3, 100, 1, 0);
    }

    @Test
    public void aFolderFileIsTakenWholeOrNotAtAll() throws Exception {
        // One bad line empties the whole result. In this CSV the second line lacks the spaces
        // after its commas; in the TXT the second line has three fields; in the ASC the code has
        // no speed.
        assertTrue(new CSVParser().run(file("bad.csv", "9.1, 45.2, CK050\n9.3,45.4,CK050\n").getPath(), 0).isEmpty());
        assertTrue(new TXTParser().run(file("bad.txt", "9.1,45.2,5,70\n9.3,45.4,5\n").getPath(), 0).isEmpty());
        assertTrue(new ASCParser().run(file("bad.asc", "9.1,45.2,CK\n").getPath(), 0).isEmpty());
        // CSVParser also returns nothing for a file not named .csv.
        assertTrue(new CSVParser().run(file("wrong.txt", "9.1, 45.2, CK050\n").getPath(), 0).isEmpty());
    }

    private static boolean isOpen(File file) {
        // Walks the process's descriptor links under /proc/self/fd and reports whether any of them
        // points at this file. A link that cannot be read throws and is skipped.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).equals(file.toPath().toAbsolutePath()))
                    return true;
            } catch (IOException closed) {
            }
        }
        return false;
    }

    @Test
    public void everyParserClosesItsFile() throws Exception {
        File csv = file("c.csv", "9.1, 45.2, CK050\n");
        File txt = file("t.txt", "9.1,45.2,5,70\n");
        // s.asc is malformed, so the check also covers a parse that fails.
        File asc = file("s.asc", "9.1,45.2,CK\n");
        new CSVParser().run(csv.getPath(), 0);
        // Each format runs through both the parsers-package class and the same-named class in the
        // app package.
        new org.syvivia.radartrap.CSVParser().run(csv.getPath(), 0);
        new TXTParser().run(txt.getPath(), 0);
        new org.syvivia.radartrap.TXTParser().run(txt.getPath(), 0);
        new ASCParser().run(asc.getPath(), 0);
        new org.syvivia.radartrap.ASCParser().run(asc.getPath(), 0);
        for (File file : new File[]{csv, txt, asc})
            assertFalse(file.getName(), isOpen(file));
    }

    @Test
    public void radarXmlAndKmlAreReadAndNothingElse() throws Exception {
        List<Radar> xml = parseXml(file("r.xml", "<radars><radar><latitude>45.2</latitude><longitude>9.1</longitude>"
                + "<speed>50</speed><units>mph</units><type>hidden</type></radar></radars>"));
        assertRadar(xml.get(0), 45.2, 9.1, 50, 1, 1);

        List<Radar> kml = parseXml(file("r.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark>"
                + "<description><![CDATA[speed=45;units=kph;type=fixed]]></description>"
                + "<LookAt><longitude>9.1</longitude><latitude>45.2</latitude></LookAt></Placemark></kml>"));
        assertRadar(kml.get(0), 45.2, 9.1, 45, 0, 0);

        // A well-formed XML without radar elements gives null, not an empty list.
        assertNull(parseXml(file("other.xml", "<list><item>1</item></list>")));
    }

    @Test
    public void writtenRadarFilesReadBackWholeAndOnlyTheUserFileIsErased() throws Exception {
        ArrayList<Radar> radars = new ArrayList<>();
        // Radar i has latitude 45 + i/100 and speed 10i; even i is fixed, odd i hidden, and i
        // below 6 is kph. So radar 11 is 45.11, hidden, 110, mph.
        for (int i = 0; i < 12; i++)
            radars.add(new Radar(45 + i / 100.0, 9, i % 2 == 0 ? "fixed" : "hidden", 10 * i, i < 6 ? "kph" : "mph"));
        folder().mkdirs();
        // One writer can write both files.
        WriteXML writer = new WriteXML();
        // Kind 0 writes radars.xml and kind 1 writes userRadars.xml, as the reads below show.
        writer.run(radars, 0);
        writer.run(radars, 1);
        assertEquals(12, parseXml(new File(folder(), "userRadars.xml")).size());
        org.syvivia.radartrap.WriteXML other = new org.syvivia.radartrap.WriteXML();
        other.run(radars, 1);
        // Writing kind 1 twice still gives 12 radars, so a write replaces the file rather than
        // appending to it.
        other.run(radars, 1);
        assertEquals(12, parseXml(new File(folder(), "userRadars.xml")).size());

        List<Radar> read = parseXml(new File(folder(), "radars.xml"));
        assertEquals(12, read.size());
        assertRadar(read.get(11), 45.11, 9, 110, 1, 1);
        assertRadar(read.get(0), 45, 9, 0, 0, 0);

        // erase removes userRadars.xml only.
        new WriteXML().erase();
        assertFalse(new File(folder(), "userRadars.xml").exists());
        assertTrue(new File(folder(), "radars.xml").exists());
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void theQuadTreeFindsTheNearestRadarInEveryQuadrant() {
        QuadTree tree = new QuadTree();
        assertTrue(tree.isEmpty());
        Radar centre = new Radar(45, 9, "fixed", 50, "kph");
        Radar north = new Radar(45.1, 9.01, "fixed", 50, "kph");
        Radar southWest = new Radar(44.9, 8.9, "fixed", 50, "kph");
        Radar east = new Radar(44.99, 9.2, "fixed", 50, "kph");
        Radar farNorth = new Radar(45.3, 9.02, "fixed", 50, "kph");
        Radar sameMeridian = new Radar(45.2, 9, "fixed", 50, "kph");
        Radar sameParallel = new Radar(45, 9.1, "fixed", 50, "kph");
        for (Radar radar : new Radar[]{centre, north, southWest, east, farNorth, sameMeridian, sameParallel})
            tree.insert(radar);

        // A radar on another's meridian or parallel is found, also from a fix on that line.
        assertSame(sameMeridian, tree.nearestRadar(at(45.19, 9)));
        assertSame(sameParallel, tree.nearestRadar(at(44.999, 9.099)));

        // Each fix lies a few hundredths of a degree from its expected radar, in a different
        // quadrant around the centre. For the fix at 45.28, farNorth at 45.3 must beat
        // sameMeridian at 45.2.
        assertSame(north, tree.nearestRadar(at(45.12, 9.03)));
        assertSame(farNorth, tree.nearestRadar(at(45.28, 9.03)));
        assertSame(southWest, tree.nearestRadar(at(44.91, 8.91)));
        assertSame(east, tree.nearestRadar(at(44.98, 9.19)));
        assertSame(centre, tree.nearestRadar(at(44.999, 8.999)));

        // A radar that came through a parcel, as the screens' lists do, is found too.
        Parcel parcel = Parcel.obtain();
        new Radar(45.05, 8.95, "fixed", 30, "kph").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcelled copy is a separate object, so assertSame checks that the tree returns that
        // very instance.
        Radar parcelled = Radar.CREATOR.createFromParcel(parcel);
        tree.insert(parcelled);
        assertSame(parcelled, tree.nearestRadar(at(45.05, 8.95)));
        tree.clear();
        // After clear, the search finds nothing and returns null.
        assertNull(tree.nearestRadar(at(45, 9)));
    }

    @Test
    public void afterAGpsFixNetworkFixesAreIgnored() {
        MyLocation myLocation = new MyLocation(app);
        List<Location> heard = new ArrayList<>();
        // Collects every location passed on to listeners.
        myLocation.registerNotification(heard::add);

        Location network = at(45, 9);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        myLocation.onLocationChanged(network);
        Location gps = at(45.1, 9.1);
        myLocation.onLocationChanged(gps);
        // A network fix that arrives after a GPS fix is dropped, so only two of the three fixes
        // reach listeners.
        myLocation.onLocationChanged(network);

        assertEquals(2, heard.size());
        assertSame(gps, myLocation.getLastLocation());
        assertTrue(myLocation.isGPSFix());
    }
}
