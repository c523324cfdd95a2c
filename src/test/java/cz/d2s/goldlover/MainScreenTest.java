/*
 * Robolectric tests of the main cache screen, covering the pager of stored caches, the
 * empty-database panel, how the preferences change a cache page, the per-cache app buttons, the
 * control panel, the type-icon popup menu, TTS in test mode, GCCODE intents and location updates.
 * Each test stores caches and preferences through AppTestBase, then launches Activity_Main and
 * checks views, started intents and the database. The helper methods find the page view that is
 * currently shown, open the popup menu and confirm the alert dialog. Tests that change the static
 * Settings flags set them back right after use, because the flags outlive a single activity.
 */
package cz.d2s.goldlover;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.VP_Caches);
    }

    /** The page view of the pager's current item. */
    View currentPage(Activity_Main activity) {
        ViewPager pager = pager(activity);
        String number = (pager.getCurrentItem() + 1) + "/" + pager.getAdapter().getCount();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.TV_number)).getText().toString().equals(number))
                return page;
        }
        throw new AssertionError("no page " + number);
    }

    String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no activity was started since the last call, because
     * getNextStartedActivity consumes each intent once it has been read.
     */
    Class<?> nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicking the type icon opens the popup menu, and its click listener is then called directly
     * with the chosen item. The final idle runs whatever the handler posted to the main looper.
     */
    void clickMenu(Activity_Main activity, int itemId) {
        currentPage(activity).findViewById(R.id.IV_type).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsOnePagePerStoredCache() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.4, 60, false);
        storeCache("GC2BBB", 'M', "Nový most", 50.2, 14.5, 10, false);

        Activity_Main activity = startMain().get();

        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CL_Main).getVisibility());
        String texts = visibleTexts(pager(activity)).toString();
        assertTrue(texts, texts.contains("Stará lípa") && texts.contains("Nový most"));
        assertEquals("Nový most", text(currentPage(activity), R.id.TV_name));
    }

    @Test
    public void withoutPermissionsTheyAreRequestedAndNothingElseRuns() {
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.4, 60, false);
        setPref("senderNumber", "");

        Activity_Main activity = startMain().get();

        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(pager(activity).getAdapter());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptySenderNumberIsWarnedAbout() {
        grantPermissions();
        setPref("senderNumber", "");

        startMain();

        assertEquals("Není nastaveno telefonní číslo, aplikace nemůže zpracovávat příchozí upozornění!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyDatabaseShowsThePanelWhoseButtonsOpenTheirScreens() {
        grantPermissions();
        Activity main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.CL_EmptyDB).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.CL_Main).getVisibility());

        Activity hub = org.robolectric.Robolectric.buildActivity(Activity_Empty_Database.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.CL_Main).getVisibility());

        int[] buttons = {R.id.BT_EmptyDB_Archive, R.id.BT_EmptyDB_Tools, R.id.BT_EmptyDB_Settings,
                R.id.BT_EmptyDB_Notifications, R.id.BTN_Help, R.id.BTN_About};
        Class<?>[] screens = {Activity_List.class, Activity_Tools.class, Activity_Preferences.class,
                Activity_Notifications.class, Activity_Help.class, Activity_About2.class};
        for (Activity activity : new Activity[]{main, hub}) {
            for (int i = 0; i < buttons.length; i++) {
                activity.findViewById(buttons[i]).performClick();
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(screens[i], classOf(started));
                if (i == 0)
                    assertEquals(Activity_List.Type.ARCHIVE, started.getSerializableExtra("TYPE"));
            }
        }
    }

    @Test
    public void cachePageShowsTheFieldsAsTheSettingsChoose() {
        grantPermissions();
        setLocation(50.0, 14.0);
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.2, 60, false);

        View page = currentPage(startMain().get());
        assertEquals("18.1 km NE", text(page, R.id.TV_distanceRelative));
        assertEquals("N\u00a050°06.000' E\u00a014°12.000'", text(page, R.id.TV_coordinates));
        assertEquals("Autor  |  Reviewer", text(page, R.id.TV_authorReviewer));
        assertEquals("12.3km NE Domov", text(page, R.id.TV_distance));
        assertEquals("pod kamenem", text(page, R.id.TV_hint));
        assertEquals("2.0 1.5 S", text(page, R.id.TV_difficulty) + " " + text(page, R.id.TV_terrain) + " " + text(page, R.id.TV_size));
        assertTrue(text(page, R.id.TV_received), text(page, R.id.TV_received).contains("ago"));

        // Turning these preferences off and restarting the activity switches to decimal degrees at
        // 26sp, a numeric bearing, the author alone, a hidden hint and an absolute received time.
        setPref("showCoordinatesDDM", false);
        setPref("showCoordinatesLarge", true);
        setPref("showBearingVerbally", false);
        setPref("showReviewer", false);
        setPref("showHint", false);
        setPref("showReceivedCalculated", false);
        page = currentPage(startMain().get());
        TextView coordinates = page.findViewById(R.id.TV_coordinates);
        assertEquals("N\u00a050.100000° E\u00a014.200000°", coordinates.getText().toString());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, app.getResources().getDisplayMetrics()), coordinates.getTextSize(), 0.01);
        assertEquals("18.1 km 52°", text(page, R.id.TV_distanceRelative));
        assertEquals("Autor", text(page, R.id.TV_authorReviewer));
        assertEquals(View.GONE, page.findViewById(R.id.TV_hint).getVisibility());
        assertTrue(text(page, R.id.TV_received), text(page, R.id.TV_received).matches("\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d:\\d\\d"));

        // Clicking the code view toggles its maximum width between a narrow and a wider value.
        TextView code = page.findViewById(R.id.TV_code);
        int narrow = code.getMaxWidth();
        code.performClick();
        assertTrue(code.getMaxWidth() > narrow);
        code.performClick();
        assertEquals(narrow, code.getMaxWidth());
    }

    @Test
    public void appButtonsOpenTheirLinks() {
        grantPermissions();
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        setPref("appChrome", false);
        setPref("appChrome_AddToWatchList", true);
        setPref("appDefault_GeoLink", true);
        setPref("appChooser_WebLink", true);
        setPref("appTwoRows", true);
        storeCache("GCG000", 'T', "Stará lípa", 50.1, 14.2, 60, false);

        View page = currentPage(startMain().get());
        LinearLayout row1 = page.findViewById(R.id.LL_buttons_1);
        LinearLayout row2 = page.findViewById(R.id.LL_buttons_2);
        assertEquals(2, row1.getChildCount());
        assertEquals(1, row2.getChildCount());

        // Buttons are clicked row by row, left to right, so the indices in started follow that
        // order: watch list, then geo link, then web link through a chooser.
        List<Intent> started = new ArrayList<>();
        for (ViewGroup row : new ViewGroup[]{row1, row2})
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).performClick();
                started.add(shadowOf(app).getNextStartedActivity());
            }
        assertEquals("https://www.geocaching.com/my/watchlist.aspx?w=65536", started.get(0).getDataString());
        assertEquals("com.android.chrome", started.get(0).getPackage());
        assertEquals("geo:50.1,14.2", started.get(1).getDataString());
        assertNull(started.get(1).getPackage());
        assertEquals(Intent.ACTION_CHOOSER, started.get(2).getAction());
        assertEquals("http://coord.info/GCG000", ((Intent) started.get(2).getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void controlPanelMutesJumpsAndOpensTheList() {
        grantPermissions();
        setLocation(50.0, 14.0);
        storeCache("GC1AAA", 'T', "Blízká", 50.01, 14.0, 30, false);
        storeCache("GC2BBB", 'E', "Event hned vedle", 50.0, 14.0, 20, false);
        storeCache("GC3CCC", 'M', "Daleká", 51.0, 15.0, 10, false);
        Activity_Main activity = startMain().get();

        ImageButton mute = activity.findViewById(R.id.IB_muteCotrol);
        // Muting updates both the static Settings.ttsMuted and the stored ttsMuted preference, and
        // it swaps the button's icon.
        mute.performClick();
        assertTrue(Settings.ttsMuted);
        assertTrue(prefs().getBoolean("ttsMuted", false));
        assertEquals(R.drawable.ic_volume_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertFalse(prefs().getBoolean("ttsMuted", true));

        activity.findViewById(R.id.BT_Closest).performClick();
        assertEquals(0, pager(activity).getCurrentItem());
        activity.findViewById(R.id.BT_Latest).performClick();
        assertEquals(2, pager(activity).getCurrentItem());
        Settings.controlsNearestIncludeEvents = true;
        activity.findViewById(R.id.BT_Closest).performClick();
        Settings.controlsNearestIncludeEvents = false;
        assertEquals(1, pager(activity).getCurrentItem());

        activity.findViewById(R.id.BT_List).performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_List.class, classOf(list));
        assertEquals(Activity_List.Type.ORIENTANTION, list.getSerializableExtra("TYPE"));
    }

    @Test
    public void typeIconMenuDeletesArchivesAndOpensScreens() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "První", 50.1, 14.2, 30, false);
        storeCache("GC2BBB", 'T', "Druhá", 50.1, 14.2, 20, false);
        storeCache("GC3CCC", 'T', "Třetí", 50.1, 14.2, 10, false);
        Activity_Main activity = startMain().get();
        DatabaseHelper db = new DatabaseHelper(app);

        clickMenu(activity, R.id.action_deleteCache);
        confirm();
        assertTrue(Cache.getItem(db, "GC3CCC").isDeleted());
        assertEquals(2, pager(activity).getAdapter().getCount());

        setPref("deleteToArchive", false);
        clickMenu(activity, R.id.action_deleteCache);
        confirm();
        assertNull(Cache.getItem(db, "GC2BBB"));

        clickMenu(activity, R.id.action_moveToArchive);
        confirm();
        assertTrue(Cache.getItem(db, "GC1AAA").isDeleted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CL_EmptyDB).getVisibility());

        // The caches are restored and the DATABASE_UPDATED broadcast is sent so that the pager
        // reloads. The menu's screen items need a current page to open from.
        Cache.unarchiveAll(db);
        app.sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
        idle();
        int[] items = {R.id.action_orientationList, R.id.action_archive, R.id.action_notifications,
                R.id.action_tools, R.id.action_help, R.id.action_about, R.id.action_settings};
        Class<?>[] screens = {Activity_List.class, Activity_List.class, Activity_Notifications.class,
                Activity_Tools.class, Activity_Help.class, Activity_About2.class, Activity_Preferences.class};
        for (int i = 0; i < items.length; i++) {
            clickMenu(activity, items[i]);
            assertEquals(screens[i], nextStartedActivity());
        }
        // action_test starts no activity.
        clickMenu(activity, R.id.action_test);
        assertNull(nextStartedActivity());
    }

    @Test
    public void typeIconSpeaksTheCacheInTtsTestMode() {
        grantPermissions();
        setPref("ttsEnabled", true);
        setPref("ttsTestMode", true);
        storeCache("GC1AAA", 'M', "První", 50.1, 14.2, 30, false);
        Activity_Main activity = startMain().get();
        while (shadowOf(app).getNextStartedService() != null) ;

        currentPage(activity).findViewById(R.id.IV_type).performClick();

        Intent tts = shadowOf(app).getNextStartedService();
        assertEquals(TTS.class.getName(), tts.getComponent().getClassName());
        assertTrue(tts.getStringExtra(TTS.TEXT_TO_READ).startsWith("Multina"));
    }

    @Test
    public void resumeJumpsToTheCacheOfTheGccodeExtraAndKeepsTheScreenOn() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "První", 50.1, 14.2, 30, false);
        storeCache("GC2BBB", 'T', "Druhá", 50.1, 14.2, 20, false);
        ActivityController<Activity_Main> controller = startMain();
        assertEquals(1, pager(controller.get()).getCurrentItem());
        // The activity keeps the screen on while it is shown.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // the orientation list opens it: Android pauses it, hands it the intent and resumes it
        controller.pause().stop().newIntent(new Intent(app, Activity_Main.class).putExtra("GCCODE", "GC1AAA")).restart().start().resume();
        idle();
        assertEquals(0, pager(controller.get()).getCurrentItem());
    }

    @Test
    public void locationUpdatesRefreshTheDistanceOnThePage() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "První", 50.1, 14.0, 30, false);
        Activity_Main activity = startMain().get();
        assertEquals("0.0 km N", text(currentPage(activity), R.id.TV_distanceRelative));

        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(50.0);
        location.setLongitude(14.0);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);

        waitFor(() -> text(currentPage(activity), R.id.TV_distanceRelative).equals("11.1 km N"));
    }
}
