/*
 * Drives MPGCalc as a user would, typing into the edit fields, clicking buttons, long-clicking
 * data rows, choosing menu items and pressing back, then checks the database through a separate
 * MPGDbAdapter and the screen's tables, dialogs and toasts. A new main screen is started before
 * each test; tests that store records behind it call restart so the tables are built from them.
 * Robolectric shadows supply the window list, toasts, dialogs, granted permissions and external
 * storage state.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

/** Jobs 2 to 13: the main screen, used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Fixtures {

    private MPGCalc activity;

    @Before
    public void setUp() {
        activity = startMain();
    }

    /** Restarts the screen after records were stored behind it. */
    private void restart() {
        // The older activity stays in the fixtures' list and is destroyed after the test; from
        // here only the new one is used.
        activity = startMain();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void fillIn(String litres, String ppl, String mileage) {
        type(R.id.txtEditLitres, litres);
        type(R.id.txtEditPpl, ppl);
        type(R.id.txtEditMileage, mileage);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle lets work posted by the click, such as a message dialog or a reload, run before the
        // test looks.
        idle();
    }

    /**
     * Returns a filled cursor for one vehicle, or -1 for all, ordered by mpgDate; the caller is
     * left to close it.
     */
    private Cursor records(int vehicle) {
        MPGDbAdapter db = new MPGDbAdapter(activity);
        db.open();
        Cursor cursor = db.fetchAllMpgRecords("mpgDate", vehicle);
        cursor.getCount(); // fills the cursor before the database closes
        db.close();
        return cursor;
    }

    /**
     * The ppl of vehicle 0's last row by mpgDate.
     */
    private float storedPpl() {
        Cursor cursor = records(0);
        cursor.moveToLast();
        float ppl = cursor.getFloat(cursor.getColumnIndex("ppl"));
        cursor.close();
        return ppl;
    }

    private TableLayout dataTable() {
        return activity.findViewById(R.id.dataTable);
    }

    /** The value cell of the summary row whose label is the given string. */
    private String summary(int labelId) {
        TableLayout table = activity.findViewById(R.id.resultsTable);
        String label = activity.getString(labelId);
        // Walks the rows from the bottom and matches only two-cell rows, so a row of another width
        // with the same first text is skipped.
        for (int row = table.getChildCount() - 1; row >= 0; row--) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            if (tableRow.getChildCount() == 2 && cell(table, row, 0).equals(label))
                return cell(table, row, 1);
        }
        throw new AssertionError("no summary row " + label);
    }

    /**
     * Long-clicks a data row, which must report the click as handled, then picks an item from the
     * alert list it opens; returns the row view.
     */
    private View openRowMenuAndChoose(int row, int item) {
        View tableRow = dataTable().getChildAt(row);
        assertTrue(tableRow.performLongClick());
        idle();
        shadowOf(latestAlert()).clickOnItem(item);
        idle();
        return tableRow;
    }

    @Test
    public void addingAFillUpStoresItForTheCurrentVehicleAndReloads() {
        MPGDbAdapter db = new MPGDbAdapter(activity);
        db.open();
        // Vehicle 2 is made current before the restart, so the add must store the fill-up under
        // vehicle 2 rather than 0.
        db.setCurrentVehicle(2);
        db.close();
        restart();

        fillIn("40", "1.459", "10000");
        click(R.id.btnAddUpdate);

        assertEquals(activity.getString(R.string.message_record_added), latestMessage());
        Cursor cursor = records(2);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(40f, cursor.getFloat(cursor.getColumnIndex("litres")), 0.001f);
        // 1.459 typed is stored as 145.9: a price under five is taken as pounds and turned into
        // pence.
        assertEquals(145.9f, cursor.getFloat(cursor.getColumnIndex("ppl")), 0.001f);
        assertEquals(10000f, cursor.getFloat(cursor.getColumnIndex("mileage")), 0.001f);
        cursor.close();
        // Two rows sit above the data, so the new record is row 2.
        assertEquals(3, dataTable().getChildCount());
        assertEquals("40.00", cell(dataTable(), 2, 0));
        assertEquals("40.00 litres in 1 fill-ups", summary(R.string.summary_total_litres));
        // The form is emptied after a successful add.
        assertEquals("", ((EditText) activity.findViewById(R.id.txtEditLitres)).getText().toString());
    }

    @Test
    public void aPriceUnderFiveIsTakenAsPounds() {
        fillIn("40", "4.99", "10000");
        click(R.id.btnAddUpdate);
        // 4.99 is under five, so it becomes 499 pence; 5 is not, and is stored as 5 unchanged.
        assertEquals(499f, storedPpl(), 0.01f);

        fillIn("40", "5", "10400");
        click(R.id.btnAddUpdate);
        assertEquals(5f, storedPpl(), 0.001f);
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndStoresNothing() {
        int[][] cases = {
                {R.id.txtEditLitres, R.string.error_litres},
                {R.id.txtEditPpl, R.string.error_ppl},
                {R.id.txtEditMileage, R.string.error_mileage}};
        // Each pass fills all three fields and then empties one, so only that field's error can
        // show; focus must also move to it.
        for (int[] emptyField : cases) {
            fillIn("40", "145.9", "10000");
            type(emptyField[0], "");
            click(R.id.btnAddUpdate);
            assertEquals(activity.getString(emptyField[1]), latestMessage());
            assertTrue(activity.findViewById(emptyField[0]).hasFocus());
        }
        // No pass stored anything on any vehicle.
        assertEquals(0, records(-1).getCount());
    }

    @Test
    public void theDatePickedIsShownAndStored() {
        click(R.id.btnEditDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March; the button shows 05-03-2024 with a trailing
        // space and the stored date is local midnight of 5 March.
        picker.updateDate(2024, 2, 5);
        clickOk(picker);
        assertEquals("05-03-2024 ", ((Button) activity.findViewById(R.id.btnEditDate)).getText().toString());

        fillIn("40", "145.9", "10000");
        click(R.id.btnAddUpdate);
        Cursor cursor = records(0);
        cursor.moveToFirst();
        assertEquals(day(2024, 3, 5), cursor.getLong(cursor.getColumnIndex("mpgDate")));
        cursor.close();
    }

    @Test
    public void clearEmptiesTheForm() {
        fillIn("40", "145.9", "10000");
        click(R.id.btnEditClear);
        for (int id : new int[]{R.id.txtEditLitres, R.id.txtEditPpl, R.id.txtEditMileage})
            assertEquals("", ((EditText) activity.findViewById(id)).getText().toString());
        // Clear also sets the button back to Add.
        assertEquals(activity.getString(R.string.button_add), ((Button) activity.findViewById(R.id.btnAddUpdate)).getText().toString());
    }

    @Test
    public void dataTabShowsMpgFromThePreviousReadingAndTheLastFillUp() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        addRecord(40f, 150f, day(2024, 1, 11), 10400f, 0, false);
        addRecord(38f, 146f, day(2024, 1, 21), 10800f, 0, false);
        restart();

        TableLayout table = dataTable();
        // The vehicle name row, one more row above the data, then the three records.
        assertEquals(5, table.getChildCount());
        assertEquals("Default Vehicle", cell(table, 0, 0));
        assertEquals("01/01/24", cell(table, 2, 2));
        // The first fill-up has no earlier reading, so its mpg cell shows a dash.
        assertEquals("-", cell(table, 2, 4));
        // 400 miles over 40 litres: 400 / (40 / 4.546092) = 45.46; the next 400 miles over 38
        // litres gives 47.85.
        assertEquals("45.46", cell(table, 3, 4));
        assertEquals("47.85", cell(table, 4, 4));
        // The last fill-up is 38 litres at 146p, 5548 pence, shown as £55.48 beside its date.
        assertEquals("Last fill-up:   21/01/24   £55.48",
                ((TextView) activity.findViewById(R.id.txtLastFillup)).getText().toString());
    }

    @Test
    public void aLowerReadingIsShownInTheErrorColourAndLeftOutOfTheTotals() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        addRecord(40f, 150f, day(2024, 1, 11), 10400f, 0, false);
        // 10300 is below the 10400 before it, so this fill-up is the lower reading.
        addRecord(30f, 150f, day(2024, 1, 21), 10300f, 0, false);
        restart();

        TableRow lower = (TableRow) dataTable().getChildAt(4);
        int error = activity.getResources().getColor(R.color.dataLinesFgError);
        // Only the lower row takes the error colour; the row before it keeps the normal one.
        assertEquals(error, ((TextView) lower.getChildAt(0)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.dataLinesFg),
                ((TextView) ((TableRow) dataTable().getChildAt(3)).getChildAt(0)).getCurrentTextColor());
        // The lower reading gets no mpg, and total mileage stays at 10400 - 10000.
        assertEquals("-", cell(dataTable(), 4, 4));
        assertEquals("400.00", summary(R.string.summary_total_mileage));
        // only the 40 litres of the second fill-up cover measured miles: 400 / (40 / 4.546092)
        assertEquals("45.46 over 400.0 miles", summary(R.string.summary_mpg_overall));
    }

    @Test
    public void summaryTabWorksOutMileageFuelAndCosts() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        addRecord(40f, 150f, day(2024, 1, 11), 10400f, 0, false);
        addRecord(38f, 146f, day(2024, 1, 21), 10800f, 0, false);
        restart();

        assertEquals("01/01/24 to 21/01/24", summary(R.string.summary_date_range));
        // 1 to 21 January is 20 days, and 20 / 7 gives 2.86 weeks.
        assertEquals("20 days (2.86 weeks)", summary(R.string.summary_covers));
        assertEquals("800.00", summary(R.string.summary_total_mileage));
        // 800 miles over 20 days is 40 a day; weekly 40 * 7 = 280, monthly 800 * 365 / (12 * 20) =
        // 1216.67, annual 40 * 365 = 14600.
        assertEquals("40.00", summary(R.string.summary_daily_mileage));
        assertEquals("280.00", summary(R.string.summary_weekly_mileage));
        assertEquals("1216.67", summary(R.string.summary_monthly_mileage));
        assertEquals("14600.00", summary(R.string.summary_annual_mileage));
        // Total litres counts all three fill-ups: 40 + 40 + 38 = 118.
        assertEquals("118.00 litres in 3 fill-ups", summary(R.string.summary_total_litres));
        // 800 miles over the 78 litres after the first fill-up
        assertEquals("46.63 over 800.0 miles", summary(R.string.summary_mpg_overall));
        // 5600 + 6000 + 5548 pence; the averages use the 11548 pence after the first fill-up,
        // e.g. monthly 11548 * 365 / (12 * 20) / 100
        assertEquals("£171.48", summary(R.string.summary_total_cost));
        // Daily 11548 / 20 = 577.4 pence; weekly 577.4 * 7 = 4041.8 pence; annual 11548 * 365 / 20
        // = 210751 pence.
        assertEquals("£5.77", summary(R.string.summary_daily_cost));
        assertEquals("£40.42", summary(R.string.summary_weekly_cost));
        assertEquals("£175.63", summary(R.string.summary_monthly_cost));
        assertEquals("£2107.51", summary(R.string.summary_annual_cost));
        // (17148 - 5548) pence over 800 miles
        assertEquals("£0.145", summary(R.string.summary_cost_per_mile_overall));

        String upgrade = activity.getString(R.string.upgrade_to_enable_this);
        // Without the upgrade, the premium and normal rows show the upgrade message in place of a
        // figure.
        for (int locked : new int[]{R.string.summary_mpg_premium, R.string.summary_mpg_normal,
                R.string.summary_cost_per_mile_premium, R.string.summary_cost_per_mile_normal})
            assertEquals(upgrade, summary(locked));
    }

    @Test
    public void aSingleFillUpGivesNoDataForTheAverages() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        restart();

        String noData = activity.getString(R.string.no_data);
        // With only one fill-up, these four averages show the no_data string.
        for (int row : new int[]{R.string.summary_daily_mileage, R.string.summary_mpg_overall,
                R.string.summary_daily_cost, R.string.summary_cost_per_mile_overall})
            assertEquals(noData, summary(row));
    }

    @Test
    public void editingARowUpdatesThatRecord() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        restart();

        // Edit loads the row into the form, puts its date on the date button and turns Add into
        // Update.
        openRowMenuAndChoose(2, MPGCalc.CONTEXT_MENU_EDIT);
        assertEquals("40.00", ((EditText) activity.findViewById(R.id.txtEditLitres)).getText().toString());
        assertEquals("01-01-2024 ", ((Button) activity.findViewById(R.id.btnEditDate)).getText().toString());
        assertEquals(activity.getString(R.string.button_update), ((Button) activity.findViewById(R.id.btnAddUpdate)).getText().toString());

        type(R.id.txtEditLitres, "42.5");
        click(R.id.btnAddUpdate);

        assertEquals(activity.getString(R.string.message_record_updated), latestMessage());
        Cursor cursor = records(0);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(42.5f, cursor.getFloat(cursor.getColumnIndex("litres")), 0.001f);
        // The update keeps the same single record and its date; only litres changed.
        assertEquals(day(2024, 1, 1), cursor.getLong(cursor.getColumnIndex("mpgDate")));
        cursor.close();
    }

    @Test
    public void deletingARowAsksThenDeletes() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        restart();

        // Delete first asks; the record stays until OK is clicked.
        openRowMenuAndChoose(2, MPGCalc.CONTEXT_MENU_DELETE);
        assertEquals(activity.getString(R.string.prompt_delete_record), latestMessage());
        assertEquals(1, records(0).getCount());
        clickOk(latestAlert());
        assertEquals(0, records(0).getCount());
        // Only the two rows above the data remain once the record is gone.
        assertEquals(2, dataTable().getChildCount());
    }

    @Test
    public void changingARowsVehicleMovesTheRecord() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        restart();
        // Each data row's tag holds its record id, which must reach the vehicle list in the
        // intent.
        int id = (int) dataTable().getChildAt(2).getTag();

        openRowMenuAndChoose(2, MPGCalc.CONTEXT_MENU_CHANGE_VEHICLE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VehicleList.ACTION_CHANGE_VEHICLE, started.intent.getAction());
        assertEquals(id, started.intent.getIntExtra(MPGCalc.EXTRA_MPG_RECORD, -1));

        VehicleList list = start(VehicleList.class, started.intent);
        // Clicking item 3 in the list stores the record under vehicle 3 and sets RESULT_OK.
        shadowOf((ListView) list.findViewById(R.id.vehicleListView)).performItemClick(3);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(1, records(3).getCount());
        assertEquals(0, records(0).getCount());

        // Handing the result back makes the main screen reload, and vehicle 0's table has no data
        // rows left.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(2, dataTable().getChildCount());
    }

    @Test
    public void optionsMenuItemsStartTheirScreens() {
        shadowOf(activity).clickMenuItem(R.id.menu_options);
        ShadowActivity.IntentForResult options = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MpgOptionsActivityNew.class.getName(), options.intent.getComponent().getClassName());
        // Options is started for a result with REQUEST_HAS_DATA_CHANGED, the calculator as a plain
        // start.
        assertEquals(MPGCalc.REQUEST_HAS_DATA_CHANGED, options.requestCode);

        shadowOf(activity).clickMenuItem(R.id.menu_calculator);
        assertEquals(Calculator.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_unlock);
        // No store app is installed in the test environment, so unlock shows this toast.
        assertEquals("Cannot launch market link", ShadowToast.getTextOfLatestToast());

        // The latest dialog is dismissed first, so the one read next is the about dialog.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertNotNull(about.findViewById(R.id.txtAbout));

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertEquals(activity.getString(R.string.prompt_exit_program), latestMessage());
        clickOk(latestAlert());
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search for a TextView anywhere under view whose text equals the given string.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void menuButtonOpensTheOptionsMenu() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Windows are counted before the click; the menu button must add exactly one, and it must
        // show the options menu's entries.
        int before = windows.getViews().size();
        click(R.id.btnMenu);
        List<View> views = windows.getViews();
        assertEquals(before + 1, views.size());
        View menu = views.get(views.size() - 1);
        assertTrue(showsText(menu, activity.getString(R.string.menu_options)));
        assertTrue(showsText(menu, activity.getString(R.string.menu_exit)));
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        // A back key down alone opens the exit prompt; the activity finishes only after OK.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.prompt_exit_program), latestMessage());
        clickOk(latestAlert());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenSpamStaysHiddenOnTheNextStart() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpam).getVisibility());
        // Hiding is kept across a new start, so the choice is stored and not only applied to the
        // view.
        click(R.id.btnHideSpam);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSpam).getVisibility());

        restart();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSpam).getVisibility());
    }

    @Test
    public void unlockButtonWithoutAStoreAppShowsAToast() {
        click(R.id.btnUnlock);
        assertEquals("Cannot launch market link", ShadowToast.getTextOfLatestToast());
        // No activity is started when the store link cannot be opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoExportWritesTheFileAfterAnAddAndADelete() {
        // commit writes synchronously, so the setting is in place before the add below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.setting_auto_export), true).commit();
        // With the permission granted and storage mounted, the export can write to the path
        // exportFilename gives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(new DataImportExport(activity).exportFilename());

        fillIn("40", "145.9", "10000");
        click(R.id.btnAddUpdate);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.data_exported_to)));
        assertTrue(file.exists());

        // The file is deleted first, so its return shows that deleting a record also exports.
        assertTrue(file.delete());
        openRowMenuAndChoose(2, MPGCalc.CONTEXT_MENU_DELETE);
        clickOk(latestAlert());
        assertTrue(file.exists());
    }

    @Test
    public void autoExportAsksForThePermissionWhenItIsNotHeld() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.setting_auto_export), true).commit();
        fillIn("40", "145.9", "10000");
        click(R.id.btnAddUpdate);
        // With the permission not granted, the add requests WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
