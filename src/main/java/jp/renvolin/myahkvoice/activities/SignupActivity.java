/*
 * Collects a username, email and password, checks them locally, and asks the APIManager to confirm
 * the account. The ConfirmAccountEvent reply either moves on to PrivacyActivity with the three
 * values or shows an error toast. When started with extras, as from the Facebook path in
 * LoginActivity, username and email are filled in and locked. The values are kept in fields
 * between the request and the reply because the event handler needs them.
 */
package jp.renvolin.myahkvoice.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.ConfirmAccountEvent;
import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.Utilities;

import org.json.JSONException;

public class SignupActivity extends Activity {

    private static final String TAG = "MyahkVoice";

    Utilities utilities = new Utilities(this);
    /**
     * Set only after validation passes, then read by onConfirmAccountEvent to build the
     * PrivacyActivity intent.
     */
    private String _username;
    private String _email;
    private String _password;
    private int _toastDuration = Toast.LENGTH_SHORT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_signup);
                 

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signup, menu);
        // check if this is a facebook signup:
        Bundle extras = getIntent().getExtras();

        // Any extras bundle fills in and disables both fields, so only the password fields stay
        // editable.
        if (extras != null) {
            EditText usernameEditText = (EditText)findViewById(R.id.usernameText);
            usernameEditText.setText(extras.getString("username"));
            usernameEditText.setEnabled(false);

            EditText emailEditText = (EditText)findViewById(R.id.emailText);
            emailEditText.setText(extras.getString("email"));
            emailEditText.setEnabled(false);
        }

        return true;
    }

    public void signupButtonTapped(View view) {
        Log.v(TAG, "signupButtonTapped!!");

        EditText usernameEditText = (EditText)findViewById(R.id.usernameText);
        String username = usernameEditText.getText().toString();
        EditText emailEditText = (EditText)findViewById(R.id.emailText);
        String email = emailEditText.getText().toString();
        EditText passwordEditText = (EditText)findViewById(R.id.passwordText);
        String password = passwordEditText.getText().toString();
        EditText passwordConfirmEditText = (EditText)findViewById(R.id.passwordConfirmText);
        String passwordConfirm = passwordConfirmEditText.getText().toString();

        String toastMessage = "";
        // Checks run in this order and only the first failure is shown. A mismatch comes before
        // the length check, so "abc" and "abd" give wrong_password, not password_short.
        if(username.length() == 0 || 
            email.length() == 0 || 
            password.length() == 0 || 
            passwordConfirm.length() == 0) { //empty fields
            Log.v(TAG, "Empty fields");
            toastMessage = getString(R.string.missing_fields);
        } else if(username.length() < 3) {
                toastMessage = getString(R.string.username_short);
        } else if(!utilities.isEmailValid(email)) { //email format wrong
            Log.v(TAG, "Not an email address");
            toastMessage = getString(R.string.invalid_email);
        } else if(!password.equals(passwordConfirm)) {
            toastMessage = getString(R.string.wrong_password);
        } else if(password.length() < 8) {
            toastMessage = getString(R.string.password_short);
        } else { //fields are OK
            _username = username;
            _email = email;
            _password = password;
            APIManager apiManager = new APIManager(this);
            // No toast on this path; the result arrives as a ConfirmAccountEvent.
            apiManager.confirmaccount(username, email, password);
        }

        if(toastMessage.length() != 0) {
            Log.v(TAG, "Toasting");
            // toast error
            Toast toast = Toast.makeText(this, toastMessage, _toastDuration);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    @Subscribe
    public void onConfirmAccountEvent(ConfirmAccountEvent event) {

        // On success the checked values go on to PrivacyActivity; on failure the server's
        // "message" picks the toast text.
        if(event.confirmAccountResult) {
            Log.v(TAG, "Login success");
            Intent intent = new Intent(this, PrivacyActivity.class);
            intent.putExtra("username", _username);
            intent.putExtra("email", _email);
            intent.putExtra("password", _password);
            startActivity(intent);

        } else {
            Log.v(TAG, "Login failed");
            String toastMessage = null;
            String message = null;
            try { message = event.results.getString("message");
            } catch (JSONException e) { e.printStackTrace(); }

            // Server messages are matched exactly, and any other text is shown as the server sent it.
            if("Email already exists".equals(message)) {
                toastMessage = getString(R.string.email_exists);
            } else if("Username already exists".equals(message)) {
                toastMessage = getString(R.string.username_exists);
            } else {
                toastMessage = message;
            }
            // toast error
            Toast toast = Toast.makeText(this, toastMessage, _toastDuration);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }
}
