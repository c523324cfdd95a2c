/*
 * Maps one row of the CACHES SQLite table to an in-memory object and back, and holds the static
 * queries that read, archive and delete those rows. Rows are written by insertItem and read back
 * by getItem or getAllItems, which rebuild each object column by column. The other static methods
 * change rows in place with raw SQL, and each method opens its own database from the helper passed
 * in. Archiving sets the isDeleted column to '1' instead of removing the row, and the listing and
 * counting queries filter on that flag. Instance helpers turn single-character codes into display
 * text and measure distance and bearing from a given Location to the stored coordinates.
 */
package cz.d2s.goldlover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Besides being the row object, the class carries the table name, column names and creation SQL,
 * so the schema and every query are built from these same constants.
 */
public class Cache {

    // Class variables
    private static final String TAG = "GL.Cache";

    // Table Name
    public static final String TABLE_NAME = "CACHES";

    // Table columns
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_REVIEWER = "reviewer";
    public static final String COLUMN_DIFFICULTY = "difficulty";
    public static final String COLUMN_TERRAIN = "terrain";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_DISTANCE = "distance";
    /**
     * Holds whole seconds since the Unix epoch in UTC; insertItem writes it and deleteAll compares
     * it against a cutoff in the same unit.
     */
    public static final String COLUMN_RECEIVED = "received";
    public static final String COLUMN_NOTIFICATIONAME = "notificationName";
    public static final String COLUMN_HINT = "hint";
    public static final String COLUMN_LOCATION = "location";
    /**
     * The three flag columns hold '1' or '0' as text; reads treat only '1' as true, and a row
     * inserted without them gets '0' from the column default.
     */
    public static final String COLUMN_READ = "isRead";
    public static final String COLUMN_DELETED = "isDeleted";
    public static final String COLUMN_INVALID = "isInvalid";

    // Table creation SQL statement
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_CODE + " TEXT,"
            + COLUMN_TYPE + " TEXT,"
            + COLUMN_NAME + " TEXT,"
            + COLUMN_AUTHOR + " TEXT,"
            + COLUMN_REVIEWER + " TEXT,"
            + COLUMN_DIFFICULTY + " TEXT,"
            + COLUMN_TERRAIN + " TEXT,"
            + COLUMN_SIZE + " TEXT,"
            + COLUMN_LATITUDE + " TEXT,"
            + COLUMN_LONGITUDE + " TEXT,"
            + COLUMN_LOCATION + " TEXT,"
            + COLUMN_DISTANCE + " TEXT,"
            + COLUMN_NOTIFICATIONAME + " TEXT,"
            + COLUMN_HINT + " TEXT,"
            + COLUMN_RECEIVED + " INT,"
            + COLUMN_READ + " TEXT DEFAULT '0',"
            + COLUMN_DELETED + " TEXT DEFAULT '0',"
            + COLUMN_INVALID + " TEXT DEFAULT '0'"
            + ")";

    // Table variables
    private int id;
    private String code;
    /**
     * Type, difficulty, terrain and size are single-character codes; they are stored as
     * one-character text, read back with charAt(0), and mapped to display strings by the
     * getOfficial methods.
     */
    private char type;
    private String name;
    private String author;
    private String reviewer;
    private String hint;
    /**
     * Coordinates are kept as doubles but live in TEXT columns, so reads parse them back with
     * Double.parseDouble.
     */
    private double latitude;
    private double longitude;
    private String location;
    /**
     * Distance text as supplied at construction and returned unchanged by getOriginalDistance; it
     * is separate from the metres computed by getRelativeDistance.
     */
    private String distance;
    private String notificationName;
    private char difficulty;
    private char terrain;
    private char size;
    /**
     * Converted to whole seconds on the way to the database, so any milliseconds are lost on a
     * round trip.
     */
    private Date received;
    private boolean isRead;
    private boolean isDeleted;
    private boolean isInvalid;

    // Constructor (without ID)
    public Cache(String code, char type, String name, String author,
                 String reviewer, char difficulty, char terrain, char size,
                 String hint, double latitude, double longitude, String location,
                 String distance, String notificationName, Date received, boolean isRead,
                 boolean isDeleted, boolean isInvalid) {
        // The id field stays 0 here; insertItem does not write it and the database assigns the
        // real key.
        this.code = code;
        this.type = type;
        this.name = name;
        this.author = author;
        this.reviewer = reviewer;
        this.difficulty = difficulty;
        this.terrain = terrain;
        this.size = size;
        this.hint = hint;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location=location;
        this.distance=distance;
        this.notificationName=notificationName;
        this.received = received;
        this.isRead = isRead;
        this.isDeleted = isDeleted;
        this.isInvalid = isInvalid;
    }

    // Constructor (with ID)
    public Cache(int id, String code, char type, String name, String author,
                 String reviewer, char difficulty, char terrain, char size,
                 String hint, double latitude, double longitude, String location,
                 String distance, String notificationName, Date received, boolean isRead,
                 boolean isDeleted, boolean isInvalid) {
        // Used when rebuilding a row, so the object carries the key that deleteItem later matches
        // on.
        this.id = id;
        this.code = code;
        this.type = type;
        this.name = name;
        this.author = author;
        this.reviewer = reviewer;
        this.difficulty = difficulty;
        this.terrain = terrain;
        this.size = size;
        this.hint = hint;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location=location;
        this.distance=distance;
        this.notificationName=notificationName;
        this.received = received;
        this.isRead = isRead;
        this.isDeleted = isDeleted;
        this.isInvalid = isInvalid;
    }

    // Sort By
    public enum SortBy {RECEIVED_ASC, RECEIVED_DESC, NAME_ASC, NAME_DESC, RELATIVEDISTANCE_ASC, RELATIVEDISTANCE_DESC};

    // Insert item
    public static long insertItem(SQLiteOpenHelper helper, Cache cache) {
        // Get writable database
        SQLiteDatabase db = helper.getWritableDatabase();

        // Add pairs to ContentValues collection
        ContentValues values = new ContentValues();

        // Single-character codes become one-character strings to fit the TEXT columns; the read
        // methods reverse this with charAt(0).
        values.put(Cache.COLUMN_CODE, cache.getCode());
        values.put(Cache.COLUMN_TYPE, String.valueOf(cache.getType()));
        // getName turns an empty name into "?", so a row inserted with an empty name stores "?".
        values.put(Cache.COLUMN_NAME, cache.getName());
        values.put(Cache.COLUMN_AUTHOR, cache.getAuthor());
        values.put(Cache.COLUMN_REVIEWER, cache.getReviewer());
        values.put(Cache.COLUMN_DIFFICULTY, String.valueOf(cache.getDifficulty()));
        values.put(Cache.COLUMN_TERRAIN, String.valueOf(cache.getTerrain()));
        // The doubles go into TEXT columns, where SQLite's text affinity stores them as text.
        values.put(Cache.COLUMN_LATITUDE, cache.getLatitude());
        values.put(Cache.COLUMN_LONGITUDE, cache.getLongitude());
        values.put(Cache.COLUMN_LOCATION, cache.getLocation());
        values.put(Cache.COLUMN_DISTANCE, cache.getOriginalDistance());
        values.put(Cache.COLUMN_NOTIFICATIONAME, cache.getNotificationName());
        values.put(Cache.COLUMN_HINT, cache.getHint());
        values.put(Cache.COLUMN_SIZE, String.valueOf(cache.getSize()));
        // Received time is stored as UTC seconds
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A UTC calendar changes only the field view, not the instant, so the epoch milliseconds
        // pass through unchanged; dividing by 1000 keeps whole seconds, e.g. 90500 ms becomes 90.
        cal.setTimeInMillis(cache.getReceived().getTime());
        values.put(Cache.COLUMN_RECEIVED, (int)(cal.getTimeInMillis()/1000));
        // Booleans are bound as 1 or 0 and the TEXT columns keep them as '1' or '0', which is what
        // the '1' comparisons on read and in the WHERE clauses expect.
        values.put(Cache.COLUMN_READ, cache.isRead());
        values.put(Cache.COLUMN_DELETED, cache.isDeleted());
        values.put(Cache.COLUMN_INVALID, cache.isInvalid());

        // Insert row
        long insert = db.insert(Cache.TABLE_NAME, null, values);

        // Close database connection
        db.close();

        // Return ID
        return insert;
    }

    // Get item
    public static Cache getItem(SQLiteOpenHelper helper, int id) {
        // Looks up one row by its primary key; the projection order does not matter because every
        // value is fetched by name through getColumnIndex.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(Cache.TABLE_NAME, new String[] {Cache.COLUMN_ID, Cache.COLUMN_CODE, Cache.COLUMN_TYPE, Cache.COLUMN_NAME, Cache.COLUMN_AUTHOR,
                        Cache.COLUMN_REVIEWER, Cache.COLUMN_DIFFICULTY, Cache.COLUMN_TERRAIN, Cache.COLUMN_SIZE, Cache.COLUMN_HINT, Cache.COLUMN_LATITUDE, Cache.COLUMN_LONGITUDE,
                        Cache.COLUMN_LOCATION,Cache.COLUMN_DISTANCE,Cache.COLUMN_NOTIFICATIONAME, Cache.COLUMN_RECEIVED,
                        Cache.COLUMN_READ, Cache.COLUMN_DELETED, Cache.COLUMN_INVALID},
                Cache.COLUMN_ID + "=?",new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The stored seconds are widened to long before multiplying by 1000 so the product cannot
        // overflow int, e.g. 90 becomes 90000 ms.
        cal.setTimeInMillis(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_RECEIVED))) * 1000L);
        // Switching the calendar to the default zone leaves the instant unchanged, so the Date
        // equals the stored seconds times 1000.
        cal.setTimeZone(TimeZone.getDefault());
        Date received = cal.getTime();
        // Flags count as true only for the exact text '1'; any other value, null included, reads
        // as false.
        Cache cache = new Cache(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_ID))),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_CODE)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_TYPE)).charAt(0),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_AUTHOR)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_REVIEWER)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DIFFICULTY)).charAt(0),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_TERRAIN)).charAt(0),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_SIZE)).charAt(0),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_HINT)),
                Double.parseDouble(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LATITUDE))),
                Double.parseDouble(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LONGITUDE))),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LOCATION)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DISTANCE)),
                cursor.getString(cursor.getColumnIndex(Cache.COLUMN_NOTIFICATIONAME)),
                received,
                "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_READ))),
                "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DELETED))),
                "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_INVALID)))
        );
        // Closing both here means the returned object holds no database resources.
        cursor.close();
        db.close();

        return cache;
    }

    // Get item by Code
    public static Cache getItem(SQLiteOpenHelper helper, String code) {
        // With a code given, getAllItems ignores the deleted and event flags, so archived rows and
        // events are found too.
        List<Cache> cachesList = Cache.getAllItems(helper, true, true, SortBy.RECEIVED_DESC, code);
        // Returns null both when no row has this code and when several do, e.g. two rows sharing
        // one code.
        if (cachesList.size() == 1) {
            return cachesList.get(0);
        } else {
            return null;
        }
    }

    // Get all items
    public static List<Cache> getAllItems(SQLiteOpenHelper helper, boolean onlyDeleted) {
        // Keeps events, sorts oldest received first and applies no code filter, so only the
        // deleted flag picks the rows.
        return getAllItems(helper, onlyDeleted, true, SortBy.RECEIVED_ASC, null);
    }

    // Get all items
    public static List<Cache> getAllItems(SQLiteOpenHelper helper, boolean onlyDeleted, boolean isEvents, SortBy order, String code) {
        // List of all cache objects
        List<Cache> cachesList = new ArrayList<Cache>();

        // Select All Query
        String[] columnNames = new String[]{
                Cache.COLUMN_ID, Cache.COLUMN_CODE, Cache.COLUMN_TYPE, Cache.COLUMN_NAME, Cache.COLUMN_AUTHOR,
                Cache.COLUMN_REVIEWER, Cache.COLUMN_DIFFICULTY, Cache.COLUMN_TERRAIN, Cache.COLUMN_SIZE, Cache.COLUMN_HINT, Cache.COLUMN_LATITUDE, Cache.COLUMN_LONGITUDE,
                Cache.COLUMN_LOCATION,Cache.COLUMN_DISTANCE,Cache.COLUMN_NOTIFICATIONAME, Cache.COLUMN_RECEIVED,
                Cache.COLUMN_READ, Cache.COLUMN_DELETED, Cache.COLUMN_INVALID};

        // The column list is joined from the same names used when reading, so the SELECT and the
        // getColumnIndex calls stay in step.
        String query = "SELECT " + TextUtils.join(",", columnNames) + " FROM " + Cache.TABLE_NAME;
        String[] selectionArgs = null;

        // Where
        if (code != null) {
            // The code is bound as a parameter rather than pasted into the SQL, and this branch
            // skips every other filter.
            query += " WHERE " + COLUMN_CODE + " = ?";
            selectionArgs = new String[] { code };
        } else {
            // onlyDeleted picks one side of the archive flag: false keeps rows whose flag is not
            // '1', true keeps only archived rows.
            if (!onlyDeleted) {
                query += " WHERE NOT " + Cache.COLUMN_DELETED + " = '1'";
            } else {
                query += " WHERE " + Cache.COLUMN_DELETED + " = '1'";
            }
            // The AND relies on the WHERE added just above, which this branch always has.
            if (!isEvents) {
                // Both event types are dropped, 'E' and 'C', as in deleteEvents.
                query += " AND NOT (" + Cache.COLUMN_TYPE + " = 'E' OR " + Cache.COLUMN_TYPE + " = 'C')";
            }
        }

        // Order
        switch (order) {
            // Name sorts use COLLATE NOCASE so letter case does not change the order.
            case NAME_ASC:
                query += " ORDER BY " + Cache.COLUMN_NAME + " COLLATE NOCASE ASC";
                break;
            case NAME_DESC:
                query += " ORDER BY " + Cache.COLUMN_NAME + " COLLATE NOCASE DESC";
                break;
            case RECEIVED_ASC:
                query += " ORDER BY " + Cache.COLUMN_RECEIVED + " ASC";
                break;
            case RECEIVED_DESC:
                query += " ORDER BY " + Cache.COLUMN_RECEIVED + " DESC";
                break;
            // RELATIVEDISTANCE_ASC and RELATIVEDISTANCE_DESC have no case of their own and land
            // here, so they come back newest received first.
            default:
                query += " ORDER BY " + Cache.COLUMN_RECEIVED + " DESC";
                break;
        }

        // Both the cursor and the connection are closed once the list is built.
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);

        // Loop through now
        if (cursor.moveToFirst()) {
            do {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Same decoding as getItem: seconds widened to long and multiplied by 1000.
                cal.setTimeInMillis(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_RECEIVED))) * 1000L);
                cal.setTimeZone(TimeZone.getDefault());
                Date received = cal.getTime();
                Cache cache = new Cache(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_ID))),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_CODE)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_TYPE)).charAt(0),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_AUTHOR)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_REVIEWER)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DIFFICULTY)).charAt(0),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_TERRAIN)).charAt(0),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_SIZE)).charAt(0),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_HINT)),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LATITUDE))),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LONGITUDE))),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_LOCATION)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DISTANCE)),
                        cursor.getString(cursor.getColumnIndex(Cache.COLUMN_NOTIFICATIONAME)),
                        received,
                        "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_READ))),
                        "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_DELETED))),
                        "1".equals(cursor.getString(cursor.getColumnIndex(Cache.COLUMN_INVALID)))
                );
                // Adding cache to list
                cachesList.add(cache);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Return caches list
        return cachesList;
    }

    // Get items count
    public static int getItemsCount(SQLiteOpenHelper helper, boolean includeDeleted) {
        // Select All Query
        String query = "SELECT  * FROM " + Cache.TABLE_NAME;
        // includeDeleted true counts every row; false skips those archived with the flag '1'.
        if(!includeDeleted){
            query += " WHERE NOT " + Cache.COLUMN_DELETED + " = '1'";
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // The number is the cursor's row count, not the result of a COUNT(*) query.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Delete item
    public static int deleteItem(SQLiteOpenHelper helper, Cache cache, boolean toArchive) {
        String query;
        // toArchive true only sets the row's flag to '1', so getAllItems with onlyDeleted true can
        // still list it; false removes the row.
        if(toArchive==true) {
            // The id is concatenated into the SQL and matched against the primary key, so the
            // object needs the id filled in by a read.
            query = "UPDATE " + Cache.TABLE_NAME + " SET " + Cache.COLUMN_DELETED + " = '1' WHERE ID = " + cache.getId();
        } else {
            query = "DELETE FROM " + Cache.TABLE_NAME + " WHERE ID = " + cache.getId();
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // The statement runs through rawQuery, and the value returned is that cursor's row count.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Delete all
    public static int deleteAll(SQLiteOpenHelper helper, Long seconds) {
        String query;
        // Settings.deleteToArchive, not a parameter, decides whether old rows are archived or
        // removed.
        if(Settings.deleteToArchive==true){
            // Compared directly with received, which holds seconds since the epoch, so the cutoff
            // is in seconds too.
            query = "UPDATE " + Cache.TABLE_NAME + " SET " + Cache.COLUMN_DELETED + " = '1' WHERE " + Cache.COLUMN_RECEIVED + " < " + seconds;
        } else {
            // The comparison is strict, so a row at exactly the cutoff is kept; e.g. a cutoff of
            // 100 affects a row at 99 seconds but not one at 100.
            query = "DELETE FROM " + Cache.TABLE_NAME + " WHERE " + Cache.COLUMN_RECEIVED + " < " + seconds;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Unarchive all
    public static int unarchiveAll(SQLiteOpenHelper helper) {
        // No WHERE clause, so every archived row shows up again in the non-deleted listings and
        // counts.
        String query = "UPDATE " + Cache.TABLE_NAME + " SET " + Cache.COLUMN_DELETED + " = '0'";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Empty the database
    public static int emptyTheTable(SQLiteOpenHelper helper) {
        // Removes every row whatever its flags; because of AUTOINCREMENT, later inserts keep
        // numbering above the highest id ever used.
        String query = "DELETE FROM " + Cache.TABLE_NAME;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Delete duplicates
    public static int deleteDuplicates(SQLiteOpenHelper helper) {
        // For each code the row with the smallest rowid survives; id is an INTEGER PRIMARY KEY and
        // so is the rowid, so the earliest inserted row stays, e.g. ids 3 and 7 with one code
        // leave only 3. Rows with a null code form one group too.
        String query = "DELETE FROM " + Cache.TABLE_NAME + " WHERE rowid NOT IN " +
                "(SELECT MIN(rowid) FROM " + Cache.TABLE_NAME + " GROUP BY " + Cache.COLUMN_CODE + " )";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Delete events
    public static int deleteEvents(SQLiteOpenHelper helper) {
        String query;
        // Same archive-or-remove choice as deleteAll; 'E' and 'C' are the two type codes that
        // getOfficialType names as events.
        if(Settings.deleteToArchive==true){
            query = "UPDATE " + Cache.TABLE_NAME + " SET " + Cache.COLUMN_DELETED+ " = '1' WHERE " + Cache.COLUMN_TYPE + " = 'E' OR " + Cache.COLUMN_TYPE + " = 'C'";
        } else {
            query = "DELETE FROM " + Cache.TABLE_NAME + " WHERE " + Cache.COLUMN_TYPE + " = 'E' OR " + Cache.COLUMN_TYPE + " = 'C'";
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Builds a localized relative time with DateUtils; the smallest unit is one second, and
     * transitionResolution sets how old the date may be before an absolute date is shown instead.
     */
    public static String calculateReceived(Context context, Date date, long transitionResolution) {

        return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS, transitionResolution, 0).toString();

    }

    /**
     * Maps the one-letter type code to its display name; any code not listed yields "???".
     */
    public String getOfficialType() {
        switch (this.getType()) {
            case 'R': return "Earthcache";
            case 'U': return "Unknown Cache";
            case 'W': return "Wherigo Cache";
            case 'L': return "Letterbox Hybrid";
            case 'M': return "Multi-cache";
            case 'C': return "Cache In Trash Out Event";
            case 'E': return "Event Cache";
            case 'T': return "Traditional Cache";
            case 'V': return "Virtual Cache";
            default: return "???";
        }
    }

    /**
     * Size codes map the same way; an unlisted code yields "???".
     */
    public String getOfficialSize() {
        switch (this.getSize()) {
            case 'M': return "Micro";
            case 'L': return "Large";
            case 'S': return "Small";
            case 'V': return "Virtual";
            case 'R': return "Regular";
            case 'O': return "Other";
            default: return "???";
        }
    }

    // Terrain/Difficulty
    public static String convertDifficultyAndTerrain(char c) {
        // Codes '1' to '5' are whole ratings and 'A' to 'D' the half steps 1.5 to 4.5; e.g. 'B'
        // gives "2.5", '3' gives "3.0" and anything else "?".
        String output;
        switch (c) {
            case '1': output = "1.0";
                break;
            case '2': output = "2.0";
                break;
            case '3': output = "3.0";
                break;
            case '4': output = "4.0";
                break;
            case '5': output = "5.0";
                break;
            case 'A': output = "1.5";
                break;
            case 'B': output = "2.5";
                break;
            case 'C': output = "3.5";
                break;
            case 'D': output = "4.5";
                break;
            default: output = "?";
                break;
        }
        return output;
    }

    /**
     * Same codes as convertDifficultyAndTerrain, but whole ratings come out without ".0", e.g. '3'
     * gives "3".
     */
    public String getOfficialDifficulty() {
        switch (this.getDifficulty()) {
            case '1': return "1";
            case '2': return "2";
            case '3': return "3";
            case '4': return "4";
            case '5': return "5";
            case 'A': return "1.5";
            case 'B': return "2.5";
            case 'C': return "3.5";
            case 'D': return "4.5";
            default: return "?";
        }
    }

    /**
     * Terrain uses the same table as difficulty.
     */
    public String getOfficialTerrain() {
        switch (this.getTerrain()) {
            case '1': return "1";
            case '2': return "2";
            case '3': return "3";
            case '4': return "4";
            case '5': return "5";
            case 'A': return "1.5";
            case 'B': return "2.5";
            case 'C': return "3.5";
            case 'D': return "4.5";
            default: return "?";
        }
    }


    // Compass bearing rotation
    public static float normalizeDegree(float value){
        // Turns a bearing in the -180..180 range that Location.bearingTo returns into 0..360:
        // values from 0 to 180 pass through and a negative value v becomes 360 + v, e.g. -90 gives
        // 270.
        return (value >= 0.0f && value <= 180.0f) ? value : (180.0f + (180.0f + value));
    }

    // Compass azimuth conversion
    public static String convertAzimuth(float azimuth) {
        // Each 45-degree sector is centred on a compass point with its upper bound inclusive, so
        // 22.5 is still N and 22.6 is NE.
        if ((0 <= azimuth) && (azimuth <= 22.5)) {
            return "N";
        }
        if ((22.5 < azimuth) && (azimuth <= 67.5)) {
            return "NE";
        }
        if ((67.5 < azimuth) && (azimuth <= 112.5)) {
            return "E";
        }
        if ((112.5 < azimuth) && (azimuth <= 157.5)) {
            return "SE";
        }
        if ((157.5 < azimuth) && (azimuth <= 202.5)) {
            return "S";
        }
        if ((202.5 < azimuth) && (azimuth <= 247.5)) {
            return "SW";
        }
        if ((247.5 < azimuth) && (azimuth <= 292.5)) {
            return "W";
        }
        if ((292.5 < azimuth) && (azimuth <= 337.5)) {
            return "NW";
        }
        // North spans both ends of the circle; values below 0 or above 360, and NaN, fail every
        // test and give "?".
        if ((337.5 < azimuth) && (azimuth <= 360)) {
            return "N";
        } else {
            return "?";
        }
    }

    // Get relative distance between two locations
    public float getRelativeDistance(Location currentLocation) {
        // The provider name only labels the temporary Location; only the stored coordinates
        // matter.
        Location targetLocation = new Location("cache");
        targetLocation.setLatitude(this.getLatitude());
        targetLocation.setLongitude(this.getLongitude());

        // Location.distanceTo returns the distance between the two points in metres.
        return currentLocation.distanceTo(targetLocation);
    }

    // Get relative bearing between two locations
    public float getRelativeBearing(Location currentLocation) {
        Location targetLocation = new Location("cache");
        targetLocation.setLatitude(this.getLatitude());
        targetLocation.setLongitude(this.getLongitude());

        // bearingTo gives degrees east of true north in -180..180, which normalizeDegree can map
        // to 0..360.
        return currentLocation.bearingTo(targetLocation);
    }

    // Getters
    public int getId() {
        return this.id;
    }

    public String getCode() {
        return this.code;
    }

    public char getType() {
        return this.type;
    }

    public String getName() {
        // An empty name is shown as "?".
        if (this.name.isEmpty()) {
            return "?";
        }else {
            return this.name;
        }
    }

    public String getAuthor() {
        return this.author;
    }

    public String getReviewer() {
        return this.reviewer;
    }

    public char getDifficulty() {
        return this.difficulty;
    }

    public char getTerrain() {
        return this.terrain;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Returns the stored distance text, not a value computed from the current position.
     */
    public String getOriginalDistance() {
        return this.distance;
    }

    public String getNotificationName() {
        return this.notificationName;
    }

    public Date getReceived() {
        return this.received;
    }

    public boolean isRead() {
        return this.isRead;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public char getSize() {
        return this.size;
    }

    public String getHint() {
        return this.hint;
    }

    public String getLocation() {
        return this.location;
    }

    // Setters
    public void setLocation(String location) {
        // Location and the invalid flag are the only fields that can change after construction; no
        // method here writes such changes back to the table.
        this.location = location;
    }

    public boolean isInvalid() {
        return this.isInvalid;
    }

    public void setInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }
}
