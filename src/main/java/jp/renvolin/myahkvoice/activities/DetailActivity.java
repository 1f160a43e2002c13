/*
 * Shows one entry, passed as a JSON string in the "entry" intent extra, and lets the user play its
 * audio, like it, add an iine to it, open its PR link, and delete it when the stored user_id
 * matches the entry's "user". onCreate parses the entry, asks the APIManager for its iine status,
 * fills the list, works out whether the current user already liked it, and prepares the audio
 * player asynchronously. Server replies are handled by the @Subscribe methods, which get bus
 * events only between the registration in onResume and the unregistration in onPause. The play and
 * like buttons live in the list's first row, so they are looked up after layout and kept in fields
 * used by the player listener and the event handlers.
 */
package jp.renvolin.myahkvoice.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.AddIineToEntryEvent;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.DetailListAdapter;
import jp.renvolin.myahkvoice.GetAllEntriesEvent;
import jp.renvolin.myahkvoice.GetIsEntryIined;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.fragments.DeleteEntryFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends FragmentActivity implements DeleteEntryFragment.DeleteDialogListener {

    /**
     * Parsed in onCreate from the "entry" extra and read by every handler that needs the entry's
     * "_id", "user", "likes", "audioUploadPath" or "prURL".
     */
    public JSONObject entryObject;

    private static final String TAG = "MyahkVoice";
    private static final String PREFS_NAME = "MyahkVoicePrefs";
    private MediaPlayer _mediaPlayer  = new MediaPlayer();
    /**
     * Stays null until the runnable posted in populateDetailListView finds it in the list's first
     * row.
     */
    ImageButton playButton = null;
    /**
     * Set by the likes loop in onCreate and read by the posted runnable to give the like button
     * its starting selected state.
     */
    boolean foundUsername = false;

    /**
     * Used for the delete request and the user-name lookup on a row click; the other request
     * methods each create their own APIManager.
     */
    APIManager apiManager = new APIManager(this);
    ImageButton likeButton = null;

    /**
     * The delete request for this entry's "_id" is sent, and the screen closes without waiting for
     * any reply.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        
        String entryId = null;
        try { entryId = entryObject.getString("_id");
        } catch (JSONException e) { e.printStackTrace(); }

        //call deleteEntry
        apiManager.deleteEntry(entryId);

        // close this activity
        finish();
    }

    /**
     * Cancelling leaves the entry and the screen unchanged.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Log.v(TAG, "detail!!");  

        // Prefix joined to the entry's "audioUploadPath" to build the audio URL below.
        String static_url = getString(R.string.static_url);

        try { entryObject = new JSONObject(getIntent().getStringExtra("entry"));
        } catch (JSONException e1) { e1.printStackTrace(); }

//grab iine counts and set status      
        APIManager apiManager = new APIManager(this);
        String entryId = null;
        try { entryId = entryObject.getString("_id");
        } catch (JSONException e) { e.printStackTrace(); }
        // The GetIsEntryIined handler below sets the count text and the PR button from the reply.
        apiManager.getIsEntryIined(entryId);

        populateDetailListView(entryObject);

//get likes and set like status

        ListView listView = (ListView) findViewById(R.id.listView);
        if (listView == null) {
            Log.v(TAG, "shit is null");
        } else {
            Log.v(TAG, "children: " + listView.getChildCount());
        }

        // The stored "user_id" is matched against the entry's "likes" so the like button can start
        // selected.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String user_id = settings.getString("user_id", null);
        // Starts empty so the loop below runs zero times when the entry has no "likes" array.
        JSONArray array = new JSONArray();

        try { array = entryObject.getJSONArray("likes");
        } catch (JSONException e) { e.printStackTrace(); }

        Log.v(TAG, "array contents: " + array);

        // Stops at the first match. With no stored user_id, no likes or no match, foundUsername
        // stays false.
        for(int i=0; i < array.length(); i++) {
            String likedUserId = null;
            try {
                likedUserId = array.getString(i);
            } catch (JSONException e) { e.printStackTrace(); }

            if(likedUserId.equals(user_id)) {
                Log.v(TAG, "FOUND USERNAME");
                foundUsername = true;
                break;
            }
        }

//audio player
        String url = null;
        // For example, a static_url ending in "/" plus an audioUploadPath of "a.m4a" gives that
        // full URL; a missing path leaves url null.
        try { url = static_url + entryObject.getString("audioUploadPath");
        } catch (JSONException e) { e.printStackTrace(); }

        // Releases and replaces the player created with the field. Only this one is configured,
        // prepared and later released.
        _mediaPlayer.release();
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A failure here is only logged, and the player is left unprepared.
        try {_mediaPlayer.setDataSource(url);
        } catch (Exception e) { e.printStackTrace(); }

        // prepareAsync returns at once; the player is ready only when onPrepared is called.
        try {_mediaPlayer.prepareAsync();
        } catch (Exception e) { e.printStackTrace(); }
        
        // Play is enabled only after preparation completes, so the button cannot start an
        // unprepared player.
        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playButton.setEnabled(true);
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.v("TAG", "what: " + what);
                Log.v("TAG", "extra: " + extra);
                return true;
            }
        });
    }


    /**
     * The delete menu is inflated only when the entry's "user" equals the stored "user_id";
     * otherwise the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        String user = null; 
        try { user = entryObject.getString("user");
        } catch (JSONException e) { e.printStackTrace(); }
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String user_id = settings.getString("user_id", null);

//delete entry button
        if(user.equals(user_id)) {
            getMenuInflater().inflate(R.menu.detail, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        // The confirmed delete runs in onDialogPositiveClick, the DeleteDialogListener method this
        // activity implements.
        if (item.getItemId() == R.id.action_delete) {
            Log.v(TAG, "Delete item");
            FragmentManager fm = getSupportFragmentManager();
            DeleteEntryFragment dialog = new DeleteEntryFragment();
            dialog.show(fm, "deleteEntryFragment");
            }
        return false;
    }

    @Override
    public void onResume() {
        Log.v(TAG, "HomeFragment: onResume");
        super.onResume();
        // Because of this pairing, the @Subscribe handlers run only while the screen is in the
        // foreground.
        BusProvider.getInstance().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onGetAllEntriesEvent(GetAllEntriesEvent event) {
        Log.v(TAG, "onGetAllEntriesEvent");

        if(event.entryResults!=null) {
            int liked = 0;
            try {
                liked = event.entryResults.getInt("liked");
            } catch (JSONException e) { e.printStackTrace(); }

            if (liked == 1){
                likeButton.setSelected(true);
            } else {
                likeButton.setSelected(false);
            }

            int iineCount = 0;
            try {
                iineCount = event.entryResults.getInt("iineCount");
                Log.v(TAG, "iine count: " + iineCount);
            } catch (JSONException e) { e.printStackTrace(); }

            TextView zumiText = (TextView) findViewById(R.id.zumi_text);
            zumiText.setText(String.valueOf(iineCount));
        }
    }


    @Subscribe
    public void onAddIineToEntryEvent(AddIineToEntryEvent event) {
        Log.v(TAG, "onAddIineToEntryEvent");
        if(event.iineResult!=null) {

            int count = 0;
            try { 
                count = event.iineResult.getInt("count");
                Log.v(TAG, "iine count: " + count);

            } catch (JSONException e) { e.printStackTrace(); }
            TextView zumiText = (TextView) findViewById(R.id.zumi_text);
            zumiText.setText(String.valueOf(count));
        }
    }

    @Subscribe
    public void onGetIsEntryIined(GetIsEntryIined event) {
        Log.v(TAG, "onGetIsEntryIined");

        if(event.iineResults!=null) {
            int count = 0;
            try { 
                count = event.iineResults.getInt("count");
                Log.v(TAG, "iine count: " + count);

            } catch (JSONException e) { e.printStackTrace(); }
            TextView zumiText = (TextView) findViewById(R.id.zumi_text);
            zumiText.setText(String.valueOf(count));
    //show/hide pr button:
            String prURL = null;
            try { prURL = entryObject.getString("prURL");
            } catch (JSONException e) {}

            ImageButton prButton = (ImageButton) findViewById(R.id.pr_button);

            if (prURL!=null) {
                prButton.setVisibility(View.VISIBLE);
            } else {
                prButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * There is no readiness check here; it relies on the button being enabled only by onPrepared.
     */
    public void playButtonTapped(View view) {
        Log.v(TAG, "playButtonTapped!!");
        _mediaPlayer.start();
    }


    public void likeButtonTapped(View view) {
        Log.v(TAG, "likeButtonTapped!!");
        APIManager apiManager = new APIManager(this);
        try {
            apiManager.addLikeToEntryID(entryObject.getString("_id"));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The link opens in whatever app handles ACTION_VIEW for that URI; with no "prURL" nothing
     * happens.
     */
    public void prButtonTapped(View view) {
        Log.v(TAG, "prButtonTapped!!");

        String prURL = null;
        try { prURL = entryObject.getString("prURL");
        } catch (JSONException e) { e.printStackTrace(); }
        if (prURL!=null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prURL));
            startActivity(browserIntent);
        }
    }

    public void zumiButtonTapped(View view) {
        Log.v(TAG, "zumiButtonTapped!!");

        APIManager apiManager = new APIManager(this);
        try {
            apiManager.addIineToEntryID(entryObject.getString("_id"));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * DetailListAdapter builds the rows from the single entry, and the first row holds the play
     * and like buttons. The runnable posted to the list runs after the rows exist, which is after
     * onCreate has returned.
     */
    private void populateDetailListView(final JSONObject entry) {
        Log.v(TAG, "populateDetailListView");
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new DetailListAdapter(this, entry));
        listView.post(new Runnable() { //make sure list view is loaded before we set buttons
            @Override
            public void run() {
                playButton = (ImageButton) listView.getChildAt(0).findViewById(R.id.play_button);
                playButton.setEnabled(false);

                likeButton = (ImageButton) listView.getChildAt(0).findViewById(R.id.like_button);
                // By the time this runs, onCreate's likes loop has already set foundUsername.
                likeButton.setSelected(foundUsername);

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the row at position 1 reacts: it requests that user's entries by the
                // entry's "username" and closes this screen.
                if(position == 1) {
                    try {
                        apiManager.getEntriesFromUserName(entry.getString("username"), 1);
                        finish();
                    } catch (JSONException e) { e.printStackTrace(); }
                    }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released here and the field nulled, so it is not used after the activity
        // is destroyed.
        _mediaPlayer.release();
        _mediaPlayer = null;
    }
}
