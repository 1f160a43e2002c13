/*
 * Signs a user in with either email and password or Facebook, sending the credentials through the
 * APIManager and acting on the LoginChangedEvent that comes back on the bus. The Facebook path
 * opens a session, then asks for the "email" read permission; when the updated token arrives, it
 * fetches the user's profile and tries a server login with that username and email. The
 * facebookUser field links the two steps: if that login fails while it is set, the user goes to
 * SignupActivity with those values instead of seeing an error. A successful login finishes the
 * activity.
 */
package jp.renvolin.myahkvoice.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.LoginChangedEvent;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.Utilities;

public class LoginActivity extends Activity {

    private static final String TAG = "MyahkVoice";

    Utilities utilities = new Utilities(this);
    private int _toastDuration = Toast.LENGTH_SHORT;
    APIManager apiManager = new APIManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_login);
                 
                Log.v(TAG, "login!!");  

    }


    /**
     * The only permission asked for once the session has first opened.
     */
    static final String[] PERMISSION_ARRAY_READ =  new String[] { "email" };

    final List<String> permissionList = Arrays.asList(PERMISSION_ARRAY_READ);

    /**
     * The Facebook user whose sign in is under way; an unregistered one goes on to sign up.
     */
    GraphUser facebookUser = null;

    /**
     * The Facebook session gets the result so it can finish its login or permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

    }

    /**
     * super is not called, so the back key does not close the login screen.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed!!");
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The permission grant comes back to the session callback in facebookLoginButtonTapped as the
     * OPENED_TOKEN_UPDATED state.
     */
    public void grabEmailPermission() {
        Log.v(TAG, "grabEmailPermission");

        Session session = Session.getActiveSession();
        Log.v(TAG, "Getting new permissions");

        session.requestNewReadPermissions(
            new Session.NewPermissionsRequest(this, permissionList));
    }

    /**
     * SignupActivity fills in and locks its username and email fields when it is started with
     * extras.
     */
    public void callSignupWithUser(GraphUser user) {
        Log.v(TAG, "callSignupWithUser");

        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("username", user.getUsername());
        intent.putExtra("email", user.asMap().get("email").toString());
        startActivity(intent);


    }

    public void facebookLoginButtonTapped(View view) {
        Log.v(TAG, "facebookLoginButtonTapped!!");

        // The same callback sees each state change: OPENED starts the permission request, and
        // OPENED_TOKEN_UPDATED starts the profile fetch.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state,
                    Exception exception) {
                if (session.isOpened()) {
                    if (state == SessionState.OPENED) { // just logged in.
                        Log.v(TAG, "FACEBOOK LOGGED IN");
                        grabEmailPermission();
                    }
                    if (state == SessionState.OPENED_TOKEN_UPDATED) { // user 
                        // granted the requested permissions
                        Log.v(TAG, "GOT READ");

                        Request.executeMeRequestAsync(session,
                            new Request.GraphUserCallback() {

                                @Override
                                public void onCompleted(GraphUser user,
                                        Response response) {
                                    if (user != null) {
                                        Log.v(TAG, "User name: " +
                                            user.getName());
                                        Log.v(TAG, "User name: " +
                                            user.getUsername());
                                        Log.v(TAG, "User email: " + 
                                            user.asMap().get("email"));
                                        // Kept so that a failed server login in
                                        // onLoginChangedEvent leads to signup with this user.
                                        facebookUser = user;
                                        apiManager.facebookLogin(user.getUsername(), user.asMap().get("email").toString());
                                    }
                                }
                            });
                    }
                } else if (state.isClosed()) { // user clicked back or denied login
                    Log.v(TAG, "Logged out...");
                }


            }
        });
    }

    public void loginButtonTapped(View view) {
        Log.v(TAG, "loginButtonTapped!!");
        // Cleared so that a failed password login shows the error toast rather than the Facebook
        // signup redirect.
        facebookUser = null;
        EditText emailEditText = (EditText)findViewById(R.id.loginText);
        String email = emailEditText.getText().toString();
        EditText passwordEditText = (EditText)findViewById(R.id.passwordText);
        String password = passwordEditText.getText().toString();
        String toastMessage = "";
        // Only the first failing check sets a message: an empty field wins over a bad email
        // format.
        if(email.length() == 0 || password.length() == 0) { //empty fields
            Log.v(TAG, "Empty fields");
            toastMessage = getString(R.string.missing_fields);
        } else if(!utilities.isEmailValid(email)) { //email format wrong
            Log.v(TAG, "Not an email address");
            toastMessage = getString(R.string.invalid_email);
        } else { //fields are OK
            apiManager.login(email, password);
        }
        // An empty message means the login request was sent, and the reply comes later as a
        // LoginChangedEvent.
        if(toastMessage.length() != 0) {
            Log.v(TAG, "Toasting");
            // toast error
            Toast toast = Toast.makeText(this, toastMessage, _toastDuration);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    public void signupButtonTapped(View view) {
        Log.v(TAG, "signupButtonTapped!!");
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    @Subscribe
    public void onLoginChangedEvent(LoginChangedEvent event) {

        // Success closes the screen. A failure during a Facebook login moves to signup once and
        // clears the user; any other failure shows login_fail.
        if(event.loginResult) {
            Log.v(TAG, "Login success");
            finish(); //return to home
        } else if (facebookUser != null) {
            callSignupWithUser(facebookUser);
            facebookUser = null;
        } else {
            Log.v(TAG, "Login failed");

            Toast toast = Toast.makeText(this, getString(R.string.login_fail), _toastDuration);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }
}
