package com.alrilia.talktome.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The licence agreement dialog. Its acceptance is stored and only the dialog's accept button
 * stores it.
 */
public class Eula {

	private static final String PREFERENCES_EULA = "eula";

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Implemented by an activity that waits for the licence to be accepted.
	 */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	public static boolean isLicenseAccepted(Context context) {
		return preferences(context).getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	/**
	 * Shows the agreement when force is true or when it has not been accepted yet.
	 */
	public static void show(final Activity activity, boolean force) {
		if (!force && isLicenseAccepted(activity)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.agreements)
				.setCancelable(true)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences(activity).edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true)
								.commit();
						if (activity instanceof OnEulaAgreedTo) {
							((OnEulaAgreedTo) activity).onEulaAgreedTo();
						}
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				}).show();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
	}
}
