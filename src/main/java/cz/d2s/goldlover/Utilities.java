/*
 * Static helpers for the app: checking whether a package is installed, turning latitude and
 * longitude into display strings, rounding doubles, making random strings, querying running
 * services and the phone's audio state, and showing a red error toast. The minutes-based
 * coordinate format rounds its minutes through roundDouble. The TTS service asks isInCall after
 * each finished utterance to decide whether to drop queued messages.
 */
package cz.d2s.goldlover;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Random;

public class Utilities {

    private static String TAG = "GL.Utilities";

    /**
     * The only sign that the package is absent is NameNotFoundException, which gives false; any
     * other exception propagates.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // convert double lat/lon to coordinate string in format DD MM.MMM
    public static String coordinatesToDDM(Double latitude, Double longitude) {
        // Zero counts as N or E. Minutes are rounded to 3 places and padded to width 6. For
        // example, 50.0875 gives "N 50°05.250'". Degrees are not padded.
        // Rounded to a thousandth of a minute first, so 59.9996' carries into the degrees.
        latitude = Math.round(latitude * 60000) / 60000.0;
        longitude = Math.round(longitude * 60000) / 60000.0;
        return String.format(
                Locale.US,
                "%s\u00a0%s\u00b0%06.3f' %s\u00a0%s\u00b0%06.3f'",
                latitude >= 0 ? "N" : "S",
                (int) Math.abs(latitude),
                Utilities.roundDouble((Math.abs(latitude) - (int) Math.abs(latitude)) * 60, 3),
                longitude >= 0 ? "E" : "W",
                (int) Math.abs(longitude),
                Utilities.roundDouble((Math.abs(longitude) - (int) Math.abs(longitude)) * 60, 3)
        );
    }

    // convert double lat/lon to coordinate string in format DD.DDDDDD
    public static String coordinatesToDD(Double latitude, Double longitude) {
        // No rounding happens before formatting, so %f rounds to six places. Six decimals already
        // make at least eight characters, so the width of 6 never pads: 50.0875 gives "N
        // 50.087500°".
        return String.format(
                Locale.US,
                "%s\u00a0%06.6f\u00b0 %s\u00a0%06.6f\u00b0",
                latitude >= 0 ? "N" : "S",
                Math.abs(latitude),
                longitude >= 0 ? "E" : "W",
                Math.abs(longitude)
        );
    }

    /**
     * BigDecimal(double) keeps the exact binary value, so HALF_UP sees what is actually stored:
     * 0.125 becomes 0.13, but 2.675 is stored just below and becomes 2.67.
     */
    public static double roundDouble(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Each character is drawn from 36 symbols, ten digits and 26 lowercase letters, with a fresh
     * java.util.Random per call. A size of 0 gives an empty string.
     */
    public static String getRandomString(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }


    /**
     * Matches on the fully qualified class name against every entry the system returns.
     */
    static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Vibrate counts as silent; any unlisted ringer mode counts as not silent and is not logged.
     */
    static boolean isPhoneInSilentMode(Context context) {
        int silentMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        switch (silentMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i(TAG, "isPhoneInSilentMode: Silent mode");
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i(TAG, "isPhoneInSilentMode: Vibrate mode");
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i(TAG, "isPhoneInSilentMode: Normal mode");
                return false;
            default:
                return false;
        }
    }

    /**
     * Only MODE_IN_CALL counts; other modes, such as MODE_IN_COMMUNICATION, give false.
     */
    static boolean isInCall(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
    }

    public static void showErrorToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        // SRC_IN keeps the background's shape and alpha but replaces its colour, and white text
        // keeps the message readable on red.
        toastView.getBackground().setColorFilter(Color.parseColor("#AC0F00"), PorterDuff.Mode.SRC_IN);
        TextView text = toastView.findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        toast.show();
    }
}
