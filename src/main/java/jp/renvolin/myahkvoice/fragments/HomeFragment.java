/*
 * Shows a paged grid of entries fetched through APIManager, whose replies arrive as bus events.
 * onResume asks for page 1 and registers on the bus, and onPause unregisters. Each
 * GetAllEntriesEvent sets the query mode from the reply's type, then replaces or appends entries
 * depending on its page number, and rebuilds the grid. Scrolling to the end asks for the next page
 * in the same mode. Tapping a cell opens the detail screen with that entry's JSON.
 */
package jp.renvolin.myahkvoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.otto.Subscribe;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.GetAllEntriesEvent;
import jp.renvolin.myahkvoice.GridAdapter;
import jp.renvolin.myahkvoice.PostEntryEvent;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.Utilities;
import jp.renvolin.myahkvoice.activities.DetailActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeFragment extends Fragment {
	
	private static final String TAG = "MyahkVoice";
	private static final String PREFS_NAME = "MyahkVoicePrefs";
	
	/**
	 * Page of the last reply, or the page just asked for while a load is in flight.
	 */
	private int _currentPage;
	private int _totalPages;
	/**
	 * First visible grid position when the next page was requested, restored after the grid is
	 * rebuilt.
	 */
	private int _lastScrolledPosition;
	/**
	 * Stops onScroll, which keeps firing at the end of the grid, from asking for the same page
	 * twice; cleared when a reply arrives or on resume.
	 */
	private boolean _isLoadingPage;
	private String _queryType;
	private String _query;
	/**
	 * Chooses which APIManager call loads further pages; set from each reply's type.
	 */
	private State _state;
	Activity activity = null;
	/**
	 * All entries received so far; page 1 replaces it, later pages are appended.
	 */
	private JSONArray _array = null;
	
	public enum State {isGettingAllEntries, isGettingUsernameEntries, 
		isGettinglookupWordEntries, isGettingLikedEntries, isGettingMyEntries};

    public HomeFragment() {
    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment    	
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        
        return rootView;
    }
	
	@Override
	public void onAttach(Activity activity) {
	    Log.v(TAG, "HomeFragment: onAttach");
	    super.onAttach(activity);
	    this.activity = activity;
	}
	
	@Override
    public void onResume() {
		Log.v(TAG, "HomeFragment: onResume");
        super.onResume();
        // Every resume starts again from page 1, so the response replaces the accumulated entries
        // instead of appending. A user's entries asked for by another screen are shown instead.
        _currentPage = 1; //reset. 
        _isLoadingPage = false;
        
        APIManager apiManager = new APIManager(activity);
        // When this static flag is set, no all-entries request is made here; onPause clears it
        // again.
        if (!APIManager.userEntriesRequested) {
            apiManager.getAllEntries(_currentPage);
        }
        
        // Lets the subscriber methods below receive replies; undone in onPause so a paused
        // fragment gets no events.
        BusProvider.getInstance().register(this);
    }
	
	@Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        APIManager.userEntriesRequested = false;
    }
	
	@Subscribe
    public void onPostEntryEvent(PostEntryEvent result) {
        Log.v(TAG, "onPostEntryEvent");
        APIManager apiManager = new APIManager(activity);
        // Reloading from page 1 makes the reply replace the accumulated entries rather than append
        // to them.
        apiManager.getAllEntries(1);
    }
    
    @Subscribe
    public void onGetAllEntriesEvent(GetAllEntriesEvent event) {
        Log.v(TAG, "onGetAllEntriesEvent");
        // Cleared first, so the next scroll to the end can request another page even if the
        // parsing below fails.
        _isLoadingPage = false;
        
        try {
			// A missing key throws JSONException, which is only logged, leaving the previous value
			// in place.
			_queryType = event.entryResults.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        Log.v(TAG, "QUERY TYPE: "+_queryType);
        
        try {
			_query = event.entryResults.getString("query");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        Log.v(TAG, "QUERY: "+_query);
        
        // Putting the constant first keeps a null type from throwing; any unmatched type, null
        // included, falls back to all entries, and a user_id reply is treated as liked entries.
        if("username".equals(_queryType)) {
            Log.v(TAG, "Setting state to isGettingUsernameEntries");
    		_state = State.isGettingUsernameEntries;
    	}    	
    	else if("user_id".equals(_queryType)) {
    		Log.v(TAG, "Setting state to isGettingLikedEntries");
    		_state = State.isGettingLikedEntries;
    	}    	
    	else if("lookupWord".equals(_queryType)) {
    		Log.v(TAG, "Setting state to isGettinglookupWordEntries");
    		_state = State.isGettinglookupWordEntries;
    	}    	
    	else {
    		Log.v(TAG, "Setting state to isGettingAllEntries");
    		_state = State.isGettingAllEntries;
    	}

        try {
			// If pageNumber is missing, _currentPage keeps the value onScroll incremented, so
			// later pages still take the append branch.
			_currentPage = event.entryResults.getInt("pageNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			// Example: when page 2 arrives after page 1, both pages' arrays are joined and the
			// grid is rebuilt from the joined array.
			if(_currentPage == 1){
				_array = event.entryResults.getJSONArray("entries");
			}
			else {
				Utilities utilities = new Utilities(activity);
				_array = utilities.concatArray(_array, event.entryResults.getJSONArray("entries"));
			}
			_totalPages = event.entryResults.getInt("totalPages");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        populateGridView(_array);
    }
    
    private void populateGridView(final JSONArray array) {
    	Log.v(TAG, "populateGridView");
    	// The grid is found through the activity, so the fragment's view must already be in the
    	// activity's layout when a reply arrives.
    	final GridView gridview = (GridView) activity.findViewById(R.id.gridview);    	
    	// A fresh adapter on every reply resets the scroll to the top, which is why the saved
    	// position is restored below.
    	gridview.setAdapter(new GridAdapter(activity, array));
    	
    	// post defers the selection until the grid has laid out with the new adapter; on page 1
    	// the grid stays at the top.
    	gridview.post(new Runnable(){
    	    @Override
    	    public void run() {
    	    		Log.v(TAG, "Setting position");
    	    		if(_currentPage != 1){
    	    	        gridview.setSelection(_lastScrolledPosition);
    	    		}
    	    	}
    	});
        
        // Load the next page once the end of the grid is reached
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
        		
            }
        	@Override
            public void onScroll(AbsListView view, int firstVisibleItem, 
                    int visibleItemCount, int totalItemCount) {
        		// This fires when the last item is visible, more pages remain and no page is loading.
        		// If page 1 of 3 is shown, the request is for page 2.
        		if(firstVisibleItem + visibleItemCount == totalItemCount && _currentPage < _totalPages
        				&& !_isLoadingPage) {
            		// Saved before the request so the rebuilt grid can return to this row.
            		_lastScrolledPosition = firstVisibleItem;
            		_isLoadingPage = true;
                    // Incremented now, so the _currentPage < _totalPages test stops requests past
                    // the last page.
                    _currentPage++;
                    
                    APIManager apiManager = new APIManager(activity);
                    switch(_state){
                    case isGettingAllEntries:                    	
                    	Log.v(TAG, "Calling getAllEntries");
                    	apiManager.getAllEntries(_currentPage);
                    	break;
                    case isGettinglookupWordEntries:
                    	Log.v(TAG, "Calling getEntriesWithLookupWord");
                    	apiManager.getEntriesWithLookupWord(_query, _currentPage);
                    	break;
                    case isGettingLikedEntries:
                    	Log.v(TAG, "Calling getLikedEntries");
                    	apiManager.getLikedEntries(_currentPage);
                    	break;
                    case isGettingMyEntries:
                    	Log.v(TAG, "Calling getMyEntries");
                    	apiManager.getLikedEntries(_currentPage);
                    	break;
                    case isGettingUsernameEntries:
                    	Log.v(TAG, "Calling getEntriesFromUserName");
                    	apiManager.getEntriesFromUserName(_query, _currentPage);
						break;
					default:	
						break;
                    }
        		}
            }
        });
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.v(TAG, "position: "+position);
				Intent intent = new Intent(activity, DetailActivity.class);
				try {
					// position indexes the same array the adapter shows; the entry is passed as a
					// JSON string under the key entry.
					intent.putExtra("entry", array.getJSONObject(position).toString() );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
            }
        });
    }
}
