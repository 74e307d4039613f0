/*
 * Builds the "More Information" tab screen, a hub of buttons that each open another screen or an
 * external link. onCreate inflates the layout, looks up each button and wires its click listener.
 * Three buttons are kept or detached from their parent layout, based on a string resource or
 * ConnectionManager.isGroupBased, so the visible set is decided once, at creation. In-app targets
 * start with FLAG_ACTIVITY_CLEAR_TOP, which reuses an instance of the target already in the task
 * by closing the activities above it, instead of stacking a copy. Links open through ACTION_VIEW,
 * which leaves the choice of app to the system.
 */
package com.EvlaLor.iDriveApp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;

public class MoreInfoActivity extends HomeRootActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_info_activity);
        // setupTabsView is inherited from HomeRootActivity; this screen passes 4, while
        // MyGarageActivity passes 2.
        setupTabsView(4);
		getSupportActionBar().setTitle("More Information");

		Button contactUsButton = (Button) findViewById(R.id.contactUsButton);
		contactUsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent contactUsIntent = new Intent(MoreInfoActivity.this, ContactUsPagerActivity.class);
                contactUsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(contactUsIntent);
            }
        });

		Button yourAccountButton = (Button) findViewById(R.id.yourAccountButton);
		yourAccountButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Account access is decided at tap time, not at creation, so a login made after
				// this screen opened is picked up. A null record, or an empty email or password,
				// sends the user to login; only when both are non-empty does the account screen
				// open.
				UserInfo userData = ModelManager.getLoginData();
				if(userData == null)
				{
					Intent loginIntent = new Intent(MoreInfoActivity.this, UserLoginActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(loginIntent);
				}
				else {
					if(userData.email.length()>0 && userData.password.length()>0) {
						Intent yourAccountIntent = new Intent(MoreInfoActivity.this, UserAccountActivity.class);
						yourAccountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(yourAccountIntent);
					}
					else {
						Intent loginIntent = new Intent(MoreInfoActivity.this, UserLoginActivity.class);
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(loginIntent);
					}
				}
			}
		});
		
		Button alertsButton = (Button) findViewById(R.id.alertsButton);
		alertsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent alertsIntent = new Intent(MoreInfoActivity.this, AlertsListActivity.class);
				alertsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(alertsIntent);
			}
		});
		
		Button calcButton = (Button) findViewById(R.id.calcButton);
		calcButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent calcIntent = new Intent(MoreInfoActivity.this, LoanCalcActivity.class);
				calcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(calcIntent);
			}
		});
		
		Button financialButton = (Button) findViewById(R.id.financialButton);
		financialButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The URL is read from resources again on each tap rather than captured when the
				// listener is created.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.FinancialsLink))));
			}
		});
		
		// An empty link resource hides the button by detaching it from its parent, which also
		// frees its space in the layout, unlike setting it invisible. A non-empty link keeps the
		// button and swaps in the display label.
		String FinancialsLink = getString(R.string.FinancialsLink);
		if (FinancialsLink.length()>0) {
			financialButton.setText(getString(R.string.FinancialsLinkDisplay));
		}
		else {
			ViewGroup layout = (ViewGroup) financialButton.getParent();
			if(null!=layout)
				layout.removeView(financialButton);
		}
		
		Button gasBuddyButton = (Button) findViewById(R.id.gasBuddyButton);
		gasBuddyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gasBuddyLink))));
			}
		});
		
		Button policyButton = (Button) findViewById(R.id.privacyPolicyButton);
		policyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent privacyIntent = new Intent(MoreInfoActivity.this, PrivacyPolicyActivity.class);
				privacyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(privacyIntent);
			}
		});

		Button rewardRulesButton = (Button) findViewById(R.id.rewardRulesButton);
		// compareTo with "yes" is an exact, case-sensitive match: "yes" shows the rules button and
		// attaches its listener, while "Yes" or "" removes it.
		if(getString(R.string.UseSmartTechRewards).compareTo("yes")==0)
		{
			rewardRulesButton.setVisibility(View.VISIBLE);
			rewardRulesButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(MoreInfoActivity.this, RewardTermsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		else {
		    ViewGroup layout = (ViewGroup) rewardRulesButton.getParent();
		    if(null!=layout)
		        layout.removeView(rewardRulesButton);
		}

		Button changeGroupButton = (Button) findViewById(R.id.changeDealershipButton);
		// The dealership-change button depends on a static flag on ConnectionManager that is read
		// only here; if the flag changes later, this screen keeps its choice until it is
		// recreated.
		if(ConnectionManager.isGroupBased)
		{
			changeGroupButton.setVisibility(View.VISIBLE);
			changeGroupButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(MoreInfoActivity.this, GroupListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		else {
		    ViewGroup layout = (ViewGroup) changeGroupButton.getParent();
		    if(null!=layout)
		    	layout.removeView(changeGroupButton);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the inflated menu be shown.
		getMenuInflater().inflate(R.menu.more_menu, menu);
		return true;
	}
}
