/*
 * Builds the whole GPX document in memory, one waypoint per cache in the list's order, then writes
 * it in UTF-8 to a new file named with the current local time and toasts the path or an error.
 * Free-text fields go through escape. Type, size, difficulty and terrain come from Cache's
 * official-value getters and are written as given.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes caches to a GPX file with the geocache extension in the app's external files folder.
 */
public class GPX {

    private static final String TAG = "GL.GPX";

    public static void GenerateGPX(Context context, List<Cache> caches) {
        // GPX times are UTC with a literal Z, so the formatter is pinned to UTC, and to the US
        // locale for plain ASCII digits.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" creator=\"")
                .append(escape(context.getString(R.string.app_name)))
                .append("\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">\n");

        for (Cache cache : caches) {
            // Locale.US keeps a decimal point whatever the phone's language, and six decimals turn
            // 50.5 into 50.500000.
            gpx.append(String.format(Locale.US, "<wpt lat=\"%.6f\" lon=\"%.6f\">\n", cache.getLatitude(), cache.getLongitude()))
                    .append("<time>").append(time.format(cache.getReceived())).append("</time>\n")
                    .append("<name>").append(escape(cache.getCode())).append("</name>\n")
                    .append("<desc>").append(escape(cache.getName())).append("</desc>\n")
                    .append("<sym>Geocache</sym>\n")
                    .append("<type>Geocache|").append(cache.getOfficialType()).append("</type>\n")
                    .append("<groundspeak:cache id=\"").append(GeocachingUtils.cacheCodeToCacheId(cache.getCode()))
                    .append("\" available=\"True\" archived=\"False\">\n")
                    .append("<groundspeak:name>").append(escape(cache.getName())).append("</groundspeak:name>\n")
                    .append("<groundspeak:placed_by>").append(escape(cache.getAuthor())).append("</groundspeak:placed_by>\n")
                    .append("<groundspeak:type>").append(cache.getOfficialType()).append("</groundspeak:type>\n")
                    .append("<groundspeak:container>").append(cache.getOfficialSize()).append("</groundspeak:container>\n")
                    .append("<groundspeak:difficulty>").append(cache.getOfficialDifficulty()).append("</groundspeak:difficulty>\n")
                    .append("<groundspeak:terrain>").append(cache.getOfficialTerrain()).append("</groundspeak:terrain>\n")
                    .append("<groundspeak:encoded_hints>").append(escape(cache.getHint())).append("</groundspeak:encoded_hints>\n")
                    .append("</groundspeak:cache>\n</wpt>\n");
        }
        gpx.append("</gpx>\n");

        // The app-specific external files directory, with the file name carrying the local date
        // and time down to the second.
        File file = new File(context.getExternalFilesDir(null),
                "caches_" + DateFormat.format("yyyyMMdd_kkmmss", new Date()) + ".gpx");
        // try-with-resources closes the stream even when writing fails, and the success toast
        // appears only after the write returns.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(gpx.toString());
            Toast.makeText(context, "GPX uložen do " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "GPX not written", e);
            Utilities.showErrorToast(context, "GPX se nepodařilo uložit");
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time; a null field becomes an empty element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
