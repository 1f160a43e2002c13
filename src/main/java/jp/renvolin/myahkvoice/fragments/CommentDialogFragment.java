package jp.renvolin.myahkvoice.fragments;

import jp.renvolin.myahkvoice.R;

/**
 * The lookup word dialog's twin for the comment; OK hands the text to the activity, which must
 * implement CommentDialogListener.
 */
public class CommentDialogFragment extends LookupWordDialogFragment {

	public interface CommentDialogListener {
		void onFinishEditDialog(String inputText);
	}

	@Override
	int getTitle() {
		return R.string.comment;
	}

	@Override
	void finishEditing(String inputText) {
		((CommentDialogListener) getActivity()).onFinishEditDialog(inputText);
	}
}
