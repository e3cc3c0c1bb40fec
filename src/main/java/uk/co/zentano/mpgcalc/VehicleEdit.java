/*
 * Lets the user rename one vehicle. It reads the vehicle id from the launching intent and shows
 * that vehicle's current name, selected so typing replaces it. OK writes the edited name through
 * MPGDbAdapter and returns RESULT_OK. Cancel returns RESULT_CANCELED and writes nothing. Each
 * database use opens its own adapter and closes it in a finally block.
 */
package uk.co.zentano.mpgcalc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class VehicleEdit extends Activity {
    Button btnOk;
    Button btnCancel;
    EditText txtVehicleName;

    private int mVehicleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_edit);

        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);
        txtVehicleName = findViewById(R.id.txtVehicleName);
        txtVehicleName.setSelected(true);

        // The id defaults to 0 when the extra is absent. VehicleList passes the tapped list
        // position here.
        mVehicleId = getIntent().getIntExtra(VehicleList.EXTRA_SELECTED_VEHICLE, 0);
        loadVehicle();
        // This runs after loadVehicle, so the loaded name is what gets selected.
        txtVehicleName.selectAll();

        btnOk.setOnClickListener(v -> {
            MPGDbAdapter db = new MPGDbAdapter(getApplicationContext());
            db.open();
            try {
                db.setVehicleName(mVehicleId, txtVehicleName.getText().toString());
            } finally {
                db.close();
            }

            setResult(Activity.RESULT_OK);
            finish();
        });

        btnCancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private void loadVehicle() {
        MPGDbAdapter db = new MPGDbAdapter(getApplicationContext());
        db.open();

        try {
            txtVehicleName.setText(db.getVehicleName(mVehicleId));
        } finally {
            db.close();
        }
    }
}
