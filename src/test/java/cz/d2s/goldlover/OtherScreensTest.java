package cz.d2s.goldlover;

import android.app.Activity;
import android.content.Context;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OtherScreensTest extends AppTestBase {

    @Test
    public void everyScreenOpens() {
        grantPermissions();
        setLocation(50.0, 14.0);
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.2, 60, false);
        Class<?>[] screens = {Activity_Main.class, Activity_Empty_Database.class, Activity_List.class,
                Activity_SingleCache.class, Activity_Notifications.class, Activity_Notifications_Login.class,
                Activity_About2.class, Activity_Tools.class, Activity_Preferences.class, Activity_Help.class};
        for (Class<?> screen : screens) {
            android.content.Intent intent = new android.content.Intent(app, screen)
                    .putExtra("TYPE", Activity_List.Type.ORIENTANTION).putExtra("GCCODE", "GC1AAA");
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            idle();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    PreferenceFragment openSettings(ActivityController<Activity_Preferences> controller) {
        idle();
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void collectKeys(PreferenceGroup group, Set<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup)
                collectKeys((PreferenceGroup) preference, keys);
            else
                keys.add(preference.getKey());
        }
    }

    static Map<String, Object> settingsValues() throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        for (Field field : Settings.class.getFields())
            if (Modifier.isStatic(field.getModifiers()))
                values.put(field.getName(), field.get(null));
        return values;
    }

    @Test
    public void settingsScreenHasEveryKeyWithItsTypeAndDefault() throws Exception {
        prefs().edit().clear().commit();
        Settings.readSharedPreferences(app);
        Map<String, Object> defaults = settingsValues();

        PreferenceFragment fragment = openSettings(Robolectric.buildActivity(Activity_Preferences.class).setup());
        Set<String> keys = new HashSet<>();
        collectKeys(fragment.getPreferenceScreen(), keys);
        Set<String> fields = new HashSet<>(defaults.keySet());
        // fields that readSharedPreferences does not read
        fields.removeAll(Arrays.asList("TAG", "showButtonExportGPX", "controlsNearestIncludeEvents", "orientationListShowEvents",
                "archiveReceivedCalculatedResolution", "orientationListReceivedCalculatedResolution", "updateCacheViewInterval"));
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
        assertTrue(Settings.showHint);

        // the user taps the entry in the list
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == hint)
                list.performItemClick(null, i, i);
        assertFalse(hint.isChecked());
        controller.pause().stop().destroy();

        assertFalse(Settings.showHint);
        Activity_Main main = startMain().get();
        assertEquals(View.GONE, main.findViewById(R.id.VP_Caches).findViewById(R.id.TV_hint).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndSendLogMakesAReport() throws Exception {
        Field singleton = ACRA.class.getDeclaredField("errorReporterSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        ACRA.init(app);

        Activity_About2 about = Robolectric.buildActivity(Activity_About2.class).setup().get();
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.TV_Version)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.TV_Version)).getText().toString());

        about.findViewById(R.id.BTN_SendLog).performClick();
        File unapproved = app.getDir("ACRA-unapproved", Context.MODE_PRIVATE);
        File approved = app.getDir("ACRA-approved", Context.MODE_PRIVATE);
        waitFor(() -> unapproved.list().length + approved.list().length > 0);
        List<String> reports = Arrays.asList(unapproved.list().length > 0 ? unapproved.list() : approved.list());
        assertTrue(reports.toString(), reports.get(0).endsWith("-IS_SILENT.stacktrace"));
    }

    @Test
    public void helpShowsItsText() {
        Activity help = Robolectric.buildActivity(Activity_Help.class).setup().get();
        assertTrue(visibleTexts(help.getWindow().getDecorView()).contains(app.getString(R.string.help_text)));
    }
}
