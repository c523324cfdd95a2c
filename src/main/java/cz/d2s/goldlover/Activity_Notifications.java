/*
 * Lets a user who is signed in to geocaching.com through a stored auth cookie list their
 * notification entries grouped by name, switch every entry of one name on or off, and move all
 * entries of one name to new coordinates and a new radius. onResume checks the cookie and starts
 * loadNotificationsData. That task verifies the login, scrapes the notification table into the
 * static notifications list and rebuilds the spinner, and both later actions read that list.
 * Toggling runs toggleNotifications, which fires one toggleNotification per link in parallel,
 * waits on a latch and then reloads. Setting coordinates loads each edit page in a WebView, fills
 * and submits its form by script, reads the saved values back and tallies the outcomes in
 * editNotificationDone.
 */
package cz.d2s.goldlover;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The progressDialog field is shared by the tasks below. toggleNotifications,
 * loadNotificationsData and the Set handler each replace it with a new dialog. toggleNotification
 * and editNotificationDone advance whichever dialog is current.
 */
public class Activity_Notifications extends AppCompatActivity {

    /**
     * One scraped table row. Several rows can share a name, and the name is the key the spinner
     * groups by and the actions match on. editLink and toggleLink are relative and get appended to
     * fixed site addresses. enabled stays false when the status image text is not recognised.
     */
    private static class Notification {
        String name;
        String type;
        String editLink;
        String toggleLink;
        boolean enabled;
    }

    /**
     * A spinner entry. id holds the notification name the actions match rows by, or null for the
     * placeholder at position 0. text is what ArrayAdapter displays through toString.
     */
    private static class SpinnerItem {
        SpinnerItem(String id, String text){
            this.id = id;
            this.text = text;
        }

        String id;
        String text;

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Distinct notification names from the last successful load, rebuilt in loadNotificationsData
     * before the spinner is filled.
     */
    static Set<String> names;
    /**
     * Replaced with an empty list at the start of each load and filled from the background thread.
     * The toggle and Set handlers read it on the UI thread to find the rows of the chosen name.
     */
    static List<Notification> notifications;

    /**
     * Static so the spinner position survives the reload that follows a toggle. Only the enable
     * and disable buttons write it, and the load task restores it with setSelection once the new
     * adapter is set.
     */
    static int selectedIndex;
    ProgressDialog progressDialog;

    public static String TAG = "GL.Activity_Notifications";
    Context context;
    String[] arraySpinner;

    /**
     * tasksAll is the number of edit pages in the current Set run, and tasksDone counts the
     * outcomes reported so far. The run finishes when the two are equal.
     */
    int tasksAll = 0;
    int tasksDone = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        this.setTitle("Notifikace");
        context = this;

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // selectedIndex is stored before the placeholder check, so the position is remembered even
        // when the click is refused.
        Button buttonEnable = findViewById(R.id.BTN_Enable);
        buttonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner s = findViewById(R.id.SP_Notifications);
                selectedIndex = s.getSelectedItemPosition();

                // Position 0 is the "choose one item" placeholder, whose id is null, so it must be
                // rejected before the id is read.
                if(s.getSelectedItemPosition() == 0) {
                    Utilities.showErrorToast(getApplicationContext(), "Vyberte jednu položku");
                    return;
                }

                SpinnerItem spinnerItem = (SpinnerItem) s.getSelectedItem();
                String name = spinnerItem.id;
                // With true, only rows that are currently disabled get toggled. Rows already
                // enabled are left alone by toggleNotifications.
                new toggleNotifications((Activity_Notifications) context, name, true).execute();
            }
        });

        Button buttonDisable = findViewById(R.id.BTN_Disable);
        buttonDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner s = findViewById(R.id.SP_Notifications);
                selectedIndex = s.getSelectedItemPosition();

                if(s.getSelectedItemPosition() == 0) {
                    Utilities.showErrorToast(getApplicationContext(), "Vyberte jednu položku");
                    return;
                }

                SpinnerItem spinnerItem = (SpinnerItem) s.getSelectedItem();
                String name = spinnerItem.id;
                new toggleNotifications((Activity_Notifications) context, name, false).execute();
            }
        });

        // Flips the button text between N and S. The Set handler reads only the first character of
        // this text as the hemisphere.
        Button buttonNS = findViewById(R.id.BTN_NS);
        buttonNS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button b = (Button) view;
                if (b.getText().charAt(0) == 'N') {
                    b.setText("S");
                    return;
                }

                b.setText("N");
            }
        });

        // Flips the button text between E and W, read the same way as the N/S button.
        Button buttonEW = findViewById(R.id.BTN_EW);
        buttonEW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button b = (Button) view;
                if (b.getText().charAt(0) == 'E') {
                    b.setText("W");
                    return;
                }

                b.setText("E");
            }
        });

        Button buttonFromClipboard = findViewById(R.id.BTN_FromClipboard);
        buttonFromClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard or an item without text is refused like any other text.
                ClipData clip = clipboard.getPrimaryClip();
                CharSequence clipText = (clip == null) ? null : clip.getItemAt(0).getText();
                String pasteData = (clipText == null) ? "" : clipText.toString();

                // The groups are read by number: 1 to 4 hold the N/S letter, degrees, whole
                // minutes and decimal minutes, and 5 to 8 the same for E/W. Letters are optional
                // and case does not matter. For example, "N 50° 05.123 E 014° 25.456" gives 1=N,
                // 2=50, 3=05, 4=123, 5=E, 6=014, 7=25, 8=456.
                String regex = "(?i)\\b(?<axisNS>[NS])?\\s*(?<degreesNS>\\d{1,3})°? *(?<minutesNS>\\d{1,2})(?:\\.|\\,)(?<decimalsNS>\\d{1,5}) ?'?\\s*,?\\s*\\b(?<axisEW>[EW])?\\s*(?<degreesEW>\\d{1,3})°? *(?<minutesEW>\\d{1,2})(?:\\.|\\,)(?<decimalsEW>\\d{1,5}) ?'?";
                Matcher m = Pattern.compile(regex).matcher(pasteData);

                // matches() needs the whole clipboard text to be the coordinate pair, so any text
                // before or after it leads to the error toast.
                if(!m.matches()) {
                    Toast.makeText(getApplicationContext(), "Text ve schránce neobsahuje souřadnice ve formátu LatLon DMS", Toast.LENGTH_LONG).show();
                }
                else {
                    char axisNS;
                    // A missing letter counts as north, and a missing E/W letter below counts as
                    // east.
                    if (m.group(1) != null && m.group(1).equalsIgnoreCase("S")) {
                        axisNS = 'S';
                    } else {
                        axisNS = 'N';
                    }
                    int degreesNS = Integer.parseInt(m.group(2));
                    // The minutes are rebuilt with a dot whichever separator was pasted, so
                    // "05,123" and "05.123" both parse to 5.123.
                    double minutesNS = Double.parseDouble(m.group(3) + "." + m.group(4));

                    char axisEW;
                    if (m.group(5) != null && m.group(5).equalsIgnoreCase("W")) {
                        axisEW = 'W';
                    } else {
                        axisEW = 'E';
                    }

                    int degreesEW = Integer.parseInt(m.group(6));
                    double minutesEW = Double.parseDouble(m.group(7) + "." + m.group(8));

                    Button axisDirectionNS = findViewById(R.id.BTN_NS);
                    axisDirectionNS.setText(String.format("%s", axisNS));

                    EditText editTextDegrees = findViewById(R.id.TB_NS_Degrees);
                    // Degrees are padded to two digits and minutes to six characters including
                    // three decimals: 5 becomes "05" and 5.123 becomes "05.123". Locale.US keeps
                    // the dot as the separator.
                    editTextDegrees.setText(String.format(Locale.US, "%02d", degreesNS));

                    EditText editTextDecimal = findViewById(R.id.TB_NS_DecimalMinutes);
                    editTextDecimal.setText(String.format(Locale.US, "%06.3f", minutesNS));

                    Button axisDirectionEW = findViewById(R.id.BTN_EW);
                    axisDirectionEW.setText(String.format("%s", axisEW));

                    EditText editTextDegreesEW = findViewById(R.id.TB_EW_Degrees);
                    // Longitude degrees are padded to three digits, so 14 becomes "014".
                    editTextDegreesEW.setText(String.format(Locale.US, "%03d", degreesEW));

                    EditText editTextDecimalEW = findViewById(R.id.TB_EW_DecimalMinutes);
                    editTextDecimalEW.setText(String.format(Locale.US, "%06.3f", minutesEW));

                    Toast.makeText(getApplicationContext(), "Byly nastaveny souřadnice ze schránky", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button buttonUseActual = findViewById(R.id.BTN_UseActual);
        buttonUseActual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setActualcoordinates(context);
                Toast.makeText(getApplicationContext(), "Byly nastaveny aktuální souřadnice", Toast.LENGTH_LONG).show();
            }
        });

        Button buttonSet = findViewById(R.id.BTN_Set);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the chosen coordinates and radius on every row with the selected name,
                // whether that row is enabled or not.
                Spinner s = findViewById(R.id.SP_Notifications);
                if (s.getSelectedItemPosition() == 0) {
                    Utilities.showErrorToast(getApplicationContext(), "Vyberte jednu položku");
                    return;
                }

                SpinnerItem spinnerItem = (SpinnerItem) s.getSelectedItem();
                String name = spinnerItem.id;

                // The tallies are reset per run, because editNotificationDone adds to them for
                // each page outcome.
                editNotificationsSuccesses = 0;
                editNotificationsFails = 0;

                int radius;
                char axisNS;
                double latMinutes;
                int latDegrees;
                char axisEW;
                double lonMinutes;
                int lonDegrees;
                // Any failure to parse a field or any out-of-range value ends in the error toast
                // before any page is loaded. Each field is rewritten in its padded form as soon as
                // it parses, even if a later check then rejects the input.
                try {
                    Button axisDirectionNS = findViewById(R.id.BTN_NS);
                    // The hemisphere is the first character of the toggle button's text, 'N' or
                    // 'S'.
                    axisNS = axisDirectionNS.getText().toString().charAt(0);

                    EditText latDirectionDegrees = findViewById(R.id.TB_NS_Degrees);
                    latDegrees = Integer.parseInt(latDirectionDegrees.getText().toString());
                    latDirectionDegrees.setText(String.format(Locale.US, "%02d",latDegrees));

                    EditText latDirectionMinutes = findViewById(R.id.TB_NS_DecimalMinutes);
                    latMinutes = Double.parseDouble(latDirectionMinutes.getText().toString());
                    latDirectionMinutes.setText(String.format(Locale.US, "%06.3f", latMinutes));

                    Button axisDirectionEW = findViewById(R.id.BTN_EW);
                    axisEW = axisDirectionEW.getText().toString().charAt(0);

                    EditText lonDirectionDegrees = findViewById(R.id.TB_EW_Degrees);
                    lonDegrees = Integer.parseInt(lonDirectionDegrees.getText().toString());
                    lonDirectionDegrees.setText(String.format(Locale.US, "%03d", lonDegrees));

                    EditText lonDirectionMinutes = findViewById(R.id.TB_EW_DecimalMinutes);
                    lonMinutes = Double.parseDouble(lonDirectionMinutes.getText().toString());
                    lonDirectionMinutes.setText(String.format(Locale.US, "%06.3f", lonMinutes));

                    EditText textRadius = findViewById(R.id.TB_Radius);
                    radius = Integer.parseInt(textRadius.getText().toString());

                    // Accepted ranges are 0 to 90 for latitude degrees, 0 to 180 for longitude
                    // degrees, 0 to 60 for minutes and 0 to 80 for the radius, all inclusive.
                    if (latDegrees < 0 || latDegrees > 90) throw new Exception("Invalid values");
                    if (latMinutes < 0 || latMinutes > 60) throw new Exception("Invalid values");
                    if (lonDegrees < 0 || lonDegrees > 180) throw new Exception("Invalid values");
                    if (lonMinutes < 0 || lonMinutes > 60) throw new Exception("Invalid values");
                    if (radius < 0 || radius > 80) throw new Exception("Invalid values");
                }
                catch (Exception e) {
                    Toast.makeText(context, "Zadané hodnoty jsou chybné", Toast.LENGTH_SHORT).show();
                    return;
                }

                // There is one edit page per row sharing the selected name. The stored link is
                // relative and is appended to the notify base address.
                List<String> editLinks = new ArrayList<>();
                for (Notification n : notifications) {
                    if (n.name.equals(name)) {
                        editLinks.add("https://www.geocaching.com/notify/" + n.editLink);
                    }
                }

                // The dialog cannot be cancelled. It closes only when every edit page has been
                // verified or has shown no edit form.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Upravuji notifikace");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                progressDialog.setCancelable(false);
                // The bar advances once per edit page, as each page's outcome reaches
                // editNotificationDone.
                progressDialog.setMax(editLinks.size());

                tasksDone = 0;
                tasksAll = editLinks.size();

                // The edit pages are loaded in WebViews, which need the auth cookie
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie("https://www.geocaching.com", "gspkauth=" + Settings.gspkauthCookie);
                // flush writes the cookie to storage before the pages below start loading.
                cookieManager.flush();

                // Builds the script that fills the form and submits it. N and E become 1 and S and
                // W become -1, degrees are sent unpadded and minutes with three decimals. The
                // script returns 1 after clicking the submit button. If any element is missing,
                // .value on null throws and the script returns nothing.
                String javascriptSetValues = "(function() {" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong:_selectNorthSouth').value='" + ((axisNS == 'N') ? 1 : -1) + "';" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLatDegs').value='" + latDegrees + "';" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLatMins').value='" + String.format(Locale.US, "%06.3f", latMinutes) + "';" +

                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong:_selectEastWest').value='" + ((axisEW == 'E') ? 1 : -1) + "';" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLongDegs').value='" + lonDegrees + "';" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLongMins').value='" + String.format(Locale.US, "%06.3f", lonMinutes) + "';" +
                        "document.getElementById('ctl00_ContentBody_LogNotify_tbDistance').value='" + radius + "';" +

                        "document.getElementById('ctl00_ContentBody_LogNotify_btnGo').click(); return 1;" +
                    "})();";

                // The expected read-back, in the same order as the verification script's fields
                // and compared as plain text. The leading 1 stands for exactly one Success
                // element. For example, N 50° 5.123' E 14° 25.456' with radius 10 gives
                // "1|1|50|05.123|1|014|25.456|10".
                String newValuesToCheck = "1|" +
                        ((axisNS == 'N') ? "1" : "-1") + '|' +
                        String.format(Locale.US, "%02d", latDegrees) + '|' +
                        String.format(Locale.US, "%06.3f", latMinutes) + '|' +
                        ((axisEW == 'E') ? "1" : "-1") + '|' +
                        String.format(Locale.US, "%03d", lonDegrees) + '|' +
                        String.format(Locale.US, "%06.3f", lonMinutes) + '|' +
                        radius;

                // The WebViews are attached to this placeholder layout, and editNotificationDone
                // removes them when the run ends.
                ConstraintLayout ll = findViewById(R.id.CS_Placeholder);

                // Reset per run. editedUrls is shared by all WebViews of the run, so the first
                // finished load of each URL fills the form and every later load of that URL is
                // treated as the result page.
                editedUrls = new ArrayList<>();
                checkedUrls = new ArrayList<>();

                for (String s1 : editLinks) {
                    WebView myWebView = new WebView(context);
                    // Script must be enabled to fill the form and read it back. Images are not
                    // loaded, since only the form fields are used.
                    myWebView.getSettings().setJavaScriptEnabled(true);
                    myWebView.getSettings().setBlockNetworkImage(true);
                    myWebView.getSettings().setLoadsImagesAutomatically(false);
                    myWebView.setWebChromeClient(new WebChromeClient());

                    myWebView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url){
                            // First load fills in and submits the form, the reload after submit is verified
                            if (!editedUrls.contains(url)) {
                                editedUrls.add(url);

                                // evaluateJavascript delivers the script's return value
                                // JSON-encoded, so a successful submit arrives as the text 1 and
                                // reports nothing here. That page's outcome then comes from the
                                // verification on its next load.
                                view.evaluateJavascript(
                                    javascriptSetValues,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            // "null" means the script failed: the page has no edit
                                            // form (a failed load or the login page), no postback
                                            // follows, and the page counts as not verified.
                                            if (!"1".equals(s))
                                                editNotificationDone(s, newValuesToCheck);
                                        }
                                    });
                            }
                            else {
                                // Reads the Success element count and all form values from the
                                // page after submit, joined with '|' in the same order as
                                // newValuesToCheck. A missing element makes the script throw, so
                                // the result no longer matches and the page counts as failed.
                                view.evaluateJavascript(
                                        "(function() { return (document.getElementsByClassName('Success').length + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong:_selectNorthSouth').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLatDegs').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLatMins').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong:_selectEastWest').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLongDegs').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_LatLong__inputLongMins').value + '|' + " +
                                            "document.getElementById('ctl00_ContentBody_LogNotify_tbDistance').value) })();",
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                // The joined value arrives as a JSON string wrapped
                                                // in double quotes. The quotes are removed so it can
                                                // be compared directly with newValuesToCheck.
                                                editNotificationDone(s.replace("\"", ""), newValuesToCheck);
                                            }
                                        });
                            }
                        }
                    });

                    ll.addView(myWebView);
                    // Pages load asynchronously, so all edit pages of the run load in parallel,
                    // and their outcomes reach editNotificationDone in any order.
                    myWebView.loadUrl(s1);
                }
            }
        });

        // The coordinate fields start out filled from the device's current location.
        setActualcoordinates(context);
    }

    /**
     * Static lists shared with the WebView callbacks of the current Set run, and replaced at the
     * start of each run.
     */
    static List<String> editedUrls;
    static List<String> checkedUrls;

    void setActualcoordinates(Context context) {
        Location l = GPS.getCurrentLocation(context);
        // With no known location the fields stay as they are.
        if (l == null) return;

        // Rounded to a thousandth of a minute first, so 59.9996' carries into the degrees.
        double lat = Math.round(l.getLatitude() * 60000) / 60000.0;
        double lon = Math.round(l.getLongitude() * 60000) / 60000.0;

        // Zero counts as north or east. The degrees are the whole part of the absolute value, and
        // the minutes are the remaining fraction times 60, rounded to three places. For example,
        // -14.5 gives W, 14 and 30.000.
        char axisNS = (lat >= 0.0) ? 'N' : 'S';
        int degreesNS = (int)Math.abs(lat);
        // For example, latitude 50.0999999 first rounds to 50.1, which gives 50 degrees and a
        // fraction of about 0.1000000000000014. Times 60 that is about 6.0000000000000853, which
        // rounds to 6.0 and is shown as "06.000".
        double minutesNS = roundDouble((Math.abs(lat) - (int)Math.abs(lat)) * 60, 3);

        char axisEW = (lon >= 0.0) ? 'E' : 'W';
        int degreesEW = (int)Math.abs(lon);
        double minutesEW = roundDouble((Math.abs(lon) - (int)Math.abs(lon)) * 60, 3);

        Button axisDirectionNS = findViewById(R.id.BTN_NS);
        axisDirectionNS.setText(String.format("%s", axisNS));

        EditText editTextDegrees = findViewById(R.id.TB_NS_Degrees);
        editTextDegrees.setText(String.format(Locale.US, "%02d", degreesNS));

        EditText editTextDecimal = findViewById(R.id.TB_NS_DecimalMinutes);
        editTextDecimal.setText(String.format(Locale.US, "%06.3f", minutesNS));

        Button axisDirectionEW = findViewById(R.id.BTN_EW);
        axisDirectionEW.setText(String.format("%s", axisEW));

        EditText editTextDegreesEW = findViewById(R.id.TB_EW_Degrees);
        editTextDegreesEW.setText(String.format(Locale.US, "%03d", degreesEW));

        EditText editTextDecimalEW = findViewById(R.id.TB_EW_DecimalMinutes);
        editTextDecimalEW.setText(String.format(Locale.US, "%06.3f", minutesEW));
    }

    /**
     * Per-run tallies of verified and unverified edit pages, reset by the Set handler.
     */
    int editNotificationsSuccesses = 0;
    int editNotificationsFails = 0;

    /**
     * Called on the UI thread once for each page outcome, with the read-back text or the fill
     * script's failed result, plus the expected text. It advances the progress bar, and after the
     * last expected call it closes the run and shows a single summary dialog.
     */
    void editNotificationDone(String verificationResult, String value) {
        tasksDone += 1;
        Log.d(TAG, String.format("editNotificationDone %s/%s", tasksDone, tasksAll));
        Log.d(TAG, verificationResult);
        Log.d(TAG, value);

        // Success needs an exact text match. Any difference in a field, a padding, or a Success
        // count other than 1 counts as a failure.
        if (value.equals(verificationResult))
            editNotificationsSuccesses += 1;
        else {
            editNotificationsFails += 1;
        }

        progressDialog.setProgress(tasksDone);

        // Equality triggers the summary only once. Calls arriving after it push tasksDone past
        // tasksAll and change only the tallies and the bar.
        if ((tasksDone == tasksAll)) {
            progressDialog.dismiss();

            ConstraintLayout ll = findViewById(R.id.CS_Placeholder);
            // Removes this run's WebViews from the placeholder layout.
            ll.removeAllViews();


            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            builder.setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                        }
                    });

            // A single unverified page is enough to show the failure summary instead of the
            // success one.
            if (editNotificationsFails != 0) {
                builder.setTitle("Nastavení se nazdařilo")
                        .setIcon(R.drawable.ic_error_red_24dp)
                        .setMessage("Nepodařilo se ověřit výsledek");
            }
            else {
                builder.setTitle("Úspěšně nastaveno")
                        .setIcon(R.drawable.ic_done_green_24dp)
                        .setMessage("Nastavené hodnoty byly ověřeny");
            }

            AlertDialog alertDialog = builder.show();
            // The message view exists only after show(), so it is looked up and centred
            // afterwards.
            TextView messageText = alertDialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Settings.readSharedPreferences(context);
        // Controls stay disabled until loadNotificationsData succeeds, because only its success
        // path enables them again.
        setEnabledAllControls(false);
        // With no stored cookie, the user is asked to log in, or the screen closes if they
        // decline.
        if ("".equals(Settings.gspkauthCookie)) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            startActivity(new Intent(context, Activity_Notifications_Login.class));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Aby bylo možné pracovat s notifikacemi, je nutné se přihlásit v následujícím okně k webu geocaching.com, aby aplikace získala autorizační cookie. \n\nUživatelské jméno a heslo se nikde neukládá.")
                    .setPositiveButton("Ano, příhlásit", dialogClickListener)
                    .setNegativeButton("Ne, nechci", dialogClickListener)
                    .show();
        }
        else {
            try {
                // Verifies the login first, and skips the "done" dialog that follows a toggle.
                new loadNotificationsData((Activity_Notifications) context, true, false).execute();
            } catch (Exception e) {
                Log.e(TAG, "Notifications error", e);
            }
        }
    }

    /**
     * Sets the enabled state on the direct children of the five layouts only. Views nested deeper
     * inside those children keep their own state.
     */
    void setEnabledAllControls(Boolean value) {
        ConstraintLayout cs = findViewById(R.id.CS_notifications);
        for (int i = 0; i < cs.getChildCount(); i++) {
            View child = cs.getChildAt(i);
            child.setEnabled(value);
        }

        cs = findViewById(R.id.CS_latitude);
        for (int i = 0; i < cs.getChildCount(); i++) {
            View child = cs.getChildAt(i);
            child.setEnabled(value);
        }

        cs = findViewById(R.id.CS_longitude);
        for (int i = 0; i < cs.getChildCount(); i++) {
            View child = cs.getChildAt(i);
            child.setEnabled(value);
        }

        cs = findViewById(R.id.CS_radius);
        for (int i = 0; i < cs.getChildCount(); i++) {
            View child = cs.getChildAt(i);
            child.setEnabled(value);
        }

        cs = findViewById(R.id.CS_load);
        for (int i = 0; i < cs.getChildCount(); i++) {
            View child = cs.getChildAt(i);
            child.setEnabled(value);
        }
    }

    /**
     * new BigDecimal(double) takes the exact binary value, and HALF_UP is applied to that value.
     * For example, 6.0000000000000853 at 3 places becomes 6.0. A negative places value throws
     * IllegalArgumentException.
     */
    public static double roundDouble(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow leads back to the main screen the same way as the back button.
        if (id == android.R.id.home) {
            backToMainActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backToMainActivity();
        super.onBackPressed();
    }

    /**
     * Starts the main screen and finishes this one, so the main screen is opened anew rather than
     * simply resumed.
     */
    public void backToMainActivity() {
        Intent i = new Intent(this, Activity_Main.class);
        startActivity(i);
        finish();
    }

    /**
     * Reads the whole response of an HTTPS GET line by line, adding a newline after every line. It
     * returns null after printing the stack trace on a malformed URL or I/O error, and the
     * connection is disconnected in every case.
     */
    public static String getJSON(String url) {

        HttpsURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpsURLConnection) u.openConnection();
            connection.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder JSON = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                JSON.append(line + "\n");
            }

            in.close();
            return JSON.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Sends one toggle request and reports its completion through the shared latch and the shared
     * progress bar.
     */
    static class toggleNotification extends AsyncTask<Void, Void, Void> {

        private WeakReference<Activity_Notifications> activityReference;
        private CountDownLatch latch;
        private String url;

        toggleNotification(Activity_Notifications context, CountDownLatch latch, String url){
            activityReference = new WeakReference<>(context);
            this.latch = latch;
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The response is not used. The new states become known only when the list is reloaded
            // afterwards.
            DataDownloader.getDATA(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The slot is released even when the screen is gone, so the waiting task ends.
            latch.countDown();
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // Each finished request advances the shared progress bar by one.
            activity.progressDialog.setProgress(activity.progressDialog.getProgress() + 1);
        }
    }

    /**
     * Switches every row of one name to the requested state. The links are chosen on the UI
     * thread, the requests run in parallel in the background, and the list is reloaded once they
     * have all finished.
     */
    private static class toggleNotifications extends AsyncTask<Void, String, String> {

        private WeakReference<Activity_Notifications> activityReference;
        private String name;
        private boolean value;
        private List<String> toggleLinks;
        private int done = 0;

        toggleNotifications(Activity_Notifications context, String name, boolean value){
            activityReference = new WeakReference<>(context);
            this.name = name;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressDialog = new ProgressDialog(activity);

            if (value) activity.progressDialog.setMessage("Zapínám notifikace");
            else activity.progressDialog.setMessage("Vypínám notifikace");

            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            activity.progressDialog.show();
            activity.progressDialog.setCancelable(false);

            toggleLinks = new ArrayList<>();
            // Only rows whose state differs from the target are collected, so rows already in that
            // state send no request.
            for (Notification n : notifications) {
                if (n.name.equals(name)) {
                    if (n.enabled != value) {
                        // The stored toggle link is appended directly to the default.aspx address.
                        toggleLinks.add("https://www.geocaching.com/notify/default.aspx" + n.toggleLink);
                    }
                }
            }

            activity.progressDialog.setMax(toggleLinks.size());
        }

        @Override
        protected String doInBackground(Void... params) {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing())
                return null;

            // One count per link. With no links, await returns at once and the reload follows.
            CountDownLatch latch = new CountDownLatch(toggleLinks.size());

            for (String url : toggleLinks) {
                // The children run on the thread pool because this task was started with
                // execute(), the serial executor, and is blocked in await below. Children queued
                // on the same serial executor could not start while it waits, and the latch would
                // never reach zero.
                new toggleNotification(activity, latch, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            try {
                // The latch reaches zero only when every child's onPostExecute has run on the UI
                // thread, which stays free because this wait runs in the background. An interrupt
                // ends the wait early and the reload still follows.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return "ok";
        }

        @Override
        protected void onProgressUpdate(String... s) {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressDialog.setMessage(s[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressDialog.dismiss();
            try {
                // Skips the login check and shows the "done" dialog after the spinner is rebuilt
                // with the new on/off counts.
                new loadNotificationsData(activity, false, true).execute();
            } catch (Exception e) {
                Log.e(TAG, "Notifications error", e);
            }
        }
    }

    /**
     * Loads the notification list and shows the outcome. The result codes are: 1 when the server
     * parameters could not be read or parsed, 2 when the user is not logged in, 3 when scraping
     * the table failed, and 4 on success.
     */
    private static class loadNotificationsData extends AsyncTask<Void, String, Integer> {

        private WeakReference<Activity_Notifications> activityReference;
        private boolean checkConnection;
        private boolean showDialogDone;

        loadNotificationsData(Activity_Notifications context, boolean checkConnection, boolean showDialogDone){
            activityReference = new WeakReference<>(context);
            this.checkConnection = checkConnection;
            this.showDialogDone = showDialogDone;
        }

        @Override
        protected void onPreExecute() {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.show();
            activity.progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (checkConnection) {
                publishProgress("Ověřuji přihlášení");

                boolean connectionOK = false;
                String serverParametersJSON;
                try {
                    // The parameters page is a script assignment, so the variable prefix is
                    // removed before the rest is parsed as JSON.
                    serverParametersJSON = DataDownloader.getDATA("https://www.geocaching.com/play/serverparameters/params").replace("var serverParameters = ", "").replace(";$", "");
                    JSONObject reader;
                    reader = new JSONObject(serverParametersJSON);
                    // Without a user:info entry, connectionOK stays false and the result is 2. An
                    // isLoggedIn that is not a Boolean makes the cast throw, which returns 1.
                    if (reader.has("user:info")) {
                        JSONObject userData = (JSONObject) reader.get("user:info");
                        connectionOK = (Boolean) userData.get("isLoggedIn");
                    }
                }
                catch (Exception e) {
                    return 1;
                }

                if (!connectionOK) {
                    return 2;
                }
            }

            notifications = new ArrayList<>();
            publishProgress("Načítám notifikace");

            try {
                Document doc = Jsoup.parse(DataDownloader.getDATA("https://www.geocaching.com/notify/default.aspx"));

                // In each row, cell 0 holds the status image and toggle link, cell 2 the name in a
                // strong tag, cell 3 the type and cell 4 the edit link. A row lacking any of these
                // makes get() throw, which ends the whole load with 3.
                for (Element item : doc.select("div#divContentMain table tr")) {

                    Notification n = new Notification();
                    n.name = item.select("td").get(2).select("strong").get(0).text();
                    // The image's alt text carries the state. Any other text only logs an error
                    // and leaves enabled false.
                    switch (item.select("td").get(0).select("img").get(0).attr("alt")) {
                        case "Checked":
                            n.enabled = true;
                            break;
                        case "Unchecked":
                            n.enabled = false;
                            break;
                        default:
                            Log.e(TAG, "Error when parsing notification status");
                            break;
                    }

                    n.type = item.select("td").get(3).text().trim();
                    n.toggleLink = item.select("td").get(0).select("a").get(0).attr("href");
                    n.editLink = item.select("td").get(4).select("a").get(0).attr("href");

                    notifications.add(n);
                }
            }
            catch (Exception e) {
                return 3;
            }

            return 4;
        }

        @Override
        protected void onProgressUpdate(String... s) {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressDialog.setMessage(s[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity_Notifications activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // The progress dialog stays up until the user confirms, then the screen closes.
            if (result == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Přihlášení se nezdařilo, pravděpodobně upravili web.")
                        .setCancelable(false)
                        .setPositiveButton("Ok, co dá dělat", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                activity.progressDialog.dismiss();
                                activity.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else if (result == 2) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                activity.startActivity(new Intent(activity.context, Activity_Notifications_Login.class));
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                activity.finish();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                builder.setMessage("Přihlášení pomocí uložené cookie se nepodařilo, chcete to zkusit znovu?")
                        .setPositiveButton("Ano, příhlásit", dialogClickListener)
                        .setNegativeButton("Ne, nechci", dialogClickListener)
                        .show();

                activity.progressDialog.dismiss();
            }
            else if (result == 3) {
                // A scraping failure closes the screen without a message.
                activity.progressDialog.dismiss();
                activity.finish();
            }
            else if (result == 4){

                // The spinner gets the sorted distinct names behind a placeholder at position 0.
                // Each name is shown with its counts: three rows named X, two of them enabled,
                // show as "X [zap.: 2 | vyp.: 1]".
                names = new HashSet<>();
                for (Notification n : notifications) {
                    names.add(n.name);
                }

                List<String> namesList = new ArrayList<>(names);
                Collections.sort(namesList);

                namesList.add(0, "Vyberte jednu položku");

                List<SpinnerItem> adapter = new ArrayList<>();
                for (String name : namesList) {
                    // The placeholder is recognised by its text and gets a null id, which is why
                    // the handlers reject position 0 before reading the id.
                    if (!name.equals("Vyberte jednu položku")) {
                        int enabledCount = 0;
                        int disabledCount = 0;
                        for (Notification n : notifications) {
                            if (n.name.equals(name)) {
                                if (n.enabled) enabledCount++;
                                else disabledCount++;
                            }
                        }
                        adapter.add(new SpinnerItem(name, String.format("%s [zap.: %s | vyp.: %s]", name, enabledCount, disabledCount)));
                    }
                    else {
                        adapter.add(new SpinnerItem(null, name));
                    }
                }

                Spinner s = activity.findViewById(R.id.SP_Notifications);
                ArrayAdapter<SpinnerItem> adapterDrop = new ArrayAdapter<>(activity.context, android.R.layout.simple_spinner_item, adapter);
                adapterDrop.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
                s.setAdapter(adapterDrop);

                // This success path is the only place the controls are enabled again.
                activity.setEnabledAllControls(true);
                activity.progressDialog.dismiss();

                // Restores the position chosen before a toggle, so the same name stays selected
                // after the reload.
                s.setSelection(selectedIndex);

                if (showDialogDone) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Dokončeno")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
