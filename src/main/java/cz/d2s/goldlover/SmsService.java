/*
 * Runs a long-lived Android service that keeps the SMS receiver component, the service itself and
 * its status-bar notification in line with the mode flags in Settings. onCreate may go foreground
 * and then enables or disables SmsReceiver through PackageManager. onStartCommand starts a
 * 20-second Timer only while the static timer is null, and that timer and the NotificationManager
 * are shared by every instance. Each tick repeats the receiver check, starts or stops this service
 * according to modeService, and reposts the notification if it is missing. onDestroy cancels the
 * timer, removes the notification and, if modeService is still set, broadcasts that the service
 * was destroyed.
 */
package cz.d2s.goldlover;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SmsService extends Service {

    private static final String TAG = "GL.SmsService";

    /**
     * Set only by the one-argument constructor. onCreate and the timer task use
     * getApplicationContext instead, so this field stays null when the system creates the service.
     */
    Context context;
    private SmsReceiver smsReceiver;
    private IntentFilter intentFilter;
    private static Timer timer;
    public int counter=0;
    private TimerTask timerTask;

    /**
     * Assigned in onCreate and used by removeStatusBarIcon, which therefore needs onCreate to have
     * run in this process first or it throws NullPointerException.
     */
    private static NotificationManager notificationManager;

    public SmsService(Context applicationContext) {
        this.context = applicationContext;
        Log.i("SMSService", "SMS service created!");
    }

    /**
     * The system instantiates services through this no-argument constructor.
     */
    public SmsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");

        super.onCreate();

        // removeStatusBarIcon cancels the service's notification through this manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the service is started with startForegroundService, which requires
        // startForeground to be called soon after, so on those versions the notification is always
        // shown. On older versions it is shown only when showServiceIcon is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Settings.showServiceIcon) {

            String notificationText = "Služba pro příjem SMS běží";

            NotificationHelper notificationHelper = new NotificationHelper(this.getApplicationContext());
            Notification notification = notificationHelper.createNotification(notificationText, null);
            startForeground(NotificationHelper.NOTIFICATION_ID, notification);
        }

        Context context =  this.getApplicationContext();

        ComponentName componentName = new ComponentName(context, SmsReceiver.class);
        final int receiverState = context.getPackageManager().getComponentEnabledSetting(componentName);

        // COMPONENT_ENABLED_STATE_DEFAULT is handled like enabled, so a receiver whose state was
        // never changed is disabled here in manual or semiautomatic mode. Any other state matches
        // neither branch and leaves the component as it is.
        if (receiverState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || receiverState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {

            Log.d(TAG, "SMS Receiver is enabled");

            if (Settings.modeManual || Settings.modeSemiautomatic) { // přímé zobrazení; potřeba zakázat receiver

                Log.d(TAG, "... disable");
                PackageManager pm = context.getPackageManager();
                // DONT_KILL_APP keeps the app's process alive while the component state changes.
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }

        } else if (receiverState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

            Log.d(TAG, "SMS Receiver is disabled");

            if (Settings.modeAutomatic || Settings.modeService) { // automatické zpracování; potřeba povolit receiver

                Log.d(TAG, "... enable");
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        // Because the timer is static, repeated start commands, or a new instance in the same
        // process, reuse the running timer instead of scheduling a second one.
        if (timer == null) {

            Log.d(TAG, "timer is null");
            startTimer();
        } else {

            Log.d(TAG, "timer not null");
        }

        // START_STICKY asks the system to recreate the service after it has been killed. The
        // intent may then be null, which is harmless because this method only passes it on to
        // super.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        super.onDestroy();

        // This also nulls the static timer, so a later onStartCommand schedules a fresh one.
        stopTimerTask();

        NotificationHelper notificationHelper = new NotificationHelper(this.getApplicationContext()); // potřeba mít zde instanci a ne static..
        notificationHelper.removeNotification();

        if (Settings.modeService) { // Služba je stále povolena, nebyla vypnuta v nastavení aplikace

            Log.d(TAG, "sendBroadcast");

            // SmsServiceRestarter starts the service for any broadcast it receives, so this
            // message is sent only while modeService still wants the service running.
            Intent broadcastIntent = new Intent("cz.d2s.goldlover.SMSSERVICE_DESTROYED");
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Creates the timer and schedules the periodic check
     */
    public void startTimer() {

        // The random five-character name labels the timer thread, which each tick logs, so
        // separate timers can be told apart in the log.
        String randomString = Utilities.getRandomString(5);

        Log.d(TAG, "startTimer: " + randomString);

        timer = new Timer(randomString);

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer
        timer.schedule(timerTask, 20000, 20000); // 20 sec
    }
    /**
     * Initialize the TimerTask's job
     */
    public void initializeTimerTask() {

        // Runs on the timer's own background thread rather than the main thread, and reads the
        // Settings flags as they stand at each tick.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Timer: " + Thread.currentThread().getName());

                Context context =  getApplicationContext();

                ComponentName componentName = new ComponentName(context, SmsReceiver.class);
                final int receiverState = context.getPackageManager().getComponentEnabledSetting(componentName);

                // The same receiver check as in onCreate, repeated so that a mode change in
                // Settings takes effect within one tick without restarting the service.
                if (receiverState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || receiverState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {

                    Log.d(TAG, "SMS Receiver is enabled");

                    if (Settings.modeManual || Settings.modeSemiautomatic) { // přímé zobrazení; potřeba zakázat receiver

                        Log.d(TAG, "... disable");
                        PackageManager pm = context.getPackageManager();
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }

                } else if (receiverState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

                    Log.d(TAG, "SMS Receiver is disabled");

                    if (Settings.modeAutomatic || Settings.modeService) { // automatické zpracování; potřeba povolit receiver

                        Log.d(TAG, "... enable");
                        PackageManager pm = context.getPackageManager();
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }

                if (!Utilities.isMyServiceRunning(context, SmsService.class)) { // Služba neběží -> spustit, pokud je zapnuta

                    Log.d(TAG, "SMS Service not running");

                    if (Settings.modeService) { // služba by měla být aktivní

                        Log.d(TAG, "... start");
                        Intent intent = new Intent(getApplicationContext(), SmsService.class);

                        // This works together with onCreate, which calls startForeground
                        // unconditionally on API 26 and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // >= Api 26
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                } else { // Služba běží -> zastavit, když není zapnuta

                    Log.d(TAG, "SMS Service is running");

                    // stopService leads to onDestroy, which cancels this timer. Because
                    // modeService is false at that point, no destroyed broadcast follows and the
                    // service stays down.
                    if (!Settings.modeService) { // zastavit

                        Log.d(TAG, "... stop");
                        Intent intent = new Intent(getApplicationContext(), SmsService.class);
                        stopService(intent);
                    }
                }

                // Checked on every tick, so a missing notification is reposted within about 20 s.
                boolean isServiceIconShown = isNotificationVisible(); // Je notifikace služby viditelná

                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || Settings.showServiceIcon) { // Pokud zkonfigurováno zobrazení ikony

                    if (!isServiceIconShown) { // Ikona chybí -> znovu vytvořit
                        Log.d(TAG, "Service icon disappeared");
                        new NotificationHelper(getApplicationContext()).createNotification("Služba pro příjem SMS běží", null);
                    } else {
                        Log.d(TAG, "Service icon shown");
                    }
                }

            }
        };
    }

    /**
     * Scans the app's active notifications for the shared NOTIFICATION_ID and matches by id alone,
     * ignoring tag and channel.
     */
    private boolean isNotificationVisible() {
        Context context = getApplicationContext();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == NotificationHelper.NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Timer.cancel discards all scheduled runs, but a run already in progress finishes first. The
     * timerTask field is left as it is.
     */
    public void stopTimerTask() {

        Log.d(TAG, "stopTimerTask");

        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static so it can be called without a reference to the service. It cancels by
     * NOTIFICATION_ID, the same id that startForeground used.
     */
    public static void removeStatusBarIcon() {
        notificationManager.cancel(NotificationHelper.NOTIFICATION_ID);
    }
}
