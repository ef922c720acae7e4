/*
 * Negative-button handler for the logout dialog; onClick is empty, so pressing it only closes the
 * dialog.
 */
package se.peldelin.roberi.moodle.fragment;

import android.content.DialogInterface;

class LogoutCancelListener implements DialogInterface.OnClickListener {
	final LogoutDialogFragment dialog;

	LogoutCancelListener(LogoutDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
	}
}
