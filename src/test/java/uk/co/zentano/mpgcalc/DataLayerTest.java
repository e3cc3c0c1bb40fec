/*
 * Drives MPGDbAdapter and DataImportExport against the test app's database file named data,
 * opening that file directly with SQLiteDatabase where the schema must be read or an older version
 * seeded. Each test gets a new adapter in setUp, calls open itself and has the adapter closed in
 * tearDown. The tests cover the shape of a new and an upgraded database, the one-at-a-time
 * transaction flag, a CSV round trip, the rules for each CSV line, and that a failing import is
 * rolled back whole.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static uk.co.zentano.mpgcalc.Fixtures.day;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 25: the database schema and its transactions, and the CSV rules of export and import. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MPGDbAdapter db;

    @Before
    public void setUp() {
        // The adapter is only constructed here; each test calls open itself, which lets the
        // upgrade test seed an old file before the adapter first opens it.
        db = new MPGDbAdapter(context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Opens the adapter's own file directly, so version, columns and indexes are read as stored.
     */
    private SQLiteDatabase raw() {
        return SQLiteDatabase.openDatabase(context.getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String columns(SQLiteDatabase sqlite, String table) {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = sqlite.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext())
                names.append(cursor.getString(cursor.getColumnIndex("name"))).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Counts the records of one vehicle in the default order; the tests pass -1 to count every
     * vehicle, as the totals in them show.
     */
    private int count(int vehicle) {
        try (Cursor cursor = db.fetchAllMpgRecords(null, vehicle)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aNewDatabaseGoesThroughEveryUpgradeStep() {
        db.open();
        SQLiteDatabase sqlite = raw();
        try {
            // A new database is expected at version 8, with these exact column orders, one index
            // on tblMpg, and vehicle 0 named Default Vehicle and current.
            assertEquals(8, sqlite.getVersion());
            assertEquals("_id litres ppl mpgDate mileage vehicle premiumFuel", columns(sqlite, "tblMpg"));
            assertEquals("vehicleId vehicleName", columns(sqlite, "tblVehicles"));
            assertEquals("_id currentVehicleId", columns(sqlite, "tblCurrentVehicle"));
            try (Cursor index = sqlite.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'tblMpg'", null)) {
                assertTrue(index.moveToFirst());
                assertEquals("ix_vehicle", index.getString(0));
            }
        } finally {
            sqlite.close();
        }
        assertEquals("Default Vehicle", db.getVehicleName(0));
        assertEquals(0, db.getCurrentVehicleId());
    }

    @Test
    public void aVersionTwoDatabaseIsUpgradedAndItsRecordsGoToVehicleZero() {
        // A version 2 file by hand: tblMpg without vehicle or premiumFuel, and no vehicle tables,
        // so the adapter's open must upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data"), null);
        old.execSQL("CREATE TABLE tblMpg (_id INTEGER PRIMARY KEY AUTOINCREMENT, litres NUMERIC NOT NULL, "
                + "ppl NUMERIC NOT NULL, mpgDate NUMERIC NOT NULL, mileage NUMERIC NOT NULL);");
        old.execSQL("INSERT INTO tblMpg (litres, ppl, mpgDate, mileage) VALUES (40, 140, 0, 10000)");
        old.setVersion(2);
        old.close();

        db.open();
        // The old row survives on vehicle 0, and its premiumFuel is left null rather than filled
        // in.
        assertEquals(1, count(0));
        try (Cursor cursor = db.fetchAllMpgRecords(null, 0)) {
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("vehicle")));
            assertTrue(cursor.isNull(cursor.getColumnIndex("premiumFuel")));
        }
        assertEquals("Default Vehicle", db.getVehicleName(0));
        // The current-vehicle table created by the upgrade can be written and read back.
        db.setCurrentVehicle(4);
        assertEquals(4, db.getCurrentVehicleId());
    }

    @Test
    public void transactionsRunOneAtATimeAndRollBack() throws Exception {
        db.open();
        // Commit or rollback with no transaction begun must throw.
        assertThrows(Exception.class, db::transactionCommit);
        assertThrows(Exception.class, db::transactionRollback);

        db.transactionBegin();
        // A second begin on the same adapter throws while the first is still open.
        assertThrows(Exception.class, db::transactionBegin);
        // the flag is shared: another adapter is refused before it touches the database
        assertThrows(Exception.class, new MPGDbAdapter(context)::transactionBegin);

        db.addMpgRecord(40f, 140f, 0L, 10000f, 0, false);
        // The rollback discards the record added inside the transaction, so no vehicle has any
        // record.
        db.transactionRollback();
        assertEquals(0, count(-1));

        db.transactionBegin();
        db.addMpgRecord(40f, 140f, 0L, 10000f, 0, false);
        // Once committed, the record is visible through the same adapter's fetch.
        db.transactionCommit();
        assertEquals(1, count(-1));

        // closing with a transaction open rolls it back and frees the next one
        db.transactionBegin();
        db.addMpgRecord(40f, 140f, 0L, 10400f, 0, false);
        db.close();
        assertFalse(db.transactionIsActive());
        db.open();
        // Only the committed 10000 reading remains; the 10400 one was lost with the open
        // transaction.
        assertEquals(1, count(-1));
        // A begin that succeeds here shows the shared flag was released by close.
        db.transactionBegin();
        db.transactionCommit();
    }

    @Test
    public void exportThenImportGivesBackTheSameRecordsAndNames() throws Exception {
        db.open();
        // Two records on different vehicles, one of them premium, and a vehicle name containing a
        // comma, so the round trip checks that fields with commas survive.
        db.addMpgRecord(40.5f, 139.9f, day(2024, 1, 1), 10000f, 0, false);
        db.addMpgRecord(38f, 146.5f, day(2024, 1, 21), 10400f, 3, true);
        db.setVehicleName(3, "Van, blue");
        db.close();

        DataImportExport csv = new DataImportExport(context);
        // Exports to the file, then clears; the checks below show the clear removes every record
        // and the vehicle 3 name.
        csv.exportDataNow();
        csv.clearDataNow();
        db.open();
        assertEquals(0, count(-1));
        // A cleared vehicle name reads back as an empty string.
        assertEquals("", db.getVehicleName(3));
        db.close();

        // false runs a real import; the next test shows that true stores nothing.
        csv.importNow(false);
        db.open();
        try (Cursor cursor = db.fetchAllMpgRecords("mpgDate", -1)) {
            assertEquals(2, cursor.getCount());
            // Ordered by mpgDate, the last row is the 21 January fill-up, with vehicle 3 and
            // premium stored as 1.
            cursor.moveToLast();
            assertEquals(38f, cursor.getFloat(cursor.getColumnIndex("litres")), 0.001f);
            assertEquals(146.5f, cursor.getFloat(cursor.getColumnIndex("ppl")), 0.001f);
            assertEquals(day(2024, 1, 21), cursor.getLong(cursor.getColumnIndex("mpgDate")));
            assertEquals(10400f, cursor.getFloat(cursor.getColumnIndex("mileage")), 0.001f);
            assertEquals(3, cursor.getInt(cursor.getColumnIndex("vehicle")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("premiumFuel")));
        }
        assertEquals("Van, blue", db.getVehicleName(3));
        // Vehicle 0 is named Default Vehicle again after the clear and the import.
        assertEquals("Default Vehicle", db.getVehicleName(0));
    }

    /**
     * Writes the given CSV text to the path export uses, so importNow reads it as an exported
     * file.
     */
    private File write(String lines) throws Exception {
        DataImportExport csv = new DataImportExport(context);
        File file = new File(csv.exportFilename());
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void importTakesOptionalFieldsTimestampsAndPremiumOnlyForOne() throws Exception {
        // The lines are: a full record with vehicle 2 and premium 2; a record with an epoch-ms
        // date and no vehicle or premium; a record with vehicle 5 and premium 1; a record cut
        // short after the price; an unknown record type; a vehicle number out of range; and a
        // valid vehicle name.
        write("M,40,140,01/01/2024,10000,2,2\n"
                + "M,41,141,1704153600000,10100\n"
                + "M,42,142,03/01/2024,10200,5,1\n"
                + "M,43,143\n"
                + "X,ignored\n"
                + "V,12,Out of range\n"
                + "V,5,Hatch\n");
        DataImportExport csv = new DataImportExport(context);

        // true stores nothing: no records, and vehicle 0 keeps its default name.
        csv.importNow(true);
        db.open();
        assertEquals(0, count(-1));
        assertEquals("Default Vehicle", db.getVehicleName(0));
        db.close();

        csv.importNow(false);
        db.open();
        try (Cursor cursor = db.fetchAllMpgRecords("mileage", -1)) {
            // Three records remain, so the short M,43,143 line is not stored; ordered by mileage
            // they are the 10000, 10100 and 10200 lines.
            assertEquals(3, cursor.getCount());
            int vehicle = cursor.getColumnIndex("vehicle"), premium = cursor.getColumnIndex("premiumFuel");
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(vehicle));
            // A premium field of 2 is stored as 0; of the values used here, only 1 gives premium.
            assertEquals(0, cursor.getInt(premium));
            cursor.moveToNext();
            assertEquals(1704153600000L, cursor.getLong(cursor.getColumnIndex("mpgDate")));
            // When the vehicle and premium fields are left off, both are stored as 0.
            assertEquals(0, cursor.getInt(vehicle));
            assertEquals(0, cursor.getInt(premium));
            cursor.moveToNext();
            assertEquals(5, cursor.getInt(vehicle));
            assertEquals(1, cursor.getInt(premium));
        }
        assertEquals("Hatch", db.getVehicleName(5));
        // After a real import vehicle 0's name is empty, unlike after the dry run above.
        assertEquals("", db.getVehicleName(0));
    }

    @Test
    public void aBadLineRollsTheWholeImportBack() throws Exception {
        db.open();
        db.addMpgRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        db.close();
        // The third line's mileage is not a number, so the import fails after the two valid lines
        // before it were read.
        write("V,1,Saloon\nM,41,141,02/01/2024,10100\nM,41,141,02/01/2024,ten\n");

        Exception error = assertThrows(Exception.class, () -> new DataImportExport(context).importNow(false));
        assertTrue(error.getMessage().startsWith(context.getString(R.string.error_importing)));

        db.open();
        // Nothing from the file is kept: the earlier record is alone, vehicle 1 has no name,
        // vehicle 0 keeps its name, and no transaction is left open.
        assertEquals(1, count(-1));
        assertEquals("", db.getVehicleName(1));
        assertEquals("Default Vehicle", db.getVehicleName(0));
        assertFalse(db.transactionIsActive());
    }
}
