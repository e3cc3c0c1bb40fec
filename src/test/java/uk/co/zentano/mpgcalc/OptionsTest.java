/*
 * Drives the options screen through Robolectric, reached the way a user reaches it: setUp stores
 * two fuel records, starts the main screen, clicks its options menu item and starts the options
 * activity with the intent that click produced. Each test picks a preference by its title with
 * choose, then checks what followed: dialogs and toasts, files written to or read from the export
 * path, stored records and vehicle names, and the result code the activity sets. The database
 * helpers open and close their own adapter on each call, so each reads what is stored at that
 * moment.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 15 to 22: the options screen, as the main screen's menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends Fixtures {

    private MPGCalc main;
    private Intent optionsIntent;
    private MpgOptionsActivityNew options;

    @Before
    public void setUp() {
        // Both records belong to vehicle 0. The second, with its flag true, is the one the export
        // test finds written as "M,38.0,146.0,21/01/2024,10400.0,0,1", with fields in argument
        // order and true written as 1.
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        addRecord(38f, 146f, day(2024, 1, 21), 10400f, 0, true);
        main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_options);
        // The intent is kept because the vehicle test later hands the options result back to main
        // against this same intent.
        optionsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        options = start(MpgOptionsActivityNew.class, optionsIntent);
    }

    /**
     * Finds the preference whose title equals the resource string, clicks its row in the list and
     * runs idle() before returning it. contentEquals is used because getTitle gives a
     * CharSequence. A title that is not in the list fails the test with AssertionError instead of
     * returning null.
     */
    private Preference choose(int titleId) {
        ListView list = options.getListView();
        ListAdapter adapter = list.getAdapter();
        String title = options.getString(titleId);
        for (int position = 0; position < adapter.getCount(); position++) {
            Preference preference = (Preference) adapter.getItem(position);
            if (title.contentEquals(preference.getTitle())) {
                shadowOf(list).performItemClick(position);
                idle();
                return preference;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Uses the same path the screen's export and import code computes, so tests can write an
     * import file there or check that an export reached it.
     */
    private File exportFile() {
        return new File(new DataImportExport(options).exportFilename());
    }

    /**
     * Without both of these, export does not write: the permission test sees a request for the
     * permission and no file.
     */
    private void allowExport() {
        shadowOf(options.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Counts the rows fetchAllMpgRecords returns with these arguments, and closes the cursor and
     * the database before returning the number.
     */
    private int recordCount() {
        MPGDbAdapter db = new MPGDbAdapter(options);
        db.open();
        Cursor cursor = db.fetchAllMpgRecords(null, -1);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    private String vehicleName(int vehicle) {
        MPGDbAdapter db = new MPGDbAdapter(options);
        db.open();
        String name = db.getVehicleName(vehicle);
        db.close();
        return name;
    }

    @Test
    public void versionShowsNameVersionAdsAndWebAddress() {
        choose(R.string.menu_item_version);
        // The expected text names the ad-supported build because nothing in these tests unlocks
        // the app. The version must match the one StartTest finds stored.
        assertEquals("MPG Calc v2.0.47\n\nAd-supported Version\n\n" + options.getString(R.string.web_address),
                latestMessage());
    }

    @Test
    public void choosingAVehicleReturnsToTheMainScreenWithIt() {
        choose(R.string.menu_item_vehiclelist);
        ShadowActivity.IntentForResult started = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(VehicleList.class.getName(), started.intent.getComponent().getClassName());

        VehicleList list = start(VehicleList.class, started.intent);
        // Position 4 is the fifth slot, which the main screen then shows as "Vehicle 5".
        shadowOf((ListView) list.findViewById(R.id.vehicleListView)).performItemClick(4);
        // The list's result is passed back to options by hand. Options responds by finishing with
        // RESULT_OK, and the test hands that result on to main.
        shadowOf(options).receiveResult(started.intent, shadowOf(list).getResultCode(), null);
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        shadowOf(main).receiveResult(optionsIntent, Activity.RESULT_OK, null);
        assertEquals("Vehicle 5", ((TextView) main.findViewById(R.id.txtVehicleNameA)).getText().toString());
    }

    @Test
    public void exportAsksForPermissionWhenItIsNotHeld() {
        choose(R.string.menu_item_exportdata);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(options).getLastRequestedPermission().requestedPermissions);
        assertFalse(exportFile().exists());
    }

    @Test
    public void exportWritesTheFileAndTheSummaryShowsWhen() throws Exception {
        MPGDbAdapter db = new MPGDbAdapter(options);
        db.open();
        // The comma in this name tests escaping: the export writes it as ¬, so the line still
        // splits into three fields.
        db.setVehicleName(1, "Van, blue");
        db.close();
        allowExport();

        Preference export = choose(R.string.menu_item_exportdata);

        File file = exportFile();
        assertEquals(options.getString(R.string.data_exported_to) + " " + file, latestMessage());
        assertEquals(DataImportExport.EXPORT_FILENAME, file.getName());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(12, lines.size());
        assertEquals("M,38.0,146.0,21/01/2024,10400.0,0,1", lines.get(1));
        assertEquals("V,0,Default Vehicle", lines.get(2));
        assertEquals("V,1,Van¬ blue", lines.get(3));
        assertEquals("V,9,", lines.get(11));
        assertTrue(export.getSummary().toString().contains("Last export at "));
    }

    @Test
    public void autoExportCannotBeTurnedOnWhileLocked() {
        Preference autoExport = choose(R.string.menu_item_autoexport);
        assertEquals(options.getString(R.string.upgrade_to_enable_waffle), latestMessage());
        // While locked, the click shows the upgrade message, the checkbox stays cleared and no
        // true value is saved. getBoolean's default of false also lets this check pass if the key
        // was never written.
        assertFalse(((android.preference.CheckBoxPreference) autoExport).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(options)
                .getBoolean(options.getString(R.string.setting_auto_export), false));
    }

    @Test
    public void importChecksTheFileThenReplacesTheData() throws Exception {
        allowExport();
        // The file holds one record for vehicle 3 and one vehicle name. Nothing is exported first,
        // so this file is exactly what import reads.
        Files.write(exportFile().toPath(), ("M,30.5,139.9,02/02/2024,20000.0,3,0\n"
                + "V,3,Estate\n").getBytes(StandardCharsets.UTF_8));

        choose(R.string.menu_item_importdata);
        assertEquals(options.getString(R.string.prompt_import), latestMessage());
        clickOk(latestAlert());

        assertEquals(options.getString(R.string.toast_data_imported), ShadowToast.getTextOfLatestToast());
        // Import replaces rather than merges: both setUp records are gone, and vehicle 0, which is
        // absent from the file, reads back blank.
        assertEquals(1, recordCount());
        assertEquals("Estate", vehicleName(3));
        assertEquals("", vehicleName(0));
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
    }

    @Test
    public void aBadImportFileLeavesTheDataAsItWas() throws Exception {
        allowExport();
        // The first line is valid, but the second has a non-numeric value and only five fields.
        Files.write(exportFile().toPath(), ("M,30.5,139.9,02/02/2024,20000.0,3,0\n"
                + "M,thirty,139.9,02/02/2024,20000.0\n").getBytes(StandardCharsets.UTF_8));

        choose(R.string.menu_item_importdata);
        clickOk(latestAlert());

        assertTrue(latestMessage().contains(options.getString(R.string.error_importing)));
        // Nothing from the valid first line is applied: both setUp records and vehicle 0's name
        // survive, and the screen stays open.
        assertEquals(2, recordCount());
        assertEquals("Default Vehicle", vehicleName(0));
        assertFalse(options.isFinishing());
    }

    @Test
    public void wheresMyFileNamesTheFolderAndTheFile() {
        choose(R.string.menu_item_wheresmyfile);
        String message = latestMessage();
        File folder = new DataImportExport(options).getStorageDirectory();
        // The folder and its parent each appear on their own line, indented by two spaces.
        assertTrue(message.contains("  " + folder.getName() + "\n"));
        assertTrue(message.contains("  " + folder.getParentFile().getName() + "\n"));
        assertTrue(message.contains("The file is called mpg_calc_data.csv"));
    }

    @Test
    public void clearAllAsksThenDeletesEveryRecordAndName() {
        choose(R.string.menu_item_clearall);
        assertEquals(options.getString(R.string.prompt_clear_data), latestMessage());
        // The records are counted before OK to show that the prompt alone deletes nothing.
        assertEquals(2, recordCount());
        clickOk(latestAlert());

        assertEquals(0, recordCount());
        assertEquals("", vehicleName(0));
        assertEquals(options.getString(R.string.toast_all_data_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportSendsAnEmailAndCloses() {
        choose(R.string.menu_item_support);
        Intent email = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{options.getString(R.string.support_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(options.getString(R.string.support_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(options.isFinishing());
    }
}
