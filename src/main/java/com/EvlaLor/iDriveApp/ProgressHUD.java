package com.EvlaLor.iDriveApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The spinner dialog every AsyncTask shows while it talks to the server. The task is the cancel
 * listener; dismiss() may be called twice and from a background thread, which Dialog allows.
 */
public class ProgressHUD extends ProgressDialog {

	/**
	 * The constructor is private, so message, cancel behaviour and listener are always set before
	 * the dialog appears.
	 */
	private ProgressHUD(Context context) {
		super(context);
	}

	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD hud = new ProgressHUD(context);
		hud.setMessage(message);
		hud.setIndeterminate(indeterminate);
		hud.setCancelable(cancelable);
		// When cancelable is true, the back key cancels the dialog and calls this listener.
		hud.setOnCancelListener(cancelListener);
		hud.show();
		return hud;
	}
}
