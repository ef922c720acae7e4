package se.peldelin.roberi.moodle.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import se.peldelin.roberi.moodle.R;

/**
 * Yes/No logout dialog with a message and no title. Only Yes reaches the host, through
 * LogoutListener.
 */
public class LogoutDialogFragment extends DialogFragment {
	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface LogoutListener {
		void onLogoutConfirmed(LogoutDialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	LogoutListener listener;

	// Override the Fragment.onAttach() method to instantiate the LogoutListener
	@Override
	public void onAttach(Context context) {
		// The super call comes first, then the cast. A host without LogoutListener fails here with
		// a ClassCastException.
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try{
			// Instantiate the LogoutListener so we can send events to the host
			listener = (LogoutListener) context;
		}catch(ClassCastException e){
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement LogoutDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The button listeners read this fragment's listener when clicked.
		builder.setMessage(R.string.dialog_logout_message)
				.setPositiveButton(R.string.dialog_logout_yes, new LogoutConfirmListener(this))
				.setNegativeButton(R.string.dialog_logout_no, new LogoutCancelListener(this));
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
