/*
 * Activity that collects contact details, vehicle year, make and model, a description, a service
 * type from the locally stored Services list and an appointment date and time, then sends them as
 * one post object on a background task. The two picker fragments write the chosen values into the
 * activity's public year/month/day/hour/minute fields and call dateUpdate, which turns them into
 * the request's time string and the button labels. Submitting checks the fields in a fixed order,
 * copies them into postObject and runs submitData. Calling the dealer goes through
 * ScheduleServicePermissionsDispatcher, which checks or requests CALL_PHONE before callDealer
 * runs.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.EvlaLor.iDriveApp.Models.ScheduleServicePost;
import com.EvlaLor.iDriveApp.Models.Services;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ScheduleService extends AppCompatActivity {

	EditText nameText;
	EditText emailText;
	EditText phoneText;
	EditText notesText;
	EditText yearText;
	EditText makeText;
	EditText modelText;
	/**
	 * Created once in onCreate and shared: the spinner listener sets Service as the selection
	 * changes, and the submit handler fills every other field just before sending it.
	 */
	public ScheduleServicePost postObject;
	/**
	 * Services rows ordered by name; entry i here is spinner position i+1, because position 0 is
	 * the placeholder.
	 */
	List<Services> services;
	DealerInfo dealerInfo;

	/**
	 * Picker state written by the fragments; zero means nothing has been chosen yet, which
	 * dateUpdate and the fragments test with > 0. month is Calendar's zero-based month.
	 */
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	/**
	 * All three are derived in dateUpdate: the UTC date is the picked instant, dateOfAppointment
	 * is that instant shifted by the zone's raw offset, and the string is what gets sent.
	 */
	Date dateOfAppointment;
	Date dateOfAppointmentUTC;
	String dateOfAppointmentString;
	Button dateButton;
	Button timeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.schedule_service);
		this.getSupportActionBar().setTitle("Schedule Service");

		dealerInfo=ModelManager.getDealerInfo();
		this.nameText=(EditText)findViewById(R.id.nameText);
		this.emailText=(EditText)findViewById(R.id.emailText);
		this.phoneText=(EditText)findViewById(R.id.phoneText);
		this.notesText=(EditText)findViewById(R.id.notesText);
		this.yearText=(EditText)findViewById(R.id.yearText);
		this.makeText=(EditText)findViewById(R.id.makeText);
		this.modelText=(EditText)findViewById(R.id.modelText);

		// With no extras, getExtras returns null, the exception is swallowed and the vehicle
		// fields stay empty for the user to fill in.
		try{
			Bundle extras=this.getIntent().getExtras();
			yearText.setText(extras.getString("Year"));
			makeText.setText(extras.getString("Make"));
			modelText.setText(extras.getString("Model"));
		}catch(Exception e){

		}



		//Setup spinner
		Spinner spinner = (Spinner) findViewById(R.id.serviceTypeSpinner);
		postObject = new ScheduleServicePost();

		//Allow auto-fill of fields
		UserInfo userData=ModelManager.getLoginData();

		// The placeholder goes in first, so every service name sits one position later in the
		// spinner than in services.
		try {
			services = new Select().from(Services.class).orderBy("name").execute();
			List<String> recList = new ArrayList<>();
			recList.add("Select Service");
			for ( Services item: services) {
				recList.add(item.name);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, recList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}catch(Exception e){
		}

		//Setup on item selected
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Position 0 clears Service so that the submit check rejects it; for example,
				// position 3 maps to services.get(2).
				int index=parent.getSelectedItemPosition();
				if(index==0){
					postObject.Service="";
				}else{
					postObject.Service=services.get(index-1).name;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Null name parts become empty strings, so a first name of "Ann" with no last name gives
		// "Ann " with a trailing space.
		if(userData!=null){
			//Get First and Last name
			nameText.setText((userData.firstName==null?"":userData.firstName)+" "+(userData.lastName==null?"":userData.lastName));
			phoneText.setText(userData.phoneNumber);
			emailText.setText(userData.email);
		}

		//Set date and time picker buttons
		dateButton=(Button)findViewById(R.id.dateButton);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment reads and writes this activity's fields through getActivity, so it
				// needs no arguments.
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});

		timeButton=(Button)findViewById(R.id.timeButton);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getSupportFragmentManager(), "timePicker");
			}
		});

		Button submitbutton= (Button)findViewById(R.id.submitButton);
		submitbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Check each field for content
				if(nameText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter your Name.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(emailText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter your Email.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(phoneText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter your Phone.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(yearText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter your vehicle Year.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(makeText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter your vehicle Make.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(modelText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter vehicle Model.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(notesText.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please enter a description.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else if(postObject.Service.length()==0){
					AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
					alert.setTitle("Information Needed!");
					alert.setMessage("Please select a service.");
					alert.setCancelable(false);
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
				}else{
					//Setup the post object
					postObject.Name=nameText.getText().toString();
					postObject.Email=emailText.getText().toString();
					postObject.PhoneNumber=phoneText.getText().toString();
					postObject.Year=yearText.getText().toString();
					postObject.Make=makeText.getText().toString();
					postObject.Model=modelText.getText().toString();
					postObject.Comments=notesText.getText().toString();
					// Takes whatever dateUpdate last produced; it stays null if neither picker has
					// been used.
					postObject.ScheduleTime=dateOfAppointmentString;

					//Submit data
					submitData fetch=new submitData();
					fetch.execute();
				}
			}
		});

		Button callbutton= (Button)findViewById(R.id.callForServiceButton);
		callbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs callDealer at once if CALL_PHONE is already granted; otherwise requests it
				// and continues in onRequestPermissionsResult.
				ScheduleServicePermissionsDispatcher.callDealerWithPermissionCheck(ScheduleService.this);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Passes the result on so the dispatcher can run callDealer or show one of the denial
		// messages.
		ScheduleServicePermissionsDispatcher.onRequestPermissionsResult(ScheduleService.this, requestCode, grantResults);
	}

	@NeedsPermission(Manifest.permission.CALL_PHONE)
	void callDealer() {
		// Without a service phone number the user only gets a toast; otherwise a Yes/No dialog
		// stands before the call.
		if((dealerInfo!=null) && (dealerInfo.servicePhone!=null)){
			//Build and present alert
			AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
			alert.setTitle("Confirm");
			alert.setMessage("Would you like to call the service department?");
			alert.setCancelable(false);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							//Call the dealer
							String url = "tel:"+dealerInfo.servicePhone;
							// ACTION_CALL places the call directly, which is why CALL_PHONE is
							// needed; a launch failure is caught and shown as a toast.
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
							try{
								startActivity(callIntent);
							}catch(Exception e){
								Toast.makeText(ScheduleService.this, "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
							}
						}
					});

			alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
						}
					});

			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.show();
		}
		else{
			Toast.makeText(ScheduleService.this, getString(R.string.were_sorry_no_info_message), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The dispatcher calls this when the request is denied but the system would still show a
	 * rationale.
	 */
	@OnPermissionDenied(Manifest.permission.CALL_PHONE)
	void showDeniedForCallPhone() {
		Toast.makeText(ScheduleService.this, R.string.permission_phone_call_denied, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The dispatcher calls this when the denial came with no rationale, which it takes as the user
	 * asking never to be asked again.
	 */
	@OnNeverAskAgain(Manifest.permission.CALL_PHONE)
	void showNeverAskForCallPhone() {
		Toast.makeText(ScheduleService.this, R.string.permission_call_phone_never_askagain, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends postObject off the UI thread while a progress dialog is shown; a failure is recorded
	 * in didErrorOut and reported when the task ends instead of being thrown.
	 */
	public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
		ProgressHUD mProgressHUD;
		boolean didErrorOut=false;

		@Override
		protected void onPreExecute() {
			// Passes this task as the cancel listener, so dismissing the dialog by cancel reaches
			// onCancel.
			mProgressHUD = ProgressHUD.show(ScheduleService.this, "Connecting", true, false, this);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				publishProgress("Connecting");
				// Any exception from sending marks the request as failed; the task returns nothing
				// either way.
				ConnectionManager.sendServiceMessage(postObject);
			} catch (Exception e) {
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
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; only the success dialog finishes the activity, so after a
			// failure the form stays filled in for another try.
			mProgressHUD.dismiss();
			super.onPostExecute(result);
			if(didErrorOut){
				AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
				alert.setTitle("Request failed!");
				alert.setMessage("There was a problem sending the request. Please try again later.");
				alert.setCancelable(false);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {

							}
						});

				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.show();
			}else{
				AlertDialog alert=new AlertDialog.Builder(ScheduleService.this).create();
				alert.setTitle("Thank you!");
				alert.setMessage("We have received your request.");
				alert.setCancelable(false);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								ScheduleService.this.finish();
							}
						});

				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.show();
			}
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) interrupts the send if it is running, and AsyncTask then calls
			// onCancelled instead of onPostExecute, so no result dialog appears.
			this.cancel(true);
			mProgressHUD.dismiss();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Static, so the system can recreate it on its own; it reaches the activity through
	 * getActivity for the stored hour and minute.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int _hour = c.get(Calendar.HOUR_OF_DAY);
			int _minute = c.get(Calendar.MINUTE);
			ScheduleService mActivity=(ScheduleService)getActivity();
			// A stored hour above zero means a time was picked before, so the dialog reopens on
			// it; a picked hour of 0 counts as not picked, and the current time is shown instead.
			if(mActivity.hour>0){
				_hour=mActivity.hour;
				_minute=mActivity.minute;
			}
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, _hour, _minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		public void onTimeSet(TimePicker view, int _hourOfDay, int _minutes) {
			ScheduleService mActivity=(ScheduleService)getActivity();
			mActivity.hour=_hourOfDay;
			mActivity.minute=_minutes;
			mActivity.dateUpdate();
		}
	}

	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int _year = c.get(Calendar.YEAR);
			int _month = c.get(Calendar.MONTH);
			int _day = c.get(Calendar.DAY_OF_MONTH);
			ScheduleService mActivity=(ScheduleService)getActivity();
			// A stored year above zero reopens the dialog on the earlier pick; otherwise it opens
			// on today.
			if(mActivity.year>0){
				_year=mActivity.year;
				_month=mActivity.month;
				_day=mActivity.day;
			}
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, _year, _month, _day);
		}

		public void onDateSet(DatePicker view, int _year, int _month, int _day) {
			// Store the chosen date on the activity and refresh the buttons
			ScheduleService mActivity=(ScheduleService)getActivity();
			mActivity.year=_year;
			mActivity.month=_month;
			mActivity.day=_day;
			// month arrives zero-based, the same scale Calendar.MONTH uses in dateUpdate, so it is
			// stored without adjusting.
			mActivity.dateUpdate();
		}
	}

	/**
	 * Starts from the current moment and overwrites only the chosen parts, so with only a date
	 * picked the time of day is now; seconds and milliseconds always come from now.
	 */
	public void dateUpdate() {
		Calendar calendar = Calendar.getInstance();
		if (this.hour > 0) {
			calendar.set(Calendar.HOUR_OF_DAY, this.hour);
			calendar.set(Calendar.MINUTE, this.minute);
		}
		if (this.year > 0) {
			calendar.set(Calendar.YEAR, this.year);
			calendar.set(Calendar.MONTH, this.month);
			calendar.set(Calendar.DAY_OF_MONTH, this.day);
		}
		TimeZone mTimeZone = calendar.getTimeZone();
		this.dateOfAppointmentUTC = calendar.getTime();
		// Adding the zone's raw offset makes the millis read as the local wall time taken as UTC:
		// with an offset of -6h, 15:00 local is 21:00 UTC, and adding -6h gives 15:00 UTC. The raw
		// offset leaves out daylight saving.
		long totaltime = this.dateOfAppointmentUTC.getTime() + mTimeZone.getRawOffset();
		this.dateOfAppointment=new Date(totaltime);
		this.dateOfAppointmentString = "/Date(" + this.dateOfAppointment.getTime() + ")/";
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm aa", Locale.US);
		// The labels format the unshifted instant in the default zone, so they show the picked
		// local date and time.
		this.dateButton.setText(dateFormatter.format(this.dateOfAppointmentUTC));
		this.timeButton.setText(timeFormatter.format(this.dateOfAppointmentUTC));
	}

}
