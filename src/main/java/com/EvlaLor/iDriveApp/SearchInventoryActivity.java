/*
 * Builds a vehicle inventory search form. Its widgets are spinners for make, model, body type,
 * color and, for group-based connections, dealership, plus a new/used radio group and three range
 * sliders for year, mileage and price. Each listener stores its choice in a field, and the submit
 * button copies those fields into a SearchInventoryPost and runs a background search. Every
 * spinner list comes from ModelManager with a blank first entry that means any value. Picking a
 * make fetches its models in the background and then rebuilds the model spinner; picking a group
 * dealership loads it and then rebuilds the makes.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Helpers.RangeSeekBar;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.GroupDealership;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchLists;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.EvlaLor.iDriveApp.Models.SearchInventoryPost;
import com.activeandroid.query.Select;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class SearchInventoryActivity extends HomeRootActivity {

	/**
	 * Built anew on every submit click and read by submitData's background thread through
	 * ConnectionManager.searchInventory.
	 */
	public SearchInventoryPost postObject;
	
	ViewGroup yearSliderPlaceholderView;
	ViewGroup mileageSliderPlaceholderView;
	
	ViewGroup priceSliderPlaceholderView;
	RangeSeekBar<Integer> yearSlider;
	RangeSeekBar<Integer> mileageSlider;
	RangeSeekBar<Integer> priceSlider;
	
	TextView minYearText;
	TextView maxYearText;
	TextView minPriceText;
	TextView maxPriceText;
	TextView minMileageText;
	TextView maxMileageText;
	
	/**
	 * The setup methods seed these from the slider bounds, and the slider listeners update them.
	 * The submit handler unboxes them, so the sliders must be set up first, which onCreate does
	 * before any click can arrive.
	 */
	Integer maxYearValue;
	Integer minYearValue;
	Integer maxMileageValue;
	Integer minMileageValue;
	Integer minPriceValue;
	Integer maxPriceValue;
	
	/**
	 * Holds "New", "Used", or "" for no new/used filter.
	 */
	String newOrUsedChoice;
	
	Spinner dealershipsSpinner;
	
	Spinner makeSpinner;
	
	Spinner modelSpinner;
	/**
	 * Indexed by spinner position, so entry 0 is the blank any-model row and each later index
	 * matches the row shown.
	 */
	List<String> models;

	Spinner bodyTypesSpinner;
	List<String> vehicleTypes;
	
	Spinner colorsSpinner;
	List<String> colors;
	
	RadioGroup newOrUsedGroup;
	
	List<String> makes;
	List<String> dealershipsList;
	
	String selectedVehicleType;
	String selectedColor;
	String selectedMake;
	String selectedModel;
	
	/**
	 * True while the "All Dealerships" entry is chosen; both the model fetch and the search post
	 * carry it.
	 */
	Boolean useAllDealersips = false;
	
	/**
	 * Spinner position minus one, because the spinner puts "All Dealerships" ahead of the group
	 * list entries.
	 */
	Integer selectGroupIndex;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_inventory_activity);
        getSupportActionBar().setTitle("Search Inventory");
        minYearText = (TextView) findViewById(R.id.minYearText);
        maxYearText = (TextView) findViewById(R.id.maxYearText);
        minPriceText = (TextView) findViewById(R.id.minPriceText);
        maxPriceText = (TextView) findViewById(R.id.maxPriceText);
        minMileageText = (TextView) findViewById(R.id.minMileageText);
        maxMileageText = (TextView) findViewById(R.id.maxMileageText);
        newOrUsedGroup = (RadioGroup) findViewById(R.id.usedOrNewGroup);
        dealershipsSpinner = (Spinner) findViewById(R.id.dealerListSpinner);
        
        makeSpinner = (Spinner) findViewById(R.id.makeSpinner);
        modelSpinner = (Spinner) findViewById(R.id.modelSpinner);
        
        
        bodyTypesSpinner = (Spinner) findViewById(R.id.bodyTypeSpinner);
        colorsSpinner = (Spinner) findViewById(R.id.colorSpinner);
        
        yearSliderPlaceholderView = (ViewGroup) findViewById(R.id.yearSliderHolderView);
        mileageSliderPlaceholderView = (ViewGroup) findViewById(R.id.mileageSliderHolderView);
        priceSliderPlaceholderView = (ViewGroup) findViewById(R.id.priceSliderHolderView);
        // Empty until a radio button is checked, so a fresh form sends no new/used filter.
        newOrUsedChoice = "";
        newOrUsedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The choice is mapped by the checked button's position in the group, not by its
				// id. Position 1 and any other position clear the filter; for example, checking
				// the third child gives idx 2 and "Used".
				int idx = newOrUsedGroup.indexOfChild(newOrUsedGroup.findViewById(checkedId));
				switch(idx){
				case 0:
					newOrUsedChoice = "New";
					break;
				case 1:
					newOrUsedChoice = "";
					break;
				case 2:
					newOrUsedChoice = "Used";
					break;
				default:
					newOrUsedChoice = "";
					break;
				}
				
			}
		});
        Button submitbutton = (Button)findViewById(R.id.submitButton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postObject = new SearchInventoryPost();
				postObject.BodyType = selectedVehicleType;
				postObject.VehicleMake = selectedMake;
				postObject.VehicleModel = selectedModel;
				postObject.Color = selectedColor;
				postObject.MinMiles = Integer.toString(minMileageValue);
				// The comparison unboxes against the int literal. The slider's top value of 100000
				// means no upper limit, so MaxMiles is sent empty; a maximum of 60000 is sent as
				// "60000".
				if(maxMileageValue == 100000){
					postObject.MaxMiles = "";
				}else{
					postObject.MaxMiles = Integer.toString(maxMileageValue);
				}
				
				// Year has no sentinel, so both bounds are always sent, by default 1980 up to next
				// year.
				postObject.MinYear = Integer.toString(minYearValue);
				postObject.MaxYear = Integer.toString(maxYearValue);
				
				postObject.MinSellingPrice = Integer.toString(minPriceValue);
				// Same sentinel rule as mileage: a top price of 100000 sends an empty
				// MaxSellingPrice.
				if(maxPriceValue == 100000){
					postObject.MaxSellingPrice = "";
				}else{
					postObject.MaxSellingPrice = Integer.toString(maxPriceValue);
				}
				
				postObject.NewUsed = newOrUsedChoice;
				postObject.useGroup = useAllDealersips;
				
				// A fresh task is made per click because an AsyncTask instance can be executed
				// only once.
				submitData fetch = new submitData();
				fetch.execute();
			}
		});
        modelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
            	// The second model fetch can replace the adapter before this notice runs, leaving no row.
            	if (parent.getChildAt(0) != null) ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
            	// Position 0 is the blank row and means any model.
            	int index = parent.getSelectedItemPosition();
            	if(index == 0){
            		selectedModel = "";
            	}else{
            		selectedModel = models.get(index);
            	}
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        bodyTypesSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
            	((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
            	int index = parent.getSelectedItemPosition();
            	if(index == 0){
            		selectedVehicleType = "";
            	}else{
            		selectedVehicleType = vehicleTypes.get(index);
            	}
            	
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        colorsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
            	((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
            	int index = parent.getSelectedItemPosition();
            	if(index == 0){
            		selectedColor = "";
            	}else{
            		selectedColor = colors.get(index);
            	}
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        makeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
            	
            	((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
            	// Choosing the blank make clears both make and model so the search filters on
            	// neither.
            	int index = parent.getSelectedItemPosition();
            	if(index == 0){
            		selectedMake = "";
            		selectedModel = "";
            		// Choosing the blank make empties the model list, if one has loaded, and tells
            		// its adapter; selectedModel is reset here to keep a stale model out of the search.
            		if (models != null) {
            			models.clear();
            			((ArrayAdapter<?>) modelSpinner.getAdapter()).notifyDataSetChanged();
            		}
            	}else{
            		// A real make starts a background model fetch; on success loadModels swaps in
            		// a new model list and adapter.
            		selectedMake = makes.get(index);
            		fetchVehicleModels fetch = new fetchVehicleModels();
            		fetch.execute();
            	}
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // For group-based connections the dealership spinner is filled and listened to; otherwise
        // its row is collapsed.
        if(ConnectionManager.isGroupBased){
        	// set up dealerships spinner here
        	setupDealerships();
        	dealershipsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
        		@Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                	int index = parent.getSelectedItemPosition();
                	// Position 0 is "All Dealerships" and only sets the flag, with no load.
                	if(index == 0){
                		useAllDealersips = true;
                	}else{
                		useAllDealersips = false;
                		// Loads the chosen dealership in the background, which then rebuilds the
                		// makes for it.
                		selectGroupIndex = index - 1;
                		loadDealershipAsync fetch = new loadDealershipAsync();
                		fetch.execute();
                	}
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }else{
        	LinearLayout layout = (LinearLayout) findViewById(R.id.dealerListLayout);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
        	// Zeroes the height on the existing layout params during onCreate, before the first
        	// layout pass, which hides the dealership row.
        	params.height = 0;
        }
        loadBodyTypes();
        loadColors();
        // setupMakes also starts a model fetch for the default make.
        setupMakes();
        setupYearSlider();
        setupMileageSlider();
        setupPriceSlider();
        
    }
    
    /**
     * Formats with the default locale's currency format, so in a US locale 25000 gives
     * "$25,000.00". If formatting throws, it returns "$0".
     */
    private String formatCurrency(double amount){
    	String formatValue = "$0";
    	try{
    		formatValue = NumberFormat.getCurrencyInstance().format(amount);
    	}catch(Exception ex){
    		
    	}
    	return formatValue;
    }
    private void setupMakes(){
    	try{
    		List<InventoryVehicleSearchLists> makesList = ModelManager.getMakesData();
    		if(makesList != null){
    			makes = new ArrayList<String>();
    			// The blank first entry keeps list indexes aligned with spinner positions and
    			// means any make.
    			makes.add("");
    			for(InventoryVehicleSearchLists item : makesList){
    				makes.add(item.ListValue);
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	                android.R.layout.simple_list_item_1, makes);
        		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		makeSpinner.setAdapter(adapter);
        		
        		String defaultMake = ConnectionManager.defaultDealershipMake;
        		// selectedMake is set directly, so the model fetch below uses the default make
        		// even when it is not in the list. If the list holds it more than once, the last
        		// match stays selected.
        		selectedMake = defaultMake;
        		int i =0;
        		for(String make:makes){
        			if(make.equals(defaultMake)){
        				// Changing the selection can also fire the make listener, which starts its
        				// own model fetch, so two fetches may overlap.
        				makeSpinner.setSelection(i);
        			}
        			i++;
        		}
        		
        		fetchVehicleModels fetch = new fetchVehicleModels();
        		fetch.execute();
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    private void setupDealerships(){
    	try{
    		// A null group list leaves the dealership spinner with no adapter.
    		if(ConnectionManager.groupList != null){
    			dealershipsList = new ArrayList<String>();
    			dealershipsList.add("All Dealerships");
    			for(GroupDealership item : ConnectionManager.groupList){
    				dealershipsList.add(item.DealershipDefaultName);
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	                android.R.layout.simple_list_item_1, dealershipsList);
    	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	        dealershipsSpinner.setAdapter(adapter);
    	        // The +1 skips the "All Dealerships" entry, so the stored group index lines up
    	        // with its list row.
    	        dealershipsSpinner.setSelection(ConnectionManager.groupIndex+1);
    		}
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    private void setupYearSlider(){
    	DateTime dt = new DateTime();
    	Integer currentYear = dt.getYear();
    	// The range runs from 1980 to one past the current year, so next year's models can be
    	// chosen.
    	yearSlider = new RangeSeekBar<Integer>(1980, currentYear+1, this);
    	maxYearValue = currentYear+1;
    	minYearValue = 1980;
    	// Only the maximum label is set here; the minimum label keeps its layout text until the
    	// slider moves.
    	maxYearText.setText(Integer.toString(currentYear+1));
    	yearSlider.setNotifyWhileDragging(true);
    	yearSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		    @Override
		    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		            // handle changed range values
		    	minYearValue = minValue;
		    	maxYearValue = maxValue;
		    	// With notify-while-dragging on, the fields and labels follow the thumbs live, not
		    	// just on release.
		    	minYearText.setText(Integer.toString(minValue));
		    	maxYearText.setText(Integer.toString(maxValue));
		    }
    	});
    	yearSliderPlaceholderView.addView(yearSlider);
    }
    private void setupMileageSlider(){	
    	// The top of 100000 also serves as the no-limit sentinel when the form is submitted.
    	mileageSlider = new RangeSeekBar<Integer>(0, 100000, this);
    	minMileageValue = 0;
    	maxMileageValue = 100000;
    	mileageSlider.setNotifyWhileDragging(true);
    	mileageSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		    @Override
		    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		            // handle changed range values
		    	minMileageValue = minValue;
		    	maxMileageValue = maxValue;
		    	// Locale.US grouping shows 45000 as "45,000".
		    	minMileageText.setText(NumberFormat.getNumberInstance(Locale.US).format(minValue));
		    	maxMileageText.setText(NumberFormat.getNumberInstance(Locale.US).format(maxValue));
		    }
    	});
    	mileageSliderPlaceholderView.addView(mileageSlider);	
    }
    private void setupPriceSlider(){
    	// Price uses the same 0 to 100000 range, and its top is the same no-limit sentinel.
    	priceSlider = new RangeSeekBar<Integer>(0, 100000, this);
    	minPriceValue = 0;
    	maxPriceValue = 100000;
    	priceSlider.setNotifyWhileDragging(true);
    	priceSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		    @Override
		    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		            // handle changed range values
		    	
		    	minPriceValue = minValue;
		    	maxPriceValue = maxValue;
		    	minPriceText.setText(formatCurrency(minValue));
		    	maxPriceText.setText(formatCurrency(maxValue));
		    }
    	});
    	priceSliderPlaceholderView.addView(priceSlider);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_main, menu);
        return true;
    }
    
    /**
     * Reads the models cached for selectedMake after fetchVehicleModels and builds a new list and
     * adapter. Replacing the models reference keeps the model listener's indexes matched to the
     * new rows. A null result leaves the old list and adapter in place.
     */
    public void loadModels(){
    	try{
    		List<InventoryVehicleSearchLists> modelsList = ModelManager.getModelsData(selectedMake);
    		if(modelsList != null){
    			models = new ArrayList<String>();
    			models.add("");
    			for(InventoryVehicleSearchLists item : modelsList){
    				models.add(item.ListValue);
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	                android.R.layout.simple_list_item_1, models);
    	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	        modelSpinner.setAdapter(adapter);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fills the body type spinner once from ModelManager; position 0 is the blank any-type row.
     */
    public void loadBodyTypes(){
    	try{
    		List<InventoryVehicleSearchLists> bodyTypesList = ModelManager.getBodyTypesData();
    		if(bodyTypesList != null){
    			vehicleTypes = new ArrayList<String>();
    			vehicleTypes.add("");
    			for(InventoryVehicleSearchLists item : bodyTypesList){
    				vehicleTypes.add(item.ListValue);
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	                android.R.layout.simple_list_item_1, vehicleTypes);
    	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	        bodyTypesSpinner.setAdapter(adapter);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Fills the color spinner the same way, with a blank first entry.
     */
    public void loadColors(){
    	try{
    		List<InventoryVehicleSearchLists> colorsList = ModelManager.getColorsData();
    		if(colorsList != null){
    			colors = new ArrayList<String>();
    			colors.add("");
    			for(InventoryVehicleSearchLists item : colorsList){
    				colors.add(item.ListValue);
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	                android.R.layout.simple_list_item_1, colors);
    	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	        colorsSpinner.setAdapter(adapter);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Fetches models over the network off the UI thread, then calls loadModels on the UI thread.
     * Any failure shows an alert instead and leaves the model spinner unchanged.
     */
    public class fetchVehicleModels extends AsyncTask<Void, String, Void> implements
    DialogInterface.OnCancelListener{
    	ProgressHUD mProgressHUD;
    	boolean didErrorOut = false;
    	@Override
		protected void onPreExecute()
		{	
    		// The HUD is cancellable; cancelling it runs onCancel below, which cancels the task.
    		mProgressHUD = ProgressHUD.show(SearchInventoryActivity.this, "Loading Models", true, true, this);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params){
			
			try{
				publishProgress("Loading Models");
				// selectedMake and useAllDealersips are read when the background thread runs, not
				// when execute was called.
				ConnectionManager.fetchVehicleModels(selectedMake, useAllDealersips);
			}catch(Exception ex)
			{
				// The error is only flagged here and is reported in onPostExecute, which runs on
				// the UI thread where dialogs can be shown.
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
		protected void onPostExecute(Void result)
		{
			mProgressHUD.dismiss();
			super.onPostExecute(result);
			if(didErrorOut)
			{
				AlertDialog d = new AlertDialog.Builder(SearchInventoryActivity.this).create();  
				d.setTitle("Request failed!");    
				d.setMessage("There was a problem sending the request. Please try again later.");  
				d.setCancelable(false);
				d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            } });  
				d.setIcon(android.R.drawable.ic_dialog_alert);    
				d.show(); 
			}else{
				loadModels();
			}
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancelled AsyncTask skips onPostExecute, so loadModels does not run after a
			// cancel.
			this.cancel(true);
			mProgressHUD.dismiss();
		}
    	
    }
    
    /**
     * Loads the chosen group dealership, then rebuilds the makes for it. A load failure shows the
     * failure alert instead.
     */
    public class loadDealershipAsync extends AsyncTask<Void, String, Void> implements
    DialogInterface.OnCancelListener{
    	ProgressHUD mProgressHUD;
    	boolean didErrorOut = false;
    	@Override
		protected void onPreExecute()
		{	
    		mProgressHUD = ProgressHUD.show(SearchInventoryActivity.this, "Connecting", true, true, this);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params){
			
			try{
				publishProgress("Loading");
				// Uses the group index set by the dealership listener just before execute.
				ConnectionManager.loadGroupDealership(selectGroupIndex);
			}catch(Exception e){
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
		protected void onPostExecute(Void result){
			
			mProgressHUD.dismiss();
			super.onPostExecute(result);
			if(didErrorOut)
			{
				AlertDialog d = new AlertDialog.Builder(SearchInventoryActivity.this).create();
				d.setTitle("Request failed!");
				d.setMessage("There was a problem sending the request. Please try again later.");
				// A null listener means the button only dismisses the dialog.
				d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (DialogInterface.OnClickListener) null);
				d.setIcon(android.R.drawable.ic_dialog_alert);
				d.show();
				return;
			}
			try{
				// Rebuilds the make list for the newly loaded dealership, reselects its default
				// make and starts a model fetch.
				setupMakes();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			mProgressHUD.dismiss();
		}
    	
    }
    
    /**
     * Sends postObject in the background, then decides from the local results table whether to
     * open the results screen or show a no-results alert.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements
    DialogInterface.OnCancelListener{
    	ProgressHUD mProgressHUD;
    	boolean didErrorOut = false;
    	@Override
		protected void onPreExecute()
		{	
    		mProgressHUD = ProgressHUD.show(SearchInventoryActivity.this, "Connecting", true, true, this);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params){
			
			try{
				publishProgress("Searching");
				// Any exception, network or otherwise, is caught and flagged so onPostExecute can
				// show the failure alert.
				ConnectionManager.searchInventory(postObject);
			}catch(Exception ex)
			{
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
		protected void onPostExecute(Void result)
		{
			mProgressHUD.dismiss();
			super.onPostExecute(result);
			if(didErrorOut)
			{
				AlertDialog d = new AlertDialog.Builder(SearchInventoryActivity.this).create();  
				d.setTitle("Request failed!");    
				d.setMessage("There was a problem sending the request. Please try again later.");  
				d.setCancelable(false);
				d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            } });  
				d.setIcon(android.R.drawable.ic_dialog_alert);    
				d.show(); 
			}else{
				List<InventoryVehicleSearchResults> list = null;
				try{
					// Success is judged by the rows in the InventoryVehicleSearchResults table,
					// not by a return value from the search call.
					list = new Select().from(InventoryVehicleSearchResults.class).execute();
				}catch(Exception ex){
					// A failed query leaves list null, which shows the message below.
					ex.printStackTrace();
				}
				// A null list from a failed query and an empty list both lead to the same
				// no-results alert.
				if(list == null){
					showNoResultsMessage();
				}else{
					if(list.isEmpty()){
						showNoResultsMessage();
					}else{
						Intent intent = new Intent(SearchInventoryActivity.this, InventoryResultsActivity.class);
						// CLEAR_TOP removes any activities above an existing results screen in the
						// back stack rather than stacking a second one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);	
					}
				}
			}
		}
		/**
		 * Non-cancellable alert, so the user must press Ok to dismiss it.
		 */
		private void showNoResultsMessage(){
			AlertDialog d = new AlertDialog.Builder(SearchInventoryActivity.this).create();  
			d.setTitle("Sorry!");    
			d.setMessage("No results found.");  
			d.setCancelable(false);
			d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  
			        new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            } });  
			d.setIcon(android.R.drawable.ic_dialog_alert);    
			d.show(); 
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling skips onPostExecute, so neither the results screen nor any alert appears.
			this.cancel(true);
			mProgressHUD.dismiss();
		}
    	
    }

}
