/*
 * Positive-button handler that passes the click on to the host activity the dialog fragment stored
 * as its listener when attached.
 */
package se.peldelin.roberi.moodle.fragment;

import android.content.DialogInterface;

class LoginExceptionConfirmListener implements DialogInterface.OnClickListener {
	final LoginExceptionDialogFragment dialog;

	LoginExceptionConfirmListener(LoginExceptionDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
		dialog.listener.onLoginExceptionConfirmed(dialog);
	}
}
