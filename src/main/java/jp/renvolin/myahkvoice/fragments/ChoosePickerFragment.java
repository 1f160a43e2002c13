package jp.renvolin.myahkvoice.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.renvolin.myahkvoice.R;

/**
 * Asks where the picture comes from and hands the choice (0 camera, 1 gallery) to the activity,
 * which must implement ChoosePickerListener.
 */
public class ChoosePickerFragment extends DialogFragment {

	public interface ChoosePickerListener {
		void onClick(int which);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence[] choices = { getString(R.string.camera), getString(R.string.gallery) };
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_picture)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ChoosePickerListener) getActivity()).onClick(which);
					}
				})
				.create();
	}
}
