/*
 * Builds the compose screen, which has two image share buttons whose clicks go to the host
 * activity. onAttach stores the activity before the view is built. The buttons carry tags 1 and 2,
 * so one shared listener can tell them apart.
 */
package jp.renvolin.myahkvoice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.renvolin.myahkvoice.R;

public class ComposeFragment extends Fragment {
	
	private static final String TAG = "MyahkVoice";
	private static final String PREFS_NAME = "MyahkVoicePrefs";
    
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is available
	 * when the listeners are wired.
	 */
	Activity activity = null;

	public ComposeFragment() {
    	
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
    	
        View rootView = inflater.inflate(R.layout.fragment_compose, container, false);
        
        ImageButton fbShareButton = (ImageButton)rootView.findViewById(R.id.fbShareButton);
        fbShareButton.setTag(1);
        // The cast throws ClassCastException unless the host activity implements
        // View.OnClickListener.
        fbShareButton.setOnClickListener((View.OnClickListener) activity);
        
        ImageButton twShareButton = (ImageButton)rootView.findViewById(R.id.twShareButton);
        twShareButton.setTag(2);
        twShareButton.setOnClickListener((View.OnClickListener) activity);
        
        return rootView;
    }
	
	@Override
	public void onAttach(Activity activity) {
	    Log.v(TAG, "ComposeFragment: onAttach");
	    super.onAttach(activity);
	    this.activity = activity;
	}
}
