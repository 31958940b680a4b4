/*
 * Base activity for the app's screens. It sends the hardware volume keys to the music stream and
 * keeps one static count of visible activities that every subclass shares, raised in onResume and
 * lowered in onPause. It also checks the external storage state before storage work. isCardOk
 * reports a problem through showDialog, and onCreateDialog builds that dialog for the two card
 * ids. isCardOkNoMsg runs the same test without any dialog.
 */
package com.alrilia.talktome.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;

public abstract class AbstractActivity extends Activity {

	/**
	 * Request codes 0 and 1 are separate from the dialog ids that follow.
	 */
	protected static final int MY_DATA_CHECK_CODE = 1;

	protected static final int VOICE_RECOGNITION_REQUEST_CODE = 0;

	/**
	 * Dialog ids 2 to 4 do not overlap the ids 0 and 1 declared in AbstractMainActivity, so each
	 * id passed to showDialog reaches only one case in onCreateDialog.
	 */
	protected static final int DIALOG_ERROR_MISSING_TTS_DATA = 2;

	protected static final int DIALOG_ERROR_CARD_IN_MASS_STORAGE = 3;

	protected static final int DIALOG_ERROR_MISSING_CARD = 4;

	/**
	 * AbstractMainActivity sets this to false before it starts a menu action.
	 */
	protected boolean closable;

	/**
	 * Number of currently visible activities.
	 */
	private static int visibleActivitiesCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPause() {
		// The count is static and shared by every subclass instance, so it stays correct only if
		// each onResume is matched by one onPause.
		visibleActivitiesCount--;

		if (visibleActivitiesCount <= 0) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		visibleActivitiesCount++;
		super.onResume();
	}

	/**
	 * Checks whether the card is ok.
	 * 
	 * @return <code>true</code> if the card is ok, <code>false</code> otherwise
	 */
	protected boolean isCardOk() {
		// A shared or checking card shows the mass-storage dialog, and a removed card shows the
		// missing-card dialog. Any other state counts as ok. For example, MEDIA_MOUNTED returns
		// true, while MEDIA_SHARED shows dialog 3 and returns false.
		boolean ok = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_SHARED) == true
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_CHECKING) == true) {
			// show error message
			showDialog(DIALOG_ERROR_CARD_IN_MASS_STORAGE);
		} else {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED) == true) {
				// show error message
				showDialog(DIALOG_ERROR_MISSING_CARD);
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Checks whether the card is ok.
	 * 
	 * @return <code>true</code> if the card is ok, <code>false</code> otherwise
	 */
	protected boolean isCardOkNoMsg() {
		// Uses the same state test as isCardOk, for callers that must not show a dialog.
		boolean ok = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_SHARED) == true
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_CHECKING) == true) {
		} else {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED) == true) {
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * showDialog calls this once per id and reuses the dialog it returns.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR_CARD_IN_MASS_STORAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.tts_problem)
					.setMessage(R.string.mass_storage_mode_body)
					.setPositiveButton(R.string.ok_button_label,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface paramDialogInterface,
										int paramInt) {
									try {
										// dismissDialog throws if that id is not being shown,
										// hence the empty catch.
										dismissDialog(DIALOG_ERROR_CARD_IN_MASS_STORAGE);
									} catch (Exception e) {
										// Ignore
									}
								}
							}).create();
			break;
		case DIALOG_ERROR_MISSING_CARD:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.tts_problem)
					.setMessage(R.string.missing_card_body)
					.setPositiveButton(R.string.ok_button_label,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface paramDialogInterface,
										int paramInt) {
									try {
										dismissDialog(DIALOG_ERROR_MISSING_CARD);
									} catch (Exception e) {
										// Ignore
									}
								}
							}).create();
			break;
		default:
			// Any other id goes to the default handler of Activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
