/*
 * Shows a dealer's service-department contact page: a list of service hours plus buttons to call
 * the dealer, service department or roadside assistance, open websites, get directions, request
 * service and send feedback. The click listeners are instance fields, so they already exist when
 * onViewCreated attaches them to the buttons. onActivityCreated then loads dealerInfo and the
 * "ServiceHours" hours from ModelManager and fills the list. Every handler reads dealerInfo at
 * click time and shows a "sorry" toast when it, or the field it needs, is null. The three call
 * actions go through ContactServiceFragmentPermissionsDispatcher, which runs them only once
 * CALL_PHONE is granted.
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
public class ContactServiceFragment extends Fragment
{
    /**
     * Filled in onActivityCreated and read by every click handler and call method; null until
     * then, and null whenever ModelManager has no dealer data.
     */
    DealerInfo dealerInfo;
    Hours hours;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
       // attachToRoot is false because the fragment framework adds the returned view to the
       // container itself.
       return inflater.inflate(R.layout.contact_service, container, false);
  }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);



        // Loaded here rather than in onCreate, so each time the activity is created the fragment
        // reads the current ModelManager values.
        dealerInfo = ModelManager.getDealerInfo();

        hours = ModelManager.getHours("ServiceHours");

        // getView() is non-null at this point because onCreateView has already returned the
        // inflated layout.
        ListView mListView = (ListView) getView().findViewById(R.id.listView);
        // The adapter receives the Hours object directly, so the list shows whatever ModelManager
        // returned for "ServiceHours".
        HoursListAdapter adapter = new HoursListAdapter(getView().getContext(), hours);
        mListView.setAdapter(adapter);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Each button id must exist in the contact_service layout; a missing id gives null and the
        // setOnClickListener call throws.
        Button topCallButton = (Button)view.findViewById(R.id.topCallUsButton);
        topCallButton.setOnClickListener(topCallMainHandler);

        Button topWebsiteButton = (Button)view.findViewById(R.id.topWebsiteButton);
        topWebsiteButton.setOnClickListener(topWebsiteHandler);

        Button topFeedbackButton = (Button)view.findViewById(R.id.topFeedbackButton);
        topFeedbackButton.setOnClickListener(topFeedbackHandler);

        Button topDirectionsButton = (Button)view.findViewById(R.id.topDirectionsButton);
        topDirectionsButton.setOnClickListener(directionsHandler);

        Button topRequestButton= (Button)view.findViewById(R.id.topRequestButton);
        topRequestButton.setOnClickListener(topRequestHandler);

        Button roadSideAssistButton = (Button)view.findViewById(R.id.roadSideAssistButton);
        // Roadside assistance is dialled through its own permission-checked path, separate from
        // the main and service numbers.
        roadSideAssistButton.setOnClickListener(callRoadsideHandler);

        // controls on bottom

        Button bottomWebsiteButton = (Button)view.findViewById(R.id.bottomWebsiteButton);
        // The bottom website button opens the service URL, not the main site used by the top
        // website button.
        bottomWebsiteButton.setOnClickListener(bottomWebsiteHandler);

        Button bottomCallButton = (Button)view.findViewById(R.id.bottomCallButton);
        bottomCallButton.setOnClickListener(bottomCallHandler);

        Button bottomRequestButton= (Button)view.findViewById(R.id.bottomRequestButton);
        bottomRequestButton.setOnClickListener(bottomRequestHandler);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          // Forwards the result so the dispatcher can match the request code and resume the call
          // that asked for permission.
          ContactServiceFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs only with CALL_PHONE granted, either straight from callDealerWithPermissionCheck or
     * after the user grants it in the permission prompt.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        // Both dealerInfo and mainPhone must be non-null before the confirmation dialog is built;
        // otherwise the same no-info toast is shown.
        if (dealerInfo != null){
            if (dealerInfo.mainPhone != null) {
       AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
       dialog.setTitle("Confirm");
       dialog.setMessage("Would you like to call the dealership?");
       // Not cancelable, so back or an outside tap cannot dismiss it; the user must choose Yes or
       // No.
       dialog.setCancelable(false);
       dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               // A "tel:" URI such as "tel:5551234567" is needed for the dialer to accept the
               // intent.
               String phoneDial = "tel:" + dealerInfo.mainPhone;
               // ACTION_CALL places the call without further confirmation, which is why this
               // dialog asks first and the method needs CALL_PHONE.
               Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneDial));
               // startActivity can throw, for example ActivityNotFoundException when no app
               // handles the call or SecurityException without the permission; either one becomes
               // a toast instead of a crash.
               try {
                   startActivity(intent);
               } catch (Exception e) {
                   Toast.makeText(getActivity().getApplicationContext(),"It appears we are not able to launch the call",Toast.LENGTH_SHORT).show();
               }
           }
       });
       // No needs no action; pressing a dialog button dismisses the dialog by itself.
       dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
           }
       });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();

            }

            else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }

        }
        else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();

        }

    }


    // call service department
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callServiceDepartment(){
        // Same flow as callDealer but dials servicePhone, and its missing-data toasts use the long
        // duration.
        if (dealerInfo != null) {
            if (dealerInfo.servicePhone != null) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call the service department?");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phoneDial = "tel:" + dealerInfo.servicePhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneDial));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getApplicationContext(),"It appears we are not able to launch the call",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();

            }

            else {

                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_LONG).show();


            }
        }
        else {

            Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same confirm-then-dial flow as callDealer, using roadsideAssistPhone; the dispatcher calls
     * this method by its exact name.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void CallRoadsideHandler()
    {

        if (dealerInfo != null) {
            if (dealerInfo.roadsideAssistPhone != null) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call Roadside Assistance?");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phoneDial = "tel:" + dealerInfo.roadsideAssistPhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneDial));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getApplicationContext(),"It appears we are not able to launch the call",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();


            }

            else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        }
        else
            {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();

            }

    }
    /**
     * Each call listener goes through the dispatcher instead of calling the method directly, so
     * the permission is checked or requested first.
     */
    View.OnClickListener topCallMainHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContactServiceFragmentPermissionsDispatcher.callDealerWithPermissionCheck(ContactServiceFragment.this);
        }
    };

    /**
     * The bottom call button dials the service department, while the top call button dials the
     * main number.
     */
    View.OnClickListener bottomCallHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContactServiceFragmentPermissionsDispatcher.callServiceDepartmentWithPermissionCheck(ContactServiceFragment.this);
        }
    };

    View.OnClickListener callRoadsideHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContactServiceFragmentPermissionsDispatcher.CallRoadsideHandlerWithPermissionCheck(ContactServiceFragment.this);
        }
    };

    /**
     * Opens a maps route to the dealer; only address1 is checked for null before the address is
     * built.
     */
    View.OnClickListener directionsHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            if (dealerInfo != null)
            {
                if (dealerInfo.address1 != null)
                {
                    // For example, "100 Main St", "Suite 2", "Springfield", "TX", "75001" gives
                    // "100 Main St,Suite 2,Springfield,TX 75001".
                    String streetAddress = String.format("%s,%s,%s,%s %s", dealerInfo.address1, dealerInfo.address2, dealerInfo.addressCity, dealerInfo.addressState, dealerInfo.addressZip);

                    try
                    {
                        // URL-encoding turns spaces into "+" and commas into "%2C", so the address
                        // fits safely in the daddr query value.
                        String url = URLEncoder.encode(streetAddress, "utf-8");

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + url));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // Also catches the checked UnsupportedEncodingException that
                        // URLEncoder.encode declares, and a missing map handler.
                        Toast.makeText(getActivity().getApplicationContext(), "Sorry, we were unable launch the map.", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
                }

            }
            else { Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();}

        }
    };

    /**
     * Chooses among three destinations from string resources: the in-app ScheduleService form when
     * RequestServiceUrl is empty, ShortServiceFormActivity when the URL contains "timehighway.com"
     * and Timehighwayvid is non-empty, and otherwise the URL opened in a browser.
     */
    View.OnClickListener topRequestHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
             // if we have service url which is not time highway, go to that otherwise, use our own form

            String serviceUrl = getActivity().getString(R.string.RequestServiceUrl);
            String timeHighwayId = getActivity().getString(R.string.Timehighwayvid);

            // An empty resource string means no external service URL is configured, so the else
            // branch uses the in-app form.
            if (serviceUrl.length() > 0)
            {
                // have service url

                if (serviceUrl.contains("timehighway.com") && timeHighwayId.length() > 0)
                {
                    Intent newIntent = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                    // CLEAR_TOP reuses an existing instance of that activity in the task and
                    // finishes any activities above it, instead of stacking a duplicate.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newIntent);
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl)));
                }

            }
            else
            {
                Intent newIntent = new Intent(getView().getContext(), ScheduleService.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            }


        }
    };

    /**
     * Same three-way choice as topRequestHandler, so the two request buttons always reach the same
     * destination.
     */
    View.OnClickListener bottomRequestHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
                 // if we have service url which is not time highway, go to that otherwise, use our own form

                String serviceUrl = getActivity().getString(R.string.RequestServiceUrl);
                String timeHighwayId = getActivity().getString(R.string.Timehighwayvid);

                if (serviceUrl.length() > 0)
                {
                    // have service url

                    if (serviceUrl.contains("timehighway.com") && timeHighwayId.length() > 0)
                    {
                        Intent newIntent = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(newIntent);
                    }
                    else
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl)));
                    }

                }
                else
                {
                    Intent newIntent = new Intent(getView().getContext(), ScheduleService.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newIntent);
                }



        }
    };


    /**
     * Opens the feedback screen with no dealer data check, since SendFeedbackActivity receives no
     * extras here.
     */
    View.OnClickListener topFeedbackHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
                Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
        }
    };


    /**
     * Opens mainWebsiteUrl in the browser; a null dealerInfo or URL shows the no-info toast.
     */
    View.OnClickListener topWebsiteHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (dealerInfo != null)
            {
                if (dealerInfo.mainWebsiteUrl != null)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(dealerInfo.mainWebsiteUrl)));
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
                }

            }
            else { Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();}
        }
    };

    /**
     * Opens dealerInfo.serviceUrl, a dealer data field, unlike the request handlers, which read
     * the RequestServiceUrl string resource.
     */
    View.OnClickListener bottomWebsiteHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (dealerInfo != null)
            {
                if (dealerInfo.serviceUrl != null)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(dealerInfo.serviceUrl)));
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
                }

            }
            else { Toast.makeText(getActivity().getApplicationContext(),getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();}

        }
    };




    /**
     * Called by the dispatcher when CALL_PHONE is refused but the system would still show the
     * prompt again later.
     */
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone()
    {
        Toast.makeText(getActivity(),  getActivity().getString(R.string.permission_phone_call_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the dispatcher when the refusal is permanent, so asking again would show no
     * prompt.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone()
    {
        Toast.makeText(getActivity(),  R.string.permission_call_phone_never_askagain, Toast.LENGTH_SHORT).show();

    }

}
