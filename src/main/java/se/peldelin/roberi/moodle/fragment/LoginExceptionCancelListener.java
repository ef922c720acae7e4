/*
 * Negative-button handler for the login exception dialog; its empty onClick leaves the button to
 * simply close the dialog.
 */
package se.peldelin.roberi.moodle.fragment;

import android.content.DialogInterface;

class LoginExceptionCancelListener implements DialogInterface.OnClickListener {
	final LoginExceptionDialogFragment dialog;

	LoginExceptionCancelListener(LoginExceptionDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
	}
}
