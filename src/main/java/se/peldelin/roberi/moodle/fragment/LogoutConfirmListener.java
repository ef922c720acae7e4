/*
 * Positive-button handler that reports the logout confirmation to the host activity the fragment
 * stored when attached.
 */
package se.peldelin.roberi.moodle.fragment;

import android.content.DialogInterface;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final LogoutDialogFragment dialog;

	LogoutConfirmListener(LogoutDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
		dialog.listener.onLogoutConfirmed(dialog);
	}
}
