/*
 * Shows a vehicle's reward balances and oil-change club status for the VIN passed in the intent.
 * onCreate binds eight labels and, only when the intent has extras, starts fetchSmartTechData,
 * which calls ConnectionManager with the VIN on a worker thread. loadScreen fills the labels from
 * ModelManager.smartTechData alone, never from the task. It runs right after a successful fetch,
 * or after the user presses Ok on the error dialog.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;

public class SmartTechRewardsActivity extends AppCompatActivity {

    /**
     * Read by the background step; it is null when the extras lack a "vin" entry.
     */
    public String vin;

    TextView nextVehicleLabel;
    TextView nextVehicleValueLabel;
    TextView serviceLabel;
    TextView serviceValueLabel;
    TextView bodyShopLabel;
    TextView bodyShopValueLabel;
    TextView oilChangeTopLabel;
    TextView oilChangeBottomLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smarttechrewards);

        this.nextVehicleLabel = (TextView)findViewById(R.id.nextVehicleLabel);
        this.nextVehicleValueLabel = (TextView)findViewById(R.id.nextVehicleValueLabel);
        this.serviceLabel = (TextView)findViewById(R.id.serviceLabel);
        this.serviceValueLabel = (TextView)findViewById(R.id.serviceValueLabel);
        this.bodyShopLabel = (TextView)findViewById(R.id.bodyShopLabel);
        this.bodyShopValueLabel = (TextView)findViewById(R.id.bodyShopValueLabel);
        this.oilChangeTopLabel = (TextView)findViewById(R.id.oilChangeTopLabel);
        this.oilChangeBottomLabel = (TextView)findViewById(R.id.oilChangeBottomLabel);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Without extras no fetch starts, and the labels keep the texts from the layout.
            this.vin = extras.getString("vin");

            // get the contents from the internets
            fetchSmartTechData t = new fetchSmartTechData();
            t.execute();
        }
    }

    public class fetchSmartTechData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        protected void onPreExecute() {
            // Passes itself as the cancel listener, so cancelling the overlay reaches onCancel
            // below.
            mProgressHUD = ProgressHUD.show(SmartTechRewardsActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                publishProgress("Connecting");
                ConnectionManager.getSmartTechData(vin);
            }
            catch (Exception e) {
                // Any exception only sets this flag; the screen still loads after the error
                // dialog.
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            mProgressHUD.dismiss();

            if (didErrorOut) {
                // there was a problem
                AlertDialog alertDialog = new AlertDialog.Builder(SmartTechRewardsActivity.this).create();
                alertDialog.setTitle("I'm sorry!");
                alertDialog.setMessage("There was a problem getting your information.  Please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Fills the labels with whatever smartTechData holds at that
                                // moment, even though the fetch failed.
                                loadScreen();
                            }
                        }
                );
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            } else {
                loadScreen();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel pending tasks
            this.cancel(true);
            // After cancel, AsyncTask skips onPostExecute, so loadScreen does not run.
            mProgressHUD.dismiss();
        }
    }

    private void loadScreen() {
        this.nextVehicleLabel.setText(ModelManager.smartTechData.Title1);
        // "%.02f" prints two decimal places, so 12.5 becomes "12.50".
        this.nextVehicleValueLabel.setText(String.format("%.02f", ModelManager.smartTechData.Account1));
        this.serviceLabel.setText(ModelManager.smartTechData.Title2);
        this.serviceValueLabel.setText(String.format("%.02f",ModelManager.smartTechData.Account2));
        this.bodyShopLabel.setText(ModelManager.smartTechData.Title3);
        this.bodyShopValueLabel.setText(String.format("%.02f",ModelManager.smartTechData.Account3));

        // Club 1 takes priority: a non-empty start value shows its prepaid count, and club 2 is
        // checked only when club 1's start is empty.
        if (ModelManager.smartTechData.OilClub1MbrStart.length() > 0) {
            // prepaid oil changes
            this.oilChangeTopLabel.setText("Prepaid Oil Changes Left");
            this.oilChangeBottomLabel.setText(String.format("%d",ModelManager.smartTechData.OilClub1MbrCount));

        }
        else if (ModelManager.smartTechData.OilClub2MbrStart.length() > 0) {
            // got enough for a free one?
            this.oilChangeTopLabel.setText(String.format("%d Oil Changes Left to Get One Free",ModelManager.smartTechData.OilClub2MbrCount - ModelManager.smartTechData.OilClub2MbrEarned));
            // The top label already shows count minus earned, so a count of 5 with 2 earned reads
            // "3 Oil Changes Left to Get One Free".
            this.oilChangeBottomLabel.setText("");
        }
        else {
            // no oil change club membership
            this.oilChangeTopLabel.setText("No rewards available at this time.");
            this.oilChangeBottomLabel.setText("");
        }
    }
}
