/*
 * Dialog whose only content is an EditText built in code; OK passes that field's text, which may
 * be empty, through finishEditing to the hosting activity. Cancel passes nothing. getTitle and
 * finishEditing are package-private and not final, so a subclass in this package can override them
 * to change the title or where the text goes.
 */
package jp.renvolin.myahkvoice.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import jp.renvolin.myahkvoice.R;

/**
 * One text field for the lookup word; OK hands its text to the activity, which must implement
 * LookupWordDialogListener.
 */
public class LookupWordDialogFragment extends DialogFragment {

	public interface LookupWordDialogListener {
		/**
		 * Receives the text exactly as typed, not trimmed, and possibly empty.
		 */
		void onFinishEditDialog(String inputText);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the anonymous OK listener can read the field when the button is pressed.
		final EditText editText = new EditText(getActivity());
		return new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishEditing(editText.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	int getTitle() {
		return R.string.lookup_word;
	}

	/**
	 * The cast fails with ClassCastException if the host activity does not implement
	 * LookupWordDialogListener.
	 */
	void finishEditing(String inputText) {
		((LookupWordDialogListener) getActivity()).onFinishEditDialog(inputText);
	}
}
