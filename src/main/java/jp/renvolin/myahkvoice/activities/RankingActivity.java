/*
 * Requests the ranking on every onResume and shows the returned "entries" array in a list. Tapping
 * a row opens DetailActivity with that entry's JSON as the "entry" extra. The request is sent just
 * before the bus registration in the same method, and the result is handled in onGetRankingEvent.
 */
package jp.renvolin.myahkvoice.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.GetRankingEvent;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.RankingListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends Activity {

    private static final String TAG = "MyahkVoice";
    private static final String PREFS_NAME = "MyahkVoicePrefs";

    /**
     * Set in onCreate so the row click listener can build its Intent.
     */
    Activity activity = null;
    APIManager apiManager = new APIManager(this);
    public JSONObject jsonObject;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_ranking);

                activity = this;
                 
                Log.v(TAG, "ranking!!");  

    }

    @Override
    public void onResume() {
        super.onResume();

        APIManager apiManager = new APIManager(this);
        // Sent on every return to the screen, so the list is rebuilt each time a reply comes back.
        apiManager.getRanking();
        BusProvider.getInstance().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onGetRankingEvent(GetRankingEvent event) {

        // Stays null when the reply has no "entries" array; it is still handed to the adapter
        // below.
        JSONArray array = null;
        try {
            if(event.rankingResults!=null) {
                array = event.rankingResults.getJSONArray("entries");
            }
        } catch (JSONException e) { e.printStackTrace(); }

        Log.v(TAG, "onGetRankingEvent");
        if(event.rankingResults!=null) {
            Log.v(TAG, "rankingResults: " + event.rankingResults);
            populateListView(array);
        }
    }

    private void populateListView(final JSONArray array) {
        Log.v(TAG, "populateGridView");
        ListView listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(new RankingListAdapter(this, array));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The row position is used directly as the index into the array.
                Intent intent = new Intent(activity, DetailActivity.class);
                try {
                    intent.putExtra("entry" , array.getJSONObject(position).toString());
                } catch (JSONException e) { e.printStackTrace(); };
                startActivity(intent);
            }
        });
    }

}
