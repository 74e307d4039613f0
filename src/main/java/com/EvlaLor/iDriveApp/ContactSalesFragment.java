/*
 * Shows a dealer contact screen: its buttons place phone calls, open web pages, open map
 * directions or open form activities, and a list shows the sales hours. The dealer record and
 * hours come from ModelManager in onActivityCreated and are kept in two fields that the click
 * handlers read at click time, so a handler shows the no-information toast when the record or the
 * field it needs is null. The three call buttons go through
 * ContactSalesFragmentPermissionsDispatcher, which runs the matching annotated method at once when
 * CALL_PHONE is held, or requests it and resumes later through onRequestPermissionsResult. Each
 * call method asks for confirmation in a dialog that can't be cancelled before it dials.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.EvlaLor.iDriveApp.Models.Hours;

import java.net.URLEncoder;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ContactSalesFragment extends Fragment {

    /**
     * Dealer record set in onActivityCreated; it is null before then or when ModelManager returns
     * none, and each handler checks it before use.
     */
    DealerInfo dealerInfo;
    /**
     * Sales hours for the list adapter, fetched under the key SalesHours.
     */
    Hours hours;

    /**
     * Main dealer call button; the dispatcher checks CALL_PHONE and either runs callDealer now or
     * asks for the permission first.
     */
    View.OnClickListener topCallMainHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContactSalesFragmentPermissionsDispatcher.callDealerWithPermissionCheck(ContactSalesFragment.this);
        }
    };

    /**
     * Sales call button, routed through the same permission check to callSalesDepartment.
     */
    View.OnClickListener bottomCallHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContactSalesFragmentPermissionsDispatcher.callSalesDepartmentWithPermissionCheck(ContactSalesFragment.this);
        }
    };

    /**
     * Roadside assistance call button, routed through the permission check to CallRoadsideHandler.
     */
    View.OnClickListener callRoadsideHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContactSalesFragmentPermissionsDispatcher.CallRoadsideHandlerWithPermissionCheck(ContactSalesFragment.this);
        }
    };

    View.OnClickListener directionsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dealerInfo != null)
            {
                if (dealerInfo.address1 != null)
                {
                    // Joins the address parts into one line, for example 1 Main St, Suite 2,
                    // Springfield, IL and 62701 become 1 Main St,Suite 2,Springfield,IL 62701,
                    // with a space rather than a comma before the zip.
                    String addressText = String.format("%s,%s,%s,%s %s", dealerInfo.address1, dealerInfo.address2, dealerInfo.addressCity, dealerInfo.addressState, dealerInfo.addressZip);
                    try {
                        // Form-encodes the text for the query string, so spaces become + and
                        // commas %2C; the checked encoding exception is caught below.
                        String address = URLEncoder.encode(addressText,"utf-8");
                        // Opens a maps URL with the address as the destination parameter; a view
                        // intent lets the system pick the app that handles it.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + address));

                        startActivity(intent);


                    }catch (Exception ex){
                        // Reached on an encoding failure or when startActivity finds no app for
                        // the intent.
                        Toast.makeText(getActivity().getApplicationContext(),"Sorry, we were unable launch the map.",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener topRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Chooses among three service request routes, based on two string resources.
            String serviceWebsiteUrl = getActivity().getString(R.string.RequestServiceUrl);
            String vid = getActivity().getString(R.string.Timehighwayvid);
            if (serviceWebsiteUrl.length() > 0) {
                // A service URL on one specific host together with a non-empty vid opens the
                // in-app short form instead of the web page.
                if (serviceWebsiteUrl.contains("timehighway.com") && vid.length() > 0)
                {
                    Intent i = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                    // With CLEAR_TOP, if the activity is already in the task, the activities above
                    // it are closed and it is brought forward instead of a second copy being
                    // stacked.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                else
                {
                    // Any other non-empty URL opens in whatever app handles it.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(serviceWebsiteUrl));
                    startActivity(intent);
                }
            }
            else //Use existing long form
            {
                // An empty service URL falls back to the in-app ScheduleService form.
                Intent j = new Intent(getView().getContext(), ScheduleService.class);
                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(j);
            }
        }
    };

    View.OnClickListener bottomRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the quote request form, with the same CLEAR_TOP reuse as the service forms.
            Intent i = new Intent (getActivity(), QuoteRequestActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    };

    View.OnClickListener topFeedbackHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent (getActivity(), SendFeedbackActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    };

    /**
     * Opens the dealer's main web address, or shows the no-information toast when the record or
     * the address is null.
     */
    View.OnClickListener topWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dealerInfo != null)
            {
                if (dealerInfo.mainWebsiteUrl != null)
                {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(dealerInfo.mainWebsiteUrl)));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same as the main website button, but for the sales web address.
     */
    View.OnClickListener bottomWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dealerInfo != null)
            {
                if (dealerInfo.salesWebsiteUrl != null)
                {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(dealerInfo.salesWebsiteUrl)));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates contact_sales without attaching it, since the fragment manager adds the returned
     * view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.contact_sales, container, false);
    }

    /**
     * Loads the data here, after onViewCreated has already wired the buttons, which works because
     * the handlers read the fields at click time instead of capturing them when attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dealerInfo = ModelManager.getDealerInfo();
        hours = ModelManager.getHours("SalesHours");

        // getView is non-null here because onCreateView returned a view.
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(new HoursListAdapter(getView().getContext(), hours));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wires each button in the layout to its handler; the three call buttons go through the
        // permission dispatcher and the rest act directly.
        final Button topCallUsButton = (Button) view.findViewById(R.id.topCallUsButton);
        topCallUsButton.setOnClickListener(topCallMainHandler);

        final Button topWebsiteButton = (Button) view.findViewById(R.id.topWebsiteButton);
        topWebsiteButton.setOnClickListener(topWebsiteHandler);

        final Button topFeedbackButton = (Button) view.findViewById(R.id.topFeedbackButton);
        topFeedbackButton.setOnClickListener(topFeedbackHandler);

        final Button topDirectionsButton = (Button) view.findViewById(R.id.topDirectionsButton);
        topDirectionsButton.setOnClickListener(directionsHandler);

        final Button topRequestButton = (Button) view.findViewById(R.id.topRequestButton);
        topRequestButton.setOnClickListener(topRequestHandler);

        final Button roadSideAssistButton = (Button) view.findViewById(R.id.roadSideAssistButton);
        roadSideAssistButton.setOnClickListener(callRoadsideHandler);

        final Button bottomWebsiteButton = (Button) view.findViewById(R.id.bottomWebsiteButton);
        bottomWebsiteButton.setOnClickListener(bottomWebsiteHandler);

        final Button bottomCallButton = (Button) view.findViewById(R.id.bottomCallButton);
        bottomCallButton.setOnClickListener(bottomCallHandler);

        final Button bottomRequestButton = (Button) view.findViewById(R.id.bottomRequestButton);
        bottomRequestButton.setOnClickListener(bottomRequestHandler);
    }

    /**
     * Passes the result of a CALL_PHONE request to the dispatcher, which uses requestCode to
     * resume the call action that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactSalesFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs only once CALL_PHONE is held, either straight from the click or after a grant, and asks
     * before dialing the main phone.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        if (dealerInfo != null)
        {
            if (dealerInfo.mainPhone != null) {
                AlertDialog phoneDialog = new AlertDialog.Builder(getActivity()).create();
                phoneDialog.setTitle("Confirm");
                phoneDialog.setMessage("Would you like to call the dealership?");
                // Not cancelable, so back or an outside tap can't dismiss it; the user must pick
                // Yes or No.
                phoneDialog.setCancelable(false);

                // Setting Positive "Yes" Button
                phoneDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL places the call at once without showing the dialer, which is
                        // why CALL_PHONE is required; the number is read when Yes is tapped.
                        String phone_url = "tel:" + dealerInfo.mainPhone;
                        Intent dialer_intent = new Intent(Intent.ACTION_CALL,Uri.parse(phone_url));
                        try
                        {
                            startActivity(dialer_intent);
                        }
                        catch(Exception ex)
                        {
                            // A failed call launch tells the user with a toast.
                            String message = "It appears we are not able to launch the call";
                            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Setting Neagtive "No" Button
                phoneDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener(){
                    // Nothing to do here: the dialog dismisses itself after a button click, so No
                    // just closes it.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Showing Alert Message
                phoneDialog.setIcon(android.R.drawable.ic_dialog_alert);
                phoneDialog.show();
            }
            else {
                // The record exists but has no main phone.
                Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same confirm-then-call flow as callDealer, using the sales phone.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callSalesDepartment() {
        if (dealerInfo != null)
        {
            if (dealerInfo.salesPhone != null) {
                AlertDialog phoneDialog = new AlertDialog.Builder(getActivity()).create();
                phoneDialog.setTitle("Confirm");
                phoneDialog.setMessage("Would you like to call the sales department?");
                phoneDialog.setCancelable(false);

                // Setting Positive "Yes" Button
                phoneDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        String phone_url = "tel:" + dealerInfo.salesPhone;
                        Intent dialer_intent = new Intent(Intent.ACTION_CALL,Uri.parse(phone_url));
                        try
                        {
                            startActivity(dialer_intent);
                        }
                        catch(Exception ex)
                        {
                            Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Setting Neagtive "No" Button
                phoneDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Showing Alert Message
                phoneDialog.setIcon(android.R.drawable.ic_dialog_alert);
                phoneDialog.show();
            }
            else {
                Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same confirm-then-call flow for the roadside assistance number; the dispatcher calls it by
     * this exact name.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void CallRoadsideHandler() {
        if (dealerInfo != null)
        {
            if (dealerInfo.roadsideAssistPhone != null) {
                AlertDialog phoneDialog = new AlertDialog.Builder(getActivity()).create();
                phoneDialog.setTitle("Confirm");
                phoneDialog.setMessage("Would you like to call Roadside Assistance?");
                phoneDialog.setCancelable(false);

                // Setting Positive "Yes" Button
                phoneDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        String phone_url = "tel:" + dealerInfo.roadsideAssistPhone;
                        Intent dialer_intent = new Intent(Intent.ACTION_CALL,Uri.parse(phone_url));
                        try
                        {
                            startActivity(dialer_intent);
                        }
                        catch(Exception ex)
                        {
                            Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Setting Neagtive "No" Button
                phoneDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Showing Alert Message
                phoneDialog.setIcon(android.R.drawable.ic_dialog_alert);
                phoneDialog.show();
            }
            else {
                Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.were_sorry_no_info_message),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown when CALL_PHONE is denied but the system still allows asking again on a later tap.
     */
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone() {
        Toast.makeText(getActivity(),getActivity().getString(R.string.permission_phone_call_denied),Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when a denial leaves no rationale to show, which the dispatcher treats as never ask
     * again; each later tap ends here again without a system prompt.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone() {
        Toast.makeText(getActivity(),R.string.permission_call_phone_never_askagain,Toast.LENGTH_SHORT).show();
    }

}
