/*
 * Runs the main fuel-log screen as four tabs: a fill-up entry form, a table of the current
 * vehicle's fill-ups, a summary of mileage, consumption and cost, and three charts. readData reads
 * the records once, rebuilds the table and summary, and passes ChartItem values to the chart
 * methods. It reruns after every add, update and delete, and after any RESULT_OK from a child
 * screen. The date fields and mEditItemId carry form state between the picker, contextEdit and
 * addItem, and mEditItemId chooses update over insert. mfUnlocked, set by initialiseAds before
 * readData runs, gates ads, premium-fuel figures and the unlock menu item. A save runs
 * validateAdd, then addItem, then autoExport.
 */
package uk.co.zentano.mpgcalc;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.zentano.mpgcalc.Graph.Graph;
import uk.co.zentano.mpgcalc.Graph.GraphView;
import uk.co.zentano.mpgcalc.Graph.Label;
import uk.co.zentano.mpgcalc.Graph.Point;

/**
 * Each tab's content is a view already in the main layout, picked by id rather than a separate
 * activity; deprecated calls such as showDialog, getDrawable and getWidth are used throughout,
 * which the annotation silences.
 */
@SuppressWarnings("deprecation")
public class MPGCalc extends TabActivity
{
    /**
     * Log tag used by initialiseAds for its debug and verbose messages.
     */
    static final String TAG = "MPGCalc";

    /* constants */
    static final int DIALOG_ID_DATE = 0;
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each one once and the about dialog's
     * OK button dismisses by DIALOG_ID_ABOUT, so the three values must stay distinct.
     */
    static final int DIALOG_ID_EXIT_PROMPT = 1;
    static final int DIALOG_ID_ABOUT = 2;

    /**
     * Item ids for the row context menu; onContextItemSelected switches on these, so any new item
     * needs a matching case there.
     */
    static final int CONTEXT_MENU_EDIT = 0;
    static final int CONTEXT_MENU_DELETE = 1;
    static final int CONTEXT_MENU_CHANGE_VEHICLE = 2;

    /**
     * Request code shared by the options, calculator and vehicle-change screens; onActivityResult
     * reloads and auto-exports only when this code comes back with RESULT_OK.
     */
    static final int REQUEST_HAS_DATA_CHANGED = 100;
    /**
     * Must match the code tested in onRequestPermissionsResult, or a granted write permission
     * would never start the export.
     */
    static final int REQUEST_EXPORT_PERMISSION = 101;

    /**
     * Patterns applied in turn to one reused DecimalFormat; "#0.00" always prints at least one
     * integer digit and two decimals, so 0.5 shows as 0.50.
     */
    static final String FORMAT_CURRENCY = "#0.00";
    static final String FORMAT_CURRENCY_3 = "#0.000";
    static final String FORMAT_LITRES = "#0.00";
    static final String FORMAT_MPG = "#0.00";
    /**
     * Pads to three integer digits with one decimal: 95.5 shows as 095.5, 145 as 145.0.
     */
    static final String FORMAT_PPL = "#000.0";
    /**
     * Groups thousands and drops decimals: 12400 shows as 12,400.
     */
    static final String FORMAT_MILEAGE = "#,###,###,##0";
    /**
     * Shared by the data table, the summary range, the last fill-up line and every chart's date
     * labels.
     */
    static final String FORMAT_DATE_FOR_SCREEN = "dd/MM/yy";
    /**
     * Litres divided by this give gallons: 45.46 litres is about 10.0 gallons.
     */
    static final float LITRES_PER_GALLON = 4.546092f;    //imperial gallon

    /**
     * Share of the date range added left of the first point for y-axis labels: a 100-day range
     * gets 15 days of space.
     */
    static final int CHARTS_AXIS_SPACE_LEFT_PC = 15;

    /* keys */
    static final String EXTRA_MPG_RECORD = "mpgRecord";

    /* tab keys */
    static final String TAB_EDIT = "TAB EDIT";
    /**
     * Tags used to select tabs; TAB_EDIT is shown at start and again whenever contextEdit loads a
     * record.
     */
    static final String TAB_DATA = "TAB DATA";
    static final String TAB_SUMMARY = "TAB SUMMARY";
    static final String TAB_CHART = "TAB CHART";

    /* member variables */
    private int mSelectedItemId = 0;            // id selected for context menu relating to the table
    /**
     * Read by addItem: non-zero means updateRecord on that id; clearItem resets it to 0 after
     * every save so the next save inserts.
     */
    private int mEditItemId = 0;                // id of record being edited or added (0 for add)

    /**
     * Date parts in DatePicker form, so the month counts from 0 (March is 2); updateDateButton and
     * addItem both add 1 before using it.
     */
    private int mNewDateYear;
    private int mNewDateMonth;
    private int mNewDateDay;

    /**
     * Starts false, so until initialiseAds confirms the unlocker every premium-only figure shows
     * the upgrade text and the premium check box is hidden.
     */
    private boolean mfUnlocked = false;


    /* on xlarge screens, temporarily report a large screen layout while opening the options menu */
    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        // The mask keeps only the size bits; only sizes above LARGE, that is xlarge, take the
        // temporary swap.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            // The configuration object is changed in place, so the original value is saved and
            // written back straight after the super call; left at LARGE it would misreport the
            // screen size to later lookups.
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;            
        }
        else
            super.openOptionsMenu();
    }


    //region OnCreate
    /*
     * ============================================================================================
	 * OnCreate
     * ============================================================================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: listeners need the inflated views, clearItem sets the date fields
        // before any picker opens, and initialiseAds sets mfUnlocked before the fuel-type row is
        // hidden and before readData builds premium figures.
        super.onCreate(savedInstanceState);

        /* load layout */
        setContentView(R.layout.main);

        /* get resources to use for context */
        Resources res = getResources(); // Resource object to get Drawables

        /* get the TabHost */
        TabHost tabHost = getTabHost();

        /* create all the tabs and set their indicators */
        TabHost.TabSpec spec;

        // The tag is what setCurrentTabByTag uses later; the content id names a view inside the
        // main layout.
        spec = tabHost.newTabSpec(TAB_EDIT);
        spec.setContent(R.id.tabNew);
        spec.setIndicator(getString(R.string.tab_edit_record), res.getDrawable(R.drawable.ic_tab_edit)).setContent(R.id.tabNew);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(TAB_DATA);
        spec.setContent(R.id.dataTableScrollView);
        spec.setIndicator(getString(R.string.tab_data), res.getDrawable(R.drawable.ic_tab_data)).setContent(R.id.dataTableScrollView);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(TAB_SUMMARY);
        spec.setContent(R.id.tabSummary);
        spec.setIndicator(getString(R.string.tab_summary), res.getDrawable(R.drawable.ic_tab_summary)).setContent(R.id.tabSummary);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(TAB_CHART);
        spec.setContent(R.id.tabChart);
        spec.setIndicator(getString(R.string.tab_chart), res.getDrawable(R.drawable.ic_tab_chart)).setContent(R.id.tabChart);
        tabHost.addTab(spec);

        /* show first tab */
        tabHost.setCurrentTabByTag(TAB_EDIT);

        /* set up UI */

        /* add date button */
        final Button editDateButton = findViewById(R.id.btnEditDate);
        // Goes through the managed dialog, so onPrepareDialog pushes the current date fields into
        // the picker on every opening.
        editDateButton.setOnClickListener(v -> showDialog(DIALOG_ID_DATE));

        /* add clear button */
        final Button clearButton = findViewById(R.id.btnEditClear);
        clearButton.setOnClickListener(v -> clearItem());

        /* add/update button */
        final Button addButton = findViewById(R.id.btnAddUpdate);
        addButton.setOnClickListener(v ->
        {
            // Only emptiness is checked here; number parsing happens in addItem, whose errors go
            // to handleError and are caught there, so autoExport still runs afterwards.
            if (!validateAdd())
                return;

            addItem();

            /* autoExport */
            autoExport();
        });


        /* menu button */
        final Button menuButton = findViewById(R.id.btnMenu);
        // Calls the openOptionsMenu override above, so the xlarge screen swap applies to this
        // button too.
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                openOptionsMenu();
            }
        });

        /* spam hide button */
        final Button hideSpamButton = findViewById(R.id.btnHideSpam);
        hideSpamButton.setOnClickListener(v ->
        {
            /* remember for next time */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Written to the activity's private preferences, the same store onCreate clears this
            // flag in when the version changes, so hiding lasts until the next version.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(getString(R.string.setting_hide_spam), true);
            prefEditor.apply();

            /* hide the spam for current run */
            hideSpam();
        });

        /* unlock button */
        final Button unlockButton = findViewById(R.id.btnUnlock);
        // Shares unlockClick with the unlock menu item.
        unlockButton.setOnClickListener(v -> unlockClick());

        /* clear item fields and set up as if for adding */
        clearItem();

        /* check for premium unlock, initialise and either show or remove ads */
        initialiseAds();

        /* if unlocked, leave premium fuel check box visible.  otherwise, hide it */
        if (!mfUnlocked)
            findViewById(R.id.layoutFuelType).setVisibility(View.GONE);

        /* read data and populate main table  */
        readData();

        /* if we just updated, put up changelog/about */
        try
        {
            /* get remembered version number, if we changed version number, then show about dialog */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The package manager supplies the installed versionName, compared with the one stored
            // when the about dialog last appeared.
            PackageManager manager = this.getPackageManager();

            String rememberedVersion = prefs.getString(getString(R.string.setting_show_about_version), "");
            if (rememberedVersion == null)
                rememberedVersion = "";
            // Any difference, including first run where nothing was stored and the empty default
            // comes back, shows the about dialog once and stores the new versionName so it does
            // not show again for this version.
            if (!rememberedVersion.equals(manager.getPackageInfo(getPackageName(), 0).versionName))
            {
                showDialog(DIALOG_ID_ABOUT);

                /* remember for next time */
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString(getString(R.string.setting_show_about_version), manager.getPackageInfo(getPackageName(), 0).versionName);

                /* if a new version, show the spam again */
                prefEditor.putBoolean(getString(R.string.setting_hide_spam), false);
                // apply writes in the background; the values are only read again on a later
                // onCreate.
                prefEditor.apply();
            }
        }
        catch (Exception e)
        {
            // A failed package lookup or preference read shows the error dialog; the rest of
            // onCreate has already run.
            handleError(e);
        }
    }
    //endregion

    //region initialiseAds
	/*
	 * ============================================================================================
	 * initialiseAds
	 * ============================================================================================
	 */

    private void initialiseAds()
    {
        try
        {
            // Sets mfUnlocked and picks between two layouts: unlocked removes the ad view, its
            // spacer and the spam panel; locked starts ads and honours the stored hide-spam flag.
            Log.d(TAG, "initialiseAds");

            /* get ad view */
            AdView ads = findViewById(R.id.adView);
            Space spacer = findViewById(R.id.adViewSpacer);

            /* check apk is unlocked */
            Unlocked unlocked = new Unlocked();
            // The assignment inside the condition stores the unlock result in mfUnlocked and
            // branches on it in one step; readData, the menus and the about dialog read the field
            // later.
            if (mfUnlocked = unlocked.isUnlocked(this))
            {
                Log.v(TAG, "Found unlocker.  Not loading ads");

                /* hide spacer and ad view */
                ads.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);

                /* remove the two from layout */
                LinearLayout ll = findViewById(R.id.main);
                // Removed from the layout as well as hidden, so neither keeps space; ads are not
                // started in this branch.
                ll.removeView(ads);
                ll.removeView(spacer);

                /* spam is not needed when unlocked, so remove it */
                hideSpam();
            }
            else
            {
                Log.v(TAG, "No unlocker found.  Loading ads");

                /* set up ads */
                Ads.adsGo(this, ads);

                /* if we have hidden the spam, then remove it for this run */
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                // The hide-spam flag only hides the panel; ads still load in this branch.
                if (prefs.getBoolean(getString(R.string.setting_hide_spam), false))
                    hideSpam();
            }
        }
        catch (Exception e)
        {
            // Failures only reach the log, so the screen carries on with mfUnlocked as far as it
            // got, which is still false when the unlock check itself throws.
            Log.v(TAG, e.toString());
        }
    }
    //endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    //region clearItem
    /*
	 * ============================================================================================
	 * clearItem
	 * ============================================================================================
	 */
    private void clearItem()
    {
        /* default date to today */
        final Calendar c = Calendar.getInstance();
        // Resets the form to add mode; runs from onCreate, from the clear button and after every
        // save in addItem.
        mNewDateYear = c.get(Calendar.YEAR);
        mNewDateMonth = c.get(Calendar.MONTH);
        mNewDateDay = c.get(Calendar.DAY_OF_MONTH);

        updateDateButton();

        ((EditText) findViewById(R.id.txtEditLitres)).setText(null);
        ((EditText) findViewById(R.id.txtEditPpl)).setText(null);
        ((EditText) findViewById(R.id.txtEditMileage)).setText(null);

        CheckBox chkPremium = findViewById(R.id.chkPremium);
        chkPremium.setChecked(false);

        ((Button) findViewById(R.id.btnAddUpdate)).setText(getString(R.string.button_add));
        // Zero tells addItem to insert rather than update.
        mEditItemId = 0;
    }
    //endregion

    //region onCreateDialog
    /*
     * ============================================================================================
	 * onCreateDialog
     * ============================================================================================
     */

    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and then reuses the returned dialog, which is why the
        // date picker needs onPrepareDialog as well.
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_ABOUT:
                dialog = createAboutDialog();
                break;

            case DIALOG_ID_DATE:
                // Seeds the picker from the date fields at creation only; later openings are
                // refreshed in onPrepareDialog.
                dialog = new DatePickerDialog( this, dateSetListener, mNewDateYear, mNewDateMonth, mNewDateDay );
                break;

            case DIALOG_ID_EXIT_PROMPT:
                dialog = getExitDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    //endregion

    //region onPrepareDialog
    /*
     * ============================================================================================
	 * onPrepareDialog
     * ============================================================================================
     */

    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            // Without this the cached picker would keep showing the date from its first opening
            // even after clearItem or contextEdit changed the fields.
            case DIALOG_ID_DATE:
                ((DatePickerDialog) dialog ).updateDate(mNewDateYear, mNewDateMonth, mNewDateDay);
                break;

            default:
                break;
        }
    }
    //endregion

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // monthOfYear arrives zero-based, the same form as the stored month field, so it
                // is saved unchanged.
                public void onDateSet(DatePicker view, int year, 
                        int monthOfYear, int dayOfMonth) {
                    mNewDateYear = year;
                    mNewDateMonth = monthOfYear;
                    mNewDateDay = dayOfMonth;

                    // Only the button text changes here; addItem reads the fields, not the button.
                    updateDateButton();
                }
            };

    //region updateDateButton
    /*
     * ============================================================================================
	 * updateDateButton
     * ============================================================================================
     */

    private void updateDateButton()
    {
        Button dateButton = findViewById(R.id.btnEditDate);

        // Zero-padded day, month and year joined by dashes: day 5 and month field 2 give "05-03-"
        // followed by the four-digit year and a trailing space; the +1 turns the zero-based month
        // into a calendar month.
        dateButton.setText(new StringBuilder().append(formatLong(mNewDateDay, 2)).append("-").append(formatLong(mNewDateMonth + 1, 2))
                .append("-").append(formatLong(mNewDateYear, 4)).append(" "));
    }
    //endregion

    public static String formatLong (long number, int digits)
    {
        // Builds the format string first: digits 2 gives "%02d", so 7 becomes "07"; numbers longer
        // than digits are not cut.
        return String.format( String.format("%%0%dd", digits), number);
    }

    public static String getDefaultVehicleName(int id)
    {
        // Ids are shown one-based: id 0 gives "Vehicle 1".
        return "Vehicle " + (id + 1);
    }

    //region readData
    /*
     * ============================================================================================
	 * readData
     * ============================================================================================
     */

    private void readData()
    {
        // One DecimalFormat is reused; the data loop applies a pattern before each use, but
        // summary cells that format without applying one get whatever was applied last, which
        // after a non-empty loop is FORMAT_CURRENCY, so days, weeks, miles and litres there print
        // with two decimals.
        DecimalFormat formatter = new DecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_FOR_SCREEN);

        Resources res = getResources();

        // Width in pixels; at 320 or less the miles column is left out, and the heading and every
        // data row test this same value so the columns stay aligned.
        int width = getWindowManager().getDefaultDisplay().getWidth();

        // One adapter serves the whole rebuild and is closed in the outer finally, even when an
        // exception reaches handleError.
        MPGDbAdapter db = new MPGDbAdapter(this);
        db.open();
        try
        {
            /* get vehicle name */
            int vehicleId = db.getCurrentVehicleId();
            // An empty stored name means none was saved, so the one-based default stands in on all
            // three tabs.
            String vehicleName = db.getVehicleName(vehicleId);
            if (vehicleName.length() == 0)
                vehicleName = getDefaultVehicleName(vehicleId);
            ((TextView) findViewById(R.id.txtVehicleNameA)).setText(vehicleName);


            /* Find TableLayout defined in main.xml */
            TableLayout tableLayout = findViewById(R.id.dataTable);
            /* Remove any rows */
            tableLayout.removeAllViews();

            /* headings */
            TableRow row = new TableRow(this); 
            
            /* litres */
            TextView cell = new TextView(this); 
            cell.setText(getString(R.string.caption_litres));
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            /* ppl */
            cell = new TextView(this); 
            cell.setText(getString(R.string.caption_pplGrid));
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            /* date */
            cell = new TextView(this);
            cell.setText(getString(R.string.caption_date));
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            /* mileage */
            cell = new TextView(this);
            cell.setText(getString(R.string.caption_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            /* miles */
            if (width > 320)
            {
                cell = new TextView(this); 
                cell.setText(getString(R.string.caption_miles));
                cell.setPadding(5, 5, 5, 5);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setTextColor(res.getColor(R.color.dataHeaderFg));
                row.addView(cell);
            }
            
            /* mpg */
            cell = new TextView(this); 
            cell.setText(getString(R.string.caption_mpg));
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);
            
            row.setBackgroundResource(R.drawable.background_headingrow);
            
            /* add vehicle name into heading row */
            TableRow vehicleNameRow = new TableRow(this);
            cell = new TextView(this);
            cell.setText(vehicleName);
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // The vehicle-name cell spans every heading column, 5 on narrow screens and 6 with
            // miles, so the span must be read after all heading cells are added.
            params.span = row.getChildCount();
            cell.setLayoutParams(params);
            vehicleNameRow.addView(cell);
            vehicleNameRow.setBackgroundResource(R.drawable.background_headingrow);
            
            /* add the heading rows */
            tableLayout.addView(vehicleNameRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Added after the vehicle-name row so the name sits above the column headings.
            tableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* get mpg-ppl values for charting */
            ArrayList<ChartItem> chartItems = new ArrayList<>();

            // Zero means "not yet set" for these range trackers; a stored date or mileage of
            // exactly 0 would be treated as unset.
            long dateFrom = 0;
            long dateTo = 0;
            long mileageFrom = 0;
            long mileageTo = 0;

            /* summary values */
            float totalMiles = 0.0f;
            // Every cost below is litres times price per litre, so it stays in pence until divided
            // by 100 for display.
            float totalLitres = 0.0f;
            float normalMiles = 0.0f;
            float premiumMiles = 0.0f;
            float normalLitres = 0.0f;
            float premiumLitres = 0.0f;
            // validLitres and validCost leave out the first row and any row whose mileage fell,
            // since neither has a known distance behind it.
            float validLitres = 0.0f;
            float validCost = 0.0f;
            float totalCost = 0.0f;
            float normalCost = 0.0f;
            float premiumCost = 0.0f;
            float lastCost = 0.0f;
            float lastNormalCost = 0.0f;
            float lastPremiumCost = 0.0f;

            // Counts every row, including the first and any with falling mileage.
            int fillups = 0;

            /* add table rows */
            Cursor mpgCursor = db.fetchAllMpgRecords("mpgDate", vehicleId);
            // Managed so the activity handles the cursor across its lifecycle; the inner finally
            // stops managing and closes it whether the loop ends or throws.
            startManagingCursor(mpgCursor);
            try
            {
                mpgCursor.moveToFirst();
                // Both hold the previous row's mileage and are updated together at the end of each
                // pass; 0 before the first row.
                float lastMileage = 0.0f;
                float prevMileage = 0.0f;
                boolean prevRowWasPremium = false;

                /* goTo the mpgCursor and start looping */
                while (!mpgCursor.isAfterLast())
                {
                    /* create a TableRow */
                    row = new TableRow(this);

                    // The row counter feeds only the "litres in N fill-ups" summary line.
                    fillups ++;

                    boolean premiumFuel = (mpgCursor.getInt(mpgCursor.getColumnIndex("premiumFuel")) == 1);
                    // Fuel bought now replaced fuel burned since the previous fill-up, so litres
                    // and miles go to the previous row's fuel type. Example: previous row premium
                    // at 10,000 miles, this row 10,350 miles with 40 litres: premiumMiles grows by
                    // 350 and premiumLitres by 40. The first row is skipped.
                    if (!mpgCursor.isFirst())
                    {
                        if (prevRowWasPremium)
                        {
                            premiumLitres += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres"));
                            premiumMiles +=  mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) - prevMileage;
                        }
                        else
                        {
                            normalLitres += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres"));
                            normalMiles +=  mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) - prevMileage;
                        }
                    }

                    /* set color to error colour if mileage is lower than previous */
                    int dataRowFgColor = (mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")) < lastMileage ? res.getColor(R.color.dataLinesFgError)
                            : res.getColor(R.color.dataLinesFg));

                    /* remember the earliest and latest dates for later */
                    if (dateFrom == 0 || mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate")) < dateFrom)
                        dateFrom = mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate"));

                    // Together with the earliest-date test, these keep the date span and mileage
                    // span over all rows regardless of cursor order.
                    if (dateTo == 0 || mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate")) > dateTo)
                        dateTo = mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate"));

                    if (mileageFrom == 0 || mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) < mileageFrom)
                        mileageFrom = mpgCursor.getLong(mpgCursor.getColumnIndex("mileage"));

                    if (mileageTo == 0 || mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) > mileageTo)
                        mileageTo = mpgCursor.getLong(mpgCursor.getColumnIndex("mileage"));

                    // A row is ignored for the valid totals when it is first or its mileage is
                    // below the previous row's.
                    boolean ignoreRow = mpgCursor.isFirst() || mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) < lastMileage;

                    if (!ignoreRow)
                    {
                        validLitres += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres"));
                        validCost += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) * mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"));
                    }

                    // totalCost counts every row, the first included; the cost-per-mile rows later
                    // take the last fill-up back out.
                    totalCost += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) * mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"));

                    // Cost follows this row's own fuel type, unlike miles and litres above, which
                    // follow the previous row's.
                    if (premiumFuel)
                        premiumCost += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) * mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"));
                    else
                        normalCost += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) * mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"));

                    /* find mpg for chart series */
                    float mpgForChart = (mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")) - lastMileage) / (mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) / LITRES_PER_GALLON);
                    // mpgForChart is miles since the previous row over gallons bought now: 12,000
                    // then 12,400 miles with 45.46 litres is 400 over about 10.0 gallons, about
                    // 40.0 mpg. On the first row the whole odometer reading is used, which the
                    // table hides with "-" and the mpg chart skips. A mileage drop gives a
                    // negative value, clamped to 0.
                    if (mpgForChart < 0)
                        mpgForChart = 0.0f;

                    // One ChartItem per row in cursor order; drawMpgOverTimeChart relies on index
                    // 0 being the first fill-up.
                    chartItems.add(
                            ChartItem.Build(mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate")),
                                    mpgForChart,
                            mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl")),
                                    mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")),
                                    (mpgCursor.getInt(mpgCursor.getColumnIndex("premiumFuel")) == 1)));

                    /* update summary */
                    if (mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) > lastMileage && lastMileage > 0)
                        totalMiles +=  mpgCursor.getLong(mpgCursor.getColumnIndex("mileage")) - lastMileage;

                    // totalMiles above grows only when mileage rises and a previous row exists,
                    // while totalLitres counts every row including the first.
                    totalLitres += mpgCursor.getFloat(mpgCursor.getColumnIndex("litres"));

                    // Overwritten on every row, so after the loop lastCost is the final fill-up's
                    // cost and lastPremiumCost and lastNormalCost the latest of each type; the
                    // cost-per-mile rows subtract these.
                    lastCost = mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")) * mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"));
                    if (premiumFuel)
                        lastPremiumCost = lastCost;
                    else
                        lastNormalCost = lastCost;

                    /* create a Label for litres */
                    cell = new TextView(this);
                    formatter.applyPattern(FORMAT_LITRES);
                    String strLitres = formatter.format(mpgCursor.getFloat(mpgCursor.getColumnIndex("litres")));
                    // The asterisk is the only mark of premium fuel in the table.
                    if (premiumFuel)
                        strLitres += "*";
                    cell.setText(strLitres);
                    cell.setPadding(5, 5, 5, 5);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setTextColor(dataRowFgColor);
                    row.addView(cell);

                    /* create a Label for pence per litre */
                    cell = new TextView(this);
                    formatter.applyPattern(FORMAT_PPL);
                    cell.setText(formatter.format(mpgCursor.getFloat(mpgCursor.getColumnIndex("ppl"))));
                    cell.setPadding(5, 5, 5, 5);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setTextColor(dataRowFgColor);
                    row.addView(cell);

                    /* create a Label for date */
                    long lngDate = mpgCursor.getLong(mpgCursor.getColumnIndex("mpgDate"));
                    // The date is stored as epoch milliseconds and shown in the default time zone
                    // with the dd/MM/yy pattern.
                    cell = new TextView(this);
                    cell.setText(sdf.format(new Date(lngDate)));
                    cell.setPadding(5, 5, 5, 5);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setTextColor(dataRowFgColor);
                    row.addView(cell);

                    /* create a Label for mileage */
                    cell = new TextView(this);
                    formatter.applyPattern(FORMAT_MILEAGE);
                    cell.setText(formatter.format(mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage"))));
                    cell.setPadding(5, 5, 5, 5);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setTextColor(dataRowFgColor);
                    row.addView(cell);

                    /* create a Label for miles */
                    if (width > 320)
                    {
                        cell = new TextView(this);
                        formatter.applyPattern(FORMAT_MILEAGE);

                        // "-" when there is no previous row or mileage fell; otherwise the
                        // distance since the previous row.
                        if (lastMileage == 0.0f || lastMileage > mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")))
                            cell.setText("-");
                        else
                          cell.setText(formatter.format((mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")) - lastMileage)));

                        cell.setPadding(5, 5, 5, 5);
                        cell.setGravity(Gravity.CENTER_HORIZONTAL);
                        cell.setTextColor(dataRowFgColor);
                        row.addView(cell);
                    }

                    /* create a Label for mpg */
                    cell = new TextView(this);
                    formatter.applyPattern(FORMAT_MPG);

                    // Same test as the miles column, so both show "-" on the same rows.
                    if (lastMileage == 0.0f || lastMileage > mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage")))
                        cell.setText("-");
                    else
                        cell.setText(formatter.format(mpgForChart));

                    cell.setPadding(5, 5, 5, 5);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setTextColor(dataRowFgColor);
                    row.addView(cell);

                    /* create context menu for row */
                    row.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    {
                        // Built on each long-press; reading the row tag here, set when the row was
                        // built, tells onContextItemSelected which record to act on.
                        menu.setHeaderTitle(getString(R.string.fillup_record));
                        menu.add(0, CONTEXT_MENU_EDIT, 1, this.getApplicationContext().getString(R.string.context_edit));
                        menu.add(0, CONTEXT_MENU_DELETE, 1, this.getApplicationContext().getString(R.string.context_delete));
                        menu.add(0, CONTEXT_MENU_CHANGE_VEHICLE, 1, this.getApplicationContext().getString(R.string.context_changevehicle));
                        // The tag holds the record's _id, not the row's position in the table.
                        mSelectedItemId = (int) v.getTag();

                        /* reset background to default */
                        v.setBackgroundResource(R.drawable.background_datarow);
                    });

                    /* give different highlight on touch of mpg record */
                    row.setOnTouchListener((v, event) ->
                    {
                        // Highlights on press and restores the row drawable on release, cancel or
                        // outside touch.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.setBackgroundResource(R.color.dataLinesBgHighlight);
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                v.setBackgroundResource(R.drawable.background_datarow);
                                break;
                        }
                        // Returning false leaves the event unconsumed so click and long-press
                        // handling still run after the highlight.
                        return false;
                    });

                    /* reset background on click */
                    row.setOnClickListener(v -> v.setBackgroundResource(R.drawable.background_datarow));

                    /* mpg record id to selected view */
                    row.setTag(mpgCursor.getInt(mpgCursor.getColumnIndex("_id")));

                    // Tagging with _id must happen before the row can be long-pressed, since the
                    // menu listener casts this tag back to int.
                    row.setBackgroundResource(R.drawable.background_datarow);

                    /* add the TableRow to the TableLayout */
                    tableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                    // Kept for the next pass; these values drive the error colour, the "-" cells
                    // and the fuel-type split.
                    lastMileage = mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage"));
                    prevMileage = mpgCursor.getFloat(mpgCursor.getColumnIndex("mileage"));
                    prevRowWasPremium = (mpgCursor.getInt(mpgCursor.getColumnIndex("premiumFuel")) == 1);
                    mpgCursor.moveToNext();

                    // After moving on, isAfterLast shows the row just added was the last, so the
                    // last fill-up line is written once with dateTo and that row's cost; with no
                    // rows the loop never runs and the line keeps its earlier text.
                    if (mpgCursor.isAfterLast())
                    {
                        /* set cost of last fillup */
                        String fillupLabel = getString(R.string.last_fillup);
                        String fillupDate = sdf.format(dateTo);
                        formatter.applyPattern(FORMAT_CURRENCY);
                        String fillupSymbol = getString(R.string.currency_symbol);
                        // Pence to pounds: 40 litres at 145.0 gives 5,800, shown as 58.00.
                        String fillupCost = formatter.format(lastCost/100);

                        TextView txtLastFillup = this.findViewById(R.id.txtLastFillup);
                        txtLastFillup.setText(fillupLabel + ":   " + fillupDate + "   " + fillupSymbol + fillupCost);
                    }
                }
            }
            finally
            {
                // Runs even if building a row throws, and the outer catch then shows the error.
                stopManagingCursor(mpgCursor);
                mpgCursor.close();
            }

            /* summary tab */
            TableLayout summaryTableLayout = findViewById(R.id.resultsTable);
            /* Remove any rows */
            summaryTableLayout.removeAllViews();

            /* add vehicle name */
            row = new TableRow(this);            
            cell = new TextView(this);

            cell.setText(vehicleName);
            cell.setPadding(5, 5, 5, 5);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));

            params = new TableRow.LayoutParams();
            // Spans both summary columns so the name sits centred over label and value.
            params.span = 2;
            cell.setLayoutParams(params);

            row.addView(cell);

            row.setBackgroundResource(R.drawable.background_headingrow);
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* add date range header */
            row = new TableRow(this);
            cell = new TextView(this);

            cell.setText(getString(R.string.summary_date_range));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            cell = new TextView(this);
            cell.setText("");
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            row.setBackgroundResource(R.drawable.background_headingrow);
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* add date range */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_date_range));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            // dateFrom stays 0 only when there were no rows.
            if (dateFrom == 0)
                cell.setText(getString(R.string.no_data));
            else
                cell.setText(sdf.format(dateFrom) + " " + getString(R.string.summary_to) + " " + sdf.format(dateTo));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* add covers */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_covers));
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setPadding(5, 5, 5, 5);
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            // Whole days between first and last fill-up, by integer division of milliseconds by
            // 86,400,000; a 70-day span gives 10 weeks, about 0.192 years and about 2.30 months.
            long millisDiffDays = (dateTo - dateFrom) / (1000 * 60 * 60 * 24);
            // Months are taken as twelve times the years, not counted as calendar months.
            float daysInCover = millisDiffDays;
            float weeksInCover = daysInCover / 7;
            float yearsInCover = daysInCover / 365f;
            float monthsInCover = 12 * yearsInCover;

            cell = new TextView(this);
            cell.setText(millisDiffDays + " " + getString(R.string.summary_days) + " (" + formatter.format(weeksInCover) + " " + getString(R.string.summary_weeks) + ")");
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* mileage header */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            cell = new TextView(this);
            cell.setText("");
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            row.setBackgroundResource(R.drawable.background_headingrow);
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* total mileage */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_total_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            cell.setText(formatter.format(totalMiles));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* daily average mileage */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_daily_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            // weeksInCover is zero exactly when daysInCover is, so this also guards the division
            // by days; a single fill-up, or several on one day, gives "no data".
            if (weeksInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
                cell.setText(formatter.format(totalMiles / daysInCover));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* weekly average mileage */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_weekly_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            if (weeksInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
                cell.setText(formatter.format(totalMiles / weeksInCover));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* monthly average mileage */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_monthly_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            if (weeksInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
                cell.setText(formatter.format(totalMiles / monthsInCover));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* annual average mileage */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_annual_mileage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            if (weeksInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
                cell.setText(formatter.format(totalMiles / yearsInCover));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* fuel usage header */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_fuel_usage));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            cell = new TextView(this);
            cell.setText("");
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);
            row.setBackgroundResource(R.drawable.background_headingrow);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* total litres */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_total_litres));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            // Litres here include the first fill-up and every other row, unlike the litres used
            // for overall mpg.
            cell.setText(formatter.format(totalLitres) + " " + getString(R.string.summary_litres_in) + " " + fillups + " " +  getString(R.string.summary_fillups));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* overall mpg */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_mpg_overall));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            StringBuilder sbOverallMpg = new StringBuilder();

            // Overall mpg pairs totalMiles with validLitres, both leaving out the first row: 40
            // litres at 10,000 miles then 45.46 litres at 10,400 gives 400 miles over about 10.0
            // gallons, about 40.0 mpg.
            float num_gallons = validLitres / LITRES_PER_GALLON;
            if (num_gallons == 0.0f)
                sbOverallMpg.append(getString(R.string.no_data));
            else
            {
                formatter.applyPattern(FORMAT_MPG);
                float overallMpg = totalMiles / num_gallons;
                sbOverallMpg.append(formatter.format(overallMpg));
                sbOverallMpg.append(" over ");
                // Appended as a float, so 400 miles prints as "400.0".
                sbOverallMpg.append(totalMiles);
                sbOverallMpg.append(" miles");
            }

            cell.setText(sbOverallMpg);
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* premium mpg */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_mpg_premium));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            StringBuilder sbMpgPremium = new StringBuilder();
            float mpgPremium = 0.0f;
            cell.setTextColor(res.getColor(R.color.dataLinesFg));

            /* show no data if locked */
            if (!mfUnlocked)
            {
                // Locked builds show the upgrade text in place of premium figures, even when
                // premium data exists.
                sbMpgPremium.append(getString(R.string.upgrade_to_enable_this));
                cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            }
            else if (premiumLitres == 0.0f)
                sbMpgPremium.append(getString(R.string.no_data));
            else
            {
                formatter.applyPattern(FORMAT_MPG);
                // Uses the miles and litres credited to premium by the previous-row rule in the
                // data loop.
                mpgPremium = premiumMiles / (premiumLitres / LITRES_PER_GALLON);
                sbMpgPremium.append(formatter.format(mpgPremium));
                sbMpgPremium.append(" over ");
                sbMpgPremium.append(premiumMiles);
                sbMpgPremium.append(" miles");
            }

            cell.setText(sbMpgPremium);
            cell.setPadding(5, 5, 5, 5);
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* normal mpg */
            row = new TableRow(this);
            cell = new TextView(this); 
            cell.setText(getString(R.string.summary_mpg_normal));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);
            
            cell = new TextView(this); 
            cell.setTextColor(res.getColor(R.color.dataLinesFg));

            StringBuilder sbMpgNormal = new StringBuilder();
            float mpgNormal = 0.0f;

            /* show no data if locked */
            if (!mfUnlocked)
            {
                sbMpgNormal.append(getString(R.string.upgrade_to_enable_this));
                cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            }
            else if (normalLitres == 0.0f)
                sbMpgNormal.append(getString(R.string.no_data));
            else
            {
                formatter.applyPattern(FORMAT_MPG);
                mpgNormal = normalMiles / (normalLitres / LITRES_PER_GALLON);
                sbMpgNormal.append(formatter.format(mpgNormal));
                sbMpgNormal.append(" over ");
                sbMpgNormal.append(normalMiles);
                sbMpgNormal.append(" miles");
            }

            cell.setText(sbMpgNormal);
            cell.setPadding(5, 5, 5, 5);
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* total cost */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_total_cost));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            StringBuilder sbTotalCost = new StringBuilder();
            formatter.applyPattern(FORMAT_CURRENCY);
            sbTotalCost.append(getString(R.string.currency_symbol));
            sbTotalCost.append(formatter.format(totalCost / 100));
            cell.setText(sbTotalCost);
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* daily cost */
            row = new TableRow(this);
            cell = new TextView(this); 
            cell.setText(getString(R.string.summary_daily_cost));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);
            
            cell = new TextView(this); 
            // daysInCover is 0 when all fill-ups fall on one day or there are none.
            if (daysInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
            {
                StringBuilder sbDailyCost = new StringBuilder();
                formatter.applyPattern(FORMAT_CURRENCY);
                sbDailyCost.append(getString(R.string.currency_symbol));
                // Example: validCost 11,600 pence over 70 days is about 165.7 pence a day, shown
                // as 1.66.
                sbDailyCost.append(formatter.format((validCost / daysInCover) / 100));
                cell.setText(sbDailyCost);
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* weekly cost */
            row = new TableRow(this);
            cell = new TextView(this); 
            cell.setText(getString(R.string.summary_weekly_cost));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);
            
            cell = new TextView(this); 
            if (daysInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
            {
                StringBuilder sbWeeklyCost = new StringBuilder();
                formatter.applyPattern(FORMAT_CURRENCY);
                sbWeeklyCost.append(getString(R.string.currency_symbol));
                // Same cost over 10 weeks: 1,160 pence a week, shown as 11.60.
                sbWeeklyCost.append(formatter.format((validCost / weeksInCover) / 100));
                cell.setText(sbWeeklyCost);
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);
            
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* monthly cost */
            row = new TableRow(this);
            cell = new TextView(this); 
            cell.setText(getString(R.string.summary_monthly_cost));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);
            
            cell = new TextView(this); 
            if (daysInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
            {
                StringBuilder sbMonthlyCost = new StringBuilder();
                formatter.applyPattern(FORMAT_CURRENCY);
                sbMonthlyCost.append(getString(R.string.currency_symbol));
                // Dividing by about 2.30 months gives about 5,040 pence, shown near 50.40.
                sbMonthlyCost.append(formatter.format((validCost / monthsInCover) / 100));
                cell.setText(sbMonthlyCost);
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);
            
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* annual cost */
            row = new TableRow(this);
            cell = new TextView(this); 
            cell.setText(getString(R.string.summary_annual_cost));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);
            
            cell = new TextView(this); 
            if (daysInCover == 0.0f)
                cell.setText(getString(R.string.no_data));
            else
            {
                StringBuilder sbAnnualCost = new StringBuilder();
                formatter.applyPattern(FORMAT_CURRENCY);
                sbAnnualCost.append(getString(R.string.currency_symbol));
                // Dividing by about 0.192 years scales the same cost to a yearly figure of about
                // 604.86.
                sbAnnualCost.append(formatter.format((validCost / yearsInCover) / 100));
                cell.setText(sbAnnualCost);
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);
            
            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* cost per mile */
            row = new TableRow(this);
            cell = new TextView(this);
            cell.setText(getString(R.string.summary_cost_per_mile));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);

            cell = new TextView(this);
            cell.setText("");
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataHeaderFg));
            row.addView(cell);
            row.setBackgroundResource(R.drawable.background_headingrow);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* overall */
            row = new TableRow(this);

            cell = new TextView(this);
            cell.setText(getString(R.string.summary_cost_per_mile_overall));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            /* only remove last cost if there is data */
            float adjTotalCost = totalCost - lastCost;
            // The last fill-up's fuel has not yet been driven, so its cost comes out before
            // dividing by totalMiles: 12,000 pence with a last fill of 5,800 leaves 6,200 over 400
            // miles, shown to three decimals as 0.155; with one row the difference is 0 and "no
            // data" shows.
            if (adjTotalCost <= 0.0f)
                cell.setText(getString(R.string.no_data));
            else
            {
                StringBuilder sbMilage = new StringBuilder();
                formatter.applyPattern(FORMAT_CURRENCY_3);
                sbMilage.append(getString(R.string.currency_symbol));
                sbMilage.append(formatter.format((adjTotalCost / 100) / totalMiles));
                cell.setText(sbMilage);
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* premium */
            row = new TableRow(this);

            cell = new TextView(this);
            cell.setText(getString(R.string.summary_cost_per_mile_premium));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            if (!mfUnlocked)
            {
                cell.setText(getString(R.string.upgrade_to_enable_this));
                cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            }
            else
            {
                /* only remove last cost if there is data */
                float adjPremiumCost = premiumCost - lastPremiumCost;
                // Takes out the latest premium fill-up's cost, matching the premium miles credited
                // through the previous-row rule.
                if (adjPremiumCost <= 0.0f)
                    cell.setText(getString(R.string.no_data));
                else
                {
                    StringBuilder sbMilage = new StringBuilder();
                    formatter.applyPattern(FORMAT_CURRENCY_3);
                    sbMilage.append(getString(R.string.currency_symbol));
                    sbMilage.append(formatter.format((adjPremiumCost / 100) / premiumMiles));
                    cell.setText(sbMilage);
                }
            }
            cell.setPadding(5, 5, 5, 5);
            // Set after either branch, so it replaces the highlight colour chosen for the locked
            // case.
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* normal */
            row = new TableRow(this);

            cell = new TextView(this);
            cell.setText(getString(R.string.summary_cost_per_mile_normal));
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            cell.setBackgroundResource(R.drawable.background_datarow);
            row.addView(cell);

            cell = new TextView(this);
            if (!mfUnlocked)
            {
                cell.setText(getString(R.string.upgrade_to_enable_this));
                cell.setTextColor(res.getColor(R.color.dataLinesFgHighlight));
            }
            else
            {
                /* only remove last cost if there is data */
                float normalCostAdj = normalCost - lastNormalCost;
                if (normalCostAdj <= 0.0f)
                    cell.setText(getString(R.string.no_data));
                else
                {
                    StringBuilder sbMilage = new StringBuilder();
                    formatter.applyPattern(FORMAT_CURRENCY_3);
                    sbMilage.append(getString(R.string.currency_symbol));
                    sbMilage.append(formatter.format((normalCostAdj / 100) / normalMiles));
                    cell.setText(sbMilage);
                }
            }
            cell.setPadding(5, 5, 5, 5);
            cell.setTextColor(res.getColor(R.color.dataLinesFg));
            row.addView(cell);

            summaryTableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            /* charts */
            if (chartItems.size() < 2)
            {
                // Fewer than two items cannot make a line, so the message takes the place of all
                // three charts.
                findViewById(R.id.txt_charts_not_enough_data).setVisibility(View.VISIBLE);
                findViewById(R.id.charts).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.txt_charts_not_enough_data).setVisibility(View.GONE);
                findViewById(R.id.charts).setVisibility(View.VISIBLE);

                TextView txtChartsVehicleName = findViewById(R.id.txt_charts_title);
                txtChartsVehicleName.setText(vehicleName);

                // Premium points are only plotted when unlocked; each chart method may still hide
                // its own view.
                drawPriceOverTimeChart(chartItems, mfUnlocked);
                drawMpgOverTimeChart(chartItems);
                drawMileageOverTimeChart(chartItems);
            }
        }
        catch( Exception e )
        {
            handleError(e);
        }
        finally
        {
            db.close();
        }
    }
    //endregion

    //region drawPriceOverTimeChart
    private void drawPriceOverTimeChart(ArrayList<ChartItem> chartItems, boolean premiumEnabled)
    {
        // Plots price per litre over date: a red line for normal fuel and, when unlocked with at
        // least two premium points, a green line for premium. When locked, premium items are left
        // out of both lines and of the ranges.
        ArrayList<Point> seriesPoints = new ArrayList<>();
        ArrayList<Point> seriesPointsPremium = new ArrayList<>();

        long seriesDateMin = 0;
        long seriesDateMax = 0;
        float seriesPriceMin = 0.0f;
        float seriesPriceMax = 0.0f;

        /* loop once through data to add series points and find max and min values */
        for (ChartItem ci : chartItems)
        {
            // Skips an item only when it is premium and premium is not enabled.
            if (!(premiumEnabled == false && ci.PremiumFuel == true))
            {
                if (ci.PremiumFuel)
                    seriesPointsPremium.add(new Point(ci.Date, ci.Cost));
                else
                    seriesPoints.add(new Point(ci.Date, ci.Cost));

                // Zero acts as "not yet set" for the minimum trackers, so the first kept item
                // seeds them; a price of exactly 0 would reseed the minimum.
                seriesDateMin = seriesDateMin == 0.0f ? ci.Date : Math.min(seriesDateMin, ci.Date);
                seriesDateMax = Math.max(seriesDateMax, ci.Date);
                seriesPriceMin = seriesPriceMin == 0.0f ? ci.Cost : Math.min(seriesPriceMin, ci.Cost);
                seriesPriceMax = Math.max(seriesPriceMax, ci.Cost);
            }
        }

        /* get ref to view. if not enough data for chart, hide and exit */
        GraphView graphView1PriceOverTime = findViewById(R.id.graph_view_fuel_price_over_time);

        // Hides when every kept item has the same date, including the locked case where every item
        // is premium and nothing is kept.
        if (seriesDateMin == seriesDateMax || chartItems.size() <= 1)
        {
            graphView1PriceOverTime.setVisibility(View.GONE);
            return;
        }

        float dateRangeForGraph = seriesDateMax - seriesDateMin;
        float priceRangeForGraph = seriesPriceMax - seriesPriceMin;

        /* create lists for chart labels for y axis */
        ArrayList<Double> yTicks = new ArrayList<Double>(10);
        // Ten ticks from one tenth above the minimum up to the maximum, cut to whole numbers:
        // minimum 130 and maximum 150 give 132, 134 and so on up to 150.
        for (int ix = 1; ix<=10; ix++)
            yTicks.add((double)(int)(seriesPriceMin + (priceRangeForGraph / 10) * ix));

        /* create lists for chart labels for x axis */
        SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_DATE_FOR_SCREEN);
        ArrayList<Label> xlabels_1 = new ArrayList<Label>(6);
        for (int ix = 0; ix<=5; ix++)
        {
            // Six labels from the first date to the last in fifths; the float date is formatted as
            // milliseconds, and float rounding at these values is about two minutes, which the day
            // pattern does not show.
            float lblDate = seriesDateMin + (dateRangeForGraph / 5) * ix;
            xlabels_1.add(new Label(lblDate, sdf1.format(lblDate)));
        }

        /* draw chart */
        graphView1PriceOverTime.setVisibility(View.VISIBLE);

        // World bounds leave 15% of the date range left of the first point for y labels, 10% to
        // the right and 10% of the price range above and below; the axes cross at the lowest date
        // and price.
        Graph.Builder graphBuilder = new Graph.Builder()
                .setWorldCoordinates(
                        seriesDateMin - ((dateRangeForGraph * CHARTS_AXIS_SPACE_LEFT_PC) / 100), /* minX */
                        seriesDateMax + dateRangeForGraph * 0.1, /* maxX */
                        seriesPriceMin - priceRangeForGraph * 0.1, /* minY */
                        seriesPriceMax + priceRangeForGraph * 0.1
                )
                .setAxes(seriesDateMin, seriesPriceMin)
                .setYTicks(yTicks)
                .setXLabels(xlabels_1)
                .setAxesColor(Color.BLACK)
                .addLineGraph(seriesPoints, Color.RED);

        /* add premium line if >= 2 points */
        if (seriesPointsPremium.size() >= 2)
            graphBuilder.addLineGraph(seriesPointsPremium, Color.GREEN);

        // The normal line is always added, even when every kept point was premium and it is empty.
        graphView1PriceOverTime.setGraph(graphBuilder.build());
    }
    //endregion

    //region drawMpgOverTimeChart
    private void drawMpgOverTimeChart(ArrayList<ChartItem> chartItems)
    {
        // Plots mpg per fill-up as a blue line, leaving out the first ChartItem, whose mpg has no
        // previous mileage behind it.
        ArrayList<Point> seriesPoints = new ArrayList<>();

        long seriesDateMin = 0;
        long seriesDateMax = 0;
        float seriesMpgMin = 0.0f;
        float seriesMpgMax = 0.0f;

        /* loop once through data to add series points and find max and min values.  skip first point as we dont know the last distance for it */
        for (int ix = 1; ix < chartItems.size(); ix++)
        {
            ChartItem ci = chartItems.get(ix);
            seriesPoints.add(new Point(ci.Date, ci.Mpg));

            seriesDateMin = seriesDateMin == 0.0f ? ci.Date : Math.min(seriesDateMin, ci.Date);
            seriesDateMax = Math.max(seriesDateMax, ci.Date);
            seriesMpgMin = seriesMpgMin == 0.0f ? ci.Mpg : Math.min(seriesMpgMin, ci.Mpg);
            seriesMpgMax = Math.max(seriesMpgMax, ci.Mpg);
        }

        /* get ref to view. if not enough data for chart, hide and exit */
        GraphView graphView2MpgOverTime = findViewById(R.id.graph_view_mpg_over_time);

        // With exactly two items only one point remains, so the earliest and latest dates match
        // and the chart hides.
        if (seriesDateMin == seriesDateMax || chartItems.size() <= 1)
        {
            graphView2MpgOverTime.setVisibility(View.GONE);
            return;
        }

        float dateRangeForGraph = seriesDateMax - seriesDateMin;
        float mpgRangeForGraph = seriesMpgMax - seriesMpgMin;

        /* draw chart */
        graphView2MpgOverTime.setVisibility(View.VISIBLE);

        /* create lists for chart labels for x axis */
        SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_DATE_FOR_SCREEN);
        ArrayList<Label> xlabels_1 = new ArrayList<Label>(6);
        for (int ixd = 0; ixd<=5; ixd++)
        {
            float lblDate = seriesDateMin + (dateRangeForGraph / 5) * ixd;
            xlabels_1.add(new Label(lblDate, sdf1.format(lblDate)));
        }

        /* create lists for chart labels for y axis */
        ArrayList<Double> yTicks = new ArrayList<Double>(11);
        // Eleven ticks from 0 to the maximum in tenths, cut to whole numbers: maximum 45 gives 0,
        // 4, 9, 13, 18, 22, 27, 31, 36, 40 and 45.
        for (int ix = 0; ix<=10; ix++)
            yTicks.add((double)(int)((seriesMpgMax / 10) * ix));

        // The x axis sits at mpg 0 and the view starts 10% of the maximum below zero, so points
        // clamped to 0 after a mileage drop stay visible.
        Graph.Builder graphBuilder = new Graph.Builder()
                .setWorldCoordinates(
                        seriesDateMin - ((dateRangeForGraph * CHARTS_AXIS_SPACE_LEFT_PC) / 100), /* minX */
                        seriesDateMax + dateRangeForGraph * 0.1, /* maxX */
                        -1 * (seriesMpgMax * 0.1), /* minY */
                        seriesMpgMax + mpgRangeForGraph * 0.1
                )
                .setAxes(seriesDateMin, 0)
                .setYTicks(yTicks)
                .setXLabels(xlabels_1)
                .setAxesColor(Color.BLACK)
                .addLineGraph(seriesPoints, Color.BLUE);

        graphView2MpgOverTime.setGraph(graphBuilder.build());
    }
    //endregion

    //region drawMileageOverTimeChart
    private void drawMileageOverTimeChart(ArrayList<ChartItem> chartItems)
    {
        // Plots odometer reading over date as a blue line using every ChartItem, the first
        // included.
        ArrayList<Point> seriesPoints = new ArrayList<>();

        long seriesDateMin = 0;
        long seriesDateMax = 0;
        float seriesMileageMin = 0.0f;
        float seriesMileageMax = 0.0f;

        /* loop once through data to add series points and find max and min values */
        for (ChartItem ci : chartItems)
        {
            seriesPoints.add(new Point(ci.Date, ci.TotalMileage));

            seriesDateMin = seriesDateMin == 0.0f ? ci.Date : Math.min(seriesDateMin, ci.Date);
            seriesDateMax = Math.max(seriesDateMax, ci.Date);
            // Zero acts as "not yet set" for the minimum, so the first item seeds it.
            seriesMileageMin = seriesMileageMin == 0.0f ? ci.TotalMileage : Math.min(seriesMileageMin, ci.TotalMileage);
            seriesMileageMax = Math.max(seriesMileageMax, ci.TotalMileage);
        }

        /* get ref to view. if not enough data for chart, hide and exit */
        GraphView graphView3MileageOverTime = findViewById(R.id.graph_view_mileage_over_time);
        // Needs two points; unlike the other two charts, items on one date do not hide it.
        if (seriesPoints.size() < 2)
        {
            graphView3MileageOverTime.setVisibility(View.GONE);
            return;
        }

        graphView3MileageOverTime.setVisibility(View.VISIBLE);

        // The bottom bound is 20% of the mileage range below the minimum and the x axis sits at
        // 10% below: 10,000 to 12,000 miles gives a bottom of 9,600 and an axis at 9,800, leaving
        // room for date labels under the line.
        float dateRangeForGraph = seriesDateMax - seriesDateMin;
        float mileageRangeForGraph = seriesMileageMax - seriesMileageMin;

        /* create lists for chart labels for x axis */
        SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_DATE_FOR_SCREEN);
        ArrayList<Label> xlabels_1 = new ArrayList<Label>(6);
        for (int ix = 0; ix<=5; ix++)
        {
            float lblDate = seriesDateMin + (dateRangeForGraph / 5) * ix;
            xlabels_1.add(new Label(lblDate, sdf1.format(lblDate)));
        }

        /* create lists for chart labels for y axis */
        ArrayList<Double> yTicks = new ArrayList<Double>(10);
        for (int ix = 1; ix<=10; ix++)
            yTicks.add((double)(int)(seriesMileageMin + (mileageRangeForGraph / 10) * ix));

        /* draw chart */
        Graph.Builder graphBuilder = new Graph.Builder()
                .setWorldCoordinates(
                        seriesDateMin - ((dateRangeForGraph * CHARTS_AXIS_SPACE_LEFT_PC) / 100), /* minX */
                        seriesDateMax + dateRangeForGraph * 0.1, /* maxX */
                        seriesMileageMin - mileageRangeForGraph * 0.2,/* minY */
                        seriesMileageMax + mileageRangeForGraph * 0.1
                )
                .setAxes(seriesDateMin, seriesMileageMin - mileageRangeForGraph * 0.1)
                .setYTicks(yTicks)
                .setXLabels(xlabels_1)
                .setAxesColor(Color.BLACK)
                .addLineGraph(seriesPoints, Color.BLUE);

        graphView3MileageOverTime.setGraph(graphBuilder.build());
    }
    //endregion

    //region onContextItemSelected
    /*
     * ============================================================================================
	 * onContextItemSelected
     * ============================================================================================
     */

    public boolean onContextItemSelected(MenuItem item) {
        // mSelectedItemId was set when the menu was built, so each action works on the
        // long-pressed row's record id.
        switch (item.getItemId()) {
        case CONTEXT_MENU_EDIT:
            contextEdit(mSelectedItemId);
            break;
        case CONTEXT_MENU_DELETE:
            contextDelete(mSelectedItemId);
            break;
        case CONTEXT_MENU_CHANGE_VEHICLE:
            contextChangeVehicle(mSelectedItemId);
            break;
        }
        // Returns true for any id, so unknown items are also treated as handled.
        return true;
    }
    //endregion

    //region contextEdit
    /*
     * ============================================================================================
	 * contextEdit
     * ============================================================================================
     */

    private void contextEdit(final int iId)
    {
        // Loads one record into the form and switches it to update mode; the next save through
        // addItem updates this id instead of inserting.
        DecimalFormat formatter = new DecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat();

        MPGDbAdapter db = new MPGDbAdapter(this);
        db.open();
        try
        {
            try
            {
                Cursor cursor = db.fetchRecord(iId);
                // A null cursor leaves the form and edit mode unchanged.
                if (cursor != null)
                {
                    /* fill text controls from recordset */

                    /* load the fields with selected data */
                    EditText txtLitres = findViewById(R.id.txtEditLitres);
                    formatter.applyPattern(FORMAT_LITRES);
                    txtLitres.setText(formatter.format(cursor.getFloat(cursor.getColumnIndex("litres"))));

                    EditText txtPpl = findViewById(R.id.txtEditPpl);
                    formatter.applyPattern(FORMAT_PPL);
                    txtPpl.setText(formatter.format(cursor.getFloat(cursor.getColumnIndex("ppl"))));

                    long dtMpgDate = cursor.getLong(cursor.getColumnIndex("mpgDate"));
                    // Year, month and day come from formatting the stored milliseconds in the
                    // default time zone, and the month is made zero-based for the picker.
                    sdf.applyPattern("yyyy");
                    mNewDateYear = Integer.parseInt(sdf.format( dtMpgDate ));
                    sdf.applyPattern("MM");
                    mNewDateMonth = Integer.parseInt(sdf.format( dtMpgDate )) - 1; /* DatePickerDialog months count from zero */
                    sdf.applyPattern("dd");
                    mNewDateDay = Integer.parseInt(sdf.format( dtMpgDate ));

                    updateDateButton();

                    EditText txtMileage = findViewById(R.id.txtEditMileage);
                    // mileage is read as float
                    txtMileage.setText(String.valueOf(cursor.getFloat(cursor.getColumnIndex("mileage"))));

                    boolean premium = cursor.getInt(cursor.getColumnIndex("premiumFuel")) == 1;
                    CheckBox chkPremium = findViewById(R.id.chkPremium);
                    chkPremium.setChecked(premium);

                    /* remember record being edited.  if this is non-zero an update is made, as opposed to an insert */
                    mEditItemId = iId;

                    /* ensure edit tab is selected */
                    getTabHost().setCurrentTabByTag(TAB_EDIT);

                    /* Change button text from "Add" to "Update" */
                    Button addButton = findViewById(R.id.btnAddUpdate);
                    addButton.setText(getString(R.string.button_update));

                    cursor.close();
                }

            } catch (Exception e) {
                handleError(e);
            }
        }
        finally
        {
            db.close();
        }
    }
    //endregion

    //region contextDelete
    /*
     * ============================================================================================
	 * contextDelete
     * ============================================================================================
     */

    private void contextDelete(final int iId)
    {
        // Asks first; only OK deletes, reloads and auto-exports, while cancel just closes the
        // prompt.
        AlertDialog alertDialog = new AlertDialog.Builder( this ).setTitle( getString(R.string.app_name) )
            .setMessage( getString(R.string.prompt_delete_record) )
            .setNegativeButton(getString(R.string.cancel), (ds, si) -> {
            })
            .setPositiveButton(getString(R.string.ok), (ds, id) -> {
                deleteRecordNow(iId);

                /* autoExport */
                autoExport();
            })
            .create();
        alertDialog.show();
    }
    //endregion

    //region contextChangeVehicle
    /*
     * ============================================================================================
	 * contextChangeVehicle
     * ============================================================================================
     */
    private void contextChangeVehicle(final int iId)
    {
        try
        {
            // Opens the vehicle list in change-vehicle mode with the record id; a RESULT_OK return
            // reloads the tabs and auto-exports through onActivityResult.
            Intent i = new Intent(this, VehicleList.class);
            i.setAction(VehicleList.ACTION_CHANGE_VEHICLE);
            i.putExtra(EXTRA_MPG_RECORD, iId);
            startActivityForResult(i, REQUEST_HAS_DATA_CHANGED);
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }
    //endregion

    //region deleteRecordNow
    /*
     * ============================================================================================
	 * deleteRecordNow
     * ============================================================================================
     */

    private void deleteRecordNow(int iId)
    {
        // Deletes and then rebuilds every tab; readData opens its own adapter while this one is
        // still open.
        MPGDbAdapter db = new MPGDbAdapter(this);
    	db.open();
        try
        {
        	try {
        		db.deleteRecord(iId);
    			readData();
        	} catch (Exception e) {
        		handleError(e);
        	}
        }
        finally
        {
        	db.close();
        }
    }
    //endregion

    //region onCreateOptionsMenu
    /*
     * ============================================================================================
	 * onCreateOptionsMenu
     * ============================================================================================
     */

    public boolean onCreateOptionsMenu(Menu menu)
    {
    	/* inflate the menu */
    	getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }
    //endregion

    //region onPrepareOptionsMenu
    /*
	 * ============================================================================================
	 * onPrepareOptionsMenu
	 * ============================================================================================
	 */

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the unlock item follows the current mfUnlocked.
        super.onPrepareOptionsMenu(menu);

        /* hide the unlock option if already unlocked */
        if (mfUnlocked)
            menu.findItem(R.id.menu_unlock).setVisible(false);

        return true;
    }
    //endregion

    /*
     * ============================================================================================
	 * onOptionsItemSelected
     * ============================================================================================
     */

    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {

    	case R.id.menu_options:
    		// Options and calculator share the data-changed request code, so either returning
    		// RESULT_OK reloads the tabs and auto-exports.
    		Intent i = new Intent(this, MpgOptionsActivityNew.class);
    		startActivityForResult(i, REQUEST_HAS_DATA_CHANGED);
    		return true;

    	case R.id.menu_unlock:
            unlockClick();    		
    		return true;

    	case R.id.menu_calculator:
    		Intent calc = new Intent(this, Calculator.class);
    		startActivityForResult(calc, REQUEST_HAS_DATA_CHANGED);
    		return true;

    	case R.id.menu_about:
    		showDialog(DIALOG_ID_ABOUT);
    		return true;

    	case R.id.menu_exit:
    		// Built fresh each time here, while the back key goes through the managed
    		// DIALOG_ID_EXIT_PROMPT.
    		Dialog dialog = getExitDialog();
    		dialog.show();
    		return true;
    	}

        return super.onOptionsItemSelected(item);
    }

    //region createAboutDialog
    /*
	 * ============================================================================================
	 * createAboutDialog
	 * ============================================================================================
	 */

    /* helper method to create the about dialog */
    private Dialog createAboutDialog() {
        // The title is app name, " v" and versionName; if the package lookup throws, the error is
        // shown and the title ends at " v".
        PackageManager manager = this.getPackageManager();
        StringBuilder versionStr = new StringBuilder();
        try {
			versionStr.append(this.getApplicationContext().getString(R.string.app_name))
            .append(" v")
            .append(manager.getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (Exception e) {
        	handleError(e);
        }
		Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.about);
        dialog.setTitle(versionStr);
        dialog.setCancelable(true);
        
        TextView txtLockedUnlocked = dialog.findViewById(R.id.txtLockedUnlocked);
        if (mfUnlocked)
            txtLockedUnlocked.setText(R.string.about_adfree);
        else
            txtLockedUnlocked.setText(R.string.about_adsupported);

        TextView tv = dialog.findViewById(R.id.txtAbout);
        // about_text takes three format arguments, app name, web address and support email, and is
        // rendered as HTML.
        tv.setText(
                Html.fromHtml(
                    getString(
                        R.string.about_text,
                        this.getApplicationContext().getString(
                        R.string.app_name), getString(R.string.web_address), getString(R.string.support_email))));

        Button okButton = dialog.findViewById(R.id.btnAboutOk);
        // Dismisses through the managed id; this dialog is only built by onCreateDialog for
        // DIALOG_ID_ABOUT, so the id matches.
        okButton.setOnClickListener(v -> dismissDialog(DIALOG_ID_ABOUT));
        
        return dialog;
    }
    //endregion

    /*
     * ============================================================================================
	 * onActivityResult
     * ============================================================================================
     */

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the data-changed request with RESULT_OK reloads and auto-exports; any other return
        // leaves the screen as it is.
        if (requestCode == REQUEST_HAS_DATA_CHANGED && resultCode == RESULT_OK)
        {
            readData();

            /* autoExport */
            autoExport();
        }
    }

    //region getExitDialog
    /*
     * ============================================================================================
	 * getExitDialog
     * ============================================================================================
     */

    private Dialog getExitDialog()
    {
    	// OK ends the activity through exitProgram; cancel has no listener and only closes the
    	// prompt.
    	AlertDialog alertDialog = new AlertDialog.Builder( this ).setTitle( getString(R.string.app_name) )
				.setMessage( getString(R.string.prompt_exit_program) )
				.setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), (dlg, id) -> {
					/* User clicked OK so do some stuff */
					exitProgram();
				})
				.create();
    	
    	return alertDialog;
    }
    //endregion
    
    //region onKeyDown
    /*
     * ============================================================================================
	 * onKeyDown
     * ============================================================================================
     */

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back is consumed to show the exit prompt instead of leaving directly; other keys keep
    	// their default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		showDialog(DIALOG_ID_EXIT_PROMPT);
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    //endregion
    
    //region exitProgram
    /*
     * ============================================================================================
	 * exitProgram
     * ============================================================================================
     */

    private void exitProgram() {
    	// Only finishes this activity.
    	finish();
    }

    //endregion
    
    //region validateAdd
    /*
     * ============================================================================================
	 * validateAdd
     * ============================================================================================
     */

    private boolean validateAdd() {

    	try
        {
        	// Checks litres, price and mileage in that order; only the first empty field is
        	// reported and focused. Content is not checked as a number, so bad input fails later
        	// in addItem's parsing.
        	String errMessage = "";

            /* If there are no values chosen, show error */
            if (((EditText) findViewById(R.id.txtEditLitres)).getText().toString().length() == 0)
            {
                errMessage = getString(R.string.error_litres);
                findViewById(R.id.txtEditLitres).requestFocus();
            }

            else if (((EditText) findViewById(R.id.txtEditPpl)).getText().toString().length() == 0)
            {
                errMessage = getString(R.string.error_ppl);
                findViewById(R.id.txtEditPpl).requestFocus();
            }

            /* If there are no values chosen, show error */
            else if (((EditText) findViewById(R.id.txtEditMileage)).getText().toString().length() == 0)
            {
                errMessage = getString(R.string.error_mileage);
                findViewById(R.id.txtEditMileage).requestFocus();
            }

            /* if there was an error, show it */
            if (!( errMessage.equals("") ))
            {
                // false stops the add button handler before addItem and autoExport.
                showMessage(errMessage);
                return (false);
            }

        }
        catch (Exception e)
        {
            handleError(e);
            return (false);
        }

        /* If we get this far we are ok to add it to the database */
        return (true);
    }
    //endregion
    
    //region showMessage
    /*
     * ============================================================================================
	 * showMessage
     * ============================================================================================
     */

    private void showMessage(String mesage)
    {
        AlertDialog alertDialog = new AlertDialog.Builder( this )
            .setTitle( getString(R.string.app_name) )
            .setMessage( mesage )
            .setCancelable(true)
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton(getString(R.string.ok), null)
            .create();
        alertDialog.show();
    }
    //endregion
    
    //region addItem
    /*
     * ============================================================================================
	 * addItem
     * ============================================================================================
     */

    private void addItem() 
    {
        MPGDbAdapter db = new MPGDbAdapter(this);
    	db.open();
        try
        {
	    	// Parse errors raise here and reach handleError in the catch below, with nothing
	    	// saved.
	    	float litres = Float.parseFloat(((EditText) findViewById(R.id.txtEditLitres)).getText().toString());
	    	float ppl = Float.parseFloat(((EditText) findViewById(R.id.txtEditPpl)).getText().toString());

	    	// The date string is built without padding, such as "5/3/" plus the year;
	    	// SimpleDateFormat parsing accepts single digits against dd and MM, giving midnight in
	    	// the default time zone.
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");	
	    	String dateInString = mNewDateDay + "/" + (mNewDateMonth + 1) + "/" + mNewDateYear;
	    	long lngDate = 0L;
	    	try {
				Date inputDate = sdf.parse(dateInString);
				lngDate = inputDate.getTime();
			} catch (ParseException e) {
				// On a parse failure only the stack trace is printed and the date stays 0.
				e.printStackTrace();
			}

            CheckBox chkPremium = findViewById(R.id.chkPremium);
            boolean premiumFuel = chkPremium.isChecked();

        	// A price below 5 counts as pounds: entering 1.45 stores 145.0 pence, while 145 stays
        	// as it is.
        	float fPpl = ppl;

            /* a price below 5 is taken as pounds rather than pence */
            if (fPpl < 5.0f)
                fPpl *= 100;

            // Mileage is stored as a float; contextEdit shows it back as a decimal.
            float fMileage = Float.parseFloat(((EditText) findViewById(R.id.txtEditMileage)).getText().toString());

	    	String infoMessage;

            // Non-zero means the form was filled by contextEdit, so the record keeps its id.
            if (mEditItemId != 0)
            {
		    	db.updateRecord(mEditItemId, litres, fPpl, lngDate, fMileage, premiumFuel);
		    	infoMessage = getString(R.string.message_record_updated);
            }
            else
            {
	    	// A new record goes to the current vehicle, the same one readData shows.
	    	db.addMpgRecord(litres, fPpl, lngDate, fMileage, db.getCurrentVehicleId(), premiumFuel);
		    	infoMessage = getString(R.string.message_record_added);
            }
    	
	    	// Rebuilds first so the table reflects the save, then clearItem returns the form to
	    	// add mode so a second tap inserts a new record.
	    	readData();
	    	
	    	clearItem();
	    	showMessage(infoMessage);

        }
        catch (Exception e)
        {
            handleError(e);
        }
        finally
        {
        	db.close();
        }
    }
    //endregion

    //region handleError
	/*
	 * ============================================================================================
	 * handleError
	 * ============================================================================================
	 */
   private void handleError(Exception e)
   {
	   // Shows the exception's toString in an OK-only dialog; the caller carries on once this
	   // returns.
	   AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
	        .setMessage(e.toString())
	        .setPositiveButton(getString(R.string.ok), null).create();

	   alertDialog.show();
   }
   //endregion

    //region hideSpam
    private void hideSpam()
    {
        // Hides the panel for this run only; the hide button and the version check in onCreate
        // manage the stored flag.
        RelativeLayout layoutSpam = findViewById(R.id.layoutSpam);
        layoutSpam.setVisibility(View.GONE);
    }
    //endregion

    //region unlockClick
    private void unlockClick()
    {
        // Opens the unlocker's store page, limited to the platform store app; if nothing resolves
        // the intent, a short toast appears instead.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=uk.co.zentano.mpgcalcunlocker"));
        marketIntent.setPackage("com.android.vending");

        if (marketIntent.resolveActivity(getPackageManager()) != null)
            startActivity(marketIntent);
        else
            Toast.makeText(MPGCalc.this, "Cannot launch market link", Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region gotPermissionExportNow
    private void gotPermissionExportNow()
    {
        // Any export exception is swallowed, so the toast shows the default failure text; on
        // success it shows the file name that exportDataNow returned.
        DataImportExport die = new DataImportExport(this);
        String exportMessage = "Failed to export data";
        try
        {
            String filename = die.exportDataNow();
            exportMessage = getString(R.string.data_exported_to) + " " + filename;
        }
        catch (Exception e)
        {

        }

        Toast.makeText(getApplicationContext(), exportMessage, Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region onRequestPermissionsResult
    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the export request code is handled; a grant runs the export that autoExport had to
        // defer.
        if (requestCode == REQUEST_EXPORT_PERMISSION)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission is granted
                gotPermissionExportNow();
            }
            else
            {
                // permission denied
                Toast.makeText(this, R.string.write_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //endregion

    //region autoExport
    private void autoExport()
    {
        // Reads the auto-export switch from the default shared preferences, not the
        // activity-private store used for the about and spam flags. Off means nothing happens.
        // With write permission already granted the export runs at once; otherwise it either
        // reports an earlier denial without asking again, or requests it and continues in
        // onRequestPermissionsResult.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (!prefs.getBoolean(this.getString(R.string.setting_auto_export), false ))
            return;

        /* get write permission */
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            /* Permission is granted */
            gotPermissionExportNow();
        }
        else
        {
            // As on the options screen: a rationale to show means the user denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
            {
                /* report that permission was denied before */
                Toast.makeText(this, R.string.permissions_previously_denied, Toast.LENGTH_LONG).show();
            }
            else
            {
                /* if we go via the requestPermissions route, we should get a callback to onRequestPermissionsResult */
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXPORT_PERMISSION);
            }
        }
    }
    //endregion
}
