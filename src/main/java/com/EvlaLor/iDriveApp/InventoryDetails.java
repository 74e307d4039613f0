/*
 * Shows one inventory vehicle, read from the local InventoryVehicleSearchResults table by the
 * "InventoryRecordId" long in the launching intent's extras. onCreate fills the detail text views,
 * splits the vehicle's comma-separated image URLs into thumbnail and large-image lists, and wires
 * the action buttons. The thumbnail adapter and the thumbnail click listener both read the shared
 * URL lists, largeImageView and options. The call button goes through
 * InventoryDetailsPermissionsDispatcher, which runs callDealer only once CALL_PHONE is held.
 * callDealer reads ConnectionManager.tempDealerInfo, and the task started at the end of onCreate
 * calls ConnectionManager.fetchTempDealerInfo for the vehicle's store.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Helpers.HorizontalListView;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class InventoryDetails extends HomeRootActivity {

    /**
     * Stays null when the extras are missing or the lookup throws; the detail fields and most
     * button handlers check for null before using it.
     */
    public InventoryVehicleSearchResults vehicle;
    /**
     * Entries whose URL ends in ".thumb"; created only when vehicle is non-null, so the adapter
     * treats a null list as empty.
     */
    public List<String> listThumbnailUrls;
    /**
     * Every other URL from the vehicle's list; the thumbnail click handler indexes it with the
     * thumbnail position.
     */
    public List<String> listLargeUrls;
    /**
     * Kept as a field so the thumbnail click listener can swap the large image after onCreate
     * returns.
     */
    public ImageView largeImageView;
    TextView salesPriceText;
    TextView internetPriceText;
    TextView msrpText;
    TextView yearText;
    TextView vehicleMakeText;
    TextView modelText;
    TextView trimText;
    TextView vinText;
    TextView stockNumberText;
    TextView preOwnedText;
    TextView mileageText;
    TextView extColorText;
    TextView intColorText;
    TextView engineText;
    TextView transmissionText;
    TextView driveTrainText;
    TextView fuelTypeText;
    TextView cityMpgText;
    TextView hwyMpgText;
    TextView bodyTypeText;
    TextView doorsText;
    TextView passengersText;
    TextView wheelbaseText;
    /**
     * Built once in onCreate and shared by the large image and every thumbnail cell.
     */
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_details);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Vehicle Details");

        // Shows the loading drawable while fetching, caches in memory and on disc, honours EXIF
        // orientation and fades each bitmap in over 100 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
        Bundle extras;

        //Try to get the selected vehicle from the passed in Extras
        try {
            // getExtras returns null when the intent carries no extras; the resulting exception is
            // caught below.
            extras = getIntent().getExtras();
            // A missing key makes getLong return 0 rather than throw.
            long Id = extras.getLong("InventoryRecordId");
            vehicle = new Select().from(InventoryVehicleSearchResults.class).where("Id = ?", Id).executeSingle();
        } catch (Exception e) {
            // Any failure leaves vehicle null, and the screen then shows only the empty layout.
            e.printStackTrace();
        }


        salesPriceText = (TextView) findViewById(R.id.salesPriceText);
        internetPriceText = (TextView) findViewById(R.id.internetPriceText);
        msrpText = (TextView) findViewById(R.id.msrpText);
        yearText = (TextView) findViewById(R.id.yearText);
        vehicleMakeText = (TextView) findViewById(R.id.makeText);
        modelText = (TextView) findViewById(R.id.modelText);
        trimText = (TextView) findViewById(R.id.trimText);
        vinText = (TextView) findViewById(R.id.vinText);
        stockNumberText = (TextView) findViewById(R.id.stockNumberText);
        preOwnedText = (TextView) findViewById(R.id.preownedText);
        mileageText = (TextView) findViewById(R.id.mileageText);
        extColorText = (TextView) findViewById(R.id.extColorText);
        intColorText = (TextView) findViewById(R.id.intColorText);
        engineText = (TextView) findViewById(R.id.engineText);
        transmissionText = (TextView) findViewById(R.id.transmissionText);
        driveTrainText = (TextView) findViewById(R.id.driveTrainText);
        fuelTypeText = (TextView) findViewById(R.id.fuelTypeText);
        cityMpgText = (TextView) findViewById(R.id.cityMPGText);
        hwyMpgText = (TextView) findViewById(R.id.highwayMPGText);
        bodyTypeText = (TextView) findViewById(R.id.bodyTypeText);
        doorsText = (TextView) findViewById(R.id.doorsText);
        passengersText = (TextView) findViewById(R.id.passengersText);
        wheelbaseText = (TextView) findViewById(R.id.wheelbaseText);

        if (vehicle != null) {
            // A null price becomes 0.0, which formatCurrency shows as "Call for Quote.", the same
            // text as a stored zero.
            salesPriceText.setText(formatCurrency(vehicle.SellingPrice == null ? 0.0 : vehicle.SellingPrice));
            internetPriceText.setText(formatCurrency(vehicle.InternetPrice == null ? 0.0 : vehicle.InternetPrice));
            msrpText.setText(formatCurrency(vehicle.MSRP == null ? 0.0 : vehicle.MSRP));
            yearText.setText(vehicle.Year == null ? "" : vehicle.Year.toString());
            vehicleMakeText.setText(vehicle.VehicleMake == null ? "" : vehicle.VehicleMake);
            modelText.setText(vehicle.VehicleModel == null ? "" : vehicle.VehicleModel);
            trimText.setText(vehicle.Trim == null ? "" : vehicle.Trim);
            vinText.setText(vehicle.VIN == null ? "" : vehicle.VIN);
            stockNumberText.setText(vehicle.Stock == null ? "" : vehicle.Stock);
            // Certified is tri-state: null shows "N/A", true "Yes", false "No".
            if (vehicle.Certified == null) {
                preOwnedText.setText("N/A");
            } else if (vehicle.Certified) {
                preOwnedText.setText("Yes");
            } else
                preOwnedText.setText("No");
            mileageText.setText(vehicle.Miles == null ? "" : vehicle.Miles.toString());
            extColorText.setText(vehicle.ExteriorColor == null ? "" : vehicle.ExteriorColor);
            intColorText.setText(vehicle.InteriorColor == null ? "" : vehicle.InteriorColor);
            engineText.setText(vehicle.EngineDescription == null ? "" : vehicle.EngineDescription);
            transmissionText.setText(vehicle.TransmissionDescription == null ? "" : vehicle.TransmissionDescription);
            driveTrainText.setText(vehicle.Drivetrain == null ? "" : vehicle.Drivetrain);
            fuelTypeText.setText(vehicle.FuelType == null ? "" : vehicle.FuelType);
            cityMpgText.setText(vehicle.CityMPG == null ? "" : vehicle.CityMPG.toString());
            hwyMpgText.setText(vehicle.HighwayMPG == null ? "" : vehicle.HighwayMPG.toString());
            bodyTypeText.setText(vehicle.BodyType == null ? "" : vehicle.BodyType);
            doorsText.setText(vehicle.Doors == null ? "" : vehicle.Doors.toString());
            passengersText.setText(vehicle.PassengerCapacity == null ? "" : vehicle.PassengerCapacity.toString());
            wheelbaseText.setText(vehicle.WheelbaseCode == null ? "" : vehicle.WheelbaseCode);

            // Fresh lists on each onCreate, so a recreated activity does not append to old URLs.
            listThumbnailUrls = new ArrayList<String>();
            listLargeUrls = new ArrayList<String>();

            try {
                if (vehicle.ImageUrlsList != null) {
                    // Sorted by the text after the last dot: "a/1.thumb" goes to thumbnails and
                    // "a/1.jpg" to large images. A URL with no dot gives lastIndexOf -1, so the
                    // whole URL is compared and it lands in the large list.
                    for (String url : vehicle.ImageUrlsList.split(",")) {
                        String ext = url.substring(url.lastIndexOf('.') + 1);
                        if (ext.equals("thumb")) {
                            listThumbnailUrls.add(url);
                        } else {
                            listLargeUrls.add(url);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception here stops the loop, so both lists keep only the URLs handled
                // before it.
                e.printStackTrace();
            }

            largeImageView = (ImageView) findViewById(R.id.imageView);
            // The first large URL is the initial picture; with none, the view keeps its layout
            // image.
            if (!listLargeUrls.isEmpty()) {
                ImageLoader.getInstance().displayImage(listLargeUrls.get(0), largeImageView, options);
            }

            HorizontalListView listView = (HorizontalListView) findViewById(R.id.thumbScrollerListView);
            listView.setAdapter(new InventoryThumbnailAdapter());

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The thumbnail position picks the large image, so this assumes the i-th
                    // thumbnail and the i-th large URL are the same photo and that the large list
                    // is at least as long as the thumbnail list.
                    ImageLoader.getInstance().displayImage(listLargeUrls.get(position), largeImageView, options);
                }
            });
        }

        //Assign onClick listeners to the action buttons
        Button viewDescButton = (Button) findViewById(R.id.viewDescButton);
        // The button handlers are set even when vehicle is null; those that need it do nothing
        // without it.
        viewDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehicle == null) return;
                // Only the record id is passed; the target screen gets the vehicle from this id.
                Intent viewDescIntent = new Intent(InventoryDetails.this, InventoryVehicleDescActivity.class);
                // If that activity is already in the task, the activities above it are cleared and
                // it is brought to the front.
                viewDescIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewDescIntent.putExtra("InventoryRecordId", vehicle.getId());
                startActivity(viewDescIntent);
            }
        });

        Button viewOptionsButton = (Button) findViewById(R.id.viewOptionsButton);
        viewOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehicle == null) return;
                Intent viewOptionsIntent = new Intent(InventoryDetails.this, InventoryVehicleOptionsActivity.class);
                viewOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewOptionsIntent.putExtra("InventoryRecordId", vehicle.getId());
                startActivity(viewOptionsIntent);
            }
        });

        Button calcButton = (Button) findViewById(R.id.calcLoanButton);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehicle == null) return;
                Intent calcIntent = new Intent(InventoryDetails.this, LoanCalcActivity.class);
                calcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The loan calculator gets the price itself, not the record id.
                calcIntent.putExtra("SellingPrice", vehicle.SellingPrice);
                startActivity(calcIntent);
            }
        });

        Button callButton = (Button) findViewById(R.id.callSalesButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through the dispatcher so callDealer runs only when CALL_PHONE is
                // granted, possibly after a system permission prompt.
                InventoryDetailsPermissionsDispatcher.callDealerWithPermissionCheck(InventoryDetails.this);
            }
        });

        Button quoteButton = (Button) findViewById(R.id.getQuoteButton);
        quoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehicle == null) return;
                // Built from the base context rather than the activity, unlike the other buttons'
                // intents.
                Intent i = new Intent(InventoryDetails.this.getBaseContext(), QuoteRequestActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("InventoryRecordId", vehicle.getId());
                startActivity(i);
            }
        });

        //Asynchronously load the dealer info
        loadTempDealershipAsync fetch = new loadTempDealershipAsync();
        // Started after every view and listener is set up, so the progress HUD covers a screen
        // that is already filled.
        fetch.execute();


    }

    /**
     * Zero or negative prices show "Call for Quote."; others use the default locale's currency
     * format, e.g. 23995.0 gives "$23,995.00" in a US locale. A formatting exception keeps the
     * quote text.
     */
    private String formatCurrency(double value) {
        String formattedPrice = "Call for Quote.";
        try {
            formattedPrice = (value <= 0) ? "Call for Quote." : NumberFormat.getCurrencyInstance().format(value);
        } catch (Exception e) {

        }
        return formattedPrice;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    //Adapter for the thumbnails on the inventory details page
    public class InventoryThumbnailAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        /**
         * One holder field reused across calls; getView sets it from the current cell each time.
         */
        private ViewHolder mHolder = null;

        public InventoryThumbnailAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero when the list was never created, so the horizontal list shows no cells.
            return listThumbnailUrls != null ? listThumbnailUrls.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the URL; callers that need the URL index
            // listThumbnailUrls.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when there is none to recycle; the holder rides on the
            // cell's tag so a recycled cell keeps its holder.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.thumbnail_cell, null);
                convertView.setTag(mHolder);
            } else
                mHolder = (ViewHolder) convertView.getTag();

            // The image view is looked up on every call, recycled or not, so the holder always
            // points at the cell's own view.
            mHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            // The same options as the large image, so thumbnails share its caches and fade-in.
            ImageLoader.getInstance().displayImage(listThumbnailUrls.get(position), mHolder.imageView, options);

            return convertView;
        }

        private final class ViewHolder {
            ImageView imageView;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher match its request code and call callDealer or one of the denial
        // handlers.
        InventoryDetailsPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        if (ConnectionManager.tempDealerInfo != null) {
            if (ConnectionManager.tempDealerInfo.mainPhone.length() > 0) {
                // Ask for confirmation before placing the call
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call the sales department?");
                // Not cancelable, so the user must choose Yes or No; back and outside taps do not
                // close it.
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {

                        String url = "tel:" + ConnectionManager.tempDealerInfo.mainPhone;
                        // ACTION_CALL places the call without the dialer confirming it, which is
                        // why the CALL_PHONE grant is needed first.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            // Any failure to start the call, such as no app handling the intent,
                            // only shows this toast.
                            Toast.makeText(InventoryDetails.this, "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }

                    }

                });
                // "No" only closes the dialog.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {

                    }

                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                Toast.makeText(this, getString(R.string.were_sorry_no_info_message), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.were_sorry_no_info_message), Toast.LENGTH_LONG).show();
        }
    }

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone() {
        Toast.makeText(this, R.string.permission_phone_call_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone() {
        Toast.makeText(this, R.string.permission_call_phone_never_askagain, Toast.LENGTH_SHORT).show();
    }


    // Async class to download the temporary dealer info for the vehicle's store.
    public class loadTempDealershipAsync extends AsyncTask<Void, String, Void> implements android.content.DialogInterface.OnCancelListener {

        /**
         * Shown in onPreExecute and closed in onPostExecute or, on cancel, in onCancel.
         */
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {
            //display the progress HUD on the main UI thread
            mProgressHUD = ProgressHUD.show(InventoryDetails.this, "Connecting", true, true, this);
            // This task is passed to the HUD as its cancel listener, so cancelling the HUD lands
            // in onCancel below.
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                // publishProgress hands the text to onProgressUpdate, which runs on the UI thread.
                publishProgress("Loading");

                //Make the network calls on the background thread.
                ConnectionManager.fetchTempDealerInfo(vehicle.StoreMobileInfoId);

            } catch (Exception eDownload) {
                // A failed fetch is not reported to the user beyond closing the HUD.
                mProgressHUD.dismiss();
            }
            return null;
        }

        //Allow updating the progress HUD from this thread
        protected void onProgressUpdate(String... progress) {
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        // Callback when the background work is finished.
        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after doInBackground returns, whether or not the fetch
            // succeeded.
            mProgressHUD.dismiss();
            super.onPostExecute(v);
        }

        //Callback from mProgressHUD
        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) may interrupt the background thread, and AsyncTask then skips
            // onPostExecute, so the HUD is closed here instead.
            this.cancel(true);

            mProgressHUD.dismiss();
        }

    }
}
