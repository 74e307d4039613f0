/*
 * Shows the dealer home screen: a dealership name, an optional group logo, and rewards, coupons,
 * roadside and service buttons. String resources set to exactly "yes" choose each button's image
 * and the screen it opens. Dealer details come from ModelManager. The roadside call goes through
 * HomeFragmentPermissionsDispatcher, so callDealer runs only once CALL_PHONE is held. Permission
 * results come back through onRequestPermissionsResult, which forwards them to that dispatcher.
 * The dispatcher then calls callDealer, showDeniedForCallPhone or showNeverAskForCallPhone.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.DealerInfo;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class HomeFragment extends Fragment {

    /**
     * Can be null when ModelManager has no dealer data. callDealer checks this before using it.
     */
    DealerInfo dealerInfo;

    ImageButton rewardsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dealerInfo = ModelManager.getDealerInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read again once the activity exists, so the dialer uses the value current when the
        // buttons are wired.
        dealerInfo = ModelManager.getDealerInfo();

        //Update the display name in the main view
        TextView displayNameText = (TextView) getView().findViewById(R.id.dealershipnametext);
        displayNameText.setText(ConnectionManager.defaultDealershipDisplayName);

        //Need to set the logo to a group logo if this is a group app
        if (ConnectionManager.isGroupBased) {

            ImageView topImageButton = (ImageView) getView().findViewById(R.id.imageView1);
            // In a group app, tapping the top logo finishes the host activity.
            topImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Close this activity.
                    getActivity().finish();

                }

            });

            // The logo drawable is found by name at runtime. Example: groupIndex 3 gives
            // "maindealer3home".
            String filename = String.format("maindealer%shome", ConnectionManager.groupIndex);
            int imageId = getResources().getIdentifier(filename,
                    "drawable", getActivity().getPackageName());
            topImageButton.setImageResource(imageId);

        }

        rewardsButton = (ImageButton) getView().findViewById(R.id.rewardsButton);
        // Only the exact string "yes" turns rewards on; any other value, including "Yes", means
        // inventory. The image here and the click target below read the same flag, so they stay in
        // step.
        if (getString(R.string.ShowRewards).compareTo("yes") == 0) {
            rewardsButton.setImageResource(R.drawable.myloyaltyimg);
        } else {
            rewardsButton.setImageResource(R.drawable.view_inv_home_btn);
        }
        rewardsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.ShowRewards).compareTo("yes") == 0) {

                    // Reward screens are chosen in order: SmartTech when its flag is "yes",
                    // otherwise Greenlight when its flag is "yes", otherwise RewardsActivity.
                    String smartTechRewardType = getString(R.string.UseSmartTechRewards);
                    String greenlightRewardType = getString(R.string.UseGreenlightRewards);
                    if (smartTechRewardType.compareTo("yes") == 0) {
                        Intent i = new Intent(getView().getContext(), SmartTechListActivity.class);
                        //Now, the old activities from this one have to be killed
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                    }
                    else if (greenlightRewardType.compareTo("yes") == 0) {
                        Intent i = new Intent(getView().getContext(), GreenlightRewardsActivity.class);
                        //Now, the old activities from this one have to be killed
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                    }
                    else {
                        Intent i = new Intent(getView().getContext(), RewardsActivity.class);
                        //Now, the old activities from this one have to be killed
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }

                } else {
                    Intent i = new Intent(getView().getContext(), InventoryMainActivity.class);
                    //Now, the old activities from this one have to be killed
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }
            }

        });

        ImageButton couponsButton = (ImageButton) getView().findViewById(R.id.couponsButton);
        couponsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getView().getContext(), CouponsListActivity.class);
                //Now, the old activities from this one have to be killed
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        });

        ImageButton roadsideButton = (ImageButton) getView().findViewById(R.id.roadsideButton);
        // This flag turns the roadside button into a second inventory button. Otherwise it shows
        // the roadside image and starts a phone call.
        if (getString(R.string.UseHomeRoadSideButtonForInventory).compareTo("yes") == 0) {
            roadsideButton.setImageResource(R.drawable.homeviewinventory);

            roadsideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getView().getContext(), InventoryMainActivity.class);
                    //Now, the old activities from this one have to be killed
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }

            });

        } else {
            roadsideButton.setImageResource(R.drawable.myroadsideasstimg);

            roadsideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Goes through the dispatcher instead of calling callDealer directly, because
                    // the call needs the CALL_PHONE runtime permission.
                    HomeFragmentPermissionsDispatcher.callDealerWithPermissionCheck(HomeFragment.this);
                }

            });
        }

        ImageButton serviceButton = (ImageButton) getView().findViewById(R.id.serviceButton);
        serviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String serviceWebsiteUrl = getActivity().getString(R.string.RequestServiceUrl);
                String vid = getActivity().getString(R.string.Timehighwayvid);
                // Service routing: an empty URL opens ScheduleService. A URL containing
                // "timehighway.com" together with a non-empty vid opens ShortServiceFormActivity.
                // Any other URL opens in a browser. Example: a timehighway URL with an empty vid
                // goes to the browser.
                if (serviceWebsiteUrl.length() > 0) {

                    if ((serviceWebsiteUrl.contains("timehighway.com")) && (vid.length() > 0)) {
                        Intent i = new Intent(getView().getContext(), ShortServiceFormActivity.class);
                        //Now, the old activities from this one have to be killed
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else {
                        //Send them to the internet browser
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceWebsiteUrl));
                        startActivity(i);
                    }

                } else {
                    Intent i = new Intent(getView().getContext(), ScheduleService.class);
                    //Now, the old activities from this one have to be killed
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Must keep forwarding to the dispatcher. Without this, a grant from the dialog would
        // never start the call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        HomeFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs only from the dispatcher, either directly when CALL_PHONE is already held or after it
     * is granted. Dialing shows a confirmation first.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callDealer() {
        if (dealerInfo != null) {
            if (dealerInfo.roadsideAssistPhone != null) {
                //Ask if they want to call roadside assistance.
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                // Setting Dialog Title
                alertDialog.setTitle("Confirm");

                // Setting Dialog Message
                alertDialog.setMessage("Would you like to call Roadside Assistance?");
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Start the call
                        String url = "tel:" + dealerInfo.roadsideAssistPhone;
                        // ACTION_CALL dials straight away instead of opening the dialer, which is
                        // why CALL_PHONE is needed.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        // Any exception from launching the call is caught and shown as a short
                        // toast, so the fragment keeps running.
                        try {
                            startActivity(intent);
                        }catch (Exception ex) {
                            Toast toast = Toast.makeText(getActivity(), "It appears we are not able to launch the call", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // no do anything.
                    }
                });

                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                // Showing Alert Message
                alertDialog.show();
            }
            else {

                // A missing phone number and missing dealer info show the same sorry message.
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else {

            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.were_sorry_no_info_message), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void showDeniedForCallPhone() {
        Toast toast = Toast.makeText(this.getActivity(), getActivity().getString(R.string.permission_phone_call_denied), Toast.LENGTH_SHORT);
        toast.show();
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void showNeverAskForCallPhone() {
        Toast toast = Toast.makeText(this.getActivity(), R.string.permission_call_phone_never_askagain, Toast.LENGTH_SHORT);
        toast.show();
    }

}
