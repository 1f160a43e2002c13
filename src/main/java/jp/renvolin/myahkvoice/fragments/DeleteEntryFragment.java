/*
 * Shows a delete confirmation with a delete button and a cancel button, and reports which one was
 * pressed to the host activity through DeleteDialogListener. The listener is taken from the
 * activity in onAttach, before the dialog is built.
 */
package jp.renvolin.myahkvoice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.renvolin.myahkvoice.R;

/**
 * Asks to confirm deleting an entry and hands the answer to the activity, which must implement
 * DeleteDialogListener.
 */
public class DeleteEntryFragment extends DialogFragment {

	public interface DeleteDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	/**
	 * Set in onAttach; the cast throws ClassCastException when the host activity does not
	 * implement DeleteDialogListener.
	 */
	DeleteDialogListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (DeleteDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.delete_confirm)
				.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes this fragment so the activity can tell which dialog answered and
						// dismiss it.
						listener.onDialogPositiveClick(DeleteEntryFragment.this);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogNegativeClick(DeleteEntryFragment.this);
					}
				})
				.create();
	}
}
