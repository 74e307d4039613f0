/*
 * Shows the collision department's contact screen: an hours list plus buttons for calls, websites,
 * directions, feedback and request forms. Dealer data and collision hours are loaded from
 * ModelManager once the host activity exists and kept in fields that the click handlers read
 * later; each handler that needs a dealer value falls back to a toast when it is null. The three
 * phone buttons go through the PermissionsDispatcher companion class, which runs the
 * CALL_PHONE-annotated method once the permission is granted and sends denial or never-ask-again
 * to the two toast methods. onRequestPermissionsResult must keep forwarding to that class, or a
 * grant made in the system prompt would never reach the call methods.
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
public class ContactCollisionFragment extends Fragment {

    /**
     * Both stay null until onActivityCreated; every handler that reads dealerInfo checks it for
     * null and shows the no-info toast instead.
     */
    DealerInfo dealerInfo;
    Hours hours;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public ContactCollisionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.contact_collision, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned a view; the hours
        // stored under "CollisionHours" feed the list adapter, and dealerInfo is kept for the
        // click handlers.
        dealerInfo = ModelManager.getDealerInfo();
        hours = ModelManager.getHours("CollisionHours");
        ListView listView = (ListView) this.getView().findViewById(R.id.listView);
        listView.setAdapter(new HoursListAdapter(this.getView().getContext(), hours));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nine buttons are each bound to one handler field below; those field initializers run
        // when the fragment is constructed, so the handlers already exist when this method runs.
        Button topCallButton = (Button) view.findViewById(R.id.topCallUsButton);
        topCallButton.setOnClickListener(topCallMainHandler);

        Button topWebsiteButton = (Button) view.findViewById(R.id.topWebsiteButton);
        topWebsiteButton.setOnClickListener(topWebsiteHandler);

        Button topFeedbackButton = (Button) view.findViewById(R.id.topFeedbackButton);
        topFeedbackButton.setOnClickListener(topFeedbackHandler);

        Button topDirectionsButton = (Button) view.findViewById(R.id.topDirectionsButton);
        topDirectionsButton.setOnClickListener(directionsHandler);

        Button topRequestButton = (Button) view.findViewById(R.id.topRequestButton);
        topRequestButton.setOnClickListener(topRequestHandler);

        // Roadside assistance
        Button roadSideAssistButton = (Button) view.findViewById(R.id.roadSideAssistButton);
        roadSideAssistButton.setOnClickListener(callRoadsideHandler);

        // Bottom Buttons
        Button bottomWebsiteButton = (Button) view.findViewById(R.id.bottomWebsiteButton);
        bottomWebsiteButton.setOnClickListener(bottomWebsiteHandler);

        Button bottomCallButton = (Button) view.findViewById(R.id.bottomCallButton);
        bottomCallButton.setOnClickListener(bottomCallHandler);

        Button bottomRequestButton = (Button) view.findViewById(R.id.bottomRequestButton);
        bottomRequestButton.setOnClickListener(bottomRequestHandler);
    }

    View.OnClickListener topCallMainHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dispatcher calls callDealer at once if CALL_PHONE is already granted; otherwise
            // it requests the permission and finishes the flow in onRequestPermissionsResult.
            ContactCollisionFragmentPermissionsDispatcher.callDealerWithPermissionCheck(ContactCollisionFragment.this);
        }
    };
    View.OnClickListener bottomCallHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactCollisionFragmentPermissionsDispatcher.callServiceDepartmentWithPermissionCheck(ContactCollisionFragment.this);
        }
    };

    View.OnClickListener callRoadsideHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactCollisionFragmentPermissionsDispatcher.CallRoadsideHandlerWithPermissionCheck(ContactCollisionFragment.this);
        }
    };

    View.OnClickListener directionsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dealerInfo != null) {
                if (dealerInfo.address1 != null) {
                    // String.format prints a null part as the text "null": with address1 "1 Main",
                    // address2 null, city "C", state "S" and zip "Z" the result is "1
                    // Main,null,C,S Z" before encoding.
                    String addressText = String.format("%s,%s,%s,%s %s", dealerInfo.address1, dealerInfo.address2, dealerInfo.addressCity, dealerInfo.addressState, dealerInfo.addressZip);
                    try {
                        // URL encoding turns spaces into '+' and commas into %2C so the whole
                        // address travels as the daddr query value; the catch covers both the
                        // encoding call and a failure to start the map intent.
                        addressText = URLEncoder.encode(addressText, "utf-8");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + addressText));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity().getApplicationContext(), "Sorry, we were unable launch the map.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        }

    };

    View.OnClickListener topRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Three routes are possible. An empty RequestServiceUrl opens the in-app
            // ScheduleService screen, and a URL containing timehighway.com with a non-empty
            // Timehighwayvid opens ShortServiceFormActivity. Any other URL opens in an external
            // viewer, so a timehighway.com URL with an empty vid also takes the external route.
            String serviceWebsiteUrl = getActivity().getString(R.string.RequestServiceUrl);
            String vid = getActivity().getString(R.string.Timehighwayvid);
            if (serviceWebsiteUrl.length() > 0) {
                if (serviceWebsiteUrl.contains("timehighway.com") && vid.length() > 0) {
                    Intent serviceIntent = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward
                    // and finishes the activities above it, instead of stacking a second copy.
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(serviceIntent);

                } else {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(serviceWebsiteUrl)));
                }
            } else {
                Intent serviceIntent = new Intent(getView().getContext(), ScheduleService.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(serviceIntent);
            }
        }
    };

    View.OnClickListener bottomRequestHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // Opens CollisionRequestActivity, the in-app form that validates and sends a
                // collision request.
                Intent serviceIntent = new Intent(getActivity(), CollisionRequestActivity.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(serviceIntent);
        }
    };

    View.OnClickListener topFeedbackHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent feedbackIntent = new Intent(getActivity(), SendFeedbackActivity.class);
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(feedbackIntent);
        }
    };

    View.OnClickListener topWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dealerInfo != null) {
                if (dealerInfo.mainWebsiteUrl != null) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(dealerInfo.mainWebsiteUrl)));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        }
    };
    View.OnClickListener bottomWebsiteHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The link comes from string resources rather than dealerInfo, so this button does not
            // depend on the loaded dealer data.
            String collisionWebsiteUrl = getActivity().getString(R.string.CollisionContactUrl);
            if (collisionWebsiteUrl != null){
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(collisionWebsiteUrl)));
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
         }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the dispatcher match requestCode to the pending request and invoke the
        // call method, the denied handler or the never-ask handler.
        ContactCollisionFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The annotated methods stay package-private so the dispatcher class in the same package can
     * call them; ACTION_CALL places the call directly, which is why CALL_PHONE is required and a
     * Yes/No confirmation comes first.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        if (dealerInfo != null) {
            if (dealerInfo.mainPhone != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call the dealership?");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // The number is read when Yes is tapped, not when the dialog opens, and is
                        // appended after "tel:" as stored, with no formatting.
                        String url = "tel:" + dealerInfo.mainPhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Close dialog
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callServiceDepartment() {
        if (dealerInfo != null) {
            if (dealerInfo.servicePhone != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call the service department?");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String url = "tel:" + dealerInfo.servicePhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Close dialog
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void CallRoadsideHandler() {
        if (dealerInfo != null) {
            if (dealerInfo.roadsideAssistPhone != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Confirm");
                dialog.setMessage("Would you like to call Roadside Assistance?");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String url = "tel:" + dealerInfo.roadsideAssistPhone;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity().getApplicationContext(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Close dialog
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the user denies CALL_PHONE for any of the three call buttons.
     */
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.permission_phone_call_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs instead of a prompt once the user has chosen not to be asked again, since the system
     * will no longer show the request; this toast uses the resource-id overload of makeText.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone() {
        Toast.makeText(getActivity(), R.string.permission_call_phone_never_askagain, Toast.LENGTH_SHORT).show();
    }


}
