package jp.renvolin.myahkvoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.otto.Subscribe;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.GetAllEntriesEvent;
import jp.renvolin.myahkvoice.GridAdapter;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.Utilities;
import jp.renvolin.myahkvoice.activities.DetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entries the user likes, all pages, in a grid. They are asked for whenever this tab is shown,
 * not when it is only kept beside the current tab, since HomeFragment takes every liked-entries
 * answer that arrives while it is resumed.
 */
public class FavoriteFragment extends Fragment {

	Activity activity = null;
	private JSONArray _array = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorite, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			new APIManager(activity).getLikedEntries(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		if (getUserVisibleHint()) {
			new APIManager(activity).getLikedEntries(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Takes only liked-entries answers: page 1 replaces the grid, later pages are appended, and
	 * the next page is asked for until the last.
	 */
	@Subscribe
	public void onGetAllEntriesEvent(GetAllEntriesEvent event) {
		JSONObject results = event.entryResults;
		if (results == null || !"user_id".equals(results.optString("type"))) {
			return;
		}
		try {
			int page = results.getInt("pageNumber");
			JSONArray entries = results.getJSONArray("entries");
			_array = page == 1 ? entries : new Utilities(activity).concatArray(_array, entries);
			if (page < results.getInt("totalPages")) {
				new APIManager(activity).getLikedEntries(page + 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		populateGridView(_array);
	}

	private void populateGridView(final JSONArray array) {
		GridView gridview = (GridView) getView().findViewById(R.id.favorite_gridview);
		gridview.setAdapter(new GridAdapter(activity, array));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(activity, DetailActivity.class);
				intent.putExtra("entry", array.optJSONObject(position).toString());
				startActivity(intent);
			}
		});
	}
}
