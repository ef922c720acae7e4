package se.peldelin.roberi.moodle.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import se.peldelin.roberi.moodle.R;

/**
 * Yes/No dialog with a title and message. Only Yes reaches the host, through
 * LoginExceptionListener; No just closes the dialog.
 */
public class LoginExceptionDialogFragment extends DialogFragment {
	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface LoginExceptionListener {
		void onLoginExceptionConfirmed(LoginExceptionDialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	LoginExceptionListener listener;

	// Override the Fragment.onAttach() method to instantiate the LoginExceptionListener
	@Override
	public void onAttach(Context context) {
		// The super call comes first, then the cast. A host without the interface fails here with
		// a ClassCastException naming the host, not later when a button is pressed.
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try{
			// Instantiate the LoginExceptionListener so we can send events to the host
			listener = (LoginExceptionListener) context;
		}catch(ClassCastException e){
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement LoginExceptionDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Both button listeners keep a reference to this fragment, so they pick up its listener
		// when clicked, not when the dialog is built.
		builder.setTitle(R.string.dialog_login_exception_title)
				.setMessage(R.string.dialog_login_exception_message)
				.setPositiveButton(R.string.dialog_logout_yes, new LoginExceptionConfirmListener(this))
				.setNegativeButton(R.string.dialog_logout_no, new LoginExceptionCancelListener(this));
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
