/*
 * Shows a rewards punch card as an oil can that fills one step per scanned punch code, and
 * switches to redeeming once the card holds four punches. Each resume checks the stored login:
 * with no email or password it opens the login screen, and otherwise it either loads the card from
 * the server (when its id is 0) or draws the current level. The scan button gets camera permission
 * through RewardsActivityPermissionsDispatcher before it opens a scanner fragment. onScanComplete
 * compares the result with the dealer's punch code or redeem code, depending on isRedeeming. Three
 * AsyncTasks make the server calls, then update currentOilLevel, the saved PunchCard and the oil
 * animation on the UI thread.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.EvlaLor.iDriveApp.Models.PunchCard;
import com.EvlaLor.iDriveApp.Models.UserInfo;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class RewardsActivity extends HomeRootActivity implements SensorEventListener, View.OnClickListener{

    /**
     * Card read from ModelManager in onCreate and replaced after a successful load; its PunchCount
     * is kept equal to currentOilLevel after each punch or redeem.
     */
    PunchCard punchCard;
    /**
     * True while the card is full, so the next scan is checked against the redeem code instead of
     * the punch code.
     */
    Boolean isRedeeming = false;
    /**
     * Set when the login screen was opened, so the next onResume treats the user as returning from
     * login and not as arriving fresh.
     */
    Boolean isLogingIn = false;
    /**
     * Number of punches that fill the can and unlock redeeming.
     */
    private int maxOilLevel = 4;
    /**
     * These vertical offsets are in dp, from empty (bottom, positive is downward) to full (top).
     * onCreate multiplies them by screen density, and animateOil slides between neighbouring
     * pairs.
     */
    private float oilBottomLevel = 135;
    private float oilTopLevel = -80;
    /**
     * Offsets after one, two and three punches.
     */
    private float oilLevel1 = 93;
    private float oilLevel2 = 40;
    private float oilLevel3 = -13;
    private float scale;
    float currentRotation;
    /**
     * Punch count mirrored from the card; it selects both the animation step and the can image.
     */
    int currentOilLevel = 0;
    ImageView oilCanImage;
    ImageView oilImage;
    ImageView fullCanImage;
    Button scanButton;
    /**
     * Last scanned value, kept in a field because sendPunch and redeemPunch read it on their
     * background threads.
     */
    String scannedCode = "";

    /**
     * Runs after onCreate and again on return from the login screen. When isLogingIn is set,
     * missing or empty credentials close this activity and do not reopen login, so the user is not
     * sent back to the login screen again.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(isLogingIn) {
            UserInfo loginData = ModelManager.getLoginData();
            if (loginData != null) {
                if (loginData.email.length() > 0 && loginData.password.length() > 0) {

                    isLogingIn = false;
                    // An id of 0 triggers a server refresh; loadPunchCard draws the level itself
                    // once it finishes.
                    if(punchCard.PunchCardId == 0){
                        loadPunchCard OperationToPerform = new loadPunchCard();
                        OperationToPerform.execute();
                    }
                    else{
                        setOilLevels();
                    }

                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        else{
            checkLogin();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Brings the UI in line with currentOilLevel without a server call. Below four it hides the
     * full-can image, puts the button in punch mode and animates to the current step. At four or
     * more it shows the full can and goes straight to redeem mode with no animation. Example: a
     * count of 2 sets "Scan Reward Code", slides the oil from oilLevel1 to oilLevel2 and shows the
     * two-more image.
     */
    private void setOilLevels(){

        // Animate to our level
        if(currentOilLevel < maxOilLevel){
            fullCanImage.setVisibility(View.INVISIBLE);
            isRedeeming = false;
            scanButton.setText("Scan Reward Code");
            animateOil();
        }
        else{
            fullCanImage.setVisibility(View.VISIBLE);
            isRedeeming = true;
            scanButton.setText("Scan Redeem Code");
        }

        // Set our oil can image
        switch(currentOilLevel){
            case 0:
                oilCanImage.setImageResource(R.drawable.rewards_4more);
                break;
            case 1:
                oilCanImage.setImageResource(R.drawable.rewards_3more);
                break;
            case 2:
                oilCanImage.setImageResource(R.drawable.rewards_2more);
                break;
            case 3:
                oilCanImage.setImageResource(R.drawable.rewards_1more);
                break;
        }
    }

    /**
     * Slides oilImage vertically from the previous step's offset to the current one over 1100 ms;
     * fillAfter keeps the image at the end position. Level 0 starts from a fixed -120 and moves
     * down to oilBottomLevel, which is how a redeem drains the can. Counts above four leave
     * animationMove null, so nothing moves.
     */
    private void animateOil(){

        AnimationSet set = new AnimationSet(true);
        Animation animationMove = null;
        switch (currentOilLevel) {
            case 0: {
                animationMove = new TranslateAnimation(0, 0, -120, oilBottomLevel);
                oilCanImage.setImageResource(R.drawable.rewards_4more);
                break;
            }
            case 1:
                animationMove = new TranslateAnimation(0, 0, oilBottomLevel, oilLevel1);
                oilCanImage.setImageResource(R.drawable.rewards_3more);
                break;
            case 2:
                animationMove = new TranslateAnimation(0, 0, oilLevel1, oilLevel2);
                oilCanImage.setImageResource(R.drawable.rewards_2more);
                break;
            case 3:
                animationMove = new TranslateAnimation(0, 0, oilLevel2, oilLevel3);
                oilCanImage.setImageResource(R.drawable.rewards_1more);
                break;
            // Filling to the top keeps the current can image; the full-can image appears only in
            // onAnimationEnd below.
            case 4:
                animationMove = new TranslateAnimation(0, 0, oilLevel3, oilTopLevel);
                break;
        }

        if(animationMove!=null){
            animationMove.setDuration(1100);
            animationMove.setFillAfter(true);
            set.addAnimation(animationMove);
            // Clearing first drops any fill-after offset still held from the last step, so the new
            // slide starts from its own from-value.
            oilImage.clearAnimation();
            set.setFillAfter(true);
            oilImage.startAnimation(set);
            animationMove.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // If we are full
                    if(currentOilLevel == maxOilLevel){
                        fullCanImage.setVisibility(View.VISIBLE);
                        scanButton.setText("Scan Redeem Code");
                        isRedeeming = true;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Sets up punchCard and the views that onResume and setOilLevels use, and converts the dp
     * offsets to pixels once per instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_activity);
        scale = getResources().getDisplayMetrics().density;
        // Multiplying by density turns the offsets into pixels. At density 2.0, oilBottomLevel
        // becomes 270, and then 295 after the extra 25 below.
        oilBottomLevel = oilBottomLevel * scale;
        oilTopLevel = oilTopLevel * scale;
        oilLevel1 = oilLevel1 * scale;
        oilLevel2 = oilLevel2 * scale;
        oilLevel3 = oilLevel3 * scale;
        // Only screens denser than 1.5 get the further 25 pixels on the empty offset.
        if(scale>1.5)
            oilBottomLevel = oilBottomLevel + 25;

        // currentOilLevel starts from the cached card's count, before any network refresh.
        punchCard = ModelManager.getPunchCard();
        currentOilLevel = punchCard.PunchCount ;

        // Set our oil level im image
        oilImage = (ImageView)findViewById(R.id.oilImage);
        oilCanImage =(ImageView)findViewById(R.id.emptyCanImage);
        fullCanImage =(ImageView)findViewById(R.id.fullRewardImage);

        // Setup our values
        currentRotation = 90;


        // Get our scan button
        scanButton = (Button)findViewById(R.id.scanButton);
        scanButton.setOnClickListener(this);
    }

    /**
     * Makes the same decision as the returning branch of onResume. Here, though, a missing or
     * empty login opens the login screen and sets isLogingIn, so the following onResume handles
     * the return.
     */
    private void checkLogin(){
        UserInfo loginData = ModelManager.getLoginData();
        if(loginData!=null){
            if(loginData.email.length()>0 && loginData.password.length()>0) {
                // Gracefully we need to load the rewards then show oil level

                isLogingIn = false;
                if(punchCard.PunchCardId == 0){
                    loadPunchCard OperationToPerform = new loadPunchCard();
                    OperationToPerform.execute();
                }
                else{
                    setOilLevels();
                }
            }
            else{
                isLogingIn = true;
                loginPrompt();
            }
        }
        else{
            isLogingIn = true;
            loginPrompt();
        }
    }

    private void loginPrompt(){
        Intent i = new Intent(this,UserLoginActivity.class);
        // With CLEAR_TOP, an existing login activity in the task is brought forward and the
        // activities above it are closed, rather than a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanButton:
                // The scanner opens at once if camera permission is held. Otherwise a request is
                // made, and the answer comes back through onRequestPermissionsResult.
                RewardsActivityPermissionsDispatcher.showCameraWithPermissionCheck(this);

                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The dispatcher acts only on its own request code; any other code is ignored there.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        RewardsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Adds ScannerFragment over the whole content view and puts it on the back stack, so Back
     * closes it. commitAllowingStateLoss lets the commit go through even after state has been
     * saved, for example when this runs from a permission result.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void showCamera() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment newFragment = new ScannerFragment();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, newFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showDeniedForCamera() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void showNeverAskForCamera() {
        Toast.makeText(this, R.string.permission_camera_never_askagain, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the value in scannedCode before starting a task, because the tasks read that field.
     * Matching needs exact equality: in redeem mode only redeemBarCode is accepted, and otherwise
     * only punchBarCode. A mismatch shows a dialog and makes no server call.
     */
    public void onScanComplete(String selectedValue) {

        // Verify our values
        DealerInfo dealerInfo = ModelManager.getDealerInfo();
        scannedCode = selectedValue;

        if(isRedeeming){
            if(selectedValue.contentEquals(dealerInfo.redeemBarCode)){
                redeemPunch OperationToPerform = new redeemPunch();
                OperationToPerform.execute();
            }
            else{
                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("This is an invalid reward code.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
        }
        else{
            if(selectedValue.contentEquals(dealerInfo.punchBarCode)){
                sendPunch OperationToPerform = new sendPunch();
                OperationToPerform.execute();
            }
            else{
                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("This is an invalid reward code.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
        }
    }

    /**
     * Fetches the latest punch card id behind a progress HUD. On success it re-reads the card and
     * redraws the level; any exception sets didErrorOut and shows a connectivity dialog, leaving
     * the old level on screen.
     */
    public class loadPunchCard extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes that write
         * visible to the UI thread.
         */
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            this.mProgressHUD = ProgressHUD.show(RewardsActivity.this, "Connecting", true,false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                publishProgress("Refreshing Rewards");
                ConnectionManager.fetchLatestPunchCardId();
            }
            catch(Exception e){
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread for each publishProgress call and replaces the HUD text.
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result){
            mProgressHUD.dismiss();
            super.onPostExecute(result);

            if(didErrorOut){
                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("There was a problem sending the request to the server. Please check connectivity and try again.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
            else{
                // The card is re-read from ModelManager, not taken from the field, so the
                // refreshed count drives setOilLevels.
                punchCard = ModelManager.getPunchCard();
                currentOilLevel = punchCard.PunchCount;
                setOilLevels();
            }

        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // A cancelled AsyncTask skips onPostExecute, so the HUD has to be dismissed here
            // instead.
            this.cancel(true);
            mProgressHUD.dismiss();
        }
    }

    /**
     * Sends scannedCode as a punch. On success it raises the count by one, saves the card and
     * animates one step. For example, going from 3 to 4 slides the oil to the top, and
     * onAnimationEnd then switches to redeem mode. On failure the count is unchanged.
     */
    public class sendPunch extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            this.mProgressHUD = ProgressHUD.show(RewardsActivity.this, "Connecting", true,false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                publishProgress("Connecting");
                ConnectionManager.sendPunch(scannedCode);
            }
            catch(Exception e){
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result){
            mProgressHUD.dismiss();
            super.onPostExecute(result);

            if(didErrorOut){
                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("There was a problem sending the request to the server. Please check connectivity and try again.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
            else{
                // The local count is raised here and not reloaded from the server, so the saved
                // card and the animation stay in step.
                currentOilLevel ++;
                punchCard.PunchCount = currentOilLevel;
                punchCard.save();
                animateOil();
            }

        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            this.cancel(true);
            mProgressHUD.dismiss();
        }
    }

    /**
     * Sends scannedCode as a redemption. On success it resets the count to 0 in memory and on the
     * saved card, drains the can, starts a card refresh and shows a congratulations dialog.
     */
    public class redeemPunch extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            this.mProgressHUD = ProgressHUD.show(RewardsActivity.this, "Connecting", true,false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                publishProgress("Connecting");
                ConnectionManager.redeemPunch(scannedCode);
            }
            catch(Exception e){
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result){
            mProgressHUD.dismiss();
            super.onPostExecute(result);

            if(didErrorOut){
                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("There was a problem sending the request to the server. Please check connectivity and try again.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
            else{

                // Modify our punch card
                currentOilLevel = 0;
                punchCard.PunchCount = 0;
                punchCard.save();

                // If we made it through, animate 'er
                isRedeeming = false;
                animateOil();


                // Lets refresh our reward card
                loadPunchCard OperationToPerform = new loadPunchCard();
                OperationToPerform.execute();

                AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                alertDialog.setTitle("Congrats!");
                alertDialog.setMessage("You have redeemed a free oil change.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }

        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            this.cancel(true);
            mProgressHUD.dismiss();
        }
    }
}
