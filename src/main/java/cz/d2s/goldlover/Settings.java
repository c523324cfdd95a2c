/*
 * Holds the app's configuration as public static fields, so every class reads and writes one
 * shared copy without passing an instance around. Each field starts at its declared default, and
 * readSharedPreferences then replaces most of them with the values stored in the default
 * SharedPreferences under a key spelled like the field. Until that method has run with a Context,
 * readers see only the declared defaults, and a later call overwrites any value assigned in
 * between. SmsService reads the mode flags and showServiceIcon from here to decide whether the SMS
 * receiver, the service and its notification should exist.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    public static String TAG = "GL.Settings";

    public static boolean allowDuplicates = false;
    public static boolean bringAppToFront = false;
    public static boolean updateGpsWhenOnFront = true;
    public static boolean jumpToNewest = true;
    public static boolean keepScreenOn = true;
    /**
     * The four mode flags are read independently, and nothing here keeps exactly one of them true.
     * SmsService treats them in pairs: manual or semiautomatic disables the SMS receiver
     * component, automatic or service enables it, and modeService alone decides whether the
     * service keeps itself running. With the defaults only modeAutomatic is true, so the receiver
     * gets enabled and the service is not kept alive.
     */
    public static boolean modeManual = false;
    public static boolean modeSemiautomatic = false;
    public static boolean modeAutomatic = true;
    public static boolean modeService = false;
    public static boolean readStoredSMSonActivate = false;
    /**
     * Only matters below API 26: SmsService goes foreground with its notification whenever this is
     * true or the device runs API 26 or later, and its timer reposts the notification under the
     * same condition.
     */
    public static boolean showServiceIcon = true;
    public static boolean confirmSmsImport = true;
    public static boolean deleteToArchive = true;
    public static boolean isTimeOfReceivedSMSinUTC = true;
    public static boolean isTimeOfStoredSMSinUTC = true; // false = local; true = GMT
    public static String senderNumber = "";
    public static boolean showButtonReadSMSmessages = true;
    public static boolean showButtonDeleteCache = true;
    public static boolean showButtonOrientationList = true;
    public static boolean showButtonArchive = true;
    public static boolean showButtonNotifications = true;
    public static boolean showButtonMoveToArchive = false;
    /**
     * readSharedPreferences leaves this untouched, so it keeps its declared false unless some
     * other code assigns it.
     */
    public static boolean showButtonExportGPX = false;
    public static boolean showControlPanel = true;
    public static boolean showCoordinates = true;
    public static boolean showCoordinatesDDM = true; // false = DD.DDDDD, true = DD MM.MMM
    public static boolean showCoordinatesLarge = false;
    public static boolean showHint = true;
    public static boolean showAuthor = true;
    public static boolean showReviewer = true;
    public static boolean showBearingVerbally = true;
    public static boolean showOriginalDistance = true;
    public static boolean showNotificationName = true;
    public static boolean showOriginalLocation = true;
    public static boolean showReceivedCalculated = true;
    public static int updateCacheViewInterval = 5; // seconds between refreshes of the cache page; not loaded from preferences
    /**
     * Read as a string with an empty fallback; the value is kept exactly as stored and is not
     * checked here.
     */
    public static String gspkauthCookie = "";
    /**
     * Not set by readSharedPreferences; it stays false unless assigned elsewhere.
     */
    public static boolean controlsNearestIncludeEvents = false;
    public static boolean ttsEnabled = false;
    public static boolean ttsShowMuteControl = true;
    public static boolean ttsMuted = false;
    public static boolean ttsRespectSilentMode = true;
    public static boolean ttsMuteWhenCalling = true;
    public static boolean ttsTellType = true;
    public static boolean ttsTellTypeShortly = false; // If true, "E" or "M" will be told, instead of entire type
    public static boolean ttsTellDistance = true;
    public static boolean ttsTellBearing = true;
    public static boolean ttsTellBearingNumerically = false; // Don't use verbal descrition (N, NNE, SW, SSW, etc.) but explicite value as "47 degrees"
    public static boolean ttsTellWarningD5 = true; // Tell "possible longpark"
    public static boolean ttsTellWarningT5 = true; // Tell if cache seems to be chest
    public static boolean ttsTellLocation = true;
    public static boolean ttsTellLocationFirstPartOnly = false; // "Prague, Czech Republic" variant -> will read "Prague" / "Smichov, Prague" variant -> will read "Smichov"
    public static boolean ttsTellOriginalDistance = false; // True: Use PrefiXed position or UTM position instead of current GPS position
    public static boolean ttsTellOriginalDistanceOnlyIfInvalid = false; // Tell bearing+distance from current GPS position only if notification format is errorous
    public static boolean ttsTellOriginalDistanceBearing = true; // The same as Original distance but while only bearing is told
    public static boolean ttsTellNotificationName = false; // only if notification name contains suitable GCNNNN or GCNNNNN waypoint name
    public static boolean ttsTellNotificationNameOnlyIfInvalid = false; // If there is no valid distance (missing GPS position), we'll tell at least notification name
    public static boolean ttsTestMode = false; // TTS will speak even if it's not running in foreground. Intended for testing purposes.
    public static boolean ttsMerge = true; // Merge notifications within treshold time if possible
    /**
     * Kept in preferences as a string rather than an int and parsed by readSharedPreferences; the
     * declared 3 matches the fallback "3".
     */
    public static int ttsMergeTreshold = 3; // Notifications received within selected treshold time will be merged and all distances and locations told as one at at the end of time window frame.
    /**
     * The int product 364*24*60*60 = 31,449,600 still fits in an int, and only the final *1000L
     * switches to long, giving 31,449,600,000 ms. readSharedPreferences does not set this value.
     */
    public static long archiveReceivedCalculatedResolution = 364 * 24 * 60 * 60 * 1000L; // 52 weeks
    public static boolean appChooser_GeoLink = false;
    public static boolean appChooser_WebLink = false;
    public static boolean appDefault_GeoLink = false;
    public static boolean appDefault_WebLink = false;
    public static boolean appDefault_AddToWatchList = false;

    public static boolean appMapyCz = false;   // k zobrazení na mapě podle souřadnic
    public static boolean appGoogleMaps = false;   // k zobrazení na mapě podle souřadnic
    public static boolean appChrome = true;   // k pobírání gpx dat
    public static boolean appChrome_AddToWatchList = false;   // přidání do watchlist (Chrome)
    public static boolean appCgeo = true;   // k pobírání gpx dat
    public static boolean appWindyMaps = false;
    public static boolean appGeocaching4locus = false;
    public static boolean appGeocachingApp = false;
    public static boolean appAdrake = false;
    public static boolean appAdrakePlus = false;
    public static boolean appSygic = false;
    public static boolean appSygicVoucherEdition = false;
    public static boolean appOruxMapsFree = false;
    public static boolean appOruxMapsDonate = false;
    public static boolean appLocusMapFreeGeo = false;
    public static boolean appLocusMapProGeo = false;

    public static boolean appTwoRows = false; // Zobrazit ikony aplikací ve dvou řádcích
    /**
     * Unlike the neighbouring orientationList flags, this is not set by readSharedPreferences and
     * keeps false unless assigned elsewhere.
     */
    public static boolean orientationListShowEvents = false;
    public static boolean orientationListShowLocation = true;
    /**
     * Taken verbatim from preferences without being checked against the listed values, so any
     * stored string reaches every reader unchanged.
     */
    public static String orientationListSortBy = "RELATIVEDISTANCE_ASC"; // DISTANCE_ASC // RELATIVEDISTANCE_ASC // RECEIVED_ASC
    public static boolean orientationListReceivedCalculated = true;
    /**
     * 31*24*60*60 = 2,678,400 is computed as an int, and only the final *1000L moves to long. The
     * result, 2,678,400,000 ms, is above Integer.MAX_VALUE (2,147,483,647), so a product done
     * entirely in int would overflow. Not set by readSharedPreferences.
     */
    public static long orientationListReceivedCalculatedResolution = 31 * 24 * 60 * 60 * 1000L; // 31 days
    public static boolean orientationListBearingVerbally = true;
    public static boolean archiveShowLocation = true;
    /**
     * Like orientationListSortBy, whatever string is stored is accepted, including one that is
     * neither RECEIVED_DESC nor RECEIVED_ASC.
     */
    public static String archiveSortBy = "RECEIVED_DESC"; // RECEIVED_DESC // RECEIVED_ASC
    public static boolean archiveReceivedCalculated = false;
    public static boolean archiveBearingVerbally = true;

    /**
     * Copies stored preferences into the static fields in one pass. Fields it does not read
     * (showButtonExportGPX, updateCacheViewInterval, controlsNearestIncludeEvents, both Resolution
     * values and orientationListShowEvents) keep whatever value they currently hold. Nothing is
     * written back, so changing a field at runtime does not persist it.
     */
    public static void readSharedPreferences(Context context) {

        // This is the default preferences file for the context's package. getBoolean and getString
        // throw ClassCastException if a key was stored under another type, which ends the method
        // early and leaves every later field at its previous value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each read passes the same fallback as the field's declaration, so on an install with no
        // stored keys every field ends with the value it had before the call.
        modeManual = prefs.getBoolean("modeManual", false);

        modeSemiautomatic = prefs.getBoolean("modeSemiautomatic", false);

        modeAutomatic = prefs.getBoolean("modeAutomatic", true);

        modeService = prefs.getBoolean("modeService", false);

        readStoredSMSonActivate = prefs.getBoolean("readStoredSMSonActivate", false);

        allowDuplicates = prefs.getBoolean("allowDuplicates", false);

        bringAppToFront = prefs.getBoolean("bringAppToFront", false);

        jumpToNewest = prefs.getBoolean("jumpToNewest", true);

        keepScreenOn = prefs.getBoolean("keepScreenOn", true);

        showServiceIcon = prefs.getBoolean("showServiceIcon", true);

        updateGpsWhenOnFront = prefs.getBoolean("updateGpsWhenOnFront", true);

        confirmSmsImport = prefs.getBoolean("confirmSmsImport", true);

        deleteToArchive = prefs.getBoolean("deleteToArchive", true);

        senderNumber = prefs.getString("senderNumber", "");

        isTimeOfReceivedSMSinUTC = prefs.getBoolean("isTimeOfReceivedSMSinUTC", true);

        isTimeOfStoredSMSinUTC = prefs.getBoolean("isTimeOfStoredSMSinUTC", true);

        showControlPanel = prefs.getBoolean("showControlPanel", true);

        showButtonReadSMSmessages = prefs.getBoolean("showButtonReadSMSmessages", true);

        showButtonDeleteCache = prefs.getBoolean("showButtonDeleteCache", true);

        showButtonOrientationList = prefs.getBoolean("showButtonOrientationList", true);

        showButtonArchive = prefs.getBoolean("showButtonArchive", true);

        showButtonNotifications = prefs.getBoolean("showButtonNotifications", true);

        showButtonMoveToArchive = prefs.getBoolean("showButtonMoveToArchive", false);

        showBearingVerbally = prefs.getBoolean("showBearingVerbally", true);

        showOriginalDistance = prefs.getBoolean("showOriginalDistance", true);

        showNotificationName = prefs.getBoolean("showNotificationName", true);

        showAuthor = prefs.getBoolean("showAuthor", true);

        showReviewer = prefs.getBoolean("showReviewer", true);

        showCoordinates = prefs.getBoolean("showCoordinates", true);

        showCoordinatesDDM = prefs.getBoolean("showCoordinatesDDM", true);

        showCoordinatesLarge = prefs.getBoolean("showCoordinatesLarge", false);

        showHint = prefs.getBoolean("showHint", true);

        showOriginalLocation = prefs.getBoolean("showOriginalLocation", true);

        showReceivedCalculated = prefs.getBoolean("showReceivedCalculated", true);

        gspkauthCookie = prefs.getString("gspkauthCookie", "");

        ttsEnabled = prefs.getBoolean("ttsEnabled", false);

        ttsShowMuteControl = prefs.getBoolean("ttsShowMuteControl", true);

        ttsMuted = prefs.getBoolean("ttsMuted", false);

        ttsRespectSilentMode = prefs.getBoolean("ttsRespectSilentMode", true);

        ttsMuteWhenCalling = prefs.getBoolean("ttsMuteWhenCalling", true);

        ttsTellType = prefs.getBoolean("ttsTellType", true);

        ttsTellTypeShortly = prefs.getBoolean("ttsTellTypeShortly", false);

        ttsTellWarningD5 = prefs.getBoolean("ttsTellWarningD5", true);

        ttsTellWarningT5 = prefs.getBoolean("ttsTellWarningT5", true);

        ttsTellDistance = prefs.getBoolean("ttsTellDistance", true);

        ttsTellBearing = prefs.getBoolean("ttsTellBearing", true);

        ttsTellBearingNumerically = prefs.getBoolean("ttsTellBearingNumerically", false);

        ttsTellLocation = prefs.getBoolean("ttsTellLocation", true);

        ttsTellLocationFirstPartOnly = prefs.getBoolean("ttsTellLocationFirstPartOnly", false);

        ttsTellOriginalDistance = prefs.getBoolean("ttsTellOriginalDistance", false);

        ttsTellOriginalDistanceOnlyIfInvalid = prefs.getBoolean("ttsTellOriginalDistanceOnlyIfInvalid", false);

        ttsTellOriginalDistanceBearing = prefs.getBoolean("ttsTellOriginalDistanceBearing", true);

        ttsTellNotificationName = prefs.getBoolean("ttsTellNotificationName", false);

        ttsTellNotificationNameOnlyIfInvalid = prefs.getBoolean("ttsTellNotificationNameOnlyIfInvalid", false);

        ttsTestMode = prefs.getBoolean("ttsTestMode", false);

        ttsMerge = prefs.getBoolean("ttsMerge", true);

        // Integer.valueOf parses the stored string and the result is auto-unboxed into the int
        // field, so "5" gives 5. An empty or non-numeric string throws NumberFormatException, and
        // then none of the fields read after this one are refreshed.
        ttsMergeTreshold = Integer.valueOf(prefs.getString("ttsMergeTreshold", "3"));

        orientationListSortBy = prefs.getString("orientationListSortBy", "RELATIVEDISTANCE_ASC");

        orientationListReceivedCalculated = prefs.getBoolean("orientationListReceivedCalculated", true);

        orientationListBearingVerbally = prefs.getBoolean("orientationListBearingVerbally", true);

        orientationListShowLocation = prefs.getBoolean("orientationListShowLocation", true);

        archiveSortBy = prefs.getString("archiveSortBy", "RECEIVED_DESC");

        archiveReceivedCalculated = prefs.getBoolean("archiveReceivedCalculated", false);

        archiveBearingVerbally = prefs.getBoolean("archiveBearingVerbally", true);

        archiveShowLocation = prefs.getBoolean("archiveShowLocation", true);

        // The order of the reads below carries no meaning, because each key maps to one field and
        // no read depends on another.
        appTwoRows = prefs.getBoolean("appTwoRows", false);

        appMapyCz = prefs.getBoolean("appMapyCz", false);

        appChrome = prefs.getBoolean("appChrome", true);

        appChrome_AddToWatchList = prefs.getBoolean("appChrome_AddToWatchList", false);

        appCgeo = prefs.getBoolean("appCgeo", true);

        appWindyMaps = prefs.getBoolean("appWindyMaps", false);

        appGeocaching4locus = prefs.getBoolean("appGeocaching4locus", false);

        appGeocachingApp = prefs.getBoolean("appGeocachingApp", false);

        appAdrake = prefs.getBoolean("appAdrake", false);

        appAdrakePlus = prefs.getBoolean("appAdrakePlus", false);

        appSygic = prefs.getBoolean("appSygic", false);

        appSygicVoucherEdition = prefs.getBoolean("appSygicVoucherEdition", false);

        appGoogleMaps = prefs.getBoolean("appGoogleMaps", false);

        appOruxMapsFree = prefs.getBoolean("appOruxMapsFree", false);

        appOruxMapsDonate = prefs.getBoolean("appOruxMapsDonate", false);

        appLocusMapFreeGeo = prefs.getBoolean("appLocusMapFreeGeo", false);

        appLocusMapProGeo = prefs.getBoolean("appLocusMapProGeo", false);

        appChooser_WebLink = prefs.getBoolean("appChooser_WebLink", false);

        appChooser_GeoLink = prefs.getBoolean("appChooser_GeoLink", false);

        appDefault_WebLink = prefs.getBoolean("appDefault_WebLink", false);

        appDefault_GeoLink = prefs.getBoolean("appDefault_GeoLink", false);

        // This is the last read, so returning normally means every listed key has been applied.
        appDefault_AddToWatchList = prefs.getBoolean("appDefault_AddToWatchList", false);
    }

}
