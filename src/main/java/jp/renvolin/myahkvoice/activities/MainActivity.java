package jp.renvolin.myahkvoice.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.squareup.otto.Subscribe;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.GetAllEntriesEvent;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.TwitterConst;
import jp.renvolin.myahkvoice.Utilities;
import jp.renvolin.myahkvoice.fragments.ChoosePickerFragment;
import jp.renvolin.myahkvoice.fragments.CommentDialogFragment;
import jp.renvolin.myahkvoice.fragments.ComposeFragment;
import jp.renvolin.myahkvoice.fragments.FavoriteFragment;
import jp.renvolin.myahkvoice.fragments.HomeFragment;
import jp.renvolin.myahkvoice.fragments.LogoutFragment;
import jp.renvolin.myahkvoice.fragments.LookupWordDialogFragment;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements the tab, picker, dialog, check-box and click callbacks so the fragments and compose
 * widgets can all report back to this one activity and its shared fields.
 */
public class MainActivity extends FragmentActivity implements
  ActionBar.TabListener, ChoosePickerFragment.ChoosePickerListener, LookupWordDialogFragment.LookupWordDialogListener, CommentDialogFragment.CommentDialogListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Preferences file read by `onCreate` (`user_id`, where the Twitter token pair is also stored)
	 * and by `onActivityResult` (`postToFacebook`).
	 */
	private static final String PREFS_NAME = "MyahkVoicePrefs";
	private static final String TAG = "MyahkVoice";
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	
	/**
	 * Cycle kept by `recordButtonTapped`: `shouldRecord` to `isRecording` to `shouldPlay` to
	 * `isPlaying`. From `isPlaying`, `stopPlaying` returns to `shouldPlay`. `clearButtonTapped`
	 * returns to `shouldRecord` from any state, and `postButtonTapped` sets `isPosting`.
	 */
	State state;
	public enum State {
		shouldRecord,
		isRecording,
		shouldPlay,
		isPlaying,
		isPosting
	}
	
	/**
	 * Built with the activity at field initialisation and reused for posting and for the Twitter
	 * call in `onCreate`.
	 */
	APIManager apiManager = new APIManager(this);
	Utilities utilities = new Utilities(this);
	
	private MediaRecorder _mediaRecorder = null;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Becomes non-null when a recording starts; `postButtonTapped` refuses to post while it is
     * null, and `resetComposeView` clears it.
     */
    private File _mediaFile = null;
    /**
     * Length in ms that `animate` gives the progress animator: 10000 while recording, the player's
     * duration while playing.
     */
    private int _duration;
    Timer timer = null;
    /**
     * Fraction (0 to 1) of the bar reached while recording. For example, stopping 4 s into the 10
     * s limit leaves about 0.4, and the bar is left there at animation end.
     */
    float currentValue;
    /**
     * Gates the update listener in `animate` so playback animations do not overwrite
     * `currentValue`.
     */
    private boolean _isRecording;
    private boolean _isPlaying;
    /**
     * Replaced on each `animate` call; `stopRecording` and `stopPlaying` call `isRunning()` on it,
     * so `animate` must have run at least once before either is used.
     */
    ObjectAnimator progressBarAnimator = null;
    /**
     * Picture to post; `postButtonTapped` requires it, `resetComposeView` clears it.
     */
    Uri selectedImageUri = null;
    /**
     * MediaStore entry created in `startCamera`, used when the camera result carries no data URI.
     */
    Uri cameraImageUri = null;
    String imageFilePath = null;
    private static Twitter twitter;
    private static RequestToken requestToken;
    private int _toastDuration = Toast.LENGTH_SHORT;
    String lookupWordToPost = null;
    String commentToPost = null;
	boolean shareFacebook = false;
	boolean shareTwitter = false;
	View fragmentView = null;
	Boolean isEditingLookupWord = false;
	
    @Override
    public void onClick(View v) {
        Log.v(TAG, "CLICKED!!");
        
        // Tag 1 is the Facebook button and tag 2 the Twitter one. `equals` needs an `Integer` tag,
        // so a `"1"` string would match neither and the tap is ignored.
        Object tag = v.getTag();
        // The cast runs before the tag check, so only `ImageButton`s may use this listener.
        ImageButton button = (ImageButton) v;
        if (tag.equals(1)) {
        	if (button.isSelected()) {
        		Log.v(TAG, "Setting facebook share to false");
        		button.setSelected(false);
        		shareFacebook = false;
        	} else {
        		Log.v(TAG, "Setting facebook share to true");
        		button.setSelected(true);
        		shareFacebook = true;
        	}
        } else if (tag.equals(2)) {
        	if (button.isSelected()) {
        		Log.v(TAG, "Setting twitter share to false");
        		button.setSelected(false);
        		shareTwitter = false;
        	} else {
        		Log.v(TAG, "Setting twitter share to true");
        		button.setSelected(true);
        		shareTwitter = true;
        	}
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "MainActivity: onCreate");
		super.onCreate(savedInstanceState);
		
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Every new instance starts ready to record, whatever was recorded before.
		state = State.shouldRecord;
		
		String user_id = settings.getString("user_id", null);
		// With no stored `user_id` the login screen is started, but this activity keeps building
		// its UI underneath it.
		if (user_id == null) {
		    Intent intent = new Intent(this, LoginActivity.class);
		    startActivity(intent);
		}
		
	    Uri uri = getIntent().getData();
	    if (uri != null) {
	    	Log.v(TAG, "URI: " + uri.toString());
	    }
	    // this is called when Twitter returns
	    if (uri != null && uri.toString().startsWith("oauth://myahkvoice")) {	    	
	        ConfigurationBuilder builder = new ConfigurationBuilder();
	        builder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
	        builder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
	        
	        Configuration configuration = builder.build();
            twitter = new TwitterFactory(configuration).getInstance();
	        // Reads the request token saved under the `requestToken` file name via `Utilities`, to
	        // pair it with the verifier.
	        RequestToken requestToken = (RequestToken) utilities.readObjectFromFile(this, "requestToken");
	        
	        String verifier = uri.getQueryParameter("oauth_verifier");
	        Log.v(TAG, "Parsing oath token: " + verifier);
            // A failed exchange is only logged, so the stored token pair is left unchanged, and
            // `postToTwitter` below is still called.
            try {
            	//getOAuthAccessToken returns af AccessToken object
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                SharedPreferences.Editor e = settings.edit();
                // The token and secret are saved under these two keys in `PREFS_NAME`.
                e.putString("TWITTER_ACCESS_TOKEN_PLACEHOLDER", accessToken.getToken());
                e.putString("TWITTER_ACCESS_TOKEN_SECRET_PLACEHOLDER", accessToken.getTokenSecret());
                e.commit();
            } catch (Exception e) {
                Log.v(TAG, "error: " + e);
            }
	        apiManager.postToTwitter();
	    }	
		
		setContentView(R.layout.activity_main);
		
		final ActionBar actionBar = getActionBar();
	    // Tabs mode is required before `addTab` below can show tabs in the action bar.
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mSectionsPagerAdapter);
	    
	    // Swipes select the matching tab; the reverse direction, tab to page, is handled in
	    // `onTabSelected`.
	    mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                actionBar.setSelectedNavigationItem(position);
                }
                });
	    
		ImageView imagetab = (ImageView) findViewById(R.id.tab0);
		if (imagetab == null) {
			Log.v(TAG, "SHIT IS NULL");
		}
	    // One tab per adapter page (three), titled by `getPageTitle`, all reporting to this
	    // activity's tab listener.
	    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
	       actionBar.addTab(
	                actionBar.newTab()
	                        .setText(mSectionsPagerAdapter.getPageTitle(i))
	                        .setTabListener(this));
	    }
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    
	    final MenuItem searchItem = menu.findItem(R.id.action_search);
	    final SearchView searchView = (SearchView)searchItem.getActionView();

        // On submit the query is searched, then the search field is collapsed and emptied so it
        // opens blank next time; returning `true` marks the event handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	onQueryTextChange(query);
                Log.v(TAG, "Search: " + query);
                performSearchQuery(query);

            	searchItem.collapseActionView();
            	searchView.setQuery("", false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //implement this if you need live search functionality 
                //this is called when ever the search text changes
                return true;
            }
        });
	    
	    return true;
	}
	
    /**
     * Uses a fresh `APIManager` rather than the field and always asks for page 1.
     */
    public void performSearchQuery(String query) {
        APIManager apiManager = new APIManager(this);
        apiManager.getEntriesWithLookupWord(query, 1);
    }
    
	@Override
	public void onResume() {
		Log.v(TAG, "HomeFragment: onResume");
	    super.onResume();
	    // Registered only between `onResume` and `onPause`, so `onGetAllEntriesEvent` runs only
	    // while this activity is in the foreground.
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
	    // Only a result that arrives after a post resets the form; refreshes and searches leave
	    // the compose tab alone. `resetComposeView` ends in `clearButtonTapped`, which sets
	    // `shouldRecord`, so later events do not reset again.
	    if (event.entryResults != null && state == State.isPosting) {
	    	resetComposeView();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.v(TAG, "MainActivity: onActivityResult");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    
		Boolean postToFacebook = settings.getBoolean("postToFacebook", false);
		// The Facebook session sees results only when the `postToFacebook` preference is on.
		if (postToFacebook) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
		if (resultCode == RESULT_OK
				&& requestCode == 1) {
			String audioFilePath = data.getExtras().getString("audioFilePath");
			Uri imageUri = (Uri) data.getExtras().get("imageUri");
			String lookupWord = data.getExtras().getString("lookupWord");
			String comment = data.getExtras().getString("comment");
			Boolean shareFacebook = data.getExtras().getBoolean("shareFacebook");
			Boolean shareTwitter = data.getExtras().getBoolean("shareTwitter");
			
			apiManager.postEntry(audioFilePath, imageUri, lookupWord, comment, shareFacebook, shareTwitter);
		}
		
		// From image picker or camera
		if (resultCode == RESULT_OK
				&& requestCode == 1337) {
			
			// A camera that wrote to cameraImageUri may return no data.
			selectedImageUri = data == null || data.getData() == null ? cameraImageUri : data.getData();
			
			// The orientation is read from the image URI and applied to the bitmap decoded from it
			// with the argument 150, and the result is shown on the picture button.
			int rotation = utilities.getCorrectOrientation(selectedImageUri);
			
			ImageButton mediaButton = (ImageButton) findViewById(R.id.choosePictureButton);
	        Bitmap bmap;
			try {
				bmap = Utilities.rotate(utilities.decodeUri(selectedImageUri, 150), rotation);
				mediaButton.setImageBitmap(bmap);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");
		if (item.getItemId() == R.id.action_search) {
		    Log.v(TAG, "Search item");
		} else if (item.getItemId() == R.id.action_refresh) {
			Log.v(TAG, "refresh item");
	        APIManager apiManager = new APIManager(this);
	        apiManager.getAllEntries(1);
		} else if (item.getItemId() == R.id.action_ranking) {
		    Log.v(TAG, "Ranking item");
		    Intent intent = new Intent(this, RankingActivity.class);
	        startActivity(intent);
		} else if (item.getItemId() == R.id.action_myvoice) {
		    Log.v(TAG, "My Voice item");
	        APIManager apiManager = new APIManager(this);
	        apiManager.getMyEntries(1);		    
		} else if (item.getItemId() == R.id.action_all) {
		    Log.v(TAG, "All item");
	        APIManager apiManager = new APIManager(this);
	        apiManager.getAllEntries(1);		    
		} else if (item.getItemId() == R.id.action_logout) {
		    Log.v(TAG, "Logout item");
		    
		    FragmentManager fm = getSupportFragmentManager();
	        LogoutFragment logoutFragment = new LogoutFragment();
	        logoutFragment.show(fm, "logoutFragment");
		}
	 
	    return false;
	}
    
	public void onTabSelected(ActionBar.Tab tab,
	        FragmentTransaction fragmentTransaction) {
	    mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab,
	        FragmentTransaction fragmentTransaction) {
	}

	public void onTabReselected(ActionBar.Tab tab,
	        FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * Supplies three pages: 0 is home, 1 is compose, and any other position gives favorites.
	 * `FragmentPagerAdapter` calls `getItem` only when a page's fragment does not already exist in
	 * the manager.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
	    
	    public SectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    @Override
	    public Fragment getItem(int position) {
	        Fragment fragment;
	        if (position == 0) {
	            Log.v(TAG, "HOME TAB");
	        	fragment = new HomeFragment();
	        } else if (position == 1) {
	            Log.v(TAG, "Compose TAB");
	            fragment = new ComposeFragment();
	        } else {
	            Log.v(TAG, "Favorite TAB");
	            fragment = new FavoriteFragment();
	        }
	        return fragment;
	    }
	    
	    @Override
	    public int getCount() {
	        return 3;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	        // Titles are upper-cased with the device locale; a position outside 0 to 2 gets
	        // `null`.
	        Locale l = Locale.getDefault();
	        switch (position) {
	            case 0:
	        	    return getString(R.string.home_tab).toUpperCase(l);
	            case 1:
	        	    return getString(R.string.compose_tab).toUpperCase(l);
	            case 2:
	        	    return getString(R.string.favorite_tab).toUpperCase(l);
	        }
	        return null;
	    }
	}
	
    /**
     * Only logs; the share flags are changed in `onClick` and `onCheckedChanged`.
     */
    public void facebookButtonTapped(View view) {
        Log.v(TAG, "facebookButtonTapped!!");
    }
    public void twitterButtonTapped(View view) {
        Log.v(TAG, "twitterButtonTapped!!");
    }
	
	/**
	 * Each tap advances the recorder and player according to `state`. A tap while `isPosting` does
	 * nothing.
	 */
	public void recordButtonTapped(View view) {
		Log.v(TAG, "recordButtonTapped!!");
		if (state == State.shouldRecord) {
            Log.v(TAG, "shouldRecord!!");

    		// A recording is already in progress
    		if (_mediaRecorder != null)
			{
				return;
			}
    		
    		state = State.isRecording;
    		_isRecording = true;

    		// A fixed name in the app's files directory, so each new recording overwrites the
    		// previous one.
    		_mediaFile = new File(this.getApplication().getApplicationContext().getFilesDir(), "sound.aac");
    		
    		//Set AAC Format
    		_mediaRecorder = new MediaRecorder();
    		// `MediaRecorder` needs the source, then the output format, then the file and encoder,
    		// all before `prepare`; a different order throws `IllegalStateException`.
    		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
    		_mediaRecorder.setOutputFile(_mediaFile.getAbsolutePath());
    		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

    		// If prepare() fails, the recorder is released and nothing is recorded.
    		try {
    			_mediaRecorder.prepare();
    		} catch (IOException e) {
    			Log.e(TAG, "prepare() failed");
    			_mediaRecorder.release();
    			_mediaRecorder = null;
    			_mediaFile = null;
    			_isRecording = false;
    			state = State.shouldRecord;
    			return;
    		}
    		_mediaRecorder.start();
		    // The same 10000 ms caps the recording and sets the animation length, so the bar is
		    // full just as the timer stops recording.
		    _duration = 10000;
 
		    timer = new Timer(); 
		    // The task runs on the timer's own thread, so the stop is posted to the UI thread,
		    // where `stopRecording` can touch views and the animator.
		    timer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            Log.v(TAG, "Timer finished");
		            MainActivity.this.
		            runOnUiThread(new Runnable() {
		                public void run() {
		                	MainActivity.this.stopRecording();
		                }
		            });
		        }
		    }, _duration);
		    
	        final HoloCircularProgressBar progress = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
	        progress.setProgress(0f);
	        
	        // On end, this listener calls `animate` again, which builds a new animator without
	        // starting it. From then on `progressBarAnimator` is idle and `isRunning()` is
	        // `false`.
	        animate(progress, new Animator.AnimatorListener() {
	            @Override public void onAnimationStart(Animator animation) {}
	            @Override public void onAnimationRepeat(Animator animation) {}
	            @Override public void onAnimationEnd(Animator animation) {
	                animate(progress, this);
	            }
	            @Override public void onAnimationCancel(Animator animation) {}
	        });
	        progressBarAnimator.start();
		} else if (state == State.isRecording) {
			Log.v(TAG, "isRecording!!");
			state = State.shouldPlay;
			_isRecording = false;
			stopRecording();
		    timer = new Timer(); 
		    timer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            Log.v(TAG, "Timer finished");
		            MainActivity.this.
		            runOnUiThread(new Runnable() {
		                public void run() {
		        			MainActivity.this.stopRecording();
		                	final HoloCircularProgressBar progress = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
		        	        progress.setProgressColor(MainActivity.this.getResources().getColor(R.color.green));
		        	        progress.setProgress(0f);
		                }
		            });
		        }
		    }, 500);
		} else if (state == State.shouldPlay) {
			Log.v(TAG, "shouldPlay!!");
			state = State.isPlaying;
			
			_mediaPlayer = new MediaPlayer();
            try {
                // The player keeps its own reference to the descriptor after `setDataSource`, so
                // closing the stream right afterwards does not cut off playback.
                FileInputStream fileInputStream = new FileInputStream(_mediaFile.getAbsolutePath());
                _mediaPlayer.setDataSource(fileInputStream.getFD());
                fileInputStream.close();
                _mediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
            }
            _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					_mediaPlayer.start();
				}
			});
			
			// Playback length in ms drives the animation; a value below zero is clamped to 0 in
			// `animate`.
			_duration = _mediaPlayer.getDuration();
			
			// Returning to `shouldPlay` on completion lets the next tap replay the same file.
			_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
                	MainActivity.this.stopPlaying();
                	MainActivity.this.state = State.shouldPlay;
				}
			});

	        final HoloCircularProgressBar progress = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
	        progress.setProgress(0f);
	        
	        animate(progress, new Animator.AnimatorListener() {
	            @Override public void onAnimationStart(Animator animation) {}
	            @Override public void onAnimationRepeat(Animator animation) {}
	            @Override public void onAnimationEnd(Animator animation) {
	                animate(progress, this);
	            }
	            @Override public void onAnimationCancel(Animator animation) {}
	        });
	        progressBarAnimator.start();
		} else if (state == State.isPlaying) {
			Log.v(TAG, "isPlaying!!");
			stopPlaying();
		}
	}
	
    /**
     * Animates the bar's `progress` property from its current value to 1 over `_duration` ms. The
     * internal listener runs before the caller's: at the end it zeroes the bar if `state` is
     * `shouldPlay` (playback done or recording stopped), otherwise it leaves the bar at
     * `currentValue`.
     */
    private void animate(final HoloCircularProgressBar progressBar, final Animator.AnimatorListener listener) {
        final float progress = 1f;
        progressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        Log.v(TAG, "Duration: " + _duration);
        if (_duration < 0) {
        	_duration = 0;
        }
        progressBarAnimator.setDuration(_duration);

        progressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override public void onAnimationStart(Animator animation) {
                Log.v(TAG, "onAnimationStart");
            }
            @Override public void onAnimationRepeat(Animator animation) {
                Log.v(TAG, "onAnimationRepeat");
            }
            @Override public void onAnimationEnd(Animator animation) {
            	if (state == State.shouldPlay) {
	            	progressBar.setProgress(0f);
            	} else {
	            	progressBar.setProgress(currentValue);
            	}
                Log.v(TAG, "End " + currentValue);
            }
            @Override public void onAnimationCancel(Animator animation) {
                Log.v(TAG, "onAnimationCancel");
            }
        });

        progressBarAnimator.addListener(listener);

        progressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { 
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only recording updates `currentValue`, so playback never moves the stored stop
                // point.
                if (_isRecording)
                currentValue = animation.getAnimatedFraction();
            }
        });
    }
   
    public void clearButtonTapped(View view) {
        // Stops whatever is active, returns to `shouldRecord`, restores the record icon and resets
        // the bar to red at zero. The `view` argument is unused, so `resetComposeView` passes
        // `null`. `_mediaFile` is left as it was.
        Log.v(TAG, "clearButtonTapped!!");
        if (state == State.isRecording) {
        	stopRecording();
    	} else if (state == State.isPlaying) {
	    	stopPlaying();
	    }
	    state = State.shouldRecord;
	    
	    final ImageButton recordButton = (ImageButton) findViewById(R.id.recordButton);
	    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.nv_btn_rec));
	    
        final HoloCircularProgressBar progress = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
        progress.setProgress(0f);
        progress.setMarkerProgress(0f);
        progress.setProgressColor(getResources().getColor(R.color.opaque_red));
    }
    
    /**
     * Called both by the 10 s timer and by a manual stop, possibly twice for one recording. The
     * null check on the recorder makes any repeat call refresh only the UI.
     */
    public void stopRecording() {
    	state = State.shouldPlay;
    	
	    final ImageButton recordButton = (ImageButton) findViewById(R.id.recordButton);
	    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.nv_btn_play));
	    
        final HoloCircularProgressBar progress = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
        progress.setProgressColor(getResources().getColor(R.color.green));

        if (progressBarAnimator.isRunning()) {
        	Log.v(TAG, "Stopping progress bar");
        	progressBarAnimator.end();
        }

		if (_mediaRecorder != null)
		{
            // `stop` finalises the file before `reset` and `release` free the recorder; nulling
            // the field marks that nothing is recording.
            _mediaRecorder.stop();
            _mediaRecorder.reset();
            _mediaRecorder.release();
            _mediaRecorder = null;
		}

		// Cancelling the timer keeps a pending auto-stop from firing after a manual stop.
		if (timer != null) {
	    	timer.cancel();
	    	timer = null;
		}
    }
    
    public void stopPlaying() {
    	// Sets `shouldPlay` so the next record-button tap plays the kept file again.
    	state = State.shouldPlay;

        if (progressBarAnimator.isRunning()) {
        	Log.v(TAG, "Stopping progress bar");
        	progressBarAnimator.end();
        }

    	if (_mediaPlayer != null) {
    		_mediaPlayer.stop();
    		_mediaPlayer.release();
    		_mediaPlayer = null;
    	}
    }
   
    @Override
    public void onClick(int which) {
        Log.v(TAG, "something was clicked: " + which);
        if (which == 0) {
        	startCamera();
        } else {
        	startImagePicker();
        }
    }

    public void mediaButtonTapped(View view) {
        Log.v(TAG, "mediaButtonTapped!!");
        FragmentManager fm = getSupportFragmentManager();
        ChoosePickerFragment choosePickerFragment = new ChoosePickerFragment();
        choosePickerFragment.show(fm, "choosePickerFragment");
    }
    
    /**
     * Whitespace-only text counts as empty; for example, `"  "` trims to length 0 and returns
     * `true`.
     */
    public boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }
    
    public void postButtonTapped(View view) {
        Log.v(TAG, "postButtonTapped!!");
        // The root view is kept so `resetComposeView` can reach the compose widgets when the bus
        // event arrives later; reset needs a post to have happened first.
        fragmentView = view.getRootView();
        
		TextView lookupWord = (TextView) view.getRootView().findViewById(R.id.lookupWordTextView);

        // Checks run in order: lookup word, then recording, then picture. The first missing one
        // shows a centred toast, and nothing is posted.
        if (lookupWord.getText().equals("")) {
        	Toast toast = Toast.makeText(this, R.string.missing_meaning, _toastDuration);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        } else if (_mediaFile == null) {
        	Toast toast = Toast.makeText(this, R.string.missing_audio, _toastDuration);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        } else if (selectedImageUri == null) {
        	Toast toast = Toast.makeText(this, R.string.missing_picture, _toastDuration);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        } else {
	    	// Set before the request so that `onGetAllEntriesEvent` knows to clear the form once
	    	// results come back.
	    	state = State.isPosting;
	    	
			TextView comment = (TextView) view.getRootView().findViewById(R.id.commentTextView);

			lookupWordToPost = lookupWord.getText().toString();
			commentToPost = comment.getText().toString();

			apiManager.postEntry(_mediaFile.getAbsolutePath(),
		    		selectedImageUri, lookupWord.getText().toString(), comment.getText().toString(),
		    		shareFacebook, shareTwitter);
	        
	        // Switches to the home tab, where the posted entry's results are shown.
	        mViewPager.setCurrentItem(0);
        }
    }
    
    /**
     * Depends on `fragmentView`, set by `postButtonTapped`; it clears the recording and picture,
     * the texts, the picture frame and both share toggles, then resets the recorder UI.
     */
    public void resetComposeView() {
	    // Clear files
		_mediaFile = null;
	    selectedImageUri = null;

	    // Resets all views
        TextView lookupWordView = (TextView) fragmentView.findViewById(R.id.lookupWordTextView);
		lookupWordView.setText("");
		
		TextView comment = (TextView) fragmentView.findViewById(R.id.commentTextView);
		comment.setText("");
		
		ImageButton mediaButton = (ImageButton) fragmentView.findViewById(R.id.choosePictureButton);
		mediaButton.setImageResource(R.drawable.nv_photo_frame);
		
		ImageButton facebookButton = (ImageButton) fragmentView.findViewById(R.id.fbShareButton);
		facebookButton.setSelected(false);
		shareFacebook = false;
		
		ImageButton twitterButton = (ImageButton) fragmentView.findViewById(R.id.twShareButton);
		twitterButton.setSelected(false);
		shareTwitter = false;
		
        clearButtonTapped(null);
    }
    
    public void startImagePicker() {
    	Log.v(TAG, "startImagePicker");
    	// Uses the same request code, 1337, as the camera, so `onActivityResult` handles both in
    	// one branch.
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    	photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 1337);
    }
    
    public void startCamera() {
    	Log.v(TAG, "startCamera");
    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// An empty MediaStore entry is created first so the camera writes the full-size photo
    	// there; the URI is kept for when the result has no data.
    	cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, 1337); 
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uses the same tag scheme as `onClick` (1 Facebook, 2 Twitter); any other tag changes
        // nothing.
        Object tag = buttonView.getTag();
        if (tag.equals(1)) {
        	if (isChecked) {
        		shareFacebook = true;
        	} else {
        		shareFacebook = false;
        	}
        } else if (tag.equals(2)) {
        	if (isChecked) {
        		shareTwitter = true;
        	} else {
        		shareTwitter = false;
        	}
        }
    }
    
    public void lookupTextTapped(View view) {
        Log.v(TAG, "lookupTextTapped!!");
        // This flag tells `onFinishEditDialog`, shared by both dialogs, which text view receives
        // the entered text.
        isEditingLookupWord = true;
        showLookupWordDialog();
    }
    
    public void commentTextTapped(View view) {
        Log.v(TAG, "commentTextTapped!!");
        isEditingLookupWord = false;
        showcommentDialog();
    }
    
    private void showLookupWordDialog() {
        FragmentManager fm = getSupportFragmentManager();
        LookupWordDialogFragment lookupWordDialog = new LookupWordDialogFragment();
        lookupWordDialog.show(fm, "fragment_lookupWordDialog");
    }
    
    private void showcommentDialog() {
        FragmentManager fm = getSupportFragmentManager();
        CommentDialogFragment commentDialog = new CommentDialogFragment();
        commentDialog.show(fm, "fragment_commentDialog");
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        if (isEditingLookupWord) {
            Log.v(TAG, "LOOKUPWORD IS DONE: " + inputText);
            TextView lookupWordTextView = (TextView) findViewById(R.id.lookupWordTextView);
            lookupWordTextView.setText(inputText);
        } else {
            Log.v(TAG, "COMMENT TEXT IS DONE: " + inputText);
            TextView commentTextView = (TextView) findViewById(R.id.commentTextView);
            commentTextView.setText(inputText);
        }
    }
}
