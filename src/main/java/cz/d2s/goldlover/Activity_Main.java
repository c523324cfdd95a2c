/*
 * Drives the main screen: a swipeable pager with one page per stored cache, a bottom control
 * panel, and a fallback panel shown when the database is empty. Startup runs onCreate, then
 * onCreateContinue1 to wire the empty-database buttons, and only when every permission is granted
 * onCreateContinue2, which registers two broadcast receivers, wires the control panel and builds
 * the pager. The static caches list is the shared state: the database-updated receiver reloads it,
 * the adapter counts it and each page fragment reads its own entry by position. onResume then
 * applies the current settings to the SMS receiver, SMS service, screen and location updates.
 */
package cz.d2s.goldlover;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity hosts the pager and control panel, while the nested PlaceholderFragment builds each
 * cache page; both read the static caches list, so a page index always means the same position in
 * that list.
 */
public class Activity_Main extends AppCompatActivity {
    /**
     * Log tag built from the "GL." prefix and the simple class name; the nested fragment logs
     * under the same tag.
     */
    private static String TAG = "GL." + Activity_Main.class.getSimpleName();

    /* --------------------------------------------------------------------------------
     * Static variables
     * --------------------------------------------------------------------------------
     */

    public static List<Cache> caches = new ArrayList<>();
    /**
     * Set to this activity in onCreate and used later by dialogs, preference edits and click
     * listeners, so it holds a value only after onCreate has run.
     */
    private Context context;

    /**
     * True between onResume and onPause. It is static and package-visible, so other classes in the
     * package can read it without a reference to the activity instance.
     */
    static boolean isActivityInForeground = false;
    /**
     * Recomputed in onCreateContinue1, onRequestPermissionsResult, onCreateContinue2 and onResume.
     * onPause reads the most recent value to decide whether the keep-screen-on flag needs
     * clearing.
     */
    private static boolean allPermissionsGranted = false;

    /* --------------------------------------------------------------------------------
     * Members
     * --------------------------------------------------------------------------------
     */

    /* --------------------------------------------------------------------------------
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    public static SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;


    /* --------------------------------------------------------------------------------
     * onCreate()
     *
     * function is called when Activity is created
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the no-title feature must be requested before onCreateContinue1
        // calls setContentView, because window features cannot be requested after content is
        // added. Settings are read first so that the layout steps which follow can use them.
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // set context variable
        context = this;

        // set application title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // read preferences data
        Settings.readSharedPreferences(this);

        // The rest of setup is split so that the permission flow can resume at onCreateContinue2
        // from onRequestPermissionsResult without inflating the layout a second time.
        onCreateContinue1();
    }

    /* --------------------------------------------------------------------------------
     * onCreateContinue1()
     * --------------------------------------------------------------------------------
     */
    private void onCreateContinue1() {

        // show main/content view
        setContentView(R.layout.activity_main);

        // set visibility
        // - main view is displayed by default, at the end of onCreateContinue2 a broadcast is sent so that the main view pager is updated (empty DB check inside)
        // - main view is shown if at least one cache in DB
        ConstraintLayout constraintLayout_Content = findViewById(R.id.CL_EmptyDB);
        // Until permissions are granted no database-updated broadcast is sent, so the main panel
        // stays visible with no pages and the empty-database panel stays hidden.
        constraintLayout_Content.setVisibility(View.GONE);

        constraintLayout_Content = findViewById(R.id.CL_Main);
        constraintLayout_Content.setVisibility(View.VISIBLE);

        // set listener - empty DB - Archive button
        Button button = findViewById(R.id.BT_EmptyDB_Archive);
        // The empty-database buttons are wired before the permission check, so they respond even
        // while permissions are still being requested. This one opens the list activity with the
        // ARCHIVE type extra.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), Activity_List.class);
                intent.putExtra("TYPE", Activity_List.Type.ARCHIVE);
                startActivity(intent);
            }
        });

        // set listener - empty DB - Tools button
        button = findViewById(R.id.BT_EmptyDB_Tools);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), Activity_Tools.class));
            }
        });

        // set listener - empty DB - Settings button
        button = findViewById(R.id.BT_EmptyDB_Settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), Activity_Preferences.class));
            }
        });

        // set listener - empty DB - Notifications control panel button
        button = findViewById(R.id.BT_EmptyDB_Notifications);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), Activity_Notifications.class));
            }
        });

        // set listener - empty DB - Help button
        button = findViewById(R.id.BTN_Help);
        // The Help and About buttons use the BTN_ ids and open their activities directly with the
        // view's context.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), Activity_Help.class));
            }
        });

        // set listener - empty DB - About button
        button = findViewById(R.id.BTN_About);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), Activity_About2.class));
            }
        });

        // The result picks the path: when any permission is missing the system request is shown
        // and onRequestPermissionsResult takes over, otherwise setup continues at once.
        allPermissionsGranted = Permissions.allGranted(this);

        if (!allPermissionsGranted) {

            // request for permissions
            Permissions.request(this);

            // further action/code of this activity is performed in onRequestPermissionsResult()
        } else {
            onCreateContinue2();
        }
    }

    /* --------------------------------------------------------------------------------
     * onRequestPermissionsResult()
     *
     * called after user accepts some or all permissions
     * --------------------------------------------------------------------------------
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read; all permissions are checked again instead, so a partial grant
        // leads straight to another request. Setup continues only when every permission is held,
        // and requestCode is not inspected.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        allPermissionsGranted = Permissions.allGranted(this);

        // if not all permissions granted then request for permissions again
        if (!allPermissionsGranted)
            Permissions.request(this);
        else
            onCreateContinue2();
    }

    /* --------------------------------------------------------------------------------
     * onCreateContinue2()
     * --------------------------------------------------------------------------------
     */
    private void onCreateContinue2() {

        // Runs from onCreateContinue1 or from onRequestPermissionsResult. It checks the
        // permissions again itself, so a call from either path still ends in a request if a
        // permission is missing at that moment.
        Log.v(TAG, "onCreateContinue2()");

        // if permissions not granted request them again
        allPermissionsGranted = Permissions.allGranted(this);
        if (!allPermissionsGranted)
            Permissions.request(this);
        else {

            // read settings data
            Settings.readSharedPreferences(this);

            // show warning message if phone number empty
            if (Settings.senderNumber.isEmpty()) {
                // Settings.senderNumber must be non-null here because isEmpty is called on it. The
                // dialog is not cancelable, so back and outside touches do nothing and only its
                // single button dismisses it; setup below carries on either way.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Není nastaveno telefonní číslo, aplikace nemůže zpracovávat příchozí upozornění!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // register broadcast receiver - Database Updated
            try {
                // The receiver reloads caches and refreshes the pager. It is registered before the
                // adapter exists, but the first broadcast is sent only at the end of this method,
                // after mSectionsPagerAdapter and mViewPager are set.
                IntentFilter intentFilter = new IntentFilter("cz.d2s.goldlover.DATABASE_UPDATED");
                registerReceiver(databaseUpdated_BroadcastReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                // receiver already registered
            }

            // register broadcast receiver - SMS Service Destroyed
            try {
                // While registered, this receiver starts SmsService again each time that service
                // reports it was destroyed.
                IntentFilter intentFilter = new IntentFilter("cz.d2s.goldlover.SMSSERVICE_DESTROYED");
                registerReceiver(smsServiceDestroyed_BroadcastReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                // receiver already registered
            }

            // Set up the controls of control panel (bottom part of application screen)

            // set listener - MUTE IMAGE BUTTON
            ImageButton imageButton = findViewById(R.id.IB_muteCotrol);
            // The mute toggle flips the global Settings.ttsMuted flag, stores it under the
            // "ttsMuted" preference key with apply, which writes in the background, and swaps the
            // icon. onResume sets the same icon from the same flag, so both places must use
            // matching drawables.
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.d(TAG, "IB_muteCotrol onClick");

                    // toggle mute
                    Settings.ttsMuted = !Settings.ttsMuted;

                    // store it to preferences
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("ttsMuted", Settings.ttsMuted);
                    editor.apply();

                    // set image
                    ImageButton imageButton = (ImageButton) view;
                    if (Settings.ttsMuted)
                        imageButton.setImageResource(R.drawable.ic_volume_off);
                    else
                        imageButton.setImageResource(R.drawable.ic_volume_on);
                }
            });

            // set listener - LATEST BUTTON
            Button button = findViewById(R.id.BT_Latest);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "BT_Latest onClick");

                    // Pages follow the order of caches, so the newest cache is at index count
                    // minus one; for example, 7 caches means page 6. Returning on zero keeps the
                    // index from becoming -1.
                    int numberOfCaches = mSectionsPagerAdapter.getCount();

                    if (numberOfCaches == 0)
                        return;

                    // jump to latest - latest cache is at last position
                    mViewPager.setCurrentItem(numberOfCaches - 1);
                }
            });

            // set listener - CLOSEST BUTTON
            button = findViewById(R.id.BT_Closest);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "BT_Closest onClick");

                    // get caches, event caches only if includeEvents is set
                    List<Cache> filteredCaches = new ArrayList<>();
                    // Caches of type 'E' are left out unless Settings.controlsNearestIncludeEvents
                    // is set. If nothing remains, the method returns before asking for a location.
                    for (int i = 0; i < caches.size(); i++) {
                        if (Settings.controlsNearestIncludeEvents || (!Settings.controlsNearestIncludeEvents && caches.get(i).getType() != 'E')) {
                            filteredCaches.add(caches.get(i));
                        }
                    }
                    if (filteredCaches.size() == 0) {
                        return; // there is no cache to compare, do not get/use current location
                    }

                    // A null location means no fix is available; the else branch then shows an
                    // error toast and leaves the page unchanged.
                    Location currentLocation = GPS.getCurrentLocation(context);

                    if (currentLocation != null) {

                        // Only the filtered copy is sorted, ascending by getRelativeDistance from
                        // the current location, so caches and therefore the page order stay
                        // untouched. The nearest cache's code is then searched for in caches,
                        // because pager positions are indexes into that list; a nearest code found
                        // at caches index 4 moves the pager to page 4.
                        Collections.sort(filteredCaches, new Comparator<Cache>() {
                            @Override
                            public int compare(Cache c1, Cache c2) {
                                return Float.valueOf(c1.getRelativeDistance(currentLocation)).compareTo(Float.valueOf(c2.getRelativeDistance(currentLocation)));
                            }
                        });

                        String cacheCode = filteredCaches.get(0).getCode();
                        for (int i = 0; i < caches.size(); i++) {
                            if (caches.get(i).getCode().equals(cacheCode)) {
                                mViewPager.setCurrentItem(i);
                                break;
                            }
                        }

                    } else

                    {
                        Utilities.showErrorToast(context, getString(R.string.unableToGetLocation));
                    }
                }
            });

            // set listener - LIST BUTTON
            button = findViewById(R.id.BT_List);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "BT_List onClick");
                    // Opens the list activity with the ORIENTANTION type, the same as the
                    // orientation-list item in each page's popup menu.
                    Intent intent = new Intent(context, Activity_List.class);
                    intent.putExtra("TYPE", Activity_List.Type.ORIENTANTION);
                    startActivity(intent);
                }
            });

            // Create the adapter that will return a fragment for each of the primary sections of the activity.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = findViewById(R.id.VP_Caches);
            // The adapter counts the current caches list, which may be empty or out of date at
            // this point; the broadcast sent next reloads it and also runs checkEmptyDB.
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // update activity - send broadcast message
            sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
        }
    }


    /* --------------------------------------------------------------------------------
     * onStart()
     *
     * function is called when Activity is changed to foreground
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
    }

    /* --------------------------------------------------------------------------------
     * onResume()
     *
     * Activity is changed to foreground
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onResume() {
        // The empty-panel buttons and the control panel are updated before the permission check,
        // so changed settings take effect even when permissions are missing.
        Log.v(TAG, "onResume()");
        super.onResume();

        // update buttons and control panel visibility
        Button buttonArchive = findViewById(R.id.BT_EmptyDB_Archive);
        if (!Settings.showButtonArchive)
            buttonArchive.setVisibility(View.GONE);
        else
            buttonArchive.setVisibility(View.VISIBLE);

        Button buttonArchiveNotifications = findViewById(R.id.BT_EmptyDB_Notifications);
        if (!Settings.showButtonNotifications)
            buttonArchiveNotifications.setVisibility(View.GONE);
        else
            buttonArchiveNotifications.setVisibility(View.VISIBLE);

        LinearLayout llControls = findViewById(R.id.LL_Controls);
        if (Settings.showControlPanel)
            llControls.setVisibility(View.VISIBLE);
        else
            llControls.setVisibility(View.GONE);

        // set flag - this activity is in foreground
        isActivityInForeground = true;

        // Everything after this point needs the views and services set up by onCreateContinue2,
        // which only run once all permissions are granted.
        allPermissionsGranted = Permissions.allGranted(this);

        if (!allPermissionsGranted)
            return;

        // Set up the controls of control panel (bottom part of application screen)

        // set image button image
        ImageButton imageButton = findViewById(R.id.IB_muteCotrol);
        // When the mute control is hidden, mute is forced off and the change is stored, so that
        // speech can never stay muted through a control the user cannot reach.
        if (Settings.ttsShowMuteControl) {

            imageButton.setVisibility(View.VISIBLE);

            if (Settings.ttsMuted)
                imageButton.setImageResource(R.drawable.ic_volume_off);
            else
                imageButton.setImageResource(R.drawable.ic_volume_on);
        } else {

            imageButton.setVisibility(View.GONE);

            if (Settings.ttsMuted) {
                Settings.ttsMuted = false;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("ttsMuted", Settings.ttsMuted);
                editor.apply();
            }
        }

        // SMS receiver - do not use at the same time as SMS service, enable/disable depends on mode

        ComponentName smsReceiverComponetName = new ComponentName(context, SmsReceiver.class);
        // The SMS receiver component is reconciled with the mode: manual and semiautomatic modes
        // disable it, automatic and service modes enable it. For example, modeManual with the
        // receiver enabled disables it. Any state other than default, enabled or disabled leaves
        // it unchanged. DONT_KILL_APP keeps the app process running while the component state
        // changes.
        int smsReceiverComponetState = context.getPackageManager().getComponentEnabledSetting(smsReceiverComponetName);

        switch (smsReceiverComponetState) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                Log.d(TAG, "SMS Receiver is enabled");

                // if one of these modes is set then disable
                if (Settings.modeManual || Settings.modeSemiautomatic) {
                    // disable
                    Log.d(TAG, "... disable");
                    context.getPackageManager().setComponentEnabledSetting(smsReceiverComponetName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                Log.d(TAG, "SMS Receiver is disabled");

                // if one of these modes is set then enable
                if (Settings.modeAutomatic || Settings.modeService) {
                    // enable
                    Log.d(TAG, "... enable");
                    context.getPackageManager().setComponentEnabledSetting(smsReceiverComponetName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
        }

        // SMS Service - on/off depends on mode

        if (!Utilities.isMyServiceRunning(context, SmsService.class)) {
            // The service's running state is reconciled with Settings.modeService: it is started
            // when the mode needs it and it is not running, and stopped when it is running but the
            // mode no longer needs it.
            Log.d(TAG, "SMS Service not running");

            if (Settings.modeService) {
                // start
                Log.d(TAG, "... start");
                // The application context is used, so the service intent does not depend on this
                // activity instance.
                Intent smsIntent = new Intent(getApplicationContext(), SmsService.class);

                // from Android 8 only startForeground
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(smsIntent);
                else
                    startService(smsIntent);
            }
        } else {
            Log.d(TAG, "SMS Service is running");

            if (!Settings.modeService) {
                // stop
                Log.d(TAG, "... stop");
                stopService(new Intent(getApplicationContext(), SmsService.class));
            }
        }

        // If enabled - disable screen off

        if (Settings.keepScreenOn) {
            // Cleared again in onPause, so the screen is kept on only while this activity is in
            // the foreground.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Location services

        if (Settings.updateGpsWhenOnFront) {
            // Location updates are started only when the setting asks for them; onPause and onStop
            // both remove them.
            GPS.requestLocationUpdates(getBaseContext());
        }

        // If GCCODE intent is provided move page to position of the cache

        Intent callingIntent = getIntent();
        // getIntent returns the intent stored by onNewIntent, or the launching intent, so the same
        // extras are read again on every resume until a newer intent replaces it.
        boolean importSMS = callingIntent.getBooleanExtra("IMPORT_SMS", false);
        String extraGCCODE = callingIntent.getStringExtra("GCCODE");

        // A matching code moves the pager to that cache's page; with no match the page stays where
        // it was. Stored SMS messages are read only when no GCCODE was given, and then only in
        // semiautomatic mode, when the read-on-activate setting is on, or when the IMPORT_SMS
        // extra is true.
        if (extraGCCODE != null && !extraGCCODE.isEmpty()) {
            for (int i = 0; i < caches.size(); i++) {
                if (caches.get(i).getCode().equals(extraGCCODE)) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }

        // Read all stored SMS based on settings or specified intent. Check stored SMS only if there
        // is no intent with specific GCCODE.

        if ((extraGCCODE == null || extraGCCODE.isEmpty()) && (Settings.modeSemiautomatic || Settings.readStoredSMSonActivate || importSMS))
            SmsReceiver.readAllMessages(this);
    }

    /* --------------------------------------------------------------------------------
     * onNewIntent()
     *
     * If user comes to same instance of the activity with new intent information - called by system.
     * The new intent is stored so that onResume() reads its extras.
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The system calls onResume after onNewIntent, so storing the intent here lets onResume
        // act on its GCCODE and IMPORT_SMS extras. A null intent keeps the previous one.
        if (intent != null)
            setIntent(intent);
    }

    /* --------------------------------------------------------------------------------
     * onPause()
     *
     * function is called when Activity is in background
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onPause() {
        // The foreground flag is cleared and location updates are removed before the permission
        // check, so both happen on every pause.
        Log.v(TAG, "onPause()");
        super.onPause();

        // set flag - this activity is not in foreground (in background)
        isActivityInForeground = false;

        GPS.removeLocationUpdates();

        // onResume returns before setting the keep-screen-on flag when permissions are missing, so
        // there is nothing to clear in that case.
        if (!allPermissionsGranted)
            return;

        // enable screen off after screen is in background
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /* --------------------------------------------------------------------------------
     * onStop()
     *
     * function is called when Activity is no longer visible
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();

        // Repeats the removal done in onPause, so updates are removed even if the activity stops
        // by a path that skipped it.
        GPS.removeLocationUpdates();
    }

    /* --------------------------------------------------------------------------------
     * onDestroy()
     *
     * function is called when Activity is closing
     * --------------------------------------------------------------------------------
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        // The receivers are registered in onCreate only when the permissions were granted.
        try {
            // Both receivers are registered together in onCreateContinue2, so one try covers the
            // pair. If permissions were never granted, the first call throws and both calls are
            // skipped.
            unregisterReceiver(databaseUpdated_BroadcastReceiver);
            unregisterReceiver(smsServiceDestroyed_BroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // receivers not registered
        }
        super.onDestroy();
    }

    /* --------------------------------------------------------------------------------
     * onCreateOptionsMenu()
     *
     * Inflate the menu; this adds items to the action bar if it is present.
     * --------------------------------------------------------------------------------
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource is also inflated for the popup menu on each page's type icon.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /* --------------------------------------------------------------------------------
     * onOptionsItemSelected()
     *
     * Handle action bar item clicks here.
     * --------------------------------------------------------------------------------
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_settings is consumed here without further action; opening preferences from the
        // menu is handled by the page popup instead.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* --------------------------------------------------------------------------------
     * BroadcastReceiver smsServiceDestroyed_BroadcastReceiver
     * --------------------------------------------------------------------------------
     */
    BroadcastReceiver smsServiceDestroyed_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // It uses the context passed to onReceive and starts the service as a foreground
            // service on Android 8 and above, like onResume. The mode setting is not checked here.
            Log.d(TAG, "smsServiceDestroyed_BroadcastReceiver onReceive");

            // start service again
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, SmsService.class));
            else
                context.startService(new Intent(context, SmsService.class));
        }
    };

    /* --------------------------------------------------------------------------------
     * BroadcastReceiver test_BroadcastReceiver
     * --------------------------------------------------------------------------------
     */
    BroadcastReceiver test_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs each broadcast it receives and does nothing else.
            Log.d(TAG, "test_BroadcastReceiver onReceive");

            // test ... nothing to do
        }
    };

    /* --------------------------------------------------------------------------------
     * BroadcastReceiver databaseUpdated_BroadcastReceiver for main part of the activity
     * --------------------------------------------------------------------------------
     */
    BroadcastReceiver databaseUpdated_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent at the end of onCreateContinue2 and after a cache is deleted or archived from a
            // page popup.
            Log.d(TAG, "databaseUpdated_BroadcastReceiver onReceive");

            // reload data
            caches = Cache.getAllItems(new DatabaseHelper(context), false);

            // update pages
            mSectionsPagerAdapter.notifyDataSetChanged();

            // The count comes after the reload and notifyDataSetChanged, so it reflects the new
            // list. With jumpToNewest set, the pager moves to the last index, count minus one.
            int numberOfCaches = mSectionsPagerAdapter.getCount();

            if (Settings.jumpToNewest) {
                // jump to latest - latest cache is at last position
                mViewPager.setCurrentItem(numberOfCaches - 1);
            }

            // check DB - number of caches if zero show content accordingly
            checkEmptyDB(numberOfCaches);
        }
    };

    /* --------------------------------------------------------------------------------
     * checkEmptyDB()
     * --------------------------------------------------------------------------------
     */
    private void checkEmptyDB(int dbSize) {

        // Exactly one of the two panels is visible afterwards: the empty-database panel for a size
        // of zero, the main panel for any other value.
        ConstraintLayout constraintLayout_Main = findViewById(R.id.CL_Main);
        ConstraintLayout constraintLayout_EmptyDB = findViewById(R.id.CL_EmptyDB);

        if (dbSize == 0) {
            constraintLayout_Main.setVisibility(View.GONE);
            constraintLayout_EmptyDB.setVisibility(View.VISIBLE);
        } else {
            constraintLayout_Main.setVisibility(View.VISIBLE);
            constraintLayout_EmptyDB.setVisibility(View.GONE);
        }
    }

    /* --------------------------------------------------------------------------------
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     * --------------------------------------------------------------------------------
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /* --------------------------------------------------------------------------------
         * SectionsPagerAdapter constructor
         * --------------------------------------------------------------------------------
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            // The fragment manager passed in comes from the activity's support fragment manager,
            // which keeps the created page fragments.
            super(fm);
        }

        /* --------------------------------------------------------------------------------
         * getItem()
         * --------------------------------------------------------------------------------
         */
        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page - return a PlaceholderFragment (defined as a static inner class below)
            return PlaceholderFragment.newInstance(position + 1);
        }

        /* --------------------------------------------------------------------------------
         * getCount()
         * --------------------------------------------------------------------------------
         */
        @Override
        public int getCount() {

            // Read live from the static caches list, so replacing that list and calling
            // notifyDataSetChanged changes the page count.
            return caches.size();
        }

        /* --------------------------------------------------------------------------------
         * getItemPosition()
         *
         * Forces all pages to be recreated after data change
         * --------------------------------------------------------------------------------
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes the pager drop and rebuild all pages
            // on notifyDataSetChanged, so after a reload each page shows the cache now at its
            // position, even when entries shifted.
            return POSITION_NONE;
        }
    }


    /* --------------------------------------------------------------------------------
     * A placeholder fragment containing a simple view.
     * --------------------------------------------------------------------------------
     */
    public static class PlaceholderFragment extends Fragment {
        /* --------------------------------------------------------------------------------
         * The fragment argument representing the section number for a fragment.
         * --------------------------------------------------------------------------------
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /* --------------------------------------------------------------------------------
         * Empty constructor
         * --------------------------------------------------------------------------------
         */
        public PlaceholderFragment() {
        }

        /* --------------------------------------------------------------------------------
         * Returns a new instance of this fragment for the given section number.
         * --------------------------------------------------------------------------------
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the framework keeps when
            // it recreates the fragment with the empty constructor; position 0 becomes section 1.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /* --------------------------------------------------------------------------------
         * Members
         * --------------------------------------------------------------------------------
         */

        private Timer timer;
        /**
         * The timer and its task exist only between onResume and onPause; a new pair is built on
         * each resume.
         */
        private TimerTask timerTask;

        /**
         * Null until onCreateView runs; the fragment's onResume checks it before starting the
         * timer.
         */
        private Cache cache;
        /**
         * One-based page number: caches index plus one, and also the first number of the "n/total"
         * label.
         */
        private int sectionNumber;
        /**
         * Kept so that the timer task can find and update this page's views after onCreateView has
         * returned.
         */
        private View rootView;

        /* --------------------------------------------------------------------------------
         * onCreateView()
         * --------------------------------------------------------------------------------
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflated without attaching; the pager attaches the returned view itself.
            rootView = inflater.inflate(R.layout.cache_fragment, container, false);

            // read static assigned section number
            this.sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            // get data of the cache to display

            if (caches.size() == 0) {
                // A page can be built while caches is still empty; the list is reloaded from the
                // database here so that the index lookup below has data to read.
                Log.e(TAG, "caches.size() = 0");
                caches = Cache.getAllItems(new DatabaseHelper(getContext()), false);
            }

            // The one-based section number maps back to a list index; section 3 reads
            // caches.get(2).
            cache = caches.get(this.sectionNumber - 1);

            // set type icon

            ImageButton imageButton = rootView.findViewById(R.id.IV_type);

            // Each known type letter picks its own icon; any other letter falls to the
            // not-recognized icon.
            switch (cache.getType()) {

                case 'T':
                    imageButton.setImageResource(R.drawable.ic_type_traditional);
                    break;
                case 'V':
                    imageButton.setImageResource(R.drawable.ic_type_virtual);
                    break;
                case 'L':
                    imageButton.setImageResource(R.drawable.ic_type_letterbox);
                    break;
                case 'R':
                    imageButton.setImageResource(R.drawable.ic_type_earth);
                    break;
                case 'M':
                    imageButton.setImageResource(R.drawable.ic_type_multi);
                    break;
                case 'U':
                    imageButton.setImageResource(R.drawable.ic_type_unknown);
                    break;
                case 'C':
                    imageButton.setImageResource(R.drawable.ic_type_cito);
                    break;
                case 'E':
                    imageButton.setImageResource(R.drawable.ic_type_event);
                    break;
                case 'W':
                    imageButton.setImageResource(R.drawable.ic_type_wherigo);
                    break;
                default:
                    imageButton.setImageResource(R.drawable.ic_type_notrecognized);
                    break;
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type icon acts as the page's menu button; each tap builds a new popup
                    // from menu_main and, in TTS test mode, also reads the cache aloud.
                    PopupMenu mPopupMenu = new PopupMenu(getContext(), v);
                    mPopupMenu.getMenuInflater().inflate(R.menu.menu_main, mPopupMenu.getMenu());

                    // TTS test mode - read the cache text
                    if (Settings.ttsTestMode && Settings.ttsEnabled
                            && !Settings.ttsMuted
                            && (!Settings.ttsRespectSilentMode
                            || Settings.ttsRespectSilentMode && !Utilities.isPhoneInSilentMode(getContext()))
                            && (!Settings.ttsMuteWhenCalling
                            || Settings.ttsMuteWhenCalling && !Utilities.isInCall(getContext()))
                    ) {

                        // Reached only when test mode and speech are both on, speech is not muted,
                        // the phone is not silent while silent mode is respected, and no call is
                        // active while muting during calls is on. The text is built from this
                        // page's cache and handed to the TTS service.
                        String textToSpeech = SmsReceiver.createTextFromCache(getContext(), cache);
                        Log.d(TAG, "TTS tell: " + textToSpeech);
                        Intent ttsIntent = new Intent(getContext(), TTS.class);
                        ttsIntent.putExtra("TEXT_TO_READ", textToSpeech);
                        getContext().startService(ttsIntent);
                    }

                    // Items are hidden rather than removed, so every id stays in the menu and the
                    // click switch below still covers it.
                    if (!Settings.showButtonReadSMSmessages) {
                        mPopupMenu.getMenu().findItem(R.id.action_readSms).setVisible(false);
                    }
                    if (!Settings.showButtonDeleteCache) {
                        mPopupMenu.getMenu().findItem(R.id.action_deleteCache).setVisible(false);
                    }
                    if (!Settings.showButtonMoveToArchive) {
                        mPopupMenu.getMenu().findItem(R.id.action_moveToArchive).setVisible(false);
                    }
                    if (!Settings.showButtonOrientationList) {
                        mPopupMenu.getMenu().findItem(R.id.action_orientationList).setVisible(false);
                    }
                    if (!Settings.showButtonArchive) {
                        mPopupMenu.getMenu().findItem(R.id.action_archive).setVisible(false);
                    }
                    if (!Settings.showButtonExportGPX) {
                        mPopupMenu.getMenu().findItem(R.id.action_gpxExport).setVisible(false);
                    }
                    if (!Settings.showButtonNotifications) {
                        mPopupMenu.getMenu().findItem(R.id.action_notifications).setVisible(false);
                    }

                    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Handled items return true. Ids not listed here, including the
                            // action_settings case shown above, fall out of the switch and return
                            // false.
                            switch (item.getItemId()) {

                                case R.id.action_readSms:
                                    // With confirmation on, messages are read only after the
                                    // positive button is pressed; otherwise they are read at once.
                                    if (Settings.confirmSmsImport) {
                                        // confirm import
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle("Import");
                                        builder.setMessage("Opravdu chcete načíst všechny notifikace z SMS?");
                                        builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                SmsReceiver.readAllMessages(getContext());
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        SmsReceiver.readAllMessages(getContext());
                                    }
                                    return true;
                                case R.id.action_deleteCache:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Smazat");
                                    builder.setMessage("Opravdu chcete smazat aktuální keš?\n(Bude přesunuta do archivu.)");
                                    builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The third argument comes from
                                            // Settings.deleteToArchive here, while the
                                            // move-to-archive item always passes true. The
                                            // broadcast that follows makes the activity reload
                                            // caches and rebuild every page.
                                            Cache.deleteItem(new DatabaseHelper(getContext()), cache, Settings.deleteToArchive);
                                            getContext().sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return true;
                                case R.id.action_moveToArchive:
                                    builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Do archivu");
                                    builder.setMessage("Opravdu chcete aktuální keš přesunout do archivu?");
                                    builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same flow as delete but with the archive argument
                                            // fixed to true, followed by the same database-updated
                                            // broadcast.
                                            Cache.deleteItem(new DatabaseHelper(getContext()), cache, true);
                                            getContext().sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return true;
                                case R.id.action_orientationList:
                                    // getActivity serves as the context for the new intent, and
                                    // startActivity is called on the fragment.
                                    Intent intent = new Intent(getActivity(), Activity_List.class);
                                    intent.putExtra("TYPE", Activity_List.Type.ORIENTANTION);
                                    startActivity(intent);
                                    return true;
                                case R.id.action_archive:
                                    intent = new Intent(getActivity(), Activity_List.class);
                                    intent.putExtra("TYPE", Activity_List.Type.ARCHIVE);
                                    startActivity(intent);
                                    return true;
                                case R.id.action_notifications:
                                    startActivity(new Intent(getActivity(), Activity_Notifications.class));
                                    return true;
                                case R.id.action_test:
                                    // Runs Test.run with the fragment's context and stays on this
                                    // page.
                                    Test.run(getContext());
                                    return true;
                                case R.id.action_tools:
                                    startActivity(new Intent(getActivity(), Activity_Tools.class));
                                    return true;
                                case R.id.action_help:
                                    startActivity(new Intent(getActivity(), Activity_Help.class));
                                    return true;
                                case R.id.action_about:
                                    startActivity(new Intent(getActivity(), Activity_About2.class));
                                    return true;
                                case R.id.action_settings:
                                    startActivity(new Intent(getActivity(), Activity_Preferences.class));
                                    return true;

                            }
                            return false;
                        }
                    });
                    mPopupMenu.show();
                }
            });

            // set name
            ((TextView) rootView.findViewById(R.id.TV_name)).setText(cache.getName());

            // set code
            TextView textView;
            textView = rootView.findViewById(R.id.TV_code);
            textView.setText(cache.getCode());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textViewLocal = (TextView) v;

                    // dp to pixels, rounded
                    int maxWidthExpanded = (int) (1000 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                    int maxWidthCollapsed = (int) (60 * getContext().getResources().getDisplayMetrics().density + 0.5f);

                    if (textViewLocal.getMaxWidth() <= (maxWidthExpanded - 10)) {
                        textViewLocal.setMaxWidth(maxWidthExpanded);
                    } else {
                        textViewLocal.setMaxWidth(maxWidthCollapsed);
                    }
                }
            });

            // set receiver distance
            TextView distanceRelative = rootView.findViewById(R.id.TV_distanceRelative);

            // For a cache with invalid coordinates this location is set to 0,0, and the
            // coordinates line and the app links below all use it.
            Location cacheLocation = new Location("cacheLocation");
            if (!cache.isInvalid()) {
                cacheLocation.setLatitude(cache.getLatitude());
                cacheLocation.setLongitude(cache.getLongitude());

                float distanceFromReceiver = 0;
                float bearingToCache = 0;

                // Without a current fix, distance and bearing stay 0, so the page shows "0.0 km".
                // distanceTo returns meters, so 1234 m gives "1.2 km". Locale.US keeps a dot as
                // the decimal separator.
                if (GPS.getCurrentLocation(getContext()) != null) {
                    distanceFromReceiver = (GPS.getCurrentLocation(getContext()).distanceTo(cacheLocation)) / 1000;
                    bearingToCache = GPS.getCurrentLocation(getContext()).bearingTo(cacheLocation);
                }

                // The bearing is normalized by Cache.normalizeDegree, then either turned into
                // words by Cache.convertAzimuth or printed as whole degrees with a degree sign.
                if (Settings.showBearingVerbally) {
                    distanceRelative.setText(String.format(Locale.US, "%.1f km %s", distanceFromReceiver, Cache.convertAzimuth(Cache.normalizeDegree(bearingToCache))));
                } else {
                    distanceRelative.setText(String.format(Locale.US, "%.1f km %.0f\u00b0", distanceFromReceiver, Cache.normalizeDegree(bearingToCache)));
                }
            } else {
                // The "?" text is set but the view is hidden anyway, so no distance line appears
                // for invalid coordinates.
                distanceRelative.setText("?");
                distanceRelative.setVisibility(View.GONE);
                cacheLocation.setLatitude(0);
                cacheLocation.setLongitude(0);
            }

            // set original or notification name and distance
            TextView textViewDistance = rootView.findViewById(R.id.TV_distance);

            // show if there is some field not empty
            if ((Settings.showOriginalDistance && !Objects.equals(cache.getOriginalDistance(), ""))
                    || (Settings.showNotificationName && !Objects.equals(cache.getNotificationName(), ""))) {
                // The space separator is always added and trim removes it when one side is empty
                // or turned off; for example, with only a notification name "N" the text becomes
                // "N".
                String distanceText = "";

                if (Settings.showOriginalDistance)
                    distanceText += cache.getOriginalDistance();

                // Add separator
                distanceText += " ";

                if (Settings.showNotificationName)
                    distanceText += cache.getNotificationName();

                textViewDistance.setText(distanceText.trim());
            } else {
                textViewDistance.setVisibility(View.GONE);
            }

            // set translated location - hide location if empty
            TextView textViewLocation = rootView.findViewById(R.id.TV_location);

            // The location line is hidden when its setting is off or the stored location is the
            // empty string.
            if (Settings.showOriginalLocation && !Objects.equals(cache.getLocation(), "")) {
                textViewLocation.setText(cache.getLocation());
            } else {
                textViewLocation.setVisibility(View.GONE);
            }

            // set terrain
            textView = rootView.findViewById(R.id.TV_terrain);
            // Terrain and difficulty are both formatted by the same
            // Cache.convertDifficultyAndTerrain call.
            textView.setText(Cache.convertDifficultyAndTerrain(cache.getTerrain()));

            // set difficulty
            textView = rootView.findViewById(R.id.TV_difficulty);
            textView.setText(Cache.convertDifficultyAndTerrain(cache.getDifficulty()));

            // set size
            ((TextView) rootView.findViewById(R.id.TV_size)).setText(String.valueOf(cache.getSize()));

            // set coordinates

            TextView textViewCoordinates = rootView.findViewById(R.id.TV_coordinates);
            // Coordinates are printed in DDM or DD form from cacheLocation. The large style sets
            // 26sp bold text and a 36sp row height.
            if (!cache.isInvalid()) {

                if (Settings.showCoordinates) {
                    if (Settings.showCoordinatesDDM)
                        textViewCoordinates.setText(Utilities.coordinatesToDDM(cacheLocation.getLatitude(), cacheLocation.getLongitude()));
                    else
                        textViewCoordinates.setText(Utilities.coordinatesToDD(cacheLocation.getLatitude(), cacheLocation.getLongitude()));
                    if (Settings.showCoordinatesLarge) {
                        textViewCoordinates.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        textViewCoordinates.setTypeface(null, Typeface.BOLD);

                        ViewGroup.LayoutParams lp = textViewCoordinates.getLayoutParams();
                        // applyDimension with SP scales by density and font scale, so the row
                        // height grows with the user's font size just as the 26sp text does.
                        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics());
                        textViewCoordinates.setLayoutParams(lp);
                    }

                } else {
                    textViewCoordinates.setVisibility(View.GONE);
                }
            } else {
                // For invalid coordinates "?" is shown, and this happens even when showing
                // coordinates is turned off.
                textViewCoordinates.setText("?");
            }

            // set author and/or reviewer if enabled and data provided - if both provided then add separator
            TextView textViewAuthorAndReviewer = rootView.findViewById(R.id.TV_authorReviewer);

            // With both settings off the line is hidden; otherwise the separator is added only
            // when both parts are non-empty, giving "A  |  R". With both enabled and both empty
            // the view stays visible with empty text.
            if (!Settings.showAuthor && !Settings.showReviewer) {
                textViewAuthorAndReviewer.setVisibility(View.GONE);
            } else {
                String authorReviewerText = "";

                if (Settings.showAuthor && !Objects.equals(cache.getAuthor(), ""))
                    authorReviewerText += cache.getAuthor();

                if (Settings.showReviewer && !Objects.equals(cache.getReviewer(), "")) {
                    if (!authorReviewerText.isEmpty())
                        authorReviewerText += "  |  ";
                    authorReviewerText += cache.getReviewer();
                }
                textViewAuthorAndReviewer.setText(authorReviewerText);
            }


            // set received time

            textView = rootView.findViewById(R.id.TV_received);
            if (Settings.showReceivedCalculated) {
                // Either a relative time computed by Cache.calculateReceived with a one-week limit
                // or an absolute day, month and time; the timer in onResume refreshes it.
                textView.setText(Cache.calculateReceived(getContext(), cache.getReceived(), DateUtils.WEEK_IN_MILLIS));
            } else {
                textView.setText(DateFormat.format("dd.MM. kk:mm:ss", cache.getReceived()).toString());
            }

            // set cache number
            ((TextView) rootView.findViewById(R.id.TV_number)).setText(sectionNumber + "/" + caches.size());

            // set hint if enabled and provided
            TextView textViewHint = rootView.findViewById(R.id.TV_hint);
            // The hint is shown only when the setting is on and the stored hint is not the empty
            // string.
            if (Settings.showHint && !Objects.equals(cache.getHint(), "")) {
                textViewHint.setText(cache.getHint());
                textViewHint.setVisibility(View.VISIBLE);
            } else {
                textViewHint.setVisibility(View.GONE);
            }

            // Show icons of available applications for current cache.

            // collect available applications info
            ArrayList<AvailableApplication> availableApplications = new ArrayList<>();

            // Each package entry needs both its setting and an installed package. Geo entries send
            // the cache's latitude and longitude, web entries send the cache code, and the order
            // of these checks is the order of the icons.
            PackageManager packageManager = getContext().getPackageManager();
            if (Settings.appMapyCz && Utilities.isPackageInstalled("cz.seznam.mapy", packageManager)) {
                availableApplications.add(new AvailableApplication("cz.seznam.mapy", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appWindyMaps && Utilities.isPackageInstalled("cz.seznam.windymaps", packageManager)) {
                availableApplications.add(new AvailableApplication("cz.seznam.windymaps", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appCgeo && Utilities.isPackageInstalled("cgeo.geocaching", packageManager)) {
                availableApplications.add(new AvailableApplication("cgeo.geocaching", "http://coord.info/" + cache.getCode()));
            }
            if (Settings.appGeocaching4locus && Utilities.isPackageInstalled("com.arcao.geocaching4locus", packageManager)) {
                // This entry passes -1 as its resource, so the app's own icon is used, and true,
                // so its activity is kept out of the recents list.
                availableApplications.add(new AvailableApplication("com.arcao.geocaching4locus", "http://coord.info/" + cache.getCode(), -1, true));
            }
            if (Settings.appLocusMapFreeGeo && Utilities.isPackageInstalled("menion.android.locus", packageManager)) {
                availableApplications.add(new AvailableApplication("menion.android.locus", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appLocusMapProGeo && Utilities.isPackageInstalled("menion.android.locus.pro", packageManager)) {
                availableApplications.add(new AvailableApplication("menion.android.locus.pro", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appOruxMapsFree && Utilities.isPackageInstalled("com.orux.oruxmaps", packageManager)) {
                availableApplications.add(new AvailableApplication("com.orux.oruxmaps", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appOruxMapsDonate && Utilities.isPackageInstalled("com.orux.oruxmapsDonate", packageManager)) {
                availableApplications.add(new AvailableApplication("com.orux.oruxmapsDonate", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appGeocachingApp && Utilities.isPackageInstalled("com.groundspeak.geocaching.intro", packageManager)) {
                availableApplications.add(new AvailableApplication("com.groundspeak.geocaching.intro", "http://coord.info/" + cache.getCode()));
            }
            if (Settings.appAdrake && Utilities.isPackageInstalled("cz.adrake", packageManager)) {
                availableApplications.add(new AvailableApplication("cz.adrake", "http://coord.info/" + cache.getCode()));
            }
            if (Settings.appAdrakePlus && Utilities.isPackageInstalled("cz.adrake.plus", packageManager)) {
                availableApplications.add(new AvailableApplication("cz.adrake.plus", "http://coord.info/" + cache.getCode()));
            }
            if (Settings.appSygic && Utilities.isPackageInstalled("com.sygic.aura", packageManager)) {
                // This URI scheme takes longitude before latitude, separated by vertical bars,
                // followed by a travel mode.
                availableApplications.add(new AvailableApplication("com.sygic.aura", "com.sygic.aura://coordinate|" + cacheLocation.getLongitude() + "|" + cacheLocation.getLatitude() + "|drive"));
            }
            if (Settings.appSygicVoucherEdition && Utilities.isPackageInstalled("com.sygic.aura_voucher", packageManager)) {
                availableApplications.add(new AvailableApplication("com.sygic.aura_voucher", "com.sygic.aura://coordinate|" + cacheLocation.getLongitude() + "|" + cacheLocation.getLatitude() + "|drive"));
            }
            if (Settings.appGoogleMaps && Utilities.isPackageInstalled("com.google.android.apps.maps", packageManager)) {
                // The geo URI also carries a q query with the same point, so the receiving app
                // gets a query for that point as well as the map position.
                availableApplications.add(new AvailableApplication("com.google.android.apps.maps", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude() + "?q=" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude()));
            }
            if (Settings.appChrome && Utilities.isPackageInstalled("com.android.chrome", packageManager)) {
                availableApplications.add(new AvailableApplication("com.android.chrome", "http://coord.info/" + cache.getCode()));
            }

            if (Settings.appChrome_AddToWatchList && Utilities.isPackageInstalled("com.android.chrome", packageManager)) {
                // The watch-list link needs a numeric cache id, which
                // GeocachingUtils.cacheCodeToCacheId derives from the cache code.
                availableApplications.add(new AvailableApplication("com.android.chrome", "https://www.geocaching.com/my/watchlist.aspx?w=" + GeocachingUtils.cacheCodeToCacheId(cache.getCode()), R.drawable.ic_default_watchlist));
            }

            if (Settings.appDefault_WebLink) {
                // A null package leaves the intent without a target package, so the system
                // resolves it to whatever app handles the URI.
                availableApplications.add(new AvailableApplication(null, "http://coord.info/" + cache.getCode(), R.drawable.ic_default_web));
            }
            if (Settings.appDefault_GeoLink) {
                availableApplications.add(new AvailableApplication(null, "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude(), R.drawable.ic_default_geo));
            }
            if (Settings.appDefault_AddToWatchList) {
                availableApplications.add(new AvailableApplication(null, "https://www.geocaching.com/my/watchlist.aspx?w=" + GeocachingUtils.cacheCodeToCacheId(cache.getCode()), R.drawable.ic_default_watchlist));
            }

            if (Settings.appChooser_WebLink) {
                // Entries tagged "chooser" open the system chooser instead of a fixed app; the
                // click listener tests for this tag.
                availableApplications.add(new AvailableApplication("chooser", "http://coord.info/" + cache.getCode(), R.drawable.ic_chooser_web));
            }
            if (Settings.appChooser_GeoLink) {
                availableApplications.add(new AvailableApplication("chooser", "geo:" + cacheLocation.getLatitude() + "," + cacheLocation.getLongitude(), R.drawable.ic_chooser_geo));
            }

            // Add icons button to the bottom part of the fragment

            // Specify the layout parameters. Width 0 and weight 1 so that all
            // icons share the whole width of the parent panel equally.
            float screenDensity = getResources().getDisplayMetrics().density;
            // One LayoutParams object is shared by every icon button, so all of them get the same
            // width, weight, gravity and margins.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.width = 0;
            lp.weight = 1;
            lp.gravity = Gravity.BOTTOM;
            // Margins 8dp converted to pixels, rounded
            int marginLeftRightInPx = (int) (8f * screenDensity + 0.5f);
            lp.setMargins(marginLeftRightInPx, 0, marginLeftRightInPx, 0);

            // Set max height 80dp, all buttons with same parameters but manual dp to pixels convert
            int maxHeight = (int) (80 * screenDensity + 0.5f);

            // Container layouts for buttons of the bottom bar. All buttons are in one row or in two rows
            LinearLayout ll_buttons1 = rootView.findViewById(R.id.LL_buttons_1);
            LinearLayout ll_buttons2 = rootView.findViewById(R.id.LL_buttons_2);

            // With two rows the first row takes the larger half, n divided by 2 rounded up; 5
            // icons split as 3 and 2, and 4 icons as 2 and 2. With one row every icon goes into
            // the first row and the second row is hidden.
            int numberOfButtons1 = availableApplications.size();

            // Set second row visibility (gone or visible) according to settings
            if (Settings.appTwoRows) {
                numberOfButtons1 /= 2;
                if ((availableApplications.size() % 2) != 0)
                    numberOfButtons1 += 1;
            } else {
                ll_buttons2.setVisibility(View.GONE);
            }

            // Create and set buttons and listeners, then add views to the layout
            for (int i = 0; i < availableApplications.size(); i++) {

                final AvailableApplication availableApplication = availableApplications.get(i);

                try {
                    ImageButton iconButton = new ImageButton(getContext());

                    // A resource of -1 loads the installed app's icon through the package manager;
                    // getPackageInfo throws when the package is missing, and the catch below then
                    // skips this icon.
                    if (availableApplication.resource == -1)
                        iconButton.setImageDrawable(getContext().getPackageManager().getPackageInfo(availableApplication.packageName, 0).applicationInfo.loadIcon(getContext().getPackageManager()));
                    else
                        iconButton.setImageResource(availableApplication.resource);

                    iconButton.setScaleType(ImageView.ScaleType.FIT_END);
                    iconButton.setAdjustViewBounds(true);
                    iconButton.setBackgroundColor(Color.TRANSPARENT);
                    iconButton.setLayoutParams(lp);
                    iconButton.setMaxHeight(maxHeight);
                    iconButton.setPadding(0, 0, 0, 0);
                    iconButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Uri uri = Uri.parse(availableApplication.intent);
                            // Entries tagged "chooser" show a system chooser over all apps that
                            // handle the URI. Every other entry targets its package, starts in a
                            // new task and may be excluded from recents.
                            if (availableApplication.packageName != "chooser") {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setPackage(availableApplication.packageName);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (availableApplication.excludeFromRecents)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(Intent.createChooser(intent, "Vyberte aplikaci"));
                            }
                        }
                    });

                    // Icons are placed in list order, so the first numberOfButtons1 icons fill the
                    // top row and the rest fill the second.
                    if (i < numberOfButtons1)
                        ll_buttons1.addView(iconButton);
                    else
                        ll_buttons2.addView(iconButton);

                } catch (Exception e) {
                    // A failure drops only this icon; the loop goes on with the next entry.
                    Log.d("Exception", e.toString());
                }
            }

            // return ready fragment view (panel)
            return rootView;
        }

        /* --------------------------------------------------------------------------------
         * onResume()
         * --------------------------------------------------------------------------------
         */
        @Override
        public void onResume() {
            // Starts the periodic refresh of this page's distance and received time while the
            // fragment is resumed; onPause stops it.
            super.onResume();

            // Without a cache no view was built and there is nothing to refresh.
            if (cache == null)
                return;

            try {
                // A new Timer is created on every resume because onPause cancels the old one, and
                // a cancelled Timer cannot schedule again.
                timer = new Timer();

                // define timer task
                timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // TimerTask runs on the timer's own thread, so view updates are posted to
                        // the UI thread. Only the page the pager marks as visible to the user is
                        // updated, which avoids work for off-screen pages that are kept in memory.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // update view only of the currently visible page
                                if (getUserVisibleHint()) {

                                    // update receiver distance

                                    TextView distanceRelative = rootView.findViewById(R.id.TV_distanceRelative);

                                    // Repeats the distance logic of onCreateView so the figure
                                    // follows the current location: meters from the fix turned
                                    // into kilometers, and 0 when there is no fix.
                                    Location cacheLocation = new Location("cacheLocation");
                                    if (!cache.isInvalid()) {
                                        cacheLocation.setLatitude(cache.getLatitude());
                                        cacheLocation.setLongitude(cache.getLongitude());

                                        float distanceFromReceiver = 0;
                                        float bearingToCache = 0;

                                        if (GPS.getCurrentLocation(getContext()) != null) {
                                            distanceFromReceiver = (GPS.getCurrentLocation(getContext()).distanceTo(cacheLocation)) / 1000;
                                            bearingToCache = GPS.getCurrentLocation(getContext()).bearingTo(cacheLocation);
                                        }

                                        if (Settings.showBearingVerbally) {
                                            distanceRelative.setText(String.format(Locale.US, "%.1f km %s", distanceFromReceiver, Cache.convertAzimuth(Cache.normalizeDegree(bearingToCache))));
                                        } else {
                                            distanceRelative.setText(String.format(Locale.US, "%.1f km %.0f\u00b0", distanceFromReceiver, Cache.normalizeDegree(bearingToCache)));
                                        }
                                    } else {
                                        distanceRelative.setText("?");
                                        distanceRelative.setVisibility(View.GONE);
                                        cacheLocation.setLatitude(0);
                                        cacheLocation.setLongitude(0);
                                    }

                                    // update received
                                    TextView textView = rootView.findViewById(R.id.TV_received);
                                    // Refreshing the relative form keeps the shown age current;
                                    // the absolute form yields the same text on each pass.
                                    if (Settings.showReceivedCalculated) {
                                        textView.setText(Cache.calculateReceived(getContext(), cache.getReceived(), DateUtils.WEEK_IN_MILLIS));
                                    } else {
                                        textView.setText(DateFormat.format("dd.MM. kk:mm:ss", cache.getReceived()).toString());
                                    }
                                }
                            }
                        });
                    }
                };

                // The first run comes after 2 ms, then repeats every
                // Settings.updateCacheViewInterval seconds; a setting of 10 gives a period of
                // 10000 ms.
                timer.schedule(timerTask, 2, Settings.updateCacheViewInterval * 1000);

            } catch (IllegalStateException e) {
                // Timer raises IllegalStateException when the timer or task is already cancelled
                // or scheduled; the error is logged and the page then has no refresh until the
                // next resume.
                Log.e(TAG, "Resume error");
            }
        }

        /* --------------------------------------------------------------------------------
         * onPause
         * --------------------------------------------------------------------------------
         */
        @Override
        public void onPause() {
            super.onPause();
            // The timer is null when onResume returned early because no cache was set.
            if (timer != null)
                timer.cancel();
        }
    }

    /* --------------------------------------------------------------------------------
     * Functions
     * --------------------------------------------------------------------------------
     */

    private Date createDate(int year, int month, int day, int hourOfDay, int minute, int second) {
        // Builds a Date in the default time zone from a one-based month, so month 1 becomes
        // Calendar value 0, with milliseconds forced to zero so that equal inputs give equal
        // dates.
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(tz);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
