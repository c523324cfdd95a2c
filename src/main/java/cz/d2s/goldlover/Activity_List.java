/*
 * Shows stored caches as a list in one of two modes picked by the TYPE intent extra: ARCHIVE or
 * ORIENTANTION. onCreate installs an adapter that reads the static caches list on every call, then
 * loadCaches refills that list from the database using the sort order stored in Settings and sorts
 * locally by distance when that order is chosen. The options menu writes a new sort order to
 * shared preferences, reloads Settings and runs loadCaches again, and onPrepareOptionsMenu
 * disables the entry for the order in use. Tapping a row opens Activity_Main with the cache code
 * in orientation mode, or Activity_SingleCache in archive mode.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Activity_List extends AppCompatActivity {

    private static String TAG = "GL." + Activity_List.class.getSimpleName();
    /**
     * Static, so it outlives this activity and is visible to other classes; loadCaches replaces
     * the reference instead of filling the old list.
     */
    public static List<Cache> caches = new ArrayList<>();

    // Adapter for the list view
    private BaseAdapter adapter;

    // Reference context
    private Context context;

    // List type
    private Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Prepare activity
        setContentView(R.layout.activity_list);
        context = this;

        // getSupportActionBar returns null when the theme has no action bar, and these calls would
        // then throw.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Read activity type
        type = (Type) getIntent().getSerializableExtra("TYPE");


        // Set list view adapter
        final ListView listViewItems = findViewById(R.id.LV_Items);
        // The adapter keeps no copy of the data: every method reads the static field, so after
        // loadCaches assigns a new list, notifyDataSetChanged is enough to show it.
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return caches.size();
            }

            @Override
            public Object getItem(int position) {
                return caches.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is simply the position, so it changes when the list is re-sorted.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Prepare item view
                if (convertView == null) {
                    // A row is inflated only when ListView has no recycled row to reuse; a
                    // recycled row keeps what an earlier bind set on it.
                    convertView = View.inflate(Activity_List.this, R.layout.listview_cache, null);
                }

                // Get cache for this position
                final Cache cache = caches.get(position);


                // Set click event
                convertView.setOnClickListener(new View.OnClickListener() {
                    // The listener is replaced on every bind so it captures the cache of this
                    // position and not that of the row's earlier use.
                    @Override
                    public void onClick(View v) {

                        // Orientation mode returns to Activity_Main with the chosen code and
                        // finishes the list, while archive mode opens the detail screen and keeps
                        // the list below it.
                        if (type == Type.ORIENTANTION) {

                            Intent intent = new Intent(context, Activity_Main.class);
                            intent.putExtra("GCCODE", cache.getCode());
                            startActivity(intent);
                            finish();

                        } else if (type == Type.ARCHIVE) {
                            Intent intent = new Intent(context, Activity_SingleCache.class);
                            intent.putExtra("GCCODE", cache.getCode());
                            startActivity(intent);
                        }

                    }
                });

                // Set image by type
                ImageView imageViewType = convertView.findViewById(R.id.IV_type);
                // Maps the one-letter type code to an icon, and any letter not listed falls to the
                // not-recognized icon.
                switch (cache.getType()) {
                    case 'T':
                        imageViewType.setImageResource(R.drawable.ic_type_traditional);
                        break;
                    case 'M':
                        imageViewType.setImageResource(R.drawable.ic_type_multi);
                        break;
                    case 'C':
                        imageViewType.setImageResource(R.drawable.ic_type_cito);
                        break;
                    case 'U':
                        imageViewType.setImageResource(R.drawable.ic_type_unknown);
                        break;
                    case 'L':
                        imageViewType.setImageResource(R.drawable.ic_type_letterbox);
                        break;
                    case 'W':
                        imageViewType.setImageResource(R.drawable.ic_type_wherigo);
                        break;
                    case 'E':
                        imageViewType.setImageResource(R.drawable.ic_type_event);
                        break;
                    case 'V':
                        imageViewType.setImageResource(R.drawable.ic_type_virtual);
                        break;
                    case 'R':
                        imageViewType.setImageResource(R.drawable.ic_type_earth);
                        break;
                    default:
                        imageViewType.setImageResource(R.drawable.ic_type_notrecognized);
                        break;
                }

                // Set text
                TextView textViewName = convertView.findViewById(R.id.TV_name);
                textViewName.setText(cache.getName());

                // Set distance, azimuth
                TextView tv_relativeDistance = convertView.findViewById(R.id.TV_relativeDistance);
                Location cacheLocation = new Location("cacheLocation");
                final float relativeDistance;
                final float azimuth;

                // A cache with invalid coordinates shows "?" and gets zero distance and azimuth,
                // because both finals must be assigned on every path.
                if (cache.isInvalid()) {
                    relativeDistance = 0;
                    azimuth = 0;
                    tv_relativeDistance.setText("?");
                    cacheLocation.setLatitude(0);
                    cacheLocation.setLongitude(0);

                } else {
                    cacheLocation.setLatitude(cache.getLatitude());
                    cacheLocation.setLongitude(cache.getLongitude());

                    // Process and control distance
                    if (GPS.getCurrentLocation(context) != null) {
                        // distanceTo gives metres, so dividing by 1000 gives kilometres: 2540 m
                        // becomes 2.54, printed as "3" by %.0f.
                        relativeDistance = GPS.getCurrentLocation(context).distanceTo(cacheLocation) / 1000;
                        // bearingTo gives degrees east of true north in the range -180 to 180, so
                        // it goes through normalizeDegree before being printed.
                        azimuth = GPS.getCurrentLocation(context).bearingTo(cacheLocation);
                    } else {
                        // Without a location fix the row shows 0 km and a 0 bearing rather than
                        // "?".
                        relativeDistance = 0;
                        azimuth = 0;
                    }

                    // Each mode has its own setting for a verbal bearing, and Locale.US keeps the
                    // number format the same on every device language.
                    if ((type == Type.ORIENTANTION && Settings.orientationListBearingVerbally)
                            || (type == Type.ARCHIVE && Settings.archiveBearingVerbally)) {
                        tv_relativeDistance.setText(String.format(Locale.US, "%.0f %s", relativeDistance,
                                Cache.convertAzimuth(Cache.normalizeDegree(azimuth))));
                    } else {
                        // With 1400 m and a bearing that normalizes to 90 this prints "1 90°"; the
                        // third argument has no matching specifier and is ignored.
                        tv_relativeDistance.setText(String.format(Locale.US, "%.0f %.0f°", relativeDistance,
                                Cache.normalizeDegree(azimuth), 0));
                    }
                }

                // Set location text view
                TextView tv_location = convertView.findViewById(R.id.TV_location);
                // Location text is shown only when the setting of the current mode asks for it;
                // otherwise the row is compacted below.
                if ((type == Type.ORIENTANTION && Settings.orientationListShowLocation)
                        || (type == Type.ARCHIVE && Settings.archiveShowLocation)) {
                    tv_location.setText(String.format("%s", cache.getLocation()));




                } else {

                    // Center the type icon when location is hidden
                    Resources r = Activity_List.this.getResources();

                    // Converts 18 dp to pixels for the current density, e.g. 36 px at density 2.0,
                    // and 4 dp to 8 px for the top margin.
                    int px = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18,
                            r.getDisplayMetrics()
                    );

                    int top = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            4,
                            r.getDisplayMetrics()
                    );

                    // These params assume the parent of IV_type is a LinearLayout; they make the
                    // icon an 18 dp square pushed 4 dp down.
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(px,px);

                    parms.setMargins(0, top ,0 ,0);
                    imageViewType.setLayoutParams(parms);



                    tv_location.setVisibility(View.GONE);
                }

                // Set received text view
                TextView tv_received = convertView.findViewById(R.id.TV_received);
                // Each mode chooses between relative text from calculateReceived, with its own
                // resolution setting, and an absolute timestamp.
                if (type == Type.ORIENTANTION && Settings.orientationListReceivedCalculated) {
                    tv_received.setText(Cache.calculateReceived(context, cache.getReceived(),
                            Settings.orientationListReceivedCalculatedResolution));
                } else if (type == Type.ARCHIVE && Settings.archiveReceivedCalculated) {
                    tv_received.setText(Cache.calculateReceived(context, cache.getReceived(),
                            Settings.archiveReceivedCalculatedResolution));
                } else {
                    // In this pattern "kk" is the hour of day from 1 to 24, e.g. "05.03.2019
                    // 24:10:00" for ten past midnight.
                    tv_received.setText(DateFormat
                            .format("dd.MM.yyyy kk:mm:ss", cache.getReceived()).toString());
                }

                return convertView;
            }
        };
        // The adapter must be set before loadCaches runs, because loadCaches calls
        // notifyDataSetChanged on it.
        listViewItems.setAdapter(adapter);

        // List items
        loadCaches();

        // Set title
        if (type == Type.ORIENTANTION) {
            // The count in the title is that of the list just loaded.
            setTitle(String.format("Orientační seznam [%s]", caches.size()));
        } else if (type == Type.ARCHIVE) {
            setTitle(String.format("Archiv [%s]", caches.size()));
        } else {


            // An unknown or missing type closes the screen; loadCaches has already run and, with
            // no type, left the previous static list in place.
            finish();
        }
    }

    //----- UI -------------------------------------------------------------------------------------

    private void loadCaches() {

        // A new helper is created on every load.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // This default remains when the type is neither mode, and it needs no local sort.
        Cache.SortBy sortBy = Cache.SortBy.RECEIVED_ASC;
        if (type == Type.ORIENTANTION) {
            // The stored string must name a Cache.SortBy constant exactly, otherwise valueOf
            // throws IllegalArgumentException.
            sortBy = Cache.SortBy.valueOf(Settings.orientationListSortBy);
            caches = Cache.getAllItems(databaseHelper, false,false,sortBy,null);

        } else if (type == Type.ARCHIVE) {
            sortBy = Cache.SortBy.valueOf(Settings.archiveSortBy);
            caches = Cache.getAllItems(databaseHelper, true, true, sortBy, null);
        }

        // Perform local sort
        if (sortBy == Cache.SortBy.RELATIVEDISTANCE_ASC) {
            // The location is read once so every comparison measures from the same point.
            final Location currentLocation = GPS.getCurrentLocation(context);
            if (currentLocation != null) {
                Collections.sort(caches, new Comparator<Cache>() {
                    @Override
                    public int compare(Cache c1, Cache c2) {
                        // Ascending by distance from the current location; the descending branch
                        // below swaps the operands.
                        return Float.valueOf(c1.getRelativeDistance(currentLocation)).compareTo(c2.getRelativeDistance(currentLocation));
                    }
                });
            } else {
                // Without a location fix the list stays in the order returned by getAllItems and
                // an error toast is shown.
                Utilities.showErrorToast(context, getString(R.string.unableToGetLocation));
            }
        } else if (sortBy == Cache.SortBy.RELATIVEDISTANCE_DESC) {
            final Location currentLocation = GPS.getCurrentLocation(context);
            if (currentLocation != null) {
                Collections.sort(caches, new Comparator<Cache>() {
                    @Override
                    public int compare(Cache c1, Cache c2) {
                        return Float.valueOf(c2.getRelativeDistance(currentLocation)).compareTo(c1.getRelativeDistance(currentLocation));
                    }
                });
            } else {
                Utilities.showErrorToast(context, getString(R.string.unableToGetLocation));
            }
        }

        // Notify data set changed
        adapter.notifyDataSetChanged();
    }

    //----- MENU -----------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Define menu layout by list type
        final MenuInflater menuInflater = getMenuInflater();
        // No menu is inflated for an unknown type, since the activity is already finishing.
        if (type == Type.ORIENTANTION) {
            menuInflater.inflate(R.menu.menu_orientationlist, menu);
        } else if (type == Type.ARCHIVE) {
            menuInflater.inflate(R.menu.menu_archive, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All six sort items are re-enabled and then only the active one is disabled, so the order
        // in use cannot be picked again; both menu files must contain all six ids or findItem
        // returns null.
        menu.findItem(R.id.sortBy_RELATIVEDISTANCE_ASC).setEnabled(true);
        menu.findItem(R.id.sortBy_RELATIVEDISTANCE_DESC).setEnabled(true);
        menu.findItem(R.id.sortBy_RECEIVED_ASC).setEnabled(true);
        menu.findItem(R.id.sortBy_RECEIVED_DESC).setEnabled(true);
        menu.findItem(R.id.sortBy_NAME_ASC).setEnabled(true);
        menu.findItem(R.id.sortBy_NAME_DESC).setEnabled(true);

        final String valueString;
        if (type == Type.ORIENTANTION) {
            valueString = Settings.orientationListSortBy;
        } else if (type == Type.ARCHIVE) {
            valueString = Settings.archiveSortBy;
        } else {
            // An empty value matches no case, so all items stay enabled.
            valueString = "";
        }
        switch (valueString) {
            case "RELATIVEDISTANCE_ASC":
                menu.findItem(R.id.sortBy_RELATIVEDISTANCE_ASC).setEnabled(false);
                break;
            case "RELATIVEDISTANCE_DESC":
                menu.findItem(R.id.sortBy_RELATIVEDISTANCE_DESC).setEnabled(false);
                break;
            case "RECEIVED_ASC":
                menu.findItem(R.id.sortBy_RECEIVED_ASC).setEnabled(false);
                break;
            case "RECEIVED_DESC":
                menu.findItem(R.id.sortBy_RECEIVED_DESC).setEnabled(false);
                break;
            case "NAME_ASC":
                menu.findItem(R.id.sortBy_NAME_ASC).setEnabled(false);
                break;
            case "NAME_DESC":
                menu.findItem(R.id.sortBy_NAME_DESC).setEnabled(false);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            backToMainActivity();

        } else if (itemId == R.id.action_generateGPX) {
            // Exports the list as it is currently loaded and sorted.
            GPX.GenerateGPX(context, caches);
        } else {
            // The preference key under which the chosen sort order is stored for this mode.
            final String sortByPref;
            if (type == Type.ORIENTANTION) {
                sortByPref = "orientationListSortBy";
            } else if (type == Type.ARCHIVE) {
                sortByPref = "archiveSortBy";
            } else {
                sortByPref = "";
            }
            final SharedPreferences.Editor sharedEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // An item that matches no case leaves the editor untouched, but the apply, reload and
            // list refresh below still run.
            switch (item.getItemId()) {
                case R.id.sortBy_NAME_ASC:
                    sharedEditor.putString(sortByPref, "NAME_ASC");
                    break;
                case R.id.sortBy_NAME_DESC:
                    sharedEditor.putString(sortByPref, "NAME_DESC");
                    break;
                case R.id.sortBy_RECEIVED_ASC:
                    sharedEditor.putString(sortByPref, "RECEIVED_ASC");
                    break;
                case R.id.sortBy_RECEIVED_DESC:
                    sharedEditor.putString(sortByPref, "RECEIVED_DESC");
                    break;
                case R.id.sortBy_RELATIVEDISTANCE_ASC:
                    sharedEditor.putString(sortByPref, "RELATIVEDISTANCE_ASC");
                    break;
                case R.id.sortBy_RELATIVEDISTANCE_DESC:
                    sharedEditor.putString(sortByPref, "RELATIVEDISTANCE_DESC");
                    break;
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so readSharedPreferences right after already sees the new value.
            sharedEditor.apply();
            Settings.readSharedPreferences(context);
            // Reloads from the database with the new sort and refreshes the adapter.
            loadCaches();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Activity_Main is started explicitly here as well, and super then finishes this
        // already-finishing activity.
        backToMainActivity();

        super.onBackPressed();
    }

    //----- HELPER ----------------------------------------------------------------
    //Return into Main page
    public void backToMainActivity(){

        // Shared by the home arrow and the back key.
        Intent intent = new Intent(this, Activity_Main.class);
        startActivity(intent);
        finish();

    }
    /**
     * List type enum
     */
    public enum Type {
        /**
         * Sent by callers in the "TYPE" extra; ARCHIVE opens details on tap, ORIENTANTION returns
         * to Activity_Main.
         */
        ARCHIVE,
        ORIENTANTION
    }
}
