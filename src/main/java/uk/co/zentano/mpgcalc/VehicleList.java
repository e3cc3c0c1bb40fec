/*
 * Shows a fixed list of MAX_VEHICLES vehicle slots, with names and entry counts taken from the
 * database, and acts on the slot the user taps. In ACTION_CHANGE_VEHICLE mode a tap moves one MPG
 * record to that vehicle; otherwise it makes that vehicle current. Either way the activity then
 * finishes with RESULT_OK. A long press opens VehicleEdit for the slot, and the list reloads when
 * that edit returns RESULT_OK. Throughout, a list position and a vehicle id are the same number.
 */
package uk.co.zentano.mpgcalc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class VehicleList extends Activity {

    static final String TAG = "VehicleList";

    /**
     * This is the number of slots always shown. Database rows whose vehicleId is this value or
     * above are skipped.
     */
    static final int MAX_VEHICLES = 10;
    static final String EXTRA_SELECTED_VEHICLE = "selectedVehicle";
    static final String ACTION_CHANGE_VEHICLE = "changeVehicle";

    /**
     * This request code marks the VehicleEdit launch so onActivityResult can recognise its reply.
     */
    static final int REQUEST_HAS_DATA_CHANGED = 99;

    /**
     * The flag is true only in change-vehicle mode, where m_iMpgRecord holds the record to
     * reassign (0 if the extra is missing).
     */
    boolean m_fUpdateRecordVehicle;
    int m_iMpgRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        m_fUpdateRecordVehicle = false;

        // The action is checked for null first, because a launching intent may carry no action.
        if(getIntent().getAction() != null && getIntent().getAction().equals(ACTION_CHANGE_VEHICLE))
        {
            m_fUpdateRecordVehicle = true;
            m_iMpgRecord = getIntent().getIntExtra(MPGCalc.EXTRA_MPG_RECORD, 0);
        }

        setContentView(R.layout.vehicle_list);
        loadData();
    }

    private Vehicle[] getVehicles() {
        Log.d(TAG, "getVehicles");
        // Every slot starts with a default name and a zero count, so ids with no database row
        // still appear in the list.
        Vehicle[] vehicles = new Vehicle[MAX_VEHICLES];
        for(int vehicleIndex = 0; vehicleIndex < MAX_VEHICLES; vehicleIndex++)
        {
            vehicles[vehicleIndex] = new Vehicle(MPGCalc.getDefaultVehicleName(vehicleIndex), 0);
        }

        MPGDbAdapter db = new MPGDbAdapter(this);
        db.open();

        try {
            Cursor vehicleCursor = db.fetchAllVehicleRecords();
            startManagingCursor(vehicleCursor);

            try {
                vehicleCursor.moveToFirst();
                while(!vehicleCursor.isAfterLast())
                {
                    int vehicleId = vehicleCursor.getInt(vehicleCursor.getColumnIndex("vehicleId"));
                    if(vehicleId < MAX_VEHICLES) {
                        String vehicleName = vehicles[vehicleId].vehicleName();

                        // A null or zero-length stored name keeps the slot's default name.
                        if (!vehicleCursor.isNull(vehicleCursor.getColumnIndex("vehicleName"))) {
                            vehicleName = vehicleCursor.getString(vehicleCursor.getColumnIndex("vehicleName"));
                            if (vehicleName.length() <= 0)
                                vehicleName = vehicles[vehicleId].vehicleName();
                        }

                        int recordCount = 0;
                        // A null record count stays 0.
                        if (!vehicleCursor.isNull(vehicleCursor.getColumnIndex("recordCount")))
                            recordCount = vehicleCursor.getInt(vehicleCursor.getColumnIndex("recordCount"));

                        vehicles[vehicleId].setData(vehicleName, recordCount);
                    }

                    vehicleCursor.moveToNext();
                }
            } finally {
                // Management stops before close, so the activity does not later act on a cursor
                // that is already closed.
                stopManagingCursor(vehicleCursor);
                vehicleCursor.close();
            }
        } finally {
            db.close();
        }

        return vehicles;
    }

    private void loadData() {
        Log.d(TAG, "loadData");
        Vehicle[] vehicles = getVehicles();

        // The array index equals the vehicleId, so row 3 shows vehicle 3.
        ArrayAdapter values = new ArrayAdapter<Vehicle>(this, android.R.layout.simple_list_item_1, vehicles);
        final ListView listView = findViewById(R.id.vehicleListView);
        listView.setAdapter(values);

        // Returning true consumes the long press, so the item click listener does not also fire.
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            Log.d(TAG, "onItemLongClick");
            Intent intent = new Intent(getApplicationContext(), VehicleEdit.class);
            intent.putExtra(EXTRA_SELECTED_VEHICLE, position);

            startActivityForResult(intent, REQUEST_HAS_DATA_CHANGED);
            return true;
        });

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Log.d(TAG, "onItemClick");
            MPGDbAdapter db = new MPGDbAdapter(getApplicationContext());
            db.open();

            try {
                db.setVehicleName(position, db.getVehicleName(position));

                // The branch follows the mode set in onCreate: reassign the record, or switch the
                // current vehicle.
                if (m_fUpdateRecordVehicle)
                    db.changeMpgVehicle(m_iMpgRecord, position);
                else
                    db.setCurrentVehicle(position);

            } finally {
                db.close();
            }

            // The result is set before finish so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads only after a saved edit. A cancelled edit leaves it unchanged.
        if (requestCode == REQUEST_HAS_DATA_CHANGED)
            if (resultCode == RESULT_OK)
            {
                loadData();
            }

    }
}
