/*
 * Displays one cache record, looked up in the database by the code carried in the launching
 * intent, and fills the cache_fragment layout with its fields, each shown, hidden or formatted
 * according to static Settings flags. When the cache has valid coordinates, distance and bearing
 * are measured from the current GPS fix. It then collects AvailableApplication entries, each
 * pairing a target package (or none, or a chooser marker) with a geo: or web URI, and turns them
 * into equally weighted image buttons in one or two rows. The up arrow and the back key both end
 * the activity through backTo.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * A detail screen whose views and buttons are built once in onCreate; the only instance state is
 * the context field.
 */
public class Activity_SingleCache extends AppCompatActivity {
    private static String TAG = "GL.Activity_SingleCache";
    /**
     * Set to this activity in onCreate before any use; passed to GPS, Cache and the package
     * manager lookups below.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups find
        // no views.
        setContentView(R.layout.cache_fragment);

        this.context = this;
        this.setTitle("Archiv");

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        Intent intent = getIntent();
        final String cacheCode = intent.getStringExtra("GCCODE");

        DatabaseHelper dbHelper = new DatabaseHelper(this.context);
        // A null result means no cache was found for this code; finishing and returning at once
        // keeps every later line from dereferencing c.
        final Cache c = Cache.getItem(dbHelper, cacheCode);
        if ( c == null) {
            finish();
            return;
        }


        ImageButton type = findViewById(R.id.IV_type);
        // The type letter picks the icon; any letter not listed here falls to the not-recognized
        // icon.
        switch (c.getType()) {
            case 'T':
                type.setImageResource(R.drawable.ic_type_traditional);
                break;
            case 'M':
                type.setImageResource(R.drawable.ic_type_multi);
                break;
            case 'L':
                type.setImageResource(R.drawable.ic_type_letterbox);
                break;
            case 'U':
                type.setImageResource(R.drawable.ic_type_unknown);
                break;
            case 'W':
                type.setImageResource(R.drawable.ic_type_wherigo);
                break;
            case 'V':
                type.setImageResource(R.drawable.ic_type_virtual);
                break;
            case 'R':
                type.setImageResource(R.drawable.ic_type_earth);
                break;
            case 'E':
                type.setImageResource(R.drawable.ic_type_event);
                break;
            case 'C':
                type.setImageResource(R.drawable.ic_type_cito);
                break;
            default:
                type.setImageResource(R.drawable.ic_type_notrecognized);
        }


        TextView name = findViewById(R.id.TV_name);
        name.setText(c.getName());

        TextView code = findViewById(R.id.TV_code);
        code.setText(c.getCode());


        TextView distanceRelative = findViewById(R.id.TV_distanceRelative);

        // mLoc is filled in both branches because the coordinate text and every geo: link below
        // read from it.
        Location mLoc = new Location("cacheLocation");
        if (!c.isInvalid()) {
            mLoc.setLatitude(c.getLatitude());
            mLoc.setLongitude(c.getLongitude());

            // Both stay 0 when there is no current fix, so the label then reads "0.0 km" with
            // bearing 0.
            float distance = 0;
            float bearing = 0;

            if ( GPS.getCurrentLocation(context) != null) {
                // distanceTo returns metres, hence the division by 1000; e.g. 2345 m gives 2.345,
                // printed as "2.3 km" by %.1f. Locale.US keeps a dot as decimal separator whatever
                // the device locale.
                distance = GPS.getCurrentLocation(context).distanceTo(mLoc) / 1000;
                bearing = GPS.getCurrentLocation(context).bearingTo(mLoc);
            }

            char convertedDegree = '\u00B0';
            // Verbal mode passes the normalized bearing through Cache.convertAzimuth; numeric mode
            // prints it rounded to whole degrees, followed by the degree sign from
            // convertedDegree.
            if (Settings.showBearingVerbally) {
                distanceRelative.setText(String.format(Locale.US, "%.1f km %s", distance, Cache.convertAzimuth(Cache.normalizeDegree(bearing))));
            }
            else {
                distanceRelative.setText(String.format(Locale.US, "%.1f km %.0f"+convertedDegree, distance, Cache.normalizeDegree(bearing), 0));
            }
        }
        else {
            distanceRelative.setText("?");
            // Invalid coordinates hide the relative distance entirely; the 0,0 set next is what
            // the coordinate-based links below then use.
            distanceRelative.setVisibility(View.GONE);
            mLoc.setLatitude(0);
            mLoc.setLongitude(0);
        }


        TextView distance = findViewById(R.id.TV_distance);
        // The line is shown if at least one enabled part has text. Example: both flags on,
        // original distance "5 km", notification name "" gives "5 km " which trim reduces to "5
        // km"; the joining space is always added, so trim also handles the case where only the
        // second part has text.
        if (
                (Settings.showOriginalDistance && !Objects.equals(c.getOriginalDistance(), "")) ||
                        (Settings.showNotificationName && !Objects.equals(c.getNotificationName(), ""))
                ) {
            String distanceTxt = "";

            if (Settings.showOriginalDistance)
                distanceTxt += c.getOriginalDistance();
            distanceTxt += " ";
            if (Settings.showNotificationName)
                distanceTxt += c.getNotificationName();
            distance.setText(distanceTxt.trim());
        }
        else {
            distance.setVisibility(View.GONE);
        }


        TextView location = findViewById(R.id.TV_location);
        if (Settings.showOriginalLocation && !Objects.equals(c.getLocation(), "")){
            location.setText(c.getLocation());
        }
        else {
            location.setVisibility(View.GONE);
        }


        TextView terrain = findViewById(R.id.TV_terrain);
        terrain.setText(Cache.convertDifficultyAndTerrain(c.getTerrain()));

        TextView difficulty = findViewById(R.id.TV_difficulty);
        difficulty.setText(Cache.convertDifficultyAndTerrain(c.getDifficulty()));


        TextView size = findViewById(R.id.TV_size);
        size.setText( String.valueOf(c.getSize()));


        TextView coordinates = findViewById(R.id.TV_coordinates);
        // In this branch mLoc holds the cache position; the format is DDM or DD depending on the
        // setting.
        if (!c.isInvalid()) {
            if (Settings.showCoordinates) {
                if (Settings.showCoordinatesDDM) {
                    coordinates.setText(Utilities.coordinatesToDDM(mLoc.getLatitude(), mLoc.getLongitude()));
                }
                else {
                    coordinates.setText(Utilities.coordinatesToDD(mLoc.getLatitude(), mLoc.getLongitude()));
                }

                // maximize coordinates
                if (Settings.showCoordinatesLarge) {
                    // Large mode uses 26 scaled pixels in bold, so the size still follows the
                    // user's font scale.
                    coordinates.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    coordinates.setTypeface(null, Typeface.BOLD);
                }
            }
            else {
                coordinates.setVisibility(View.GONE);
            }
        }
        else {
            // An invalid cache shows "?" and the view stays visible even when coordinates are
            // switched off, unlike the valid case.
            coordinates.setText("?");
        }


        TextView authorReviewer = findViewById(R.id.TV_authorReviewer);
        // Each part is added only when enabled and non-empty, and the separator only when an
        // author part is already present; e.g. author "A" and reviewer "R" give "A  |  R",
        // reviewer alone gives "R". If both parts end up empty the view stays visible with empty
        // text.
        if (Settings.showAuthor || Settings.showReviewer) {
            String authorReviewerTxt = "";
            if (Settings.showAuthor && !Objects.equals(c.getAuthor(), ""))
                authorReviewerTxt += c.getAuthor();
            if (Settings.showReviewer && !Objects.equals(c.getReviewer(), "")) {
                if (!authorReviewerTxt.isEmpty())
                    authorReviewerTxt += "  |  ";
                authorReviewerTxt += c.getReviewer();
            }
            authorReviewer.setText(authorReviewerTxt);
        }
        else {
            authorReviewer.setVisibility(View.GONE);
        }


        TextView received = findViewById(R.id.TV_received);
        if (Settings.showReceivedCalculated) {
            // Calculated mode hands the received value and a one-week span to
            // Cache.calculateReceived; the other mode prints the raw timestamp with the fixed day,
            // month and time pattern.
            received.setText(Cache.calculateReceived(context, c.getReceived(), DateUtils.WEEK_IN_MILLIS));
        }
        else {
            received.setText( DateFormat.format("dd.MM. kk:mm:ss", c.getReceived() ).toString() );
        }


        TextView number = findViewById(R.id.TV_number);
        number.setText("");


        TextView hint = findViewById(R.id.TV_hint);
        // Visibility is set in both branches so the result does not depend on the layout's
        // default.
        if (Settings.showHint && !Objects.equals(c.getHint(), "")) {
            hint.setText(c.getHint());
            hint.setVisibility(View.VISIBLE);
        }
        else {
            hint.setVisibility(View.GONE);
        }




        // Each enabled setting whose package is installed adds one entry, and the order of these
        // checks is the button order on screen. Entries with a null package or the "chooser"
        // marker depend on their setting alone, without an install check.
        ArrayList<AvailableApplication> applications = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        if (Settings.appMapyCz && Utilities.isPackageInstalled("cz.seznam.mapy", packageManager)) {
            applications.add(new AvailableApplication("cz.seznam.mapy", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appWindyMaps && Utilities.isPackageInstalled("cz.seznam.windymaps", packageManager)) {
            applications.add(new AvailableApplication("cz.seznam.windymaps", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appCgeo && Utilities.isPackageInstalled("cgeo.geocaching", packageManager)) {
            applications.add(new AvailableApplication("cgeo.geocaching", "http://coord.info/" + c.getCode()));
        }
        if (Settings.appGeocaching4locus && Utilities.isPackageInstalled("com.arcao.geocaching4locus", packageManager)) {
            // A resource of -1 makes the button loop below load this package's own installed icon
            // instead of a drawable.
            applications.add(new AvailableApplication("com.arcao.geocaching4locus", "http://coord.info/" + c.getCode(), -1, true));
        }
        if (Settings.appLocusMapFreeGeo && Utilities.isPackageInstalled("menion.android.locus", packageManager)) {
            applications.add(new AvailableApplication("menion.android.locus", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appLocusMapProGeo && Utilities.isPackageInstalled("menion.android.locus.pro", packageManager)) {
            applications.add(new AvailableApplication("menion.android.locus.pro", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appOruxMapsFree && Utilities.isPackageInstalled("com.orux.oruxmaps", packageManager)) {
            applications.add(new AvailableApplication("com.orux.oruxmaps", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appOruxMapsDonate && Utilities.isPackageInstalled("com.orux.oruxmapsDonate", packageManager)) {
            applications.add(new AvailableApplication("com.orux.oruxmapsDonate", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appGeocachingApp && Utilities.isPackageInstalled("com.groundspeak.geocaching.intro", packageManager)) {
            applications.add(new AvailableApplication("com.groundspeak.geocaching.intro", "http://coord.info/" + c.getCode()));
        }
        if (Settings.appAdrake && Utilities.isPackageInstalled("cz.adrake", packageManager)) {
            applications.add(new AvailableApplication("cz.adrake", "http://coord.info/" + c.getCode()));
        }
        if (Settings.appAdrakePlus && Utilities.isPackageInstalled("cz.adrake.plus", packageManager)) {
            applications.add(new AvailableApplication("cz.adrake.plus", "http://coord.info/" + c.getCode()));
        }
        if (Settings.appSygic && Utilities.isPackageInstalled("com.sygic.aura", packageManager)) {
            applications.add(new AvailableApplication("com.sygic.aura", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appSygicVoucherEdition && Utilities.isPackageInstalled("com.sygic.aura_voucher", packageManager)) {
            applications.add(new AvailableApplication("com.sygic.aura_voucher", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appGoogleMaps && Utilities.isPackageInstalled("com.google.android.apps.maps", packageManager)) {
            // This entry repeats the coordinates as a ?q= query, so the target receives a point
            // query as well as the position.
            applications.add(new AvailableApplication("com.google.android.apps.maps", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude() + "?q=" + mLoc.getLatitude() + "," + mLoc.getLongitude()));
        }
        if (Settings.appChrome && Utilities.isPackageInstalled("com.android.chrome", packageManager)) {
            applications.add(new AvailableApplication("com.android.chrome", "http://coord.info/" + c.getCode()));
        }
        if (Settings.appChrome_AddToWatchList && Utilities.isPackageInstalled("com.android.chrome", packageManager)) {
            // The watchlist link uses the id returned by GeocachingUtils.cacheCodeToCacheId rather
            // than the cache code itself.
            applications.add(new AvailableApplication("com.android.chrome", "https://www.geocaching.com/my/watchlist.aspx?w=" + GeocachingUtils.cacheCodeToCacheId(c.getCode()), R.drawable.ic_default_watchlist));
        }
        if (Settings.appDefault_WebLink) {
            // A null package leaves the intent implicit when launched, so the system resolves
            // which app opens the link.
            applications.add(new AvailableApplication(null, "http://coord.info/" + c.getCode(), R.drawable.ic_default_web));
        }
        if (Settings.appDefault_GeoLink) {
            applications.add(new AvailableApplication(null, "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude(), R.drawable.ic_default_geo));
        }
        if (Settings.appDefault_AddToWatchList) {
            applications.add(new AvailableApplication(null, "https://www.geocaching.com/my/watchlist.aspx?w=" + GeocachingUtils.cacheCodeToCacheId(c.getCode()), R.drawable.ic_default_watchlist));
        }
        if (Settings.appChooser_WebLink) {
            // "chooser" is a marker, not a package: the click handler sends these entries through
            // Intent.createChooser instead of targeting a package.
            applications.add(new AvailableApplication("chooser", "http://coord.info/" + c.getCode(), R.drawable.ic_chooser_web));
        }
        if (Settings.appChooser_GeoLink) {
            applications.add(new AvailableApplication("chooser", "geo:" + mLoc.getLatitude() + "," + mLoc.getLongitude(), R.drawable.ic_chooser_geo));
        }


        // density converts dp to pixels; adding 0.5f rounds to nearest before the int cast
        // truncates. With density 2.0 the margin is 16 px and the max height 160 px; with 1.5 they
        // are 12 and 120.
        float dp = getResources().getDisplayMetrics().density; // conversion parameter for dp px
        LinearLayout.LayoutParams ButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 shares the row width equally among the buttons; this one params
        // object is set on all of them.
        ButtonParams.width = 0;
        ButtonParams.weight = 1;
        ButtonParams.gravity = Gravity.BOTTOM;
        int marginInPx = (int)((8 * dp) + 0.5f); // set 8dp margin programmatically
        ButtonParams.setMargins(marginInPx, 0, marginInPx, 0);
        int maxHeightInPx = (int)((80 * dp) + 0.5f); // set max 80dp height programmatically


        LinearLayout buttonsRow1 = findViewById(R.id.LL_buttons_1);
        LinearLayout buttonsRow2 = findViewById(R.id.LL_buttons_2);

        int applicationsPerRow = applications.size();

        // Two rows put the larger half in row 1: 5 entries give 5/2 = 2, raised to 3 because 5 is
        // odd, so indices 0 to 2 go to row 1 and 3 to 4 to row 2. In one-row mode the count stays
        // the full size, so every button lands in row 1 and row 2 is hidden.
        if (Settings.appTwoRows) {
            applicationsPerRow /= 2;
            if ((applications.size() % 2) != 0)
                applicationsPerRow++;
        }
        else {
            buttonsRow2.setVisibility(View.GONE);
        }

        for (int i = 0; i < applications.size(); i++) {
            final AvailableApplication availableApplication = applications.get(i);

            // Any exception while building one button, such as getPackageInfo failing for a
            // package that is not installed, is logged and that button is skipped; the loop
            // continues, and the skipped index still counts toward the row split.
            try {
                ImageButton ib = new ImageButton(context);

                if (availableApplication.resource == -1) {
                    // Loads the launcher icon of the installed target app through its package
                    // info.
                    ib.setImageDrawable( context.getPackageManager().getPackageInfo( availableApplication.packageName, 0).applicationInfo.loadIcon( context.getPackageManager() ));
                }
                else {
                    ib.setImageResource( availableApplication.resource );
                }

                // The icon is scaled to fit while keeping its aspect ratio, aligned to the end of
                // the button, and capped at the 80 dp height computed above.
                ib.setScaleType(ImageView.ScaleType.FIT_END);
                ib.setAdjustViewBounds(true);
                ib.setBackgroundColor(Color.TRANSPARENT);
                ib.setLayoutParams(ButtonParams);
                ib.setMaxHeight(maxHeightInPx);
                ib.setPadding(0,0,0,0);

                // availableApplication is final so the anonymous listener captures the entry of
                // this iteration.
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(availableApplication.intent);

                        // Entries other than the chooser marker open their URI with ACTION_VIEW
                        // aimed at their package, in a new task, and kept out of recent apps when
                        // excludeFromRecents is set; the chooser branch sets no package and lets
                        // the user pick among all handlers of the URI.
                        if (availableApplication.packageName != "chooser") {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage(availableApplication.packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (availableApplication.excludeFromRecents) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            }

                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            startActivity( Intent.createChooser(intent, "Vyberte aplikaci") );
                        }
                    }
                });

                // Indices below applicationsPerRow fill row 1, the rest row 2.
                if (i < applicationsPerRow)
                    buttonsRow1.addView(ib);
                else
                    buttonsRow2.addView(ib);
            }
            catch(Exception e) {
                Log.d("Exception", e.toString());
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow only finishes the activity; the call still falls through to super, whose
        // result is returned.
        if (itemId == android.R.id.home) {
            backTo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // backTo finishes the activity before the default back handling runs.
        backTo();
        super.onBackPressed();
    }

    /**
     * Shared exit for the up arrow and the back key; it only calls finish, returning to whatever
     * screen lies below in the task.
     */
    public void backTo() {
        finish();
    }

}
