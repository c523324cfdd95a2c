/*
 * Robolectric tests of the cache list screen in its orientation and archive variants. They check
 * which stored caches appear, in what order and with which distances, what the sort menu stores
 * and disables, what tapping a row opens, and what the GPX export writes. storeSome sets a fixed
 * location and five caches of different types, ages and states, shared by most tests. openList
 * starts the screen with the type extra and drains the main looper.
 */
package cz.d2s.goldlover;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTestBase {

    /**
     * Takes the activity through create, start and resume, then idles the looper so that anything
     * posted during setup has run before the asserts.
     */
    ActivityController<Activity_List> openList(Activity_List.Type type) {
        Intent intent = new Intent(app, Activity_List.class).putExtra("TYPE", type);
        ActivityController<Activity_List> controller = Robolectric.buildActivity(Activity_List.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Builds every row through the adapter rather than reading laid-out children, so all rows are
     * seen whatever the screen height; returns the text of one view id per row.
     */
    List<String> rows(Activity_List activity, int id) {
        ListView list = activity.findViewById(R.id.LV_Items);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * The location 50.0, 14.0 lies due south of or at every cache, and the ages of 30, 20, 10 and
     * 40 minutes give the caches a distinct order by time.
     */
    void storeSome() {
        setLocation(50.0, 14.0);
        storeCache("GC1AAA", 'T', "Brod", 50.5, 14.0, 30, false);
        storeCache("GC2BBB", 'M', "Alej", 50.1, 14.0, 20, false);
        storeCache("GC3CCC", 'E', "Event", 50.0, 14.0, 10, false);
        storeCache("GC4DDD", 'T', "Archivní", 50.0, 14.0, 40, true);
        // A cache with empty texts at 0,0 and the last flag set; it is listed, but its distance
        // shows as "?".
        Cache invalid = new Cache("GC5EEE", 'U', "Cesta", "", "", '1', '1', 'M', "", 0, 0, "", "", "",
                new java.util.Date(), false, false, true);
        Cache.insertItem(new DatabaseHelper(app), invalid);
    }

    @Test
    public void orientationListShowsLiveCachesWithoutEventsByRelativeDistance() {
        storeSome();
        Activity_List activity = openList(Activity_List.Type.ORIENTANTION).get();

        // The event and the archived cache are left out, so three remain. 0.1° of latitude is
        // about 11.1 km and 0.5° about 55.6 km, shown rounded as 11 and 56, both to the north. The
        // cache without a distance sorts last.
        assertEquals("Orientační seznam [3]", activity.getTitle().toString());
        assertEquals(Arrays.asList("Alej", "Brod", "Cesta"), rows(activity, R.id.TV_name));
        assertEquals(Arrays.asList("11 N", "56 N", "?"), rows(activity, R.id.TV_relativeDistance));

        ListView list = activity.findViewById(R.id.LV_Items);
        // Row 1 is Brod, so the main screen must be started with its code, and the list must
        // close.
        list.getAdapter().getView(1, null, list).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        assertEquals("GC1AAA", main.getStringExtra("GCCODE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortMenuStoresTheOrderAndDisablesTheCurrentOne() {
        storeSome();
        Activity_List activity = openList(Activity_List.Type.ORIENTANTION).get();
        String[] orders = {"RELATIVEDISTANCE_DESC", "NAME_ASC", "NAME_DESC", "RECEIVED_ASC", "RECEIVED_DESC"};
        int[] items = {R.id.sortBy_RELATIVEDISTANCE_DESC, R.id.sortBy_NAME_ASC, R.id.sortBy_NAME_DESC,
                R.id.sortBy_RECEIVED_ASC, R.id.sortBy_RECEIVED_DESC};
        // Expected names after each order in turn. By time, Brod (30 minutes ago) is oldest and
        // Cesta (just now) newest. The unknown distance sorts as farthest, so it comes first in
        // descending order.
        String[] expected = {"Cesta Brod Alej", "Alej Brod Cesta", "Cesta Brod Alej", "Brod Alej Cesta", "Cesta Alej Brod"};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(orders[i], prefs().getString("orientationListSortBy", null));
            assertEquals(expected[i], String.join(" ", rows(activity, R.id.TV_name)));
        }

        // A PopupMenu only supplies a real Menu object for the activity to inflate and prepare.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.LV_Items)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The last order chosen in the loop was RECEIVED_DESC, so that item alone is disabled,
        // while the others stay enabled.
        assertFalse(menu.findItem(R.id.sortBy_RECEIVED_DESC).isEnabled());
        assertTrue(menu.findItem(R.id.sortBy_NAME_ASC).isEnabled());
    }

    @Test
    public void relativeDistanceOrderWithoutALocationSaysSo() {
        // No last known location is set, so the distance order cannot be computed and the screen
        // toasts instead.
        storeCache("GC1AAA", 'T', "Brod", 50.5, 14.0, 30, false);
        openList(Activity_List.Type.ORIENTANTION);
        assertEquals(app.getString(R.string.unableToGetLocation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveListsOnlyArchivedCachesAndOpensTheirDetail() {
        storeSome();
        // With this preference on, the single cache page shows exactly one button in its first
        // button row, which the last lines of the test check.
        setPref("appDefault_WebLink", true);
        Activity_List activity = openList(Activity_List.Type.ARCHIVE).get();

        assertEquals("Archiv [1]", activity.getTitle().toString());
        assertEquals(Arrays.asList("Archivní"), rows(activity, R.id.TV_name));
        // The received time is shown as day.month.year with four digits, followed by the time.
        assertTrue(rows(activity, R.id.TV_received).get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} .*"));

        ListView list = activity.findViewById(R.id.LV_Items);
        list.getAdapter().getView(0, null, list).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_SingleCache.class.getName(), detail.getComponent().getClassName());

        Activity_SingleCache single = Robolectric.buildActivity(Activity_SingleCache.class, detail).setup().get();
        assertEquals("Archivní", ((TextView) single.findViewById(R.id.TV_name)).getText().toString());
        // Archivní lies exactly at the set location, hence 0.0 km.
        assertEquals("0.0 km N", ((TextView) single.findViewById(R.id.TV_distanceRelative)).getText().toString());
        android.widget.LinearLayout buttons = single.findViewById(R.id.LL_buttons_1);
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        // The one button opens the cache's coord.info page by its code.
        assertEquals("http://coord.info/GC4DDD", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void gpxExportWritesOneWaypointPerListedCache() throws Exception {
        storeSome();
        Activity_List activity = openList(Activity_List.Type.ORIENTANTION).get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_generateGPX));

        // The export writes exactly one file into the external files directory, and the toast
        // names its full path.
        File[] files = app.getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getAbsolutePath()));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document gpx = factory.newDocumentBuilder().parse(files[0]);
        NodeList waypoints = gpx.getElementsByTagName("wpt");
        // The three listed caches in the list's order (Alej, Brod, Cesta), so item 1 is Brod.
        assertEquals(3, waypoints.getLength());
        Element brod = (Element) waypoints.item(1);
        assertEquals("50.500000", brod.getAttribute("lat"));
        String gs = "http://www.groundspeak.com/cache/1/0/1";
        assertEquals("GC1AAA", brod.getElementsByTagName("name").item(0).getTextContent());
        // The stored single-character codes come out as the official type and size words and the
        // difficulty and terrain numbers, next to the author and hint given in storeCache.
        assertEquals("Brod|Traditional Cache|Small|2|1.5|Autor|pod kamenem", String.join("|",
                brod.getElementsByTagNameNS(gs, "name").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "type").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "container").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "difficulty").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "terrain").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "placed_by").item(0).getTextContent(),
                brod.getElementsByTagNameNS(gs, "encoded_hints").item(0).getTextContent()));
    }
}
