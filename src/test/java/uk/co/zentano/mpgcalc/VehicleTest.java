/*
 * Tests the vehicle list and the rename screen it opens. setUp stores one record for vehicle 0 and
 * two for vehicle 2, blanks vehicle 2's name, and then starts VehicleList directly with an empty
 * intent. A tap makes a vehicle current and closes the list. A long press starts VehicleEdit for
 * result, and the test hands that outcome back to the list itself.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/** Jobs 23 and 24: the vehicle list, and renaming a vehicle from it. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest extends Fixtures {

    private VehicleList list;
    private ListView listView;

    @Before
    public void setUp() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        addRecord(40f, 140f, day(2024, 1, 2), 10400f, 2, false);
        addRecord(40f, 140f, day(2024, 1, 3), 10800f, 2, false);
        // as a tap in the list leaves it: a vehicle row with a blank name
        MPGDbAdapter db = new MPGDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.setVehicleName(2, "");
        db.close();
        list = start(VehicleList.class, new Intent());
        listView = list.findViewById(R.id.vehicleListView);
    }

    /**
     * Reads the row's label through the adapter item's toString.
     */
    private String row(int position) {
        return listView.getAdapter().getItem(position).toString();
    }

    private int currentVehicle() {
        MPGDbAdapter db = new MPGDbAdapter(list);
        db.open();
        int vehicle = db.getCurrentVehicleId();
        db.close();
        return vehicle;
    }

    @Test
    public void listsTenSlotsAndATapMakesThatVehicleCurrent() {
        assertEquals(VehicleList.MAX_VEHICLES, listView.getAdapter().getCount());
        // List positions equal vehicle ids. A row with no stored name is labelled by its position
        // plus one, so vehicle 2, with its blank name, reads "Vehicle 3" and counts its two
        // records.
        assertEquals("Default Vehicle (1 entries)", row(0));
        assertEquals("Vehicle 2 (0 entries)", row(1));
        assertEquals("Vehicle 3 (2 entries)", row(2));
        assertEquals("Vehicle 10 (0 entries)", row(9));

        shadowOf(listView).performItemClick(2);
        assertEquals(2, currentVehicle());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(true, list.isFinishing());
    }

    private VehicleEdit longPress(int position) {
        // Calls the long-click listener directly with a null view and an id equal to the position.
        // The started intent must carry that position as the selected vehicle.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(position, started.intent.getIntExtra(VehicleList.EXTRA_SELECTED_VEHICLE, -1));
        return start(VehicleEdit.class, started.intent);
    }

    @Test
    public void longPressRenamesAndTheListReloads() {
        VehicleEdit edit = longPress(0);
        EditText name = edit.findViewById(R.id.txtVehicleName);
        assertEquals("Default Vehicle", name.getText().toString());
        name.setText("Bob's van");
        edit.findViewById(R.id.btnOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edit's result is delivered to the list by hand. listView is then looked up again
        // before the reloaded row is read.
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), Activity.RESULT_OK, null);
        listView = list.findViewById(R.id.vehicleListView);
        // The apostrophe in the new name comes back unchanged from storage.
        assertEquals("Bob's van (1 entries)", row(0));
    }

    @Test
    public void cancelLeavesTheNameAsItWas() {
        VehicleEdit edit = longPress(3);
        ((EditText) edit.findViewById(R.id.txtVehicleName)).setText("Estate");
        edit.findViewById(R.id.btnCancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Cancel stores nothing: position 3 keeps its blank name, so its row still shows the
        // generated label.
        assertEquals("Vehicle 4 (0 entries)", row(3));
        MPGDbAdapter db = new MPGDbAdapter(list);
        db.open();
        assertEquals("", db.getVehicleName(3));
        db.close();
    }
}
