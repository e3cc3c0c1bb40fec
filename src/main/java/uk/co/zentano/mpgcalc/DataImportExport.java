/*
 * Saves the fuel records and vehicle names to a CSV file in the app's external files directory,
 * reads that file back into the database, and clears the database. Export writes one "M" line per
 * record and one "V" line per vehicle slot. Import parses the same layout. Import and clear both
 * blank every vehicle name and do their database writes inside one transaction, which is rolled
 * back on any failure. A dummy-run import parses the whole file without writing, so a file can be
 * checked before the real import.
 */
package uk.co.zentano.mpgcalc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

@SuppressLint("SimpleDateFormat")
public class DataImportExport {

    private static final String TAG = DataImportExport.class.getSimpleName();

    /**
     * The file name is fixed, so each export overwrites the previous one and import always reads
     * this name.
     */
    public static final String EXPORT_FILENAME = "mpg_calc_data.csv";

    Context m_context;

    public DataImportExport(Context context) {

        m_context = context;
    }

    /**
     * Builds the path the same way as exportDataNow and importNow, so the path shown matches the
     * file those methods use.
     */
    public String exportFilename() {

        File fileExport = getStorageDirectory();

        File fileReturn = new File(fileExport, EXPORT_FILENAME);

        return fileReturn.toString();

    }

    /**
     * Mileage line: M,litres,ppl,date,mileage,vehicle,premium; vehicle line: V,index,name.
     */
    static final String EXPORT_PREFIX_MILEAGE = "M";
    static final String EXPORT_PREFIX_VEHICLE = "V";
    static final String EXPORT_SEPARATOR = ",";
    static final String EXPORT_LINE_END = "\n";
    /**
     * Commas inside vehicle names are swapped for this character on export and swapped back on
     * import; otherwise the split would break the name into extra fields.
     */
    static final String REPLACE_SEPARATOR = "¬";

    /**
     * Builds the whole file in memory from the database, then writes it in one go and returns its
     * path. Throws before touching the database if the directory cannot be written.
     */
    public String exportDataNow() throws Exception {

        StringBuilder sbExport = new StringBuilder();

        File fileExport = getStorageDirectory();

        if (!fileExport.canWrite()) {
            throw new Exception(m_context.getString(R.string.error_cant_write));
        }
        File fileData = new File(fileExport, EXPORT_FILENAME);
        String sReturn = fileData.toString();

        FileWriter fw = new FileWriter(fileData);
        BufferedWriter out = new BufferedWriter(fw);

        MPGDbAdapter dbHelper = new MPGDbAdapter(m_context);
        dbHelper.open();

        // Get all of the Mileage rows from the database and create the item list
        Cursor cursorData = dbHelper.fetchAllMpgRecords("mpgDate", -1);
        // With no rows, moveToFirst leaves the cursor after the last row, so the loop writes no M
        // lines.
        cursorData.moveToFirst();
        while (!cursorData.isAfterLast()) {

            // Add to the string builder
            long lDate = cursorData.getLong(cursorData.getColumnIndex("mpgDate"));

            sbExport.append(EXPORT_PREFIX_MILEAGE);
            sbExport.append(EXPORT_SEPARATOR);
            sbExport.append(cursorData.getFloat(cursorData.getColumnIndex("litres")));
            sbExport.append(EXPORT_SEPARATOR);
            sbExport.append(cursorData.getFloat(cursorData.getColumnIndex("ppl")));
            sbExport.append(EXPORT_SEPARATOR);
            // Only day, month and year are written, so the time of day is lost and an import
            // brings the record back at midnight in the default time zone.
            sbExport.append(mCsvDateFormat.format(lDate));
            sbExport.append(EXPORT_SEPARATOR);
            sbExport.append(cursorData.getFloat(cursorData.getColumnIndex("mileage")));
            sbExport.append(EXPORT_SEPARATOR);
            sbExport.append(cursorData.getInt(cursorData.getColumnIndex("vehicle")));
            sbExport.append(EXPORT_SEPARATOR);
            // Written as an integer; import treats exactly 1 as premium.
            sbExport.append(cursorData.getInt(cursorData.getColumnIndex("premiumFuel")));
            sbExport.append(EXPORT_LINE_END);
            cursorData.moveToNext();
        }

        cursorData.close();

        // Now put out the names text
        for (int iLoop = 0; iLoop < VehicleList.MAX_VEHICLES; iLoop++) {

            sbExport.append(EXPORT_PREFIX_VEHICLE);
            sbExport.append(EXPORT_SEPARATOR);
            sbExport.append(iLoop);
            sbExport.append(EXPORT_SEPARATOR);
            // For example, "Red, estate" is written as "Red¬ estate".
            sbExport.append(dbHelper.getVehicleName(iLoop).replace(EXPORT_SEPARATOR, REPLACE_SEPARATOR));
            sbExport.append(EXPORT_LINE_END);
        }

        // All done - write to  file
        out.write(sbExport.toString());
        out.flush();
        out.close();
        dbHelper.close();

        return sReturn;
    }

    /**
     * Uses the export file's modification time, so it returns null when no file exists yet,
     * whether or not an export was ever attempted.
     */
    public Date getLastExportDateTime() {

        File fileExport = getStorageDirectory();

        File fileData = new File(fileExport, EXPORT_FILENAME);

        if (fileData.exists()) {
            return new Date(fileData.lastModified());
        }
        else {
            return null;
        }
    }

    /**
     * A dummy run (true) reads and parses every line, so a malformed number still throws, but the
     * database is not changed.
     */
    public void importNow(Boolean fDummyRun) throws Exception {
        MPGDbAdapter dbHelper = null;
        BufferedReader br = null;
        String sFilename = "";

        File fileExport = getStorageDirectory();

        try {
            if (fileExport.canRead()) {

                File fileData = new File(fileExport, EXPORT_FILENAME);
                sFilename = fileData.toString();
                FileInputStream fstream;
                fstream = new FileInputStream(fileData.getAbsoluteFile());

                DataInputStream in = new DataInputStream(fstream);
                br = new BufferedReader(new InputStreamReader(in));

                dbHelper = new MPGDbAdapter(m_context);
                dbHelper.open();

                // Only do this if we're *not* doing a dummy run

                if (!fDummyRun) {
                    // The transaction starts before the vehicle names are wiped, so the wipe and
                    // every insert are committed together or rolled back together.
                    dbHelper.transactionBegin();
                }

                // Wipe all vehicles

                if (!fDummyRun) {
                    // Every name is blanked first, so slots missing from the file end up empty
                    // instead of keeping old names.
                    for (int iLoop = 0; iLoop < VehicleList.MAX_VEHICLES; iLoop++) {
                        dbHelper.setVehicleName(iLoop, "");
                    }
                }

                int iDataIndex = 0;

                // Now read the file
                String sLine;

                while ((sLine = br.readLine()) != null)   {

                    // String.split drops trailing empty fields, so "V,3," yields two fields and
                    // the name defaults to "" below. A line made only of commas yields zero
                    // fields.
                    final String[] arrayDataItems = sLine.split(EXPORT_SEPARATOR);

                    iDataIndex = 0;

                    // Only an array with no fields fails here; a blank line splits to one empty
                    // field and is then skipped as an unknown prefix.
                    if (arrayDataItems.length < (iDataIndex + 1)) {
                        br.close();
                        throw new Exception(m_context.getString(R.string.error_incorrect_file_format));
                    }

                    final String sPrefix = arrayDataItems[iDataIndex++];

                    // Lines with any other prefix are skipped without error.
                    if (sPrefix.equals(EXPORT_PREFIX_MILEAGE)) {

                       // Mileage records - not Vehicle names

                        if (arrayDataItems.length >= (iDataIndex + 4)) {
                            final float fLitres = Float.parseFloat(arrayDataItems[iDataIndex++]);
                            final float fPpl = Float.parseFloat(arrayDataItems[iDataIndex++]);
                            long lDate;
                            final String sUserDate = arrayDataItems[iDataIndex++];
                            try {
                                // The date is parsed as dd/MM/yyyy first; on ParseException the
                                // same field is read as a millisecond timestamp, and a non-numeric
                                // field then throws and aborts the import.
                                lDate = Objects.requireNonNull(mCsvDateFormat.parse(sUserDate)).getTime();
                            }
                            catch (ParseException ex) {
                                // Failed - fall back to a millisecond timestamp
                                lDate = Long.parseLong(arrayDataItems[iDataIndex-1]);
                            }

                            final float fMileage = Float.parseFloat(arrayDataItems[iDataIndex++]);

                            int iVehicle = 0;
                            boolean fPremium = false;

                            if (arrayDataItems.length >= (iDataIndex + 1)) {
                                iVehicle = Integer.parseInt(arrayDataItems[iDataIndex++]);

                                if (arrayDataItems.length >= (iDataIndex + 1)) {
                                    // Only the value 1 marks premium fuel; any other integer means
                                    // not premium.
                                    fPremium = Integer.parseInt(arrayDataItems[iDataIndex++]) == 1;
                                  }
                            }

                            if (!fDummyRun) {
                                dbHelper.addMpgRecord(fLitres, fPpl, lDate, fMileage, iVehicle, fPremium);
                            }

                        }
                    } else if (sPrefix.equals(EXPORT_PREFIX_VEHICLE)) {

                            // Vehicle names and index - not Mileage records

                            if (arrayDataItems.length >= (iDataIndex + 1)) {
                                final int iVehicleLoop = Integer.parseInt(arrayDataItems[iDataIndex++]);

                                // Indexes outside 0 to MAX_VEHICLES - 1 are ignored, so a bad V
                                // line cannot write outside the vehicle slots.
                                if (( iVehicleLoop >= 0) && (iVehicleLoop < VehicleList.MAX_VEHICLES)) {

                                    String sVehicleName = ((arrayDataItems.length >= (iDataIndex + 1)) ? arrayDataItems[iDataIndex] : "").replace(REPLACE_SEPARATOR, EXPORT_SEPARATOR);

                                    if (!fDummyRun) {
                                        dbHelper.setVehicleName(iVehicleLoop, sVehicleName);
                                    }
                                }
                            }
                    }
                }
                br.close();
                in.close();


                // The commit happens only after the whole file has been read, so a failure on any
                // line leaves the database as it was.
                if (!fDummyRun) {
                    dbHelper.transactionCommit();
                }
                dbHelper.close();

            } else {
                throw new Exception(m_context.getString(R.string.error_accessing_media));
            }
        }
        catch (FileNotFoundException ex) {
            // On a missing file, any open transaction is rolled back and the error names the path
            // that was tried.
            if ((dbHelper != null) && (dbHelper.transactionIsActive())) {
                dbHelper.transactionRollback();
            }
            throw new Exception(m_context.getString(R.string.error_file_not_found) + " " + sFilename);
        }
        catch (Exception ex) {
            // This also catches the format and media errors thrown inside the try, so they reach
            // the caller wrapped in the import error text with the original message after it.
            if ((dbHelper != null) && (dbHelper.transactionIsActive())) {
                dbHelper.transactionRollback();
            }
            throw new Exception(m_context.getString(R.string.error_importing) + "\n\n" +
                    ex.toString());
        }
        finally {
            // The finally block rolls back a transaction that is still open and closes the reader
            // and adapter on every path, including after the normal closes above.
            if ((dbHelper != null) && (dbHelper.transactionIsActive())) {
                dbHelper.transactionRollback();
            }
            if (br != null) {
                br.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

    }

    /**
     * Shared by export and import, so dates written and read use the same day/month/year layout in
     * the default time zone.
     */
    private static final SimpleDateFormat mCsvDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Deletes all records and blanks every vehicle name in one transaction; on failure it rolls
     * back and rethrows the original exception.
     */
    public void clearDataNow() throws Exception {
        MPGDbAdapter dbHelper = null;
        try {
            dbHelper = new MPGDbAdapter(m_context);
            dbHelper.open();

            dbHelper.transactionBegin();

            dbHelper.deleteAllRecords();

            // Wipe all vehicles
            for (int iLoop = 0; iLoop < VehicleList.MAX_VEHICLES; iLoop++) {
                dbHelper.setVehicleName(iLoop, "");
            }
            dbHelper.transactionCommit();
            dbHelper.close();

        } catch (Exception ex) {
            if ((dbHelper != null) && (dbHelper.transactionIsActive())) {
                dbHelper.transactionRollback();
            }
            throw ex;
        }
    }

      public File getStorageDirectory() {
        // An empty type gives the app-specific external files directory, which needs no storage
        // permission.
        return m_context.getExternalFilesDir("");
    }
}
