/*
 * Wraps an SQLite database of fuel fill-up records, vehicles and a single current-vehicle setting.
 * The nested helper creates the fill-up table and then replays every schema step from version 0
 * through its upgrade switch, so new installs and upgrades follow one path. Callers construct the
 * adapter, call open() to get the writable connection that every query and write method uses, and
 * call close() at the end. Transaction state is kept in a static flag shared by all adapter
 * instances, which the begin, commit, rollback and close methods check and reset.
 */
package uk.co.zentano.mpgcalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MPGDbAdapter {

    // Database fields
    public static final String FIELD_MPG_ID = "_id";
    public static final String FIELD_MPG_LITRES = "litres";
    public static final String FIELD_MPG_PPL = "ppl";
    public static final String FIELD_MPG_DATE = "mpgDate";
    public static final String FIELD_MPG_MILEAGE = "mileage";
    public static final String FIELD_MPG_VEHICLE = "vehicle";
    public static final String FIELD_MPG_PREMIUMFUEL = "premiumFuel";
    /**
     * Same "_id" column name as the fill-up table, but in tblCurrentVehicle, where only the row
     * with id 1 is ever read or written.
     */
    public static final String FIELD_CURRENTVEHICLE_ID = "_id";
    public static final String FIELD_CURRENTVEHICLE_CURRENTVEHICLEID = "currentVehicleId";
    public static final String FIELD_VEHICLES_VEHICLEID = "vehicleId";
    public static final String FIELD_VEHICLES_VEHICLENAME = "vehicleName";

    /**
     * Column alias produced only by the count in fetchAllVehicleRecords; no table stores it.
     */
    public static final String TEMP_FIELD_RECORDCOUNT = "recordCount";

    private static final String TAG = "MPGDbAdapter";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "data";
    private static final String TABLE_MPG = "tblMpg";
    private static final String TABLE_VEHICLES = "tblVehicles";
    private static final String TABLE_CURRENTVEHICLE = "tblCurrentVehicle";
    /**
     * Raising this makes the helper call onUpgrade with the stored version, so each new schema
     * step needs a matching case at the end of the switch.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Static, so one flag covers every adapter instance; onCreate also resets it to false.
     */
    private static boolean mTransactionIsInProgress;

    private final Context mCtx;

    // Database creation sql statement
    private static final String CREATE_MPG_TABLE =
            "CREATE TABLE " + TABLE_MPG + " (" + FIELD_MPG_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_MPG_LITRES + " NUMERIC NOT NULL, "
                    + FIELD_MPG_PPL + " NUMERIC NOT NULL, "
                    + FIELD_MPG_DATE + " NUMERIC NOT NULL, "
                    + FIELD_MPG_MILEAGE + " NUMERIC NOT NULL);";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_MPG_TABLE);
            Log.v(TAG, "Creating database");
            // Starting from version 0 runs every case from 0 through 7, so a fresh database gets
            // the vehicle column and index, both extra tables, the premiumFuel column and the
            // default vehicle row 0.
            onUpgrade(db, 0, DATABASE_VERSION);
            Log.v(TAG, "Upgrading to current schema");

            mTransactionIsInProgress = false;
        }

        /**
         * Brings the schema up to date from the given version; also used by onCreate
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {
            //  Database schema updates are handled here, based on the versions they were
            //  introduced in.
            Log.w(TAG, "Upgrading database from version "
                    + iOldVersion + " to "
                    + iNewVersion + ".");
            // Equal versions do nothing, and a lower new version only logs a warning, leaving the
            // schema as it is.
            if (iNewVersion > iOldVersion) {
                //  Each case falls through so that all later schema changes are applied too
                switch (iOldVersion) {
                    case 0:
                    case 1:
                    case 2:
                        // Only these two statements have their SQLException caught and logged; a
                        // failure in any later step propagates out of onUpgrade.
                        try {
                            executeSQL(db, "ALTER TABLE " + TABLE_MPG + " ADD COLUMN " + FIELD_MPG_VEHICLE + " INTEGER;");
                            executeSQL(db, "CREATE INDEX 'ix_vehicle' ON '" + TABLE_MPG + "' ('" + FIELD_MPG_VEHICLE + "');");
                        } catch (SQLException e) {
                            Log.e(TAG, "Error executing SQL: ", e);
                        }
                    case 3:
                        createNewTable(db, TABLE_VEHICLES, FIELD_VEHICLES_VEHICLEID + " integer PRIMARY KEY,"
                                + FIELD_VEHICLES_VEHICLENAME + " text");
                    // Backfills older fill-ups that have no vehicle so that they belong to vehicle
                    // 0.
                    case 4:
                        executeSQL(db, "UPDATE " + TABLE_MPG
                                + " SET " + FIELD_MPG_VEHICLE + " = 0"
                                + " WHERE " + FIELD_MPG_VEHICLE
                                + " IS NULL;");
                    // Creates vehicle 0, which getCurrentVehicleId returns by default and
                    // fetchAllMpgRecords uses for records with a null vehicle.
                    case 5:
                        executeSQL(db, "INSERT INTO "
                                + TABLE_VEHICLES
                                + " VALUES (0, 'Default Vehicle')");
                    case 6:
                        createNewTable(db, TABLE_CURRENTVEHICLE, FIELD_CURRENTVEHICLE_ID
                                + " integer PRIMARY KEY,"
                                + FIELD_CURRENTVEHICLE_CURRENTVEHICLEID + " integer");
                    // Example: a database stored at version 5 runs cases 5, 6 and 7 in turn, then
                    // stops at the break.
                    case 7:
                        executeSQL(db, "ALTER TABLE "
                                + TABLE_MPG
                                + " ADD COLUMN "
                                + FIELD_MPG_PREMIUMFUEL
                                + " INTEGER;");
                        break;
                    // Reached only when the stored version is outside 0 to 7 yet lower than the
                    // new one, so no schema change is made.
                    default:
                        Log.w(TAG, "Unknown version " + iOldVersion + ". Doing nothing.");
                }
            } else {
                Log.w(TAG, "Don't know how to downgrade. Will not touch database and hope they are compatible.");
            }
        }

        private void executeSQL(SQLiteDatabase db, String sSQL) {
            Log.v(TAG, "Executing statement: " + sSQL);
            db.execSQL(sSQL);
            Log.v(TAG, "Ok");
        }

        private void createNewTable(SQLiteDatabase db, String sTableName, String sDDL) {
            executeSQL(db, "CREATE TABLE " + sTableName + " (" + sDDL + ");");
        }
    }

    public MPGDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade on first use; every query and write method
     * relies on mDb, which is set only here.
     */
    public void open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        // Rolls back while the connection is still open; errors are printed rather than rethrown,
        // so the helper is closed either way.
        if (mTransactionIsInProgress) {
            try {
                transactionRollback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mDbHelper.close();
    }

    /*
     * Add a new record
     */
    public void addMpgRecord(float rLitres, float rPpl, long lDate, float rMileage, int iVehicleId, boolean fPremium) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_MPG_LITRES, rLitres);
        initialValues.put(FIELD_MPG_PPL, rPpl);
        initialValues.put(FIELD_MPG_DATE, lDate);
        initialValues.put(FIELD_MPG_MILEAGE, rMileage);
        initialValues.put(FIELD_MPG_VEHICLE, iVehicleId);
        // The boolean goes in through ContentValues and SQLite stores it as 1 or 0 in the INTEGER
        // column.
        initialValues.put(FIELD_MPG_PREMIUMFUEL, fPremium);
        // The new row id returned by insert is discarded.
        mDb.insert(TABLE_MPG, null, initialValues);
    }

    /*
     * Delete a record
     */
    public void deleteRecord(long rowId) {
        // An id that matches no row deletes nothing.
        mDb.delete(TABLE_MPG, FIELD_MPG_ID + " = " + rowId, null);
    }

    /*
     * Return all records in the database
     */
    public Cursor fetchAllMpgRecords(String sSortBy, int iVehicle) {
        String where;
        // Vehicle 0 also matches rows whose vehicle is null, any negative value (for example -1)
        // selects every record, and a positive id such as 3 matches only vehicle 3; sSortBy
        // becomes the ORDER BY clause.
        if (iVehicle == 0)
            where = FIELD_MPG_VEHICLE + " = 0 OR " + FIELD_MPG_VEHICLE + " IS NULL";
        else if (iVehicle < 0)
            where = "1=1";  //  All records
        else
            where = FIELD_MPG_VEHICLE + " = " + iVehicle;
        //  Returns Cursor over the matching records sorted by the sSortBy field supplied
        return mDb.query(TABLE_MPG, new String[]{FIELD_MPG_ID, FIELD_MPG_LITRES, FIELD_MPG_PPL, FIELD_MPG_DATE,
                        FIELD_MPG_MILEAGE, FIELD_MPG_VEHICLE, FIELD_MPG_PREMIUMFUEL},
                where, null, null, null, sSortBy);
    }

    /*
     * Return all vehicles, ordered by vehicle id
     */
    public Cursor fetchAllVehicleRecords() {
        //  Includes a count of the number of records for each vehicle
        String sSQL = "SELECT "
                + FIELD_VEHICLES_VEHICLEID
                + ", "
                + FIELD_VEHICLES_VEHICLENAME
                + ", Count(m._id) AS "
                + TEMP_FIELD_RECORDCOUNT
                + " FROM "
                + TABLE_VEHICLES
                + " v "
                + "LEFT JOIN "
                + TABLE_MPG
                + " m ON v."
                + FIELD_VEHICLES_VEHICLEID
                + " = m."
                + FIELD_MPG_VEHICLE
                + " "
                + "GROUP BY " + FIELD_VEHICLES_VEHICLEID + " "
                + "ORDER BY " + FIELD_VEHICLES_VEHICLEID;
        // The LEFT JOIN keeps vehicles without fill-ups, and Count(m._id) counts only joined rows,
        // so such a vehicle gets recordCount 0 and one with three fill-ups gets 3.
        return mDb.rawQuery(sSQL, null);
    }

    /*
     * Delete all records in the database
     */
    public void deleteAllRecords() {
        // A null where clause deletes every fill-up row; the vehicle and current-vehicle tables
        // are left untouched.
        mDb.delete(TABLE_MPG, null, new String[0]);
    }

    /*
     * Return a record with id rowId
     */
    public Cursor fetchRecord(long rowId) throws SQLException {
        Cursor mCursor =
                mDb.query(true,
                        TABLE_MPG,
                        new String[]{FIELD_MPG_ID, FIELD_MPG_LITRES, FIELD_MPG_PPL, FIELD_MPG_DATE, FIELD_MPG_MILEAGE,
                                FIELD_MPG_VEHICLE, FIELD_MPG_PREMIUMFUEL},
                        FIELD_MPG_ID + "=" + rowId,
                        null, null, null, null, null);
        if (mCursor != null) {
            // Positions the cursor on the matching row; for an unknown id the cursor is empty and
            // moveToFirst returns false. The cursor is left open and returned.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /*
     * Update a record
     */
    public void updateRecord(long rowId, float litres, float ppl, long mpgDate, float mileage, boolean fPremium) {
        ContentValues args = new ContentValues();
        args.put(FIELD_MPG_LITRES, litres);
        args.put(FIELD_MPG_PPL, ppl);
        args.put(FIELD_MPG_DATE, mpgDate);
        args.put(FIELD_MPG_MILEAGE, mileage);
        args.put(FIELD_MPG_PREMIUMFUEL, fPremium);
        // The vehicle column is left alone here; changeMpgVehicle changes it.
        mDb.update(TABLE_MPG, args, FIELD_MPG_ID + "=" + rowId, null);
    }

    /*
     * Get the name of the vehicle
     */
    public String getVehicleName(int iVehicleId) {
        Cursor mCursor =
                mDb.query(true,
                        TABLE_VEHICLES,
                        new String[]{FIELD_VEHICLES_VEHICLENAME}, FIELD_VEHICLES_VEHICLEID + "=" + iVehicleId,
                        null, null, null, null, null);

        // Kept when there is no row for the id or its name is null, for example a vehicle row
        // created by setCurrentVehicle.
        String sVehicleName = "";
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                if (!mCursor.isNull(mCursor.getColumnIndex(FIELD_VEHICLES_VEHICLENAME))) {
                    sVehicleName = mCursor.getString(mCursor.getColumnIndex(FIELD_VEHICLES_VEHICLENAME));
                }
            }
            mCursor.close();
        }
        return sVehicleName;
    }

    /*
     * Return the current default vehicle
     */
    public int getCurrentVehicleId() {
        Cursor mCursor =
                mDb.query(TABLE_CURRENTVEHICLE, new String[]{FIELD_CURRENTVEHICLE_CURRENTVEHICLEID},
                        FIELD_CURRENTVEHICLE_ID + " = 1", null, null, null, null);

        // Kept when the table is empty or the value is null, so a fresh database reports vehicle 0
        // until setCurrentVehicle is called.
        int iCurrentVehicle = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                if (!mCursor.isNull(mCursor.getColumnIndex(FIELD_CURRENTVEHICLE_CURRENTVEHICLEID))) {
                    iCurrentVehicle = mCursor.getInt(mCursor.getColumnIndex(FIELD_CURRENTVEHICLE_CURRENTVEHICLEID));
                }
            }
            mCursor.close();
        }
        // NOTE:  Vehicle zero is the default, which is guaranteed to exist
        return iCurrentVehicle;
    }

    /*
     * Set the default vehicle
     */
    public void setCurrentVehicle(int iVehicleSelected) {
        // The fixed _id of 1 keeps a single row, which is replaced on each call.
        String sDbStatement = "INSERT OR REPLACE INTO " + TABLE_CURRENTVEHICLE + "(" + FIELD_CURRENTVEHICLE_ID + ", "
                + FIELD_CURRENTVEHICLE_CURRENTVEHICLEID + ") VALUES (1, " + iVehicleSelected + ");";
        Log.v(TAG, sDbStatement);
        mDb.execSQL(sDbStatement);
        // Makes sure the selected vehicle exists in tblVehicles; IGNORE keeps an existing row and
        // its name, while a new row starts with a null name.
        String sVehiclesDbStatement = "INSERT OR IGNORE INTO " + TABLE_VEHICLES + "("
                + FIELD_VEHICLES_VEHICLEID + ") VALUES (" + iVehicleSelected + ");";
        Log.v(TAG, sVehiclesDbStatement);
        mDb.execSQL(sVehiclesDbStatement);
    }

    public void setVehicleName(int iVehicleId, String sVehicleName) {
        // Doubles each single quote so the name fits inside the quoted SQL literal, for example
        // "Mum's car" becomes "Mum''s car".
        sVehicleName = sVehicleName.replace("'", "''");
        // REPLACE overwrites the row with the same vehicleId, or inserts one if there is none.
        String sDbStatement = "REPLACE INTO " + TABLE_VEHICLES + " ("
                + FIELD_VEHICLES_VEHICLEID + ", " + FIELD_VEHICLES_VEHICLENAME + ")"
                + " VALUES (" + iVehicleId + ", '" + sVehicleName + "');";
        mDb.execSQL(sDbStatement);
    }

    /**
     * Moves one fill-up, chosen by its _id, to another vehicle; an unknown id changes nothing.
     */
    public void changeMpgVehicle(int iMpgRecord, int iVehicle) {
        String sDbStatement = "UPDATE " + TABLE_MPG
                + " SET " + FIELD_MPG_VEHICLE + " = " + iVehicle
                + " WHERE " + FIELD_MPG_ID + " = " + iMpgRecord + ";";
        mDb.execSQL(sDbStatement);
    }

    public boolean transactionIsActive() {
        return mTransactionIsInProgress;
    }

    public void transactionBegin() throws Exception {
        // Only one transaction may be open at a time across all instances, because the flag is
        // static.
        if (mTransactionIsInProgress) {
            throw new Exception("Transaction already in progress");
        }
        mDb.beginTransaction();
        mTransactionIsInProgress = true;
    }

    public void transactionRollback() throws Exception {
        if (!mTransactionIsInProgress) {
            throw new Exception("Transaction not in progress");
        }
        // Ending without setTransactionSuccessful discards everything written since
        // transactionBegin.
        mDb.endTransaction();
        mTransactionIsInProgress = false;
    }

    public void transactionCommit() throws Exception {
        if (!mTransactionIsInProgress) {
            throw new Exception("Transaction not in progress");
        }
        // Marks success before ending, which is what makes the changes persist.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        mTransactionIsInProgress = false;
    }
}
