/*
 * Robolectric tests for the app's screens other than SMS handling. Each listed activity must start
 * without finishing itself. The settings screen must hold one preference per public static
 * Settings field, with XML defaults matching the in-code ones, and a toggled checkbox must reach
 * Settings and the main screen. The about screen's send-log button must produce an ACRA report
 * that the scheduled sender job mails out, and the help screen must show its text. The settings
 * tests share openSettings, collectKeys and settingsValues; the about test depends on
 * ShadowJobSchedulerWithWork keeping enqueued work, which jobCallback feeds back to the job
 * service.
 */
package cz.d2s.goldlover;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherScreensTest extends AppTestBase {

    @Test
    public void everyScreenOpens() {
        grantPermissions();
        setLocation(50.0, 14.0);
        // One stored cache, GC1AAA, gives the list and single-cache screens something to show.
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.2, 60, false);
        Class<?>[] screens = {Activity_Main.class, Activity_Empty_Database.class, Activity_List.class,
                Activity_SingleCache.class, Activity_Notifications.class, Activity_Notifications_Login.class,
                Activity_About2.class, Activity_Tools.class, Activity_Preferences.class, Activity_Help.class};
        for (Class<?> screen : screens) {
            // One intent serves every screen, so it carries both the TYPE and the GCCODE extra;
            // GCCODE names the cache stored above.
            android.content.Intent intent = new android.content.Intent(app, screen)
                    .putExtra("TYPE", Activity_List.Type.ORIENTANTION).putExtra("GCCODE", "GC1AAA");
            // The cast is needed because the array is typed Class<?>; setup() drives create, start
            // and resume.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            // Running queued work first means a screen that finishes itself from posted work is
            // still caught; the assertion message names the failing screen.
            idle();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /**
     * Returns the PreferenceFragment that Activity_Preferences placed in android.R.id.content,
     * looked up only after idle() has run pending main-thread work.
     */
    PreferenceFragment openSettings(ActivityController<Activity_Preferences> controller) {
        idle();
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Walks the tree depth-first and adds only leaf keys, so category and screen keys never enter
     * the set; a leaf without a key adds null, which makes the set comparison fail.
     */
    static void collectKeys(PreferenceGroup group, Set<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup)
                collectKeys((PreferenceGroup) preference, keys);
            else
                keys.add(preference.getKey());
        }
    }

    /**
     * getFields returns public fields only, and the static filter keeps the settings values, read
     * with a null receiver; for example the entry "showHint" maps to true after a read of empty
     * preferences.
     */
    static Map<String, Object> settingsValues() throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        for (Field field : Settings.class.getFields())
            if (Modifier.isStatic(field.getModifiers()))
                values.put(field.getName(), field.get(null));
        return values;
    }

    @Test
    public void settingsScreenHasEveryKeyWithItsTypeAndDefault() throws Exception {
        // With every preference removed, readSharedPreferences falls back to its in-code defaults,
        // which become the reference map.
        prefs().edit().clear().commit();
        Settings.readSharedPreferences(app);
        Map<String, Object> defaults = settingsValues();

        PreferenceFragment fragment = openSettings(Robolectric.buildActivity(Activity_Preferences.class).setup());
        Set<String> keys = new HashSet<>();
        collectKeys(fragment.getPreferenceScreen(), keys);
        // A copy, so the reference map keeps all its keys for the comparison at the end.
        Set<String> fields = new HashSet<>(defaults.keySet());
        // fields that readSharedPreferences does not read
        fields.removeAll(Arrays.asList("TAG", "showButtonExportGPX", "controlsNearestIncludeEvents", "orientationListShowEvents",
                "archiveReceivedCalculatedResolution", "orientationListReceivedCalculatedResolution", "updateCacheViewInterval"));
        // Set equality checks both directions: each remaining Settings field has an entry on the
        // screen, and the screen has no key without a field.
        assertEquals(fields, keys);

        // the screen's defaults, stored, read back as the same values
        android.preference.PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
        Settings.readSharedPreferences(app);
        assertEquals(defaults, settingsValues());
    }

    @Test
    public void aValueChangedOnTheSettingsScreenIsHeldOnceItClosesAndTheMainScreenFollows() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.2, 60, false);
        ActivityController<Activity_Preferences> controller = Robolectric.buildActivity(Activity_Preferences.class).setup();
        PreferenceFragment fragment = openSettings(controller);
        CheckBoxPreference hint = (CheckBoxPreference) fragment.findPreference("showHint");
        // The checkbox starts from the default true, so one tap must turn it off.
        assertTrue(Settings.showHint);

        // the user taps the entry in the list
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == hint)
                list.performItemClick(null, i, i);
        assertFalse(hint.isChecked());
        // Settings is checked only after pause, stop and destroy, which covers the value being
        // kept once the screen closes.
        controller.pause().stop().destroy();

        assertFalse(Settings.showHint);
        Activity_Main main = startMain().get();
        // The main screen reads the new value and hides the hint view inside its cache pager.
        assertEquals(View.GONE, main.findViewById(R.id.VP_Caches).findViewById(R.id.TV_hint).getVisibility());
    }

    /** What the JobScheduler hands a running job: the work enqueued for it, then none. */
    static IBinder jobCallback() {
        // A dynamic proxy stands in for the callback a running job receives: dequeueWork returns
        // the next item kept by the shadow scheduler, and null once the queue is empty. Every
        // other method returning boolean answers true, and the rest return null.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> method.getName().equals("dequeueWork")
                        ? ShadowJobSchedulerWithWork.work.poll() : method.getReturnType() == boolean.class ? true : null);
        Binder binder = new Binder();
        // attachInterface lets IJobCallback.Stub.asInterface on this binder return the proxy
        // directly, so the service's calls never go through a transaction.
        binder.attachInterface(callback, IJobCallback.Stub.DESCRIPTOR);
        return binder;
    }

    @Test
    @Config(shadows = ShadowJobSchedulerWithWork.class)
    public void aboutShowsTheVersionAndSendLogMailsAReport() throws Exception {
        // ACRA keeps its reporter in a static field; clearing it lets ACRA.init set it up afresh
        // for this test's application.
        Field singleton = ACRA.class.getDeclaredField("errorReporterSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        ACRA.init(app);
        // The queue is static and shared across tests, so leftovers from an earlier run are
        // removed first.
        ShadowJobSchedulerWithWork.work.clear();
        // a mail app
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        for (IntentFilter filter : new IntentFilter[]{sendTo, send}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(mail, filter);
        }

        Activity_About2 about = Robolectric.buildActivity(Activity_About2.class).setup().get();
        // The label must equal the package's versionName, and that name must be "1.0".
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.TV_Version)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.TV_Version)).getText().toString());

        about.findViewById(R.id.BTN_SendLog).performClick();
        File unapproved = app.getDir("ACRA-unapproved", Context.MODE_PRIVATE);
        File approved = app.getDir("ACRA-approved", Context.MODE_PRIVATE);
        // The report lands in either ACRA's unapproved or its approved directory, so the wait ends
        // when either holds a file.
        waitFor(() -> unapproved.list().length + approved.list().length > 0);
        List<String> reports = Arrays.asList(unapproved.list().length > 0 ? unapproved.list() : approved.list());
        assertTrue(reports.toString(), reports.get(0).endsWith("-IS_SILENT.stacktrace"));

        // the sender job, scheduled for the service that the manifest declares, runs as the JobScheduler runs it
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
        // The job's service, resolved through the manifest, must be guarded by BIND_JOB_SERVICE,
        // without which JobScheduler does not run it.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, declared.permission);
        @SuppressWarnings("unchecked")
        Service service = Robolectric.buildService((Class<Service>) Class.forName(declared.name)).create().get();
        // The service's binder is driven as JobScheduler drives it: startJob receives the job's id
        // and extras plus the proxy callback, through which it dequeues the work kept at enqueue
        // time.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(jobCallback(), null,
                job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        // Sending happens off the test thread, so the test waits until an activity start is
        // recorded.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(mail.getPackageName(), sent.getPackage());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The attachment must come from the app's ACRA content provider authority, and reading it
        // through the content resolver proves that the provider serves it.
        Uri attachment = sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("cz.d2s.goldlover.acra", attachment.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            String report = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(report, report.contains("java.lang.Exception") && report.contains("Activity_About2"));
        }
    }

    @Test
    public void helpShowsItsText() {
        Activity help = Robolectric.buildActivity(Activity_Help.class).setup().get();
        // The help string must be among the texts currently visible in the window.
        assertTrue(visibleTexts(help.getWindow().getDecorView()).contains(app.getString(R.string.help_text)));
    }
}
