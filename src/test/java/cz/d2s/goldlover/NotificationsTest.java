/*
 * Robolectric tests of Activity_Notifications against a GeocachingSite started before each test
 * with three notifications: two named Domov, one on and one off, and one named Chata that is on.
 * The tests cover signing in through Activity_Notifications_Login and the stored gspkauthCookie,
 * the spinner of names with on/off counts, switching all of a name's notifications on or off, and
 * setting their coordinates and radius. The set helper drives the WebViews the screen creates, one
 * per notification, through Browser. The tests also cover filling the coordinates from the
 * clipboard or the last known location, and rejecting bad input with toasts.
 */
package cz.d2s.goldlover;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.constraint.ConstraintLayout;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.GeocachingSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    GeocachingSite site;

    @Before
    public void startSite() throws Exception {
        site = GeocachingSite.start();
        site.addNotification("Domov", "Traditional Cache", true);
        site.addNotification("Domov", "Multi-cache", false);
        site.addNotification("Chata", "Event Cache", true);
        CookieManager.getInstance().removeAllCookies(null);
        grantPermissions();
        setLocation(50.0875, 14.421);
    }

    Activity_Notifications open() {
        Activity_Notifications activity = Robolectric.buildActivity(Activity_Notifications.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen signed in and waits until the list is loaded. */
    Activity_Notifications openSignedIn() {
        setPref("gspkauthCookie", site.signIn());
        Activity_Notifications activity = open();
        // The first spinner item is the placeholder "Vyberte jednu položku", so a size above 1
        // means the names have loaded.
        waitFor(() -> spinnerItems(activity).size() > 1);
        return activity;
    }

    /**
     * Returns an empty list while the spinner has no adapter yet, which lets waitFor poll it
     * before loading has finished.
     */
    List<String> spinnerItems(Activity_Notifications activity) {
        Spinner spinner = activity.findViewById(R.id.SP_Notifications);
        List<String> items = new ArrayList<>();
        if (spinner.getAdapter() != null)
            for (int i = 0; i < spinner.getAdapter().getCount(); i++)
                items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    void select(Activity_Notifications activity, String name) {
        Spinner spinner = activity.findViewById(R.id.SP_Notifications);
        spinner.setSelection(spinnerItems(activity).indexOf(name));
    }

    String text(Activity_Notifications activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutACookieTheLoginIsOfferedAndStoresTheCookieTheSiteSets() throws Exception {
        open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(offer).startsWith("Aby bylo možné pracovat s notifikacemi"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Notifications_Login.class.getName(), login.getComponent().getClassName());

        Activity_Notifications_Login activity = Robolectric.buildActivity(Activity_Notifications_Login.class, login).setup().get();
        WebView webView = activity.findViewById(R.id.WV_Login);
        // the sign-in page sets no cookie
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.geocaching.com/account/signin");
        assertFalse(activity.isFinishing());
        Browser.load(webView, shadowOf(webView).getLastLoadedUrl());

        String cookie = prefs().getString("gspkauthCookie", "");
        assertEquals(24, cookie.length());
        assertTrue(activity.isFinishing());
        setPref("gspkauthCookie", cookie);
        Activity_Notifications notifications = open();
        waitFor(() -> spinnerItems(notifications).size() > 1);
    }

    @Test
    public void aCookieTheSiteDidNotIssueIsRefused() {
        setPref("gspkauthCookie", "forged");
        open();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Přihlášení pomocí uložené cookie se nepodařilo, chcete to zkusit znovu?",
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theListShowsEachNameWithItsCounts() {
        // Chata is listed before Domov even though Domov was added first. Each entry carries its
        // enabled and disabled counts.
        Activity_Notifications activity = openSignedIn();
        assertEquals("[Vyberte jednu položku, Chata [zap.: 1 | vyp.: 0], Domov [zap.: 1 | vyp.: 1]]",
                spinnerItems(activity).toString());
        assertTrue(activity.findViewById(R.id.BTN_Set).isEnabled());
        assertEquals("N 50 05.250 E 014 25.260", text(activity, R.id.BTN_NS) + " " + text(activity, R.id.TB_NS_Degrees) + " "
                + text(activity, R.id.TB_NS_DecimalMinutes) + " " + text(activity, R.id.BTN_EW) + " "
                + text(activity, R.id.TB_EW_Degrees) + " " + text(activity, R.id.TB_EW_DecimalMinutes));
    }

    @Test
    public void enableAndDisableSwitchTheChosenNamesNotifications() {
        Activity_Notifications activity = openSignedIn();
        select(activity, "Domov [zap.: 1 | vyp.: 1]");

        activity.findViewById(R.id.BTN_Enable).performClick();
        waitFor(() -> spinnerItems(activity).contains("Domov [zap.: 2 | vyp.: 0]"));
        assertEquals("Dokončeno", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(site.notifications.get(0).enabled && site.notifications.get(1).enabled && site.notifications.get(2).enabled);

        activity.findViewById(R.id.BTN_Disable).performClick();
        waitFor(() -> spinnerItems(activity).contains("Domov [zap.: 0 | vyp.: 2]"));
        assertTrue(!site.notifications.get(0).enabled && !site.notifications.get(1).enabled && site.notifications.get(2).enabled);
    }

    @Test
    public void leavingWhileNotificationsSwitchDoesNotStallTheNextLoad() {
        Activity_Notifications activity = openSignedIn();
        select(activity, "Domov [zap.: 1 | vyp.: 1]");
        activity.findViewById(R.id.BTN_Enable).performClick();
        activity.finish();
        openSignedIn();
    }

    /** Sets the coordinates of the chosen name; the browser submits the forms unless told not to. */
    AlertDialog set(Activity_Notifications activity, boolean submit) throws Exception {
        // The click adds one WebView per notification of the chosen name to CS_Placeholder, and
        // the loop runs over the views present right after the click. With submit set, the script
        // runs twice. Without it, onPageFinished is fired in place of the first run, so the later
        // script reads back values that were never written.
        activity.findViewById(R.id.BTN_Set).performClick();
        ConstraintLayout webViews = activity.findViewById(R.id.CS_Placeholder);
        List<WebView> views = new ArrayList<>();
        for (int i = 0; i < webViews.getChildCount(); i++)
            views.add((WebView) webViews.getChildAt(i));
        for (WebView view : views) {
            Browser.load(view, shadowOf(view).getLastLoadedUrl());
            if (submit)
                Browser.runScript(view);
            else
                shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
            Browser.runScript(view);
        }
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void setWritesCoordinatesAndRadiusToEveryNotificationOfTheName() throws Exception {
        Activity_Notifications activity = openSignedIn();
        select(activity, "Domov [zap.: 1 | vyp.: 1]");
        activity.findViewById(R.id.BTN_NS).performClick();
        ((EditText) activity.findViewById(R.id.TB_Radius)).setText("15");

        AlertDialog result = set(activity, true);

        assertEquals("Nastavené hodnoty byly ověřeny", message(result));
        for (GeocachingSite.Notification n : site.notifications.subList(0, 2))
            assertEquals("-1 50 5.25 1 14 25.26 15", n.northSouth + " " + n.latDegrees + " " + n.latMinutes + " "
                    + n.eastWest + " " + n.lonDegrees + " " + n.lonMinutes + " " + n.radius);
        assertEquals(0, site.notifications.get(2).radius);
    }

    @Test
    public void aReadBackThatDiffersIsReportedAsAFailure() throws Exception {
        Activity_Notifications activity = openSignedIn();
        select(activity, "Chata [zap.: 1 | vyp.: 0]");
        ((EditText) activity.findViewById(R.id.TB_Radius)).setText("15");

        AlertDialog result = set(activity, false);

        assertEquals("Nepodařilo se ověřit výsledek", message(result));
    }

    @Test
    public void anEditPageWithoutItsFormIsReportedAsAFailure() throws Exception {
        Activity_Notifications activity = openSignedIn();
        select(activity, "Domov [zap.: 1 | vyp.: 1]");
        ((EditText) activity.findViewById(R.id.TB_Radius)).setText("15");
        // The second Domov notification is removed from the site after the list has loaded, so one
        // of its edit pages no longer has a form.
        site.notifications.remove(1);

        AlertDialog result = set(activity, true);

        assertEquals("Nepodařilo se ověřit výsledek", message(result));
        assertEquals(50, site.notifications.get(0).latDegrees);
    }

    @Test
    public void coordinatesComeFromTheClipboardOrTheLocationAndWrongValuesAreRefused() {
        Activity_Notifications activity = openSignedIn();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // A comma decimal is read as a point, so "12,5" shows as 12.500 minutes.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "S 33° 51.123 W 151° 12,5"));
        activity.findViewById(R.id.BTN_FromClipboard).performClick();
        assertEquals("S 33 51.123 W 151 12.500", text(activity, R.id.BTN_NS) + " " + text(activity, R.id.TB_NS_Degrees) + " "
                + text(activity, R.id.TB_NS_DecimalMinutes) + " " + text(activity, R.id.BTN_EW) + " "
                + text(activity, R.id.TB_EW_Degrees) + " " + text(activity, R.id.TB_EW_DecimalMinutes));

        clipboard.setPrimaryClip(ClipData.newPlainText("", "Sejdeme se v 5"));
        activity.findViewById(R.id.BTN_FromClipboard).performClick();
        assertEquals("Text ve schránce neobsahuje souřadnice ve formátu LatLon DMS", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An empty clipboard gives the same toast as text without coordinates.
        clipboard.clearPrimaryClip();
        activity.findViewById(R.id.BTN_FromClipboard).performClick();
        assertEquals("Text ve schránce neobsahuje souřadnice ve formátu LatLon DMS", ShadowToast.getTextOfLatestToast());

        // Each button toggles its hemisphere, turning the S and W from the clipboard back into N
        // and E.
        activity.findViewById(R.id.BTN_NS).performClick();
        activity.findViewById(R.id.BTN_EW).performClick();
        assertEquals("N E", text(activity, R.id.BTN_NS) + " " + text(activity, R.id.BTN_EW));
        activity.findViewById(R.id.BTN_UseActual).performClick();
        assertEquals("50 05.250", text(activity, R.id.TB_NS_Degrees) + " " + text(activity, R.id.TB_NS_DecimalMinutes));
        // with no known location the fields stay
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        activity.findViewById(R.id.BTN_UseActual).performClick();
        assertEquals("50 05.250", text(activity, R.id.TB_NS_Degrees) + " " + text(activity, R.id.TB_NS_DecimalMinutes));

        // With only the placeholder selected, Set shows the placeholder text as a toast.
        activity.findViewById(R.id.BTN_Set).performClick();
        assertEquals("Vyberte jednu položku", ShadowToast.getTextOfLatestToast());

        select(activity, "Chata [zap.: 1 | vyp.: 0]");
        ((EditText) activity.findViewById(R.id.TB_Radius)).setText("81");
        activity.findViewById(R.id.BTN_Set).performClick();
        assertEquals("Zadané hodnoty jsou chybné", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.TB_Radius)).setText("10");
        ((EditText) activity.findViewById(R.id.TB_NS_Degrees)).setText("91");
        ShadowToast.reset();
        activity.findViewById(R.id.BTN_Set).performClick();
        assertEquals("Zadané hodnoty jsou chybné", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ConstraintLayout) activity.findViewById(R.id.CS_Placeholder)).getChildCount());
    }
}
