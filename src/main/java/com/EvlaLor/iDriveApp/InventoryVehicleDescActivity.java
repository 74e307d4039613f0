/*
 * Shows the full text description of one stored vehicle, found by the "InventoryRecordId" long
 * extra. Missing extras or a missing row end in a caught exception, and the text view keeps its
 * layout content.
 */
package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.activeandroid.query.Select;

public class InventoryVehicleDescActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_vehicle_description);
        getSupportActionBar().setTitle("Description");

        try {
            // getLong returns 0 when the key is absent, and no row has id 0, so executeSingle
            // yields null and reading Description throws into the catch.
            final long Id = getIntent().getExtras().getLong("InventoryRecordId");
            InventoryVehicleSearchResults vehicle = new Select()
                    .from(InventoryVehicleSearchResults.class)
                    .where("Id = ?", Id)
                    .executeSingle();

            TextView text = (TextView) findViewById(R.id.mainText);
            text.setText(vehicle.Description);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
