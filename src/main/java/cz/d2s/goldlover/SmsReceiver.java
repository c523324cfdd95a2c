/*
 * Turns text messages from one configured sender into Cache records, stores them in the database
 * and announces them. onReceive joins the parts of a received SMS and passes the text to
 * tryParseSMS. tryParseSMS checks the sender, shifts the timestamp to UTC when needed, tries a
 * list of regular expressions in order and inserts the first match. It can then remove duplicates
 * and broadcast DATABASE_UPDATED. For a parsed cache, onReceive builds spoken text with
 * createTextFromCache for the TTS service and may bring Activity_Main to the front.
 * readAllMessages runs the same parser over stored inbox messages on an AsyncTask, doing duplicate
 * removal and the broadcast once at the end.
 */
package cz.d2s.goldlover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Handles the SMS_RECEIVED broadcast in onReceive. Its static methods also serve the inbox import
 * and text building, and share the static Settings flags.
 */
public class SmsReceiver extends BroadcastReceiver
{
    private static final String TAG = "GL.SmsReceiver";
    /**
     * onReceive compares the intent action with this string, and does no parsing for any other
     * action.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Builds space-separated parts in a fixed order: type, D5 and T5 warnings, current distance
     * and bearing, the distance from the message, the notification name, and the location. Each
     * part is added only when its Settings flag allows it. Parts taken from message text are
     * prefixed with a comma. When no flag applies the result is an empty string. Example: short
     * type on, D5 warning on, cache 'T' with difficulty '5' gives "T D5 ".
     */
    public static String createTextFromCache (Context context, Cache cache)
    {
        StringBuilder ttsTextToTell = new StringBuilder();

        // The long form appends a spoken word for the type letter and the short form appends the
        // letter itself. An unknown letter gets a fallback word in the long form and "?" in the
        // short form.
        if (Settings.ttsTellType)
        {
            if (!Settings.ttsTellTypeShortly)
            {
                switch (cache.getType())
                {
                    case 'C':
                        ttsTextToTell.append("Cyto");
                        break;
                    case 'R':
                        ttsTextToTell.append("Ertka");
                        break;
                    case 'E':
                        ttsTextToTell.append("\u00ddvent");
                        break;
                    case 'M':
                        ttsTextToTell.append("Multina");
                        break;
                    case 'U':
                        ttsTextToTell.append("Mysterka");
                        break;
                    case 'T':
                        ttsTextToTell.append("Trady\u010dka");
                        break;
                    case 'W':
                        ttsTextToTell.append("Werygo");
                        break;
                    case 'L':
                        ttsTextToTell.append("Letterbox");
                        break;
                    case 'V':
                        ttsTextToTell.append("Virtu\u00e1lka");
                        break;
                    default:
                        ttsTextToTell.append("Podivn\u00e1");
                }
            }
            else
            {
                switch (cache.getType())
                {
                    case 'C':
                        ttsTextToTell.append("C");
                        break;
                    case 'R':
                        ttsTextToTell.append("R");
                        break;
                    case 'E':
                        ttsTextToTell.append("E");
                        break;
                    case 'M':
                        ttsTextToTell.append("M");
                        break;
                    case 'U':
                        ttsTextToTell.append("U");
                        break;
                    case 'T':
                        ttsTextToTell.append("T");
                        break;
                    case 'W':
                        ttsTextToTell.append("W");
                        break;
                    case 'L':
                        ttsTextToTell.append("L");
                        break;
                    case 'V':
                        ttsTextToTell.append("V");
                        break;
                    default:
                        ttsTextToTell.append("?");
                }
            }
            ttsTextToTell.append(" ");
        }

        // Difficulty and terrain are single characters, so only the exact character '5' triggers
        // the warning; 'A' to 'D' or '?' from the patterns never do.
        if (Settings.ttsTellWarningD5 && cache.getDifficulty() == '5')
        {
            ttsTextToTell.append("D5");
            ttsTextToTell.append(" ");
        }

        if (Settings.ttsTellWarningT5 && cache.getTerrain() == '5')
        {
            ttsTextToTell.append("T5");
            ttsTextToTell.append(" ");
        }

        // Distance and bearing to the cache are only computed for a cache not flagged invalid, and
        // only when at least one of the two is to be spoken.
        if (!cache.isInvalid() &&
            (Settings.ttsTellDistance ||
             Settings.ttsTellBearing))
        {
            Location cacheLocation = new Location("cacheLocation");
            cacheLocation.setLatitude(cache.getLatitude());
            cacheLocation.setLongitude(cache.getLongitude());

            // Without a current location both values stay 0, so "0" is spoken as the distance and
            // the bearing word is whatever convertAzimuth gives for 0 degrees.
            float distance = 0, bearing = 0;

            if (GPS.getCurrentLocation(context) != null)
            {
                // distanceTo gives metres, so the division yields kilometres, which are rounded
                // when appended. For example, 2499 m becomes 2.499 and is spoken as 2.
                distance = GPS.getCurrentLocation(context).distanceTo(cacheLocation) / 1000;
                bearing = GPS.getCurrentLocation(context).bearingTo(cacheLocation);
            }

            if (Settings.ttsTellDistance)
            {
                ttsTextToTell.append(Math.round(distance));
                ttsTextToTell.append(" ");
            }

            if (Settings.ttsTellBearing)
            {
                if (!Settings.ttsTellBearingNumerically)
                {
                    // The normalised bearing is mapped to one of eight compass abbreviations, each
                    // spoken as a direction word; any other result falls to the default phrase.
                    switch (Cache.convertAzimuth(Cache.normalizeDegree(bearing)))
                    {
                        case "N": ttsTextToTell.append("severn\u011b"); break;
                        case "NE": ttsTextToTell.append("severov\u00fdchodn\u011b"); break;
                        case "E": ttsTextToTell.append("v\u00fdchodn\u011b"); break;
                        case "SE": ttsTextToTell.append("jihov\u00fdchodn\u011b"); break;
                        case "S": ttsTextToTell.append("ji\u017en\u011b"); break;
                        case "SW": ttsTextToTell.append("jihoz\u00e1padn\u011b"); break;
                        case "W": ttsTextToTell.append("z\u00e1padn\u011b"); break;
                        case "NW": ttsTextToTell.append("severoz\u00e1padn\u011b"); break;
                        default: ttsTextToTell.append("do kosmu");
                    }
                }
                else
                {
                    // If roundDouble yields 270.0, the text is ",270.0" and removing ".0" leaves
                    // ",270".
                    ttsTextToTell.append(("," + Utilities.roundDouble(Cache.normalizeDegree(bearing), 0)).replace(".0", ""));
                }
                ttsTextToTell.append(" ");
            }
        }

        // The condition holds when the flag is on, the only-if-invalid option is off or the cache
        // is invalid, and the distance text is not empty.
        if (Settings.ttsTellOriginalDistance &&
            (!Settings.ttsTellOriginalDistanceOnlyIfInvalid ||
             (cache.isInvalid() && Settings.ttsTellOriginalDistanceOnlyIfInvalid)) &&
            !Objects.equals(cache.getOriginalDistance(), ""))
        {
            String value = cache.getOriginalDistance();
            // Expected text is a number, then "km", then a compass abbreviation. For example,
            // "12.3km NE" splits into "12.3" and " NE", so "12 " is appended, followed by the NE
            // word when that option is on.
            String[] valueSplit = value.split("km");

            if (valueSplit.length == 2)
            {
                try
                {
                    ttsTextToTell.append(Math.round(Double.parseDouble(valueSplit[0])));
                    ttsTextToTell.append(" ");

                    if (Settings.ttsTellOriginalDistanceBearing)
                    {
                        switch (valueSplit[1].trim())
                        {
                            case "N": ttsTextToTell.append("severn\u011b"); break;
                            case "NE": ttsTextToTell.append("severov\u00fdchodn\u011b"); break;
                            case "E": ttsTextToTell.append("v\u00fdchodn\u011b"); break;
                            case "SE": ttsTextToTell.append("jihov\u00fdchodn\u011b"); break;
                            case "S": ttsTextToTell.append("ji\u017en\u011b"); break;
                            case "SW": ttsTextToTell.append("jihoz\u00e1padn\u011b"); break;
                            case "W": ttsTextToTell.append("z\u00e1padn\u011b"); break;
                            case "NW": ttsTextToTell.append("severoz\u00e1padn\u011b"); break;
                            default: ttsTextToTell.append("do kosmu");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // When the part before "km" is not a number, parseDouble throws before
                    // anything is appended, so the whole original text is spoken after a comma.
                    ttsTextToTell.append(",");
                    ttsTextToTell.append(cache.getOriginalDistance());
                    ttsTextToTell.append(" ");
                }
            }
            else
            {
                // This branch covers text without "km", text with more than one "km", or nothing
                // after it. For example, "12.3km" splits into a single part because split drops
                // trailing empty strings. The raw text is then spoken as it is.
                ttsTextToTell.append(",");
                ttsTextToTell.append(cache.getOriginalDistance());
                ttsTextToTell.append(" ");
            }
        }

        if (Settings.ttsTellNotificationName &&
            (!Settings.ttsTellNotificationNameOnlyIfInvalid ||
             (cache.isInvalid() && Settings.ttsTellNotificationNameOnlyIfInvalid)) &&
            !Objects.equals(cache.getNotificationName(), ""))
        {
            ttsTextToTell.append(",");
            // The "#$" pattern removes a '#' only at the very end, so a '#' elsewhere in the name
            // stays.
            ttsTextToTell.append(cache.getNotificationName().replaceFirst("#$", ""));
            ttsTextToTell.append(" ");
        }

        if (Settings.ttsTellLocation && !Objects.equals(cache.getLocation(), ""))
        {
            // The split keeps empty fields. The first comma-separated part is spoken unless the
            // second part is longer and contains the first, ignoring case. For example, "Praha,
            // Praha 5" speaks " Praha 5".
            if (Settings.ttsTellLocationFirstPartOnly && cache.getLocation().contains(","))
            {
                String[] locationString = cache.getLocation().split(",", -1);

                if (locationString[1].length() > locationString[0].length() &&
                        locationString[1].toLowerCase().contains(locationString[0].toLowerCase()))
                {
                    ttsTextToTell.append(",");
                    ttsTextToTell.append(locationString[1].replaceFirst("#$", ""));
                }
                else
                {
                    ttsTextToTell.append(",");
                    ttsTextToTell.append(locationString[0].replaceFirst("#$", ""));
                }

                ttsTextToTell.append(" ");
            }
            else
            {
                ttsTextToTell.append(",");
                ttsTextToTell.append(cache.getLocation().replaceFirst("#$", ""));
                ttsTextToTell.append(" ");
            }
        }

        return ttsTextToTell.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // These mode flags are checked before the preferences are reloaded below, so they hold the
        // values already in memory.
        if (!Settings.modeAutomatic && !Settings.modeService)
            return;

        Log.d(TAG, "onReceive");
        // Reloading the preferences makes the sender filter, time zone and TTS options below
        // reflect the stored preferences.
        Settings.readSharedPreferences(context);

        if (intent.getAction().equals(SMS_RECEIVED))
        {
            String sender = "";
            String body = "";
            long time = 0;

            // A long SMS arrives as several parts. Their bodies are joined in order, while the
            // sender and timestamp are taken from the last part.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

            for (SmsMessage smsMessage : messages)
            {
                sender = smsMessage.getOriginatingAddress();
                body = body + smsMessage.getMessageBody();
                time = smsMessage.getTimestampMillis();
            }

            Log.d(TAG, "smsMessage");

            // A received message asks for both the broadcast and duplicate removal. Its time zone
            // comes from a setting separate from the one used for stored messages.
            Cache cache = tryParseSMS (context, sender, body, time, true, true, Settings.isTimeOfReceivedSMSinUTC);

            try
            {
                // Speech happens only for a parsed cache with TTS enabled and not muted. Silent
                // mode or an ongoing call blocks it only when the matching option is on.
                if (cache != null &&
                    Settings.ttsEnabled &&
                    !Settings.ttsMuted &&
                    (!Settings.ttsRespectSilentMode || (Settings.ttsRespectSilentMode && !Utilities.isPhoneInSilentMode(context))) &&
                    (!Settings.ttsMuteWhenCalling || (Settings.ttsMuteWhenCalling && !Utilities.isInCall(context))))
                {
                    Log.d(TAG, String.format("TTS %s %s %s", cache.getName(), Settings.ttsEnabled, Settings.ttsMuted));

                    String ttsTextToTell = createTextFromCache(context, cache);

                    Log.d(TAG, "TTS tell: " + ttsTextToTell);

                    Intent intentTTS = new Intent(context, TTS.class);
                    // The TTS service reads the text from the TEXT_TO_READ extra.
                    intentTTS.putExtra("TEXT_TO_READ", ttsTextToTell);
                    context.startService(intentTTS);
                }
            }
            catch (Exception ex)
            {
                // The exception is only logged, so the step that brings the app to the front still
                // runs.
                Log.e(TAG, ex.getMessage());
            }
            
            try
            {
                // The app is brought forward only for a parsed cache, when Activity_Main is not
                // already in the foreground and the option is on.
                if (cache != null && !Activity_Main.isActivityInForeground && Settings.bringAppToFront)
                {
                    Intent mainActivityIntent = new Intent(context, Activity_Main.class);
                    // REORDER_TO_FRONT moves an existing instance forward. CLEAR_TOP and
                    // SINGLE_TOP reuse the instance at the top instead of stacking a new one.
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from a receiver, outside an activity
                    context.startActivity(mainActivityIntent);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Returns the parsed Cache, already inserted into the database, or null when the sender does
     * not fit or no pattern matches. The two booleans let a batch caller skip the per-message
     * broadcast and duplicate removal. isUTC tells whether time is already in UTC.
     */
    public static Cache tryParseSMS(final Context context, String sender, String smsMessage, Long time, final boolean sendBroadCast, final boolean removeDuplicates, boolean isUTC)
    {
        // An empty sender setting rejects every message. A "%" in the setting stands for any
        // characters, as in the inbox query's LIKE, and the rest of it matches literally. Without
        // "%" the address must be equal.
        if (Settings.senderNumber.isEmpty() ||
                (Settings.senderNumber.contains("%") && !sender.matches(java.util.regex.Pattern.quote(Settings.senderNumber).replace("%", "\\E.*\\Q"))) ||
                (!Settings.senderNumber.contains("%") && !sender.equals(Settings.senderNumber)))
            return null;

        Log.v(TAG, "tryParseSMS");

        if (!isUTC)
        {
            //smsMessage is in local time, change it to UTC
            TimeZone timeZone = TimeZone.getDefault();
            // The shift is the default zone's offset at the message date. For example, in
            // Europe/Prague 1 h is subtracted in winter and 2 h in summer.
            time = (time - timeZone.getOffset(time));
        }

        // The Calendar only carries the adjusted instant. Its Date is what gets stored with the
        // cache.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        // This helper is used for the insert. Duplicate removal below opens its own helper.
        DatabaseHelper db = new DatabaseHelper(context);

        // Patterns are tried in list order and the first full match wins. A separator's patterns
        // are added only when the message contains that separator, in this order: '~' layouts, '^'
        // layouts, '$', '*', and then the two generic patterns that are always added.
        List<String> regexs = new ArrayList<String>();

        if (smsMessage.contains("~"))
        {
            // Tilde layout: type, difficulty, terrain and size, then the GC code, latitude and
            // longitude, then optional fields from distance to location, each ended by '~' or the
            // end of text. The leading ".*" lets any prefix come before the type.
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<size>[MSRLNOV\\?])~(?<gccode>GC[A-Z0-9]{3,7})~(?<latitude>(?:\\d+\\.\\d+)|\\?)~(?<longitude>(?:\\d+\\.\\d+)|\\?)~(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?(?:(?<name>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?");
            // The 'A' and 'B' layouts put 'A' or 'B' between latitude and longitude and size,
            // difficulty and terrain before the GC code. A continues with name, distance,
            // notification, author, reviewer, location and hint. B continues with name, location,
            // hint, author, reviewer, distance and notification.
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)A(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|$)(?:(?<name>[^~]*)(?:~|$))?(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?");
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)B(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|$)(?:(?<name>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?");
        }

        if (smsMessage.contains("^"))
        {
            // These are the same three layouts with '^' as the separator. The replace swaps every
            // '~' for an escaped '^', so "[^~]" becomes a class that excludes '^'.
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<size>[MSRLNOV\\?])~(?<gccode>GC[A-Z0-9]{3,7})~(?<latitude>(?:\\d+\\.\\d+)|\\?)~(?<longitude>(?:\\d+\\.\\d+)|\\?)~(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?(?:(?<name>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?".replace("~", "\\^"));
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)A(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|$)(?:(?<name>[^~]*)(?:~|$))?(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?".replace("~", "\\^"));
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)B(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|$)(?:(?<name>[^~]*)(?:~|$))?(?:(?<location>[^~]*)(?:~|$))?(?:(?<hint>[^~]*)(?:~|$))?(?:(?<author>[^~]*)(?:~|$))?(?:(?<reviewer>[^~]*)(?:~|$))?(?:(?<distance>[^~]*)(?:~|$))?(?:(?<notification>[^~]*)(?:~|$))?".replace("~", "\\^"));
        }

        if (smsMessage.contains("$"))
        {
            // In the '$' layout only the name follows the second '$'. The other groups are empty,
            // so every group name read below exists and matches an empty string.
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)\\$(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})\\$(?:(?<name>[^$]*))?(?<distance>)(?<notification>)(?<location>)(?<author>)(?<reviewer>)(?<hint>)");
        }

        if (smsMessage.contains("*"))
        {
            // In the '*' layout only a location follows the second '*', read up to a '$' or the
            // end of text.
            regexs.add(".*(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?)\\*(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})\\*(?:(?<location>[^$]*))?(?<distance>)(?<notification>)(?<name>)(?<author>)(?<reviewer>)(?<hint>)");
        }

        // The generic patterns take any single character between latitude and longitude and have
        // no leading ".*", so the message must start with the type. The first ends the GC code at
        // '~' or at a word boundary not followed by '^'. The second uses '^' in place of '~'.
        regexs.add("(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?).(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|\\b(?!\\^))(?:(?<name>[^~]*)(?:~|$))?(?<distance>)(?<notification>)(?<location>)(?<author>)(?<reviewer>)(?<hint>)");
        regexs.add("(?<type>[TMUEWLV]|CITO|Earth|EARTH)(?<latitude>(?:\\d+\\.\\d+)|\\?).(?<longitude>(?:\\d+\\.\\d+)|\\?)(?<size>[MSRLNOV\\?])(?<difficulty>[12345ABCD\\?])(?<terrain>[12345ABCD\\?])(?<gccode>GC[A-Z0-9]{3,7})(?:~|\\b)(?:(?<name>[^~]*)(?:~|$))?(?<distance>)(?<notification>)(?<location>)(?<author>)(?<reviewer>)(?<hint>)".replace("~", "\\^"));

        Cache cache = null;
        boolean patternMatched = false;
        int i = 0;

        for (String regexString : regexs)
        {
            // Each pattern is compiled on every call. matches() requires the whole message to fit
            // the pattern, not just a part of it.
            Pattern pattern = Pattern.compile(regexString);
            Matcher matcher = pattern.matcher(smsMessage);

            if (matcher.matches())
            {
                Log.v(TAG, "Matched regex at index: " + i);

                // CITO becomes 'C' and Earth or EARTH becomes 'R'; other types are already single
                // letters. A '?' coordinate is stored as 0 and sets the last argument to true.
                // Text fields are trimmed.
                cache = new Cache(
                        matcher.group("gccode").trim(),
                        matcher.group("type").replace("Earth", "R").replace("EARTH", "R").replace("CITO", "C").charAt(0),
                        matcher.group("name").trim(),
                        matcher.group("author").trim(),
                        matcher.group("reviewer").trim(),
                        matcher.group("difficulty").charAt(0),
                        matcher.group("terrain").charAt(0),
                        matcher.group("size").charAt(0),
                        matcher.group("hint").trim(),
                        Double.parseDouble(!matcher.group("latitude").equals("?") ? matcher.group("latitude") : "0"),
                        Double.parseDouble(!matcher.group("longitude").equals("?") ? matcher.group("longitude") : "0"),
                        matcher.group("location").trim(),
                        matcher.group("distance").trim(),
                        matcher.group("notification").trim(),
                        c.getTime(),
                        false,
                        false,
                        matcher.group("latitude").equals("?") ||
                        matcher.group("longitude").equals("?")
                );

                // The cache is stored immediately, before any duplicate removal.
                Cache.insertItem(db, cache);

                patternMatched = true;
                break;
            }

            i++;
        }

        if (patternMatched)
        {
            // Duplicates are removed only when the caller asks for it and the setting forbids
            // duplicates.
            if (removeDuplicates && !Settings.allowDuplicates)
                Cache.deleteDuplicates(new DatabaseHelper(context));

            if (sendBroadCast)
            {
                Log.d(TAG, "sendBroadcast DATABASE_UPDATED");
                // Components listening for this action learn that the cache table changed.
                context.sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
            }
        }
        else
        {
            Log.v(TAG, "No match");
        }

        return cache;
    }

    /**
     * Queries the inbox for the configured sender, using LIKE when the setting contains '%' and
     * equality otherwise. The rows are then processed on a background task. The context is cast to
     * Activity, so a caller must pass an Activity.
     */
    public static void readAllMessages(final Context context)
    {
        Cursor c;

        if (Settings.senderNumber.contains("%"))
            c = context.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "address LIKE ?", new String[]{Settings.senderNumber}, null);
        else
            c = context.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "address = ?", new String[]{Settings.senderNumber}, null);

        Log.d(TAG, "readAllMessages, count: " + c.getCount());

        // The task takes over the cursor and closes it in onPostExecute.
        readAllMessages_ readAllMessages_ = new readAllMessages_((Activity)context, c);
        readAllMessages_.execute();
    }

    /**
     * The batch import shows a progress dialog, parses each inbox row, then removes duplicates
     * once and broadcasts once. The activity is held through a WeakReference, so the task does not
     * keep it reachable.
     */
    private static class readAllMessages_ extends AsyncTask<Void, String, String>
    {
        private WeakReference<Activity> activityReference;
        private ProgressDialog progressDialog;
        private Cursor cursor;

        readAllMessages_(Activity context, Cursor c)
        {
            activityReference = new WeakReference<>(context);
            this.cursor = c;
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog is created only for a live activity. Its maximum is the cursor's row
            // count.
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
            {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Zpracov\u00e1v\u00e1m ulo\u017een\u00e9 SMS");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setMax(this.cursor.getCount());
                progressDialog.setProgress(0);
            }
        }

        @Override
		protected String doInBackground(Void... voids)
        {
            // If the activity is gone or finishing, no row is parsed and the result is null.
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // No broadcast and no duplicate removal happen per row. Duplicates are
                        // removed once after the loop, the broadcast is sent in onPostExecute.
                        tryParseSMS(activity,
                                cursor.getString(cursor.getColumnIndex("address")),
                                cursor.getString(cursor.getColumnIndex("body")),
                                Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))),
                                false,
                                false,
                                Settings.isTimeOfStoredSMSinUTC);

                        // The progress goes up by one per row, so it reaches the maximum set in
                        // onPreExecute after the last row.
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                    }
                    while (cursor.moveToNext());
                }

                // Duplicates are removed once after all rows, instead of after each inserted
                // message.
                if (!Settings.allowDuplicates)
                    Cache.deleteDuplicates(new DatabaseHelper(activity));

                // onPostExecute does not look at this value; it only checks the activity.
                return "ok";
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            // Shows the first published string as the dialog text while the activity is alive.
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
                progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The cursor is closed first, so it is released even when the activity is gone.
            cursor.close();
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
            {
                progressDialog.dismiss();

                Log.d(TAG, "sendBroadcast DATABASE_UPDATED");
                // The import sends one broadcast for all parsed messages, then confirms with a
                // short toast.
                activity.sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
                Toast.makeText(activity, "Zpr\u00e1vy byly na\u010dteny", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
