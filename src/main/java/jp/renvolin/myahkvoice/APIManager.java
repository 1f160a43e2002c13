/*
 * Maps each backend action onto a form-encoded HTTP request and maps the JSON answer onto an event
 * class. Public request methods build name and value pairs and hand them to send, which queues
 * call and then toEvent on one static executor shared by every instance; postEvent then moves the
 * event to the main thread. The signed-in user id is shared state in SharedPreferences: toEvent
 * writes it after a successful sign-in, and later requests read it through getUserId. postEntry
 * uses the same queue for the upload, and starts Twitter and Facebook sharing only after the
 * upload call returns without an exception.
 */
package jp.renvolin.myahkvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Talks to the backend at the api_url setting. Requests run off the main thread, one at a time in
 * the order they were made, and each answer is posted on the bus on the main thread. A request
 * that fails posts nothing.
 */
public class APIManager {

    private static final String TAG = "MyahkVoice";
    private static final String PREFS_NAME = "MyahkVoicePrefs";
    /**
     * Static and single-threaded, so tasks from all APIManager instances run one after another in
     * the order they were queued; a task that queues another, as shareToTwitter does through
     * postToTwitter, only sees it run after the current task ends.
     */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    /**
     * Set when another screen asks for a user's entries, so that the Home grid shows them when it
     * comes back instead of reloading all entries.
     */
    public static boolean userEntriesRequested = false;

    /**
     * Used for resources, preferences, the content resolver and starting activities;
     * postToFacebook casts it to Activity, so it must be an Activity whenever Facebook sharing is
     * asked for.
     */
    private final Context context;

    /**
     * Runs in the activities' field initialisers, before onCreate, so it only keeps the Context.
     */
    public APIManager(Context context) {
        this.context = context;
    }

    public void login(String email, String password) {
        send("POST", "login", "email", email, "password", password);
    }

    public void facebookLogin(String username, String email) {
        send("POST", "facebooklogin", "username", username, "email", email);
    }

    public void confirmaccount(String username, String email, String password) {
        send("POST", "confirmaccount", "username", username, "email", email, "password", password);
    }

    public void signup(String username, String email, String password) {
        send("POST", "signup", "username", username, "email", email, "password", password);
    }

    public void getAllEntries(int page) {
        send("GET", "entries", "type", "all", "page", String.valueOf(page));
    }

    public void getEntriesWithLookupWord(String lookupWord, int page) {
        send("GET", "entries", "type", "lookupWord", "query", lookupWord, "page", String.valueOf(page));
    }

    public void getEntriesFromUserName(String username, int page) {
        // Set on the calling thread before the request is even queued, and nothing in this class
        // clears it again.
        userEntriesRequested = true;
        send("GET", "entries", "type", "username", "query", username, "page", String.valueOf(page));
    }

    public void getMyEntries(int page) {
        // getUserId is null before any sign-in, and call sends a null value as an empty string, so
        // the query goes out as query= with nothing after it.
        send("GET", "entries", "type", "myvoice", "query", getUserId(), "page", String.valueOf(page));
    }

    public void getLikedEntries(int page) {
        send("GET", "entries", "type", "user_id", "query", getUserId(), "page", String.valueOf(page));
    }

    public void getRanking() {
        send("GET", "ranking");
    }

    public void getIsEntryIined(String entryId) {
        send("GET", "iine", "entry_id", entryId);
    }

    public void addIineToEntryID(String entryId) {
        send("POST", "iine", "entry_id", entryId, "user_id", getUserId());
    }

    public void addLikeToEntryID(String entryId) {
        send("POST", "like", "entry_id", entryId, "user_id", getUserId());
    }

    public void deleteEntry(String entryId) {
        send("POST", "delete", "entry_id", entryId, "user_id", getUserId());
    }

    /**
     * Uploads the recorded audio, the picture and the words for the signed-in user, then shares
     * the post where asked. The tweet's text is kept in the preferences, since the Twitter sign-in
     * may return to a new activity.
     */
    public void postEntry(final String audioFilePath, final Uri imageUri, final String lookupWord,
            final String comment, final boolean shareFacebook, final boolean shareTwitter) {
        // Read on the calling thread before queuing; call appends the path straight onto this
        // value, with no separator added.
        final String apiUrl = context.getString(R.string.api_url);
        final String userId = getUserId();
        // For lookupWord "cat" and comment "hello" the shared text becomes "cat hello".
        final String message = lookupWord + " " + comment;
        // commit writes synchronously, so the tweet text is already stored when postToTwitter
        // reads it later on the request thread.
        getSettings().edit().putBoolean("postToFacebook", shareFacebook).putString("tweetText", message).commit();
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both files are read fully into memory and encoded with NO_WRAP, so the form
                    // value holds no line breaks; a missing file throws here, and then nothing is
                    // uploaded, posted or shared.
                    String audio = Base64.encodeToString(readAll(new FileInputStream(audioFilePath)), Base64.NO_WRAP);
                    String image = Base64.encodeToString(
                            readAll(context.getContentResolver().openInputStream(imageUri)), Base64.NO_WRAP);
                    call(apiUrl, "POST", "post", "user_id", userId, "lookupWord", lookupWord,
                            "comment", comment, "audio", audio, "image", image);
                    // Reached only when call returned without an exception, so the event and any
                    // sharing follow a successful upload.
                    postEvent(new PostEntryEvent());
                    if (shareTwitter) {
                        // Runs on the request thread, where the network call for a request token
                        // can be made.
                        shareToTwitter();
                    }
                    if (shareFacebook) {
                        // Moved to the main thread because postToFacebook may open a Facebook
                        // session, which can show sign-in UI on the activity.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                postToFacebook(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tweets the last posted entry with the access token stored in the preferences.
     */
    public void postToTwitter() {
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSettings();
                // The token and its secret are read under the same keys that shareToTwitter
                // checks; with no token the task ends without tweeting.
                String token = settings.getString("TWITTER_ACCESS_TOKEN_PLACEHOLDER", null);
                if (token == null) {
                    Log.v(TAG, "No Twitter access token");
                    return;
                }
                Twitter twitter = newTwitter();
                twitter.setOAuthAccessToken(new AccessToken(token,
                        settings.getString("TWITTER_ACCESS_TOKEN_SECRET_PLACEHOLDER", null)));
                try {
                    // Falls back to an empty string when postEntry never stored any text.
                    twitter.updateStatus(settings.getString("tweetText", ""));
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With an access token stored the tweet goes at once; else the browser opens Twitter's sign-in,
     * which returns through oauth://myahkvoice to MainActivity with the request token saved here.
     */
    private void shareToTwitter() throws TwitterException {
        // postToTwitter only queues a task, so the tweet is sent after the current upload task has
        // finished.
        if (getSettings().getString("TWITTER_ACCESS_TOKEN_PLACEHOLDER", null) != null) {
            postToTwitter();
            return;
        }
        // Blocking network call, so this method must run off the main thread; any TwitterException
        // propagates into postEntry's catch.
        RequestToken requestToken = newTwitter().getOAuthRequestToken(TwitterConst.CALLBACK_URL);
        // Kept in the app's files under "requestToken", where readObjectFromFile can fetch it
        // under the same name after the browser returns.
        new Utilities(context).writeObjectToFile(context, requestToken, "requestToken");
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
        runOnMain(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    /**
     * A fresh client on each call, holding only the consumer key and secret; callers set an access
     * token themselves where one is needed.
     */
    private static Twitter newTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
        builder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
        return new TwitterFactory(builder.build()).getInstance();
    }

    /**
     * Posts through the open Facebook session, opening one first where there is none.
     */
    private void postToFacebook(final String message) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // The callback is null, so the outcome of the status update is not reported anywhere.
            Request.newStatusUpdateRequest(session, message, null).executeAsync();
        } else {
            // Passing true allows the login UI; the callback can be called for several session
            // states, and the status is posted only once the state reaches OPENED.
            Session.openActiveSession((Activity) context, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (state == SessionState.OPENED) {
                        Request.newStatusUpdateRequest(session, message, null).executeAsync();
                    }
                }
            });
        }
    }

    private SharedPreferences getSettings() {
        // One private preferences file holds the user id, the Twitter tokens, the tweet text and
        // the Facebook choice.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getUserId() {
        // Null until toEvent has stored a user after a successful sign-in or sign-up.
        return getSettings().getString("user_id", null);
    }

    private void send(final String method, final String path, final String... params) {
        final String apiUrl = context.getString(R.string.api_url);
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from call or toEvent, including a missing JSON field, lands in
                    // the catch below, so that request posts no event.
                    Object event = toEvent(method, path, call(apiUrl, method, path, params));
                    if (event != null) {
                        postEvent(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The event that carries an answer; a successful sign in or sign up also stores the user.
     */
    private Object toEvent(String method, String path, JSONObject result) throws JSONException {
        // Chooses by path: "like" answers share GetAllEntriesEvent with entry pages, and every
        // path not listed here, such as login, facebooklogin and signup, falls through to the
        // sign-in handling below.
        if (path.equals("confirmaccount")) {
            return new ConfirmAccountEvent(result.getBoolean("confirmAccountResult"), result);
        } else if (path.equals("entries") || path.equals("like")) {
            return new GetAllEntriesEvent(result);
        } else if (path.equals("ranking")) {
            return new GetRankingEvent(result);
        } else if (path.equals("iine")) {
            // The same path yields a count query on GET and an added zumi on POST.
            return method.equals("GET") ? new GetIsEntryIined(result) : new AddIineToEntryEvent(result);
        } else if (path.equals("delete")) {
            return null;
        }
        // getBoolean throws when the field is absent, so an answer without loginResult produces no
        // event at all.
        boolean loginResult = result.getBoolean("loginResult");
        if (loginResult) {
            // Stored with commit before the event is posted, so subscribers of LoginChangedEvent
            // can already read the user id.
            getSettings().edit().putString("user_id", result.getJSONObject("user").getString("_id")).commit();
        }
        return new LoginChangedEvent(loginResult);
    }

    /**
     * Posts the event on the bus on the main thread.
     */
    private static void postEvent(final Object event) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // The main looper's queue runs the posted runnables in order, so events reach the bus in
        // the order the requests finished.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sends the name and value pairs form-encoded, in the query of a GET or the body of a POST, and
     * reads the JSON answer.
     */
    private static JSONObject call(String apiUrl, String method, String path, String... params)
            throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        // Reads params as name, value pairs; a trailing name without a value is skipped because i
        // + 1 must still be inside the array.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // For ("type", "all", "page", "2") the form is type=all&page=2; URLEncoder turns a
            // space into a plus sign.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        boolean isGet = method.equals("GET");
        // A GET always gets a question mark, even with no pairs: getRanking requests apiUrl +
        // "ranking?".
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path + (isGet ? "?" + form : ""))
                .openConnection();
        connection.setRequestMethod(method);
        if (!isGet) {
            // Output must be enabled before getOutputStream is called, and the body is sent before
            // the response code is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        // Any status of 400 or above throws with the error body as its message; other statuses are
        // parsed as a JSON object, and a body that is not one throws JSONException.
        if (connection.getResponseCode() >= 400) {
            throw new IOException(path + ": " + new String(readAll(connection.getErrorStream()), "UTF-8"));
        }
        return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
