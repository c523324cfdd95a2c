/*
 * Tests the SMS path end to end with Robolectric. An SMS_RECEIVED broadcast built by SmsPdu
 * reaches SmsReceiver, whose tryParseSMS parses the text, filters by sender, drops duplicates and
 * stores the cache; the main screen then follows, and the app may be brought to the front or the
 * TTS service started. Further tests cover each message layout, the conversion of local time to
 * UTC, the TTS service's merging and error recovery, importing the SMS inbox, the foreground
 * service mode, and switching the receiver component on and off. TILDE_SMS, TIME and SENDER are
 * shared by most tests.
 */
package cz.d2s.goldlover;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.SmsInboxProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsTest extends AppTestBase {

    /**
     * The tilde layout: "GC T2AS" gives type T, difficulty 2, terrain A and size S, followed by
     * code, latitude, longitude, distance, notification name, name, author, reviewer, hint and
     * location, in that order.
     */
    static final String TILDE_SMS = "GC T2AS~GC1ABCD~50.08753~14.42103~12.3km NE~Domov~Stara lipa~Autor~Revi~pod kamenem~Praha";
    static final long TIME = 1765000000000L;

    List<Cache> stored() {
        return Cache.getAllItems(new DatabaseHelper(app), false);
    }

    /**
     * The common way in: the configured SENDER at TIME, with the flag values used by every test
     * except storedTimeOfLocal.
     */
    Cache parse(String text) {
        return SmsReceiver.tryParseSMS(app, SENDER, text, TIME, false, true, true);
    }

    @Test
    public void incomingSmsIsStoredAndShownOnTheOpenMainScreen() {
        grantPermissions();
        // An existing cache fills the pager's first page, so the new one must arrive as a second
        // page.
        storeCache("GC9OLD", 'T', "Stara", 50, 14, 60, false);
        Activity_Main activity = startMain().get();

        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();

        Cache cache = Cache.getItem(new DatabaseHelper(app), "GC1ABCD");
        assertEquals("Stara lipa", cache.getName());
        assertEquals(TIME, cache.getReceived().getTime());
        ViewPager pager = activity.findViewById(R.id.VP_Caches);
        // Two pages and current item 1 show that the screen added the new cache and moved to it.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(visibleTexts(pager).contains("Stara lipa"));
    }

    @Test
    public void incomingSmsBringsTheAppToTheFrontWhenSet() {
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();
        // Without bringAppToFront, a received SMS starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        setPref("bringAppToFront", true);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        // With it set, Activity_Main is started with REORDER_TO_FRONT, bringing an existing
        // instance forward.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void eachLayoutFamilyGivesItsFields() {
        Cache c = parse(TILDE_SMS);
        assertEquals("GC1ABCD|T|2|A|S|50.08753|14.42103|12.3km NE|Domov|Stara lipa|Autor|Revi|pod kamenem|Praha",
                String.join("|", c.getCode(), "" + c.getType(), "" + c.getDifficulty(), "" + c.getTerrain(), "" + c.getSize(),
                        "" + c.getLatitude(), "" + c.getLongitude(), c.getOriginalDistance(), c.getNotificationName(),
                        c.getName(), c.getAuthor(), c.getReviewer(), c.getHint(), c.getLocation()));
        assertFalse(c.isInvalid());

        // The same message with ^ separators parses to the same fields, but because it repeats
        // GC1ABCD it is not stored a second time.
        c = parse(TILDE_SMS.replace('~', '^'));
        assertEquals("GC1ABCD Stara lipa Praha", c.getCode() + " " + c.getName() + " " + c.getLocation());

        // In this layout the letters between and after the coordinates give the type R and then
        // size R, difficulty C and terrain 4. In the tilde fields the location Krkonose comes
        // before the hint nahore.
        c = parse("EARTH50.5A15.25RC4GC2EEE~Kamen~3km~Hory~Au~Re~Krkonose~nahore");
        assertEquals("R GC2EEE Kamen Krkonose nahore R C 4", c.getType() + " " + c.getCode() + " " + c.getName() + " "
                + c.getLocation() + " " + c.getHint() + " " + c.getSize() + " " + c.getDifficulty() + " " + c.getTerrain());

        // CITO messages carry name, location, hint, author, reviewer, distance and notification
        // name in that order, giving type C.
        c = parse("CITO50.5B15.25SD5GC3CCC~Uklid~Brno~za plotem~Au~Re~1km~Akce");
        assertEquals("C Uklid Brno za plotem 1km Akce", c.getType() + " " + c.getName() + " " + c.getLocation() + " "
                + c.getHint() + " " + c.getOriginalDistance() + " " + c.getNotificationName());

        c = parse("U50.1$14.2R23GC4DDD$Tajenka");
        assertEquals("U GC4DDD Tajenka 50.1 14.2", c.getType() + " " + c.getCode() + " " + c.getName() + " " + c.getLatitude() + " " + c.getLongitude());

        // Text after the last separator is kept whole, so a location may contain a comma and
        // spaces.
        c = parse("M49.9*16.6L11GC5EEE*Brno, Stred");
        assertEquals("M GC5EEE Brno, Stred", c.getType() + " " + c.getCode() + " " + c.getLocation());

        // Spaces can separate the fields too; here the size letter is V.
        c = parse("W50.2 14.3V1BGC6FFF Zahada");
        assertEquals("W GC6FFF Zahada V", c.getType() + " " + c.getCode() + " " + c.getName() + " " + c.getSize());

        c = parse("W49.55^17.31SA2GC7WH9^Wherigo Hodolany");
        assertEquals("W GC7WH9 Wherigo Hodolany 49.55 17.31", c.getType() + " " + c.getCode() + " " + c.getName() + " " + c.getLatitude() + " " + c.getLongitude());

        c = parse("T49.1~16.2MA2GC123~Name");
        assertEquals("T GC123 Name 49.1 16.2", c.getType() + " " + c.getCode() + " " + c.getName() + " " + c.getLatitude() + " " + c.getLongitude());

        // Nine parses store eight caches, because the ^ message repeats GC1ABCD.
        assertEquals(8, stored().size()); // the "^" one is a duplicate
    }

    @Test
    public void questionMarkCoordinateMarksTheCacheInvalid() {
        // A ? for the latitude still yields a cache, but one marked invalid with latitude 0.0, and
        // it is stored in that state.
        Cache c = parse("T2AS~GC1ABCD~?~14.42103~~~Bez souradnic");
        assertTrue(c.isInvalid());
        assertEquals(0.0, c.getLatitude(), 0);
        assertTrue(Cache.getItem(new DatabaseHelper(app), "GC1ABCD").isInvalid());
    }

    @Test
    public void messagesNotMeantForTheAppStoreNothing() {
        // A message from any number but the configured sender is rejected.
        assertNull(SmsReceiver.tryParseSMS(app, "+420111222333", TILDE_SMS, TIME, false, true, true));
        assertNull(parse("Ahoj, prijdes vecer?"));
        // An empty senderNumber accepts no message at all, so nothing has been stored up to this
        // point.
        setPref("senderNumber", "");
        assertNull(parse(TILDE_SMS));
        assertTrue(stored().isEmpty());

        // A trailing % matches any rest of the number: "+420777%" accepts SENDER and rejects
        // "+420605111222".
        setPref("senderNumber", "+420777%");
        assertNotNull(parse(TILDE_SMS));
        assertNull(SmsReceiver.tryParseSMS(app, "+420605111222", TILDE_SMS, TIME, false, true, true));
    }

    @Test
    public void duplicatesAreDroppedUnlessAllowed() {
        parse(TILDE_SMS);
        parse(TILDE_SMS);
        // The second identical message is dropped as a duplicate of GC1ABCD.
        assertEquals(1, stored().size());

        setPref("allowDuplicates", true);
        parse(TILDE_SMS);
        assertEquals(2, stored().size());

        // an import keeps them too
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        putInInbox(SENDER, TILDE_SMS);
        importInbox();
        assertEquals(3, stored().size());
    }

    /** The UTC time stored for an SMS whose local time is given (as if it were UTC). */
    long storedTimeOfLocal(String localTime) {
        // Instant.parse reads the "Z" string as UTC, so the number passed is the local wall-clock
        // time encoded as if it were UTC, with the last flag false this time.
        long time = Instant.parse(localTime).toEpochMilli();
        return SmsReceiver.tryParseSMS(app, SENDER, TILDE_SMS, time, false, true, false).getReceived().getTime();
    }

    @Test
    public void localTimeIsTurnedIntoUtcWithTheOffsetOfItsDate() {
        TimeZone zone = TimeZone.getDefault();
        // Prague's offset is one hour in winter and two in summer, so 10:04 becomes 09:04 UTC in
        // the winter case and 08:04 UTC in the summer case. The default zone is restored in
        // finally so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
        try {
            assertEquals(Instant.parse("2026-12-10T09:04:00Z").toEpochMilli(), storedTimeOfLocal("2026-12-10T10:04:00Z"));
            assertEquals(Instant.parse("2026-07-10T08:04:00Z").toEpochMilli(), storedTimeOfLocal("2026-07-10T10:04:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Runs the TTS service with the intents the app started it with, as Android does, then the
     * speech engine reports that it is ready.
     */
    ShadowTextToSpeech runTts(Intent... intents) {
        // Makes the engine report the default locale as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Each intent is delivered as its own start command with startId i + 1, as Android numbers
        // starts.
        ServiceController<TTS> service = Robolectric.buildService(TTS.class, intents[0]).create();
        for (int i = 0; i < intents.length; i++)
            service.withIntent(intents[i]).startCommand(0, i + 1);
        ShadowTextToSpeech tts = shadowOf(TTS.tts);
        // The engine reports readiness only after every intent has been delivered, so all texts
        // are already queued when speech begins; the merge test depends on this.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    @Test
    public void incomingSmsIsSpokenWhenTtsIsOn() {
        setPref("ttsEnabled", true);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        String expected = SmsReceiver.createTextFromCache(app, Cache.getItem(new DatabaseHelper(app), "GC1ABCD"));
        // The receiver starts the TTS service with the text built from the stored cache, and the
        // engine speaks exactly that text.
        assertEquals(expected, started.getStringExtra(TTS.TEXT_TO_READ));
        assertEquals(expected, runTts(started).getLastSpokenText());
        // For a type T cache the spoken text opens with this word.
        assertTrue(expected, expected.startsWith("Tradyčka "));
    }

    @Test
    public void speechIsSilencedWhenMutedInSilentModeOrInACall() {
        setPref("ttsEnabled", true);
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);

        // Each of the three broadcasts is blocked by one condition: the mute preference, a silent
        // ringer, or an ongoing call.
        setPref("ttsMuted", true);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        setPref("ttsMuted", false);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The call mode is still set, so the service starting now shows that muting in a call
        // depends on ttsMuteWhenCalling.
        setPref("ttsMuteWhenCalling", false);
        app.sendBroadcast(SmsPdu.smsReceived(SENDER, TILDE_SMS, TIME));
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void textsQueuedPastTheThresholdAreMerged() {
        Intent[] texts = new Intent[4];
        for (int i = 0; i < texts.length; i++)
            texts[i] = new Intent(app, TTS.class).putExtra(TTS.TEXT_TO_READ, "text " + i);
        // With the default threshold, the first text is spoken and the three behind it are merged
        // into "a další 3", where 3 is how many were merged.
        assertEquals(Arrays.asList("text 0", "a další 3"), runTts(texts).getSpokenTextList());

        // A threshold of 5 is above the four queued texts, so each one is spoken on its own.
        setPref("ttsMergeTreshold", "5");
        assertEquals(Arrays.asList("text 0", "text 1", "text 2", "text 3"), runTts(texts).getSpokenTextList());
    }

    @Test
    public void eachTextIsSpokenOnceAndAnEngineErrorDoesNotSilenceLaterTexts() {
        Intent first = new Intent(app, TTS.class).putExtra(TTS.TEXT_TO_READ, "text 0");
        Intent second = new Intent(app, TTS.class).putExtra(TTS.TEXT_TO_READ, "text 1");
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // the second text arrives before the engine reports that it started the first
        ServiceController<TTS> service = Robolectric.buildService(TTS.class, first).create().startCommand(0, 1);
        ShadowTextToSpeech engine = shadowOf(TTS.tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The second start arrives after readiness but before the engine reports progress on the
        // first; both must be spoken once, in order.
        service.withIntent(second).startCommand(0, 2);
        idle();
        assertEquals(Arrays.asList("text 0", "text 1"), engine.getSpokenTextList());

        // the engine reports an error instead of finishing the text, and Android stops the service
        service = Robolectric.buildService(TTS.class, first).create().startCommand(0, 1);
        engine = shadowOf(TTS.tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The listener is detached from the engine and its onError is called directly, so the
        // first text ends in an error instead of finishing before the service is destroyed.
        UtteranceProgressListener listener = engine.getUtteranceProgressListener();
        TTS.tts.setOnUtteranceProgressListener(null);
        listener.onError(TTS.UTTERANCE_ID);
        service.destroy();
        // A fresh service run must still speak the later text after the error.
        assertEquals(Arrays.asList("text 0", "text 1"), runTts(second).getSpokenTextList());
    }

    void putInInbox(String address, String body) {
        // One inbox row with the given address and body, dated TIME.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", TIME);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /** Starts the main screen with the import extra and waits until the import is done. */
    Activity_Main importInbox() {
        grantPermissions();
        Intent intent = new Intent(app, Activity_Main.class).putExtra("IMPORT_SMS", true);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, intent).setup().get();
        // The import ends with this toast text, and waitFor blocks until it appears.
        waitFor(() -> "Zprávy byly načteny".equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    @Test
    public void importExtraStoresTheInboxMessagesOfTheSender() {
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        putInInbox(SENDER, TILDE_SMS);
        putInInbox(SENDER, "U50.1$14.2R23GC4DDD$Tajenka");
        putInInbox("+420111222333", "M49.9*16.6L11GC5EEE*Brno");

        Activity_Main activity = importInbox();
        assertEquals(2, stored().size());
        // When started with the import extra, the app imports without showing a confirmation
        // dialog, and stores only the two rows from SENDER.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.VP_Caches)).getAdapter().getCount());
    }

    @Test
    public void menuImportAsksFirst() {
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        grantPermissions();
        storeCache("GC9OLD", 'T', "Stara", 50, 14, 60, false);
        Activity_Main activity = startMain().get();
        putInInbox(SENDER, TILDE_SMS);

        // Tapping the type icon opens the popup menu whose action_readSms item starts the import.
        activity.findViewById(R.id.VP_Caches).findViewById(R.id.IV_type).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_readSms));
        idle();
        // Choosing the item only asks for confirmation, so nothing new is stored yet.
        assertEquals(1, stored().size());

        // Confirming with the positive button runs the import, which stores the inbox message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Zprávy byly načteny".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, stored().size());
    }

    @Test
    public void serviceModeRunsTheForegroundServiceAndRestartsIt() {
        grantPermissions();
        // Service mode alone is selected, so starting the main screen must start SmsService.
        setPref("modeAutomatic", false);
        setPref("modeService", true);
        startMain();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
        ServiceController<SmsService> service = Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
        // The running service must be in the foreground under NotificationHelper.NOTIFICATION_ID
        // with the running-service text.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NotificationHelper.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Služba pro příjem SMS běží", shadowOf(notification).getContentText());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID));
        // removeStatusBarIcon cancels that notification.
        SmsService.removeStatusBarIcon();
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID));

        while (shadowOf(app).getNextStartedService() != null) ;
        service.destroy();
        idle();
        // Destroying the service in this mode starts it again.
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void receiverComponentFollowsTheMode() {
        grantPermissions();
        ComponentName receiver = new ComponentName(app, SmsReceiver.class);
        PackageManager pm = app.getPackageManager();

        // Each mode takes effect when the main screen starts: manual mode disables the manifest
        // receiver, and automatic mode enables it.
        setPref("modeAutomatic", false);
        setPref("modeManual", true);
        startMain();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));

        setPref("modeManual", false);
        setPref("modeAutomatic", true);
        startMain();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }
}
