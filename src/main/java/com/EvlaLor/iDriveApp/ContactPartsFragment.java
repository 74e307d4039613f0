/*
 * Shows the parts department's opening hours, along with buttons that open the dealer website, the
 * parts page, feedback, parts requests and a service request route, plus map directions and three
 * confirm-then-call actions. Dealer data and parts hours are read from ModelManager once the
 * activity exists. Handlers that use dealer data read dealerInfo when clicked and show a sorry
 * toast when it or the field they need is null. Call buttons go through
 * ContactPartsFragmentPermissionsDispatcher, which runs callDealer, callPartsDepartment or
 * CallRoadsideHandler only once CALL_PHONE is held and reports refusals through the two show
 * methods. For that to work, the fragment's permission callback must forward to the dispatcher.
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

/**
 * Marks the class for the permissions library; the methods annotated with NeedsPermission,
 * OnNeverAskAgain and OnPermissionDenied below are the targets the dispatcher calls.
 */
@RuntimePermissions
public class ContactPartsFragment extends Fragment {

    /**
     * Set in onActivityCreated and may stay null if ModelManager has no data, so every handler
     * that uses it checks for null first.
     */
    DealerInfo dealerInfo;
    /**
     * Parts department hours, looked up under the "PartsHours" key and handed to the list adapter.
     */
    Hours hours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.contact_parts, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onViewCreated, so the buttons are wired before dealerInfo is set. That
        // order is harmless because the handlers read the field only at click time.
        dealerInfo = ModelManager.getDealerInfo();
        hours = ModelManager.getHours("PartsHours");
        // getView() is non-null here because onCreateView returned the inflated layout.
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(new HoursListAdapter(getView().getContext(), hours));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener fields used below are set by field initializers when the fragment is
        // constructed, so none of them is null when this method runs.
        Button topCallUsButton = (Button) view.findViewById(R.id.topCallUsButton);
        topCallUsButton.setOnClickListener(topCallMainHandler);

        Button topWebsiteButton = (Button) view.findViewById(R.id.topWebsiteButton);
        topWebsiteButton.setOnClickListener(topWebsiteHandler);

        Button topFeedbackButton = (Button) view.findViewById(R.id.topFeedbackButton);
        topFeedbackButton.setOnClickListener(topFeedbackHandler);

        Button topDirectionsButton = (Button) view.findViewById(R.id.topDirectionsButton);
        topDirectionsButton.setOnClickListener(directionsHandler);

        Button topRequestButton = (Button) view.findViewById(R.id.topRequestButton);
        topRequestButton.setOnClickListener(topRequestHandler);

        Button roadSideAssistButton = (Button) view.findViewById(R.id.roadSideAssistButton);
        // The roadside button, like the top call and bottom call buttons, goes through the
        // permission dispatcher instead of dialing directly.
        roadSideAssistButton.setOnClickListener(callRoadsideHandler);

        Button bottomWebsiteButton = (Button) view.findViewById(R.id.bottomWebsiteButton);
        bottomWebsiteButton.setOnClickListener(bottomWebsiteHandler);

        Button bottomCallButton = (Button) view.findViewById(R.id.bottomCallButton);
        bottomCallButton.setOnClickListener(bottomCallHandler);

        Button bottomRequestButton = (Button) view.findViewById(R.id.bottomRequestButton);
        bottomRequestButton.setOnClickListener(bottomRequestHandler);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // The dispatcher's permission requests are made on this fragment, so their results arrive
        // only here. Without this forwarding, a pending call action would never run after the user
        // grants the permission.
        ContactPartsFragmentPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    View.OnClickListener topCallMainHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If CALL_PHONE is already granted, callDealer runs right away; otherwise the call
            // waits for the answer to the permission request.
            ContactPartsFragmentPermissionsDispatcher.callDealerWithPermissionCheck(ContactPartsFragment.this);

        }
    };

    View.OnClickListener topWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null dealerInfo and a null mainWebsiteUrl lead to the same sorry toast.
            if(dealerInfo != null)
            {
                if (dealerInfo.mainWebsiteUrl != null)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealerInfo.mainWebsiteUrl));
                    startActivity(browserIntent);
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            else{
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    View.OnClickListener topFeedbackHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent =new Intent(getActivity(),SendFeedbackActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if the feedback activity is already in the task, the
            // activities above it are finished and it is brought forward instead of a second copy
            // being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    View.OnClickListener topRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // There are three outcomes. An empty URL opens ScheduleService. A URL containing the
            // specific host, together with a non-empty vid, opens ShortServiceFormActivity. Any
            // other URL opens in a browser; for example, a URL on that host with an empty vid
            // still goes to the browser.
            String url = getActivity().getString(R.string.RequestServiceUrl);
            String vid = getActivity().getString(R.string.Timehighwayvid);

            if (url.length() > 0) {

                if (url.contains("timehighway.com") && vid.length() > 0) {
                    Intent intent = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            } else {
                Intent intent = new Intent(getView().getContext(), ScheduleService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
    };

    View.OnClickListener bottomWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(dealerInfo != null)
            {
                // The bottom website button opens partsUrl, not mainWebsiteUrl.
                if (dealerInfo.partsUrl != null)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealerInfo.partsUrl));
                    startActivity(browserIntent);
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            else{
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    View.OnClickListener bottomCallHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Follows the same permission path as the top call button, but ends in
            // callPartsDepartment.
            ContactPartsFragmentPermissionsDispatcher.callPartsDepartmentWithPermissionCheck(ContactPartsFragment.this);
        }
    };

    View.OnClickListener bottomRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens PartsRequestActivity with the same clear-top behaviour as the feedback button.
            Intent intent =new Intent(getActivity(),PartsRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    View.OnClickListener directionsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dealerInfo != null) {
                // Only address1 is checked; the other four parts go into the format as they are.
                if (dealerInfo.address1 != null) {
                    // For example, address1 "1 Main St", address2 "Suite 2", city "Anytown", state
                    // "ST" and zip "12345" give "1 Main St,Suite 2,Anytown,ST 12345". That encodes
                    // to "1+Main+St%2CSuite+2%2CAnytown%2CST+12345", which is passed as the daddr
                    // destination.
                    String address = String.format("%s,%s,%s,%s %s", dealerInfo.address1, dealerInfo.address2, dealerInfo.addressCity, dealerInfo.addressState, dealerInfo.addressZip);
                    // The catch covers both an unsupported encoding name and a failure to start an
                    // activity for the maps URL.
                    try {
                        String adressWithEncoding = URLEncoder.encode(address, "utf-8");
                        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + adressWithEncoding));
                        startActivity(navigation);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Sorry, we were unable launch the map.", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }

        }
    };

    View.OnClickListener callRoadsideHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactPartsFragmentPermissionsDispatcher.CallRoadsideHandlerWithPermissionCheck(ContactPartsFragment.this);
        }
    };

    /**
     * Reached only through the dispatcher once CALL_PHONE is held. ACTION_CALL dials without any
     * further step from the user, so this confirmation dialog is the user's only chance to back
     * out.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        if (dealerInfo != null) {
            if (dealerInfo.mainPhone != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                alertDialog.setTitle("Confirm");
                alertDialog.setMessage("Would you like to call the dealership?");
                // Not cancelable, so back or a tap outside cannot dismiss it; the user must answer
                // Yes or No.
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dealerInfo is read again when Yes is pressed, not captured when the
                        // dialog is built.
                        String url = "tel:" + dealerInfo.mainPhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        // If starting the call throws, for instance because no activity handles
                        // the intent, the user sees a toast instead of a crash.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                // The No listener does nothing, because pressing an AlertDialog button dismisses
                // the dialog on its own.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }else{
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callPartsDepartment() {
        if (dealerInfo != null) {
            if (dealerInfo.partsPhone != null) {

                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();
                alertDialog.setTitle("Confirm");
                alertDialog.setMessage("Would you like to call the parts department?");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "tel:" + dealerInfo.partsPhone;
                        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();

            } else {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }else{
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void CallRoadsideHandler() {
        if (dealerInfo != null) {
            if (dealerInfo.roadsideAssistPhone != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();
                alertDialog.setTitle("Confirm");
                alertDialog.setMessage("Would you like to call Roadside Assistance?");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "tel:" + dealerInfo.roadsideAssistPhone;
                        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }else{
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * The dispatcher calls this after a denial in which the user chose not to be asked again, so
     * later taps will not bring up the system prompt.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone() {
        Toast.makeText(getActivity(), R.string.permission_call_phone_never_askagain,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The dispatcher calls this after a plain denial; the next tap asks for the permission again.
     */
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.permission_phone_call_denied), Toast.LENGTH_SHORT).show();
    }

}
