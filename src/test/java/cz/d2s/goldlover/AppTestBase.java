package cz.d2s.goldlover;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: permissions granted, preferences set the way the settings screen
 * stores them, caches stored through Cache, the launcher activity started with the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String SENDER = "+420777123456";

    Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // the app's clock (Robolectric's) shows the date of today, as a phone's does
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // the app keeps its state in statics, which outlive one test in Robolectric's class loader
        Activity_Main.caches = new ArrayList<>();
        Activity_List.caches = new ArrayList<>();
        Activity_Main.isActivityInForeground = false;
        Activity_Notifications.selectedIndex = 0;
        GPS.removeLocationUpdates();
        TTS.queue = null;
        TTS.tts = null;
        TTS.initialized = false;
        TTS.isSpeaking = false;
        prefs().edit().putString("senderNumber", SENDER).commit();
        Settings.readSharedPreferences(app);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void setPref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
        Settings.readSharedPreferences(app);
    }

    void setPref(String key, String value) {
        prefs().edit().putString(key, value).commit();
        Settings.readSharedPreferences(app);
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Stores a cache received the given number of minutes ago. */
    Cache storeCache(String code, char type, String name, double lat, double lon, int minutesAgo, boolean archived) {
        Cache cache = new Cache(code, type, name, "Autor", "Reviewer", '2', 'A', 'S', "pod kamenem",
                lat, lon, "Praha", "12.3km NE", "Domov", new Date(new Date().getTime() - minutesAgo * 60000L),
                false, archived, false);
        Cache.insertItem(new DatabaseHelper(app), cache);
        return cache;
    }

    void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    ActivityController<Activity_Main> startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Activity_Main.class);
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class, launcher).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
