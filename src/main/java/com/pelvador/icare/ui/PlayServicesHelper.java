/*
 * Wraps GooglePlayServicesUtil to tell whether Google Play services can be used on the device, and
 * can show the library's error dialog for resolvable problems.
 */
package com.pelvador.icare.ui;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesHelper {
	private static String TAG = "g";
	/**
	 * Return true if play service will be used
	 */
	public static boolean isPlayServicesAvailable(Activity act) {
		// Passes showErrorDialog as false, so no UI appears and the errorId of 0 is never used.
		return checkPlayServices(act, false, 0);
	}

	/**
	 * Check if Google play service is available
	 */
	public static boolean checkPlayServices(Activity activity, boolean showErrorDialog, int errorId) {
		int resultCode = 0;
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Only SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED can show a
		// dialog; every other failure code returns false with no UI.
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else if (resultCode == ConnectionResult.SERVICE_MISSING ||
				resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
				resultCode == ConnectionResult.SERVICE_DISABLED) {

			if (showErrorDialog) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, errorId).show();
			}
			return false;

		} else {
			return false;
		}
	}
}
