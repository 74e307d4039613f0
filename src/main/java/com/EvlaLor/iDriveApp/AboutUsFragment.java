/*
 * Fragment that shows the dealership's name and about-us text. Once the activity exists it sets
 * the name and, in group mode, a header image that closes the activity when tapped. It then starts
 * one of two background tasks: a full first-time load when there is no AppInfo row or its appGUID
 * is empty, or a refresh otherwise. Each task shows a progress HUD, calls ConnectionManager off
 * the UI thread, then reads the single DealerInfo row to fill the about text.
 */
package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.AppInfo;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.activeandroid.query.Select;

public class AboutUsFragment extends Fragment {

	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_us_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView displayNameText = (TextView) getView().findViewById(R.id.dealershipnametext);
		displayNameText.setText(ConnectionManager.defaultDealershipDisplayName);

		if (ConnectionManager.isGroupBased == true)
		{
		 	ImageView topImageButton = (ImageView) getView().findViewById(R.id.imageView1);
			topImageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().finish();
				}
			});
			// The drawable name is built from the group index, e.g. index 2 gives
			// "maindealer2aboutus"; getIdentifier returns 0 when no drawable has that name.
			String filename = String.format("maindealer%saboutus", ConnectionManager.groupIndex);
			int imageId = getResources().getIdentifier(filename, "drawable", getActivity().getPackageName());
			topImageButton.setImageResource(imageId);
		}

        AppInfo appinfo = null;
        // A failed query leaves appinfo null, which is handled the same as having no row.
        try {
            appinfo = new Select().from(AppInfo.class).executeSingle();
        } catch (Exception e) {
        }

        if (appinfo == null) {
            fetchDealerInfo fetch = new fetchDealerInfo();
            fetch.execute();
        } else {
            // An empty appGUID counts as never initialised, so the full load runs instead of a
            // refresh.
            if (appinfo.appGUID.length() == 0) {
                fetchDealerInfo fetch = new fetchDealerInfo();
                fetch.execute();
            } else {
                refreshInfo refresh = new refreshInfo();
                refresh.execute();
            }
        }
	}

	public class fetchDealerInfo extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

		ProgressHUD mProgressHUD;
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		boolean didErrorOut = false;
		/**
		 * Captured when the task object is created, so the failure toast can show after the view
		 * has gone.
		 */
		final Context context = getActivity();

		@Override
		protected void onPreExecute() {
			// The HUD's context comes from the fragment's view, which exists at this point because
			// the task is started from onActivityCreated.
			mProgressHUD = ProgressHUD.show(getView().getContext(), "Connecting", true, false, this);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// publishProgress hands the text to onProgressUpdate on the UI thread, which shows
				// it in the HUD.
				publishProgress("Connecting app for first time use.");
                ConnectionManager.initializeAllData();
			} catch (Exception e) {
				e.printStackTrace();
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
			mProgressHUD.dismiss();
			super.onPostExecute(result);

			// On failure only a toast is shown and the about text is left as it was; with the view
			// gone there is no text to fill.
			if (didErrorOut) {
				Toast.makeText(context, "There was a problem getting the information.", Toast.LENGTH_SHORT).show();
			} else if (getView() != null) {
				TextView mainText = (TextView) getView().findViewById(R.id.mainText);

                DealerInfo thisRecord = null;
                try {
                    // A failed query leaves thisRecord null, so the text stays unchanged.
                    thisRecord = new Select().from(DealerInfo.class).executeSingle();
                } catch (Exception e) {
                }
				if (thisRecord != null) {
					mainText.setText(thisRecord.aboutUs);
					mainText.setMovementMethod(new ScrollingMovementMethod());
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// After cancel, AsyncTask skips onPostExecute, so the HUD has to be dismissed here.
			cancel(true);
			mProgressHUD.dismiss();
		}
	}

    public class refreshInfo extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;
	    /**
	     * Captured when the task object is created; the HUD and the failure toast both use it, not
	     * the view.
	     */
	    final Context context = getActivity();

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(context, "Connecting", true, false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Refreshing Information.");
                // Any exception from the refresh only marks the task as failed; previously stored
                // data is kept.
                ConnectionManager.refreshAllData();
            } catch (Exception e) {
                e.printStackTrace();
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
            mProgressHUD.dismiss();
            super.onPostExecute(result);

            if (didErrorOut) {
                Toast toast = Toast.makeText(context, "There seems to be a problem refreshing our information.  Please try again later.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // If the view is gone, getView() returns null, the lookup throws, and the catch
                // below swallows it, so nothing is filled.
                try {
                    DealerInfo thisRecord = new Select().from(DealerInfo.class).executeSingle();
                    TextView mainText = (TextView) getView().findViewById(R.id.mainText);
                    if (thisRecord != null) {
                        mainText.setText(thisRecord.aboutUs);
                        mainText.setMovementMethod(new ScrollingMovementMethod());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
            mProgressHUD.dismiss();
        }
    }

}
