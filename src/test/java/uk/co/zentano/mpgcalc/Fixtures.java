/*
 * Base class for the Robolectric tests. start builds each activity through its full create, start
 * and resume setup and keeps its controller; after each test every kept controller is paused,
 * stopped and destroyed, so no activity outlives its test. The static helpers store records
 * through a short-lived MPGDbAdapter, run pending main-looper work, and read the latest alert
 * dialog and table cells.
 */
package uk.co.zentano.mpgcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What the tests share: activities started as the app starts them and closed after each test,
 * fill-ups stored as the app stores them, dialogs and table cells.
 */
abstract class Fixtures {

    /**
     * Controllers started in the current test, in start order; JUnit makes a new test instance for
     * each test, so the list starts empty each time.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** MPGCalc from the launcher intent, as Android starts the app. */
    MPGCalc startMain() {
        return start(MPGCalc.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("uk.co.zentano.mpgcalc", MPGCalc.class.getName()));
    }

    /** Local midnight of the day, as addItem stores dates; month counts from 1. */
    static long day(int year, int month, int dayOfMonth) {
        // getInstance is filled from the current time; clear zeroes every field, so the result has
        // no leftover hours or milliseconds, and Calendar months start at 0, hence month - 1.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth);
        return c.getTimeInMillis();
    }

    static void addRecord(float litres, float ppl, long date, float mileage, int vehicle, boolean premium) {
        // A new adapter, opened and closed around the one insert, so the record is stored before
        // any activity reads the database.
        MPGDbAdapter db = new MPGDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.addMpgRecord(litres, ppl, date, mileage, vehicle, premium);
        db.close();
    }

    static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks, such as dialogs,
        // happens before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    static void clickOk(AlertDialog dialog) {
        // idle afterwards lets the button's handling run before the caller looks at the result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String cell(TableLayout table, int row, int column) {
        // row and column are child indexes; the casts fail if the row is not a TableRow of
        // TextViews.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
