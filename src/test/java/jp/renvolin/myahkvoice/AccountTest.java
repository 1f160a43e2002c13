/*
 * Drives LoginActivity, SignupActivity and PrivacyActivity under Robolectric against Backend's
 * in-process stub server. Each test starts with that server emptied and with taro registered.
 * Results of clicks arrive asynchronously, so they are awaited with Backend.waitFor, which idles
 * the main looper until a condition holds. Outcomes are read in three places: the latest toast,
 * the queue of activities started from the shadow activity, and the user_id key in
 * MyahkVoicePrefs. Facebook sign-in is steered by passing a fake GraphUser to Session.setAccount,
 * and tearDown clears it along with the default locale.
 */
package jp.renvolin.myahkvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.renvolin.myahkvoice.activities.LoginActivity;
import jp.renvolin.myahkvoice.activities.MainActivity;
import jp.renvolin.myahkvoice.activities.PrivacyActivity;
import jp.renvolin.myahkvoice.activities.SignupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign in with email or Facebook, sign up, and the terms screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Reuses one server across tests, empties it, and clears the bus handlers left by earlier
        // tests' activities.
        Backend.start();
        Backend.user("taro");
    }

    @After
    public void tearDown() {
        // setAccount is static, so without this a Facebook user set by one test would carry into
        // the next.
        Session.setAccount(null);
        // termsFollowTheLocale changes the default locale; this puts every later test back on US.
        Locale.setDefault(Locale.US);
    }

    /**
     * Reads the same file and key the app uses; null means nobody is signed in.
     */
    private static String storedUserId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyahkVoicePrefs", Context.MODE_PRIVATE)
                .getString("user_id", null);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Resetting the toast shadow afterwards ensures the next assertToast cannot match a toast left
     * over from this step.
     */
    private static void assertToast(Activity activity, int message) throws Exception {
        final String text = activity.getString(message);
        Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Name and username are the same string, and asMap holds only an email entry.
     */
    private static GraphUser facebookUser(final String username, String email) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        return new GraphUser() {
            public String getName() {
                return username;
            }

            public String getUsername() {
                return username;
            }

            public Map<String, Object> asMap() {
                return map;
            }
        };
    }

    @Test
    public void emailSignInToastsEachFaultThenStoresTheUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the missing-fields toast is the first check to fire.
        login.findViewById(R.id.loginButton).performClick();
        assertToast(login, R.string.missing_fields);

        // A login without the form of an email fails the email check even though the password is
        // right.
        type(login, R.id.loginText, "taro");
        type(login, R.id.passwordText, "password1");
        login.findViewById(R.id.loginButton).performClick();
        assertToast(login, R.string.invalid_email);

        // A well-formed email with the wrong password reaches the server, which refuses it, and
        // nothing is stored.
        type(login, R.id.loginText, "taro@example.com");
        type(login, R.id.passwordText, "password2");
        login.findViewById(R.id.loginButton).performClick();
        assertToast(login, R.string.login_fail);
        assertEquals(null, storedUserId());

        // With the right password the screen finishes. The stored id is compared with the _id the
        // server returns for the same credentials, not with a fixed string.
        type(login, R.id.passwordText, "password1");
        login.findViewById(R.id.loginButton).performClick();
        Backend.waitFor(login::isFinishing);
        assertEquals(Backend.call("POST", "login", "email", "taro@example.com", "password", "password1")
                .getJSONObject("user").getString("_id"), storedUserId());
    }

    @Test
    public void aServerThatIsDownLeavesTheScreenAsItWas() throws Exception {
        // The server is stopped so that the connection fails; the finally block restarts it even
        // if an assertion fails.
        Backend.stop();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.loginText, "taro@example.com");
            type(login, R.id.passwordText, "password1");
            login.findViewById(R.id.loginButton).performClick();
            // There is no condition to wait for, so the test sleeps briefly and drains the looper
            // once, then expects no finish and no toast.
            Thread.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(login.isFinishing());
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void facebookSignInOfARegisteredEmail() throws Exception {
        Session.setAccount(facebookUser("taro.fb", "taro@example.com"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebookLoginButton).performClick();
        Backend.waitFor(login::isFinishing);
        // Only the prefix is checked, because the server assigns the id.
        assertTrue(storedUserId().startsWith("u"));
        // A known email must not go on to sign-up.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOfANewEmailGoesOnToSignUpLocked() throws Exception {
        Session.setAccount(facebookUser("hanako", "hanako@example.com"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebookLoginButton).performClick();
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(login.isFinishing());
        assertEquals(null, storedUserId());

        // Sign-up is built from the same intent, and its fields fill in asynchronously, so the
        // test waits for a non-empty username.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        Backend.waitFor(() -> ((EditText) signup.findViewById(R.id.usernameText)).getText().length() > 0);
        EditText username = (EditText) signup.findViewById(R.id.usernameText);
        EditText email = (EditText) signup.findViewById(R.id.emailText);
        assertEquals("hanako", username.getText().toString());
        assertEquals("hanako@example.com", email.getText().toString());
        // Both fields filled from Facebook must be disabled.
        assertFalse(username.isEnabled());
        assertFalse(email.isEnabled());
    }

    /**
     * Overwrites all four fields on every call, so values from an earlier call never carry over.
     */
    private static void signup(SignupActivity signup, String username, String email, String password, String confirm) {
        type(signup, R.id.usernameText, username);
        type(signup, R.id.emailText, email);
        type(signup, R.id.passwordText, password);
        type(signup, R.id.passwordConfirmText, confirm);
        signup.findViewById(R.id.signupButton).performClick();
    }

    /** Each input fails every check after the one it is meant to fail, so only the order gives its toast. */
    @Test
    public void signUpChecksFieldsInOrderThenTheServerThenShowsTheTerms() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup(signup, "", "bad", "short", "other");
        assertToast(signup, R.string.missing_fields);
        // "ab" has two characters and gets username_short; "abc" passes at the next step, so three
        // characters is enough.
        signup(signup, "ab", "bad", "short", "other");
        assertToast(signup, R.string.username_short);
        signup(signup, "abc", "bad", "short", "other");
        assertToast(signup, R.string.invalid_email);
        // The passwords differ, so wrong_password shows before the length of "short" is judged.
        signup(signup, "abc", "abc@example.com", "short", "other");
        assertToast(signup, R.string.wrong_password);
        // Matching five-character passwords get password_short.
        signup(signup, "abc", "abc@example.com", "short", "short");
        assertToast(signup, R.string.password_short);

        // The server checks the email before the username.
        signup(signup, "taro", "taro@example.com", "password1", "password1");
        assertToast(signup, R.string.email_exists);
        // A new email passes the server's email check, so taro's username is then refused.
        signup(signup, "taro", "new@example.com", "password1", "password1");
        assertToast(signup, R.string.username_exists);
        // Any other refusal shows the server's own words.
        BusProvider.getInstance().post(new ConfirmAccountEvent(false, new JSONObject().put("message", "Try again later")));
        // The event is posted on the bus directly, without the server, and the toast is checked
        // right away with no wait.
        assertEquals("Try again later", ShadowToast.getTextOfLatestToast());
        // A refusal must not start the terms screen.
        assertEquals(null, shadowOf(signup).getNextStartedActivity());

        // Fresh values pass every check. The terms screen receives all three as extras, and
        // nothing is stored because the account is made only on agree.
        signup(signup, "jiro", "jiro@example.com", "password1", "password1");
        Backend.waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);
        Intent next = shadowOf(signup).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jiro", next.getStringExtra("username"));
        assertEquals("jiro@example.com", next.getStringExtra("email"));
        assertEquals("password1", next.getStringExtra("password"));
        assertEquals(null, storedUserId());
    }

    private static Intent terms(String username) {
        return new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("username", username).putExtra("email", username + "@example.com")
                .putExtra("password", "password1");
    }

    @Test
    public void termsFollowTheLocale() {
        // Under a Japanese default locale the terms must contain the Japanese phrase below.
        Locale.setDefault(Locale.JAPAN);
        PrivacyActivity ja = Robolectric.buildActivity(PrivacyActivity.class, terms("jiro")).setup().get();
        assertTrue(((TextView) ja.findViewById(R.id.privacyText)).getText().toString().contains("個人情報"));

        // France stands for a non-Japanese locale; its text must begin with the English title.
        Locale.setDefault(Locale.FRANCE);
        PrivacyActivity other = Robolectric.buildActivity(PrivacyActivity.class, terms("jiro")).setup().get();
        String text = ((TextView) other.findViewById(R.id.privacyText)).getText().toString();
        assertTrue(text.startsWith("Myahk Voice Terms and Conditions of Use"));
    }

    @Test
    public void agreeSignsUpAndOpensMain() throws Exception {
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, terms("jiro")).setup().get();
        // Agree signs jiro up, stores the id and opens main. The test then logs in to the server
        // directly to prove the account exists.
        terms.findViewById(R.id.agreeButton).performClick();
        Backend.waitFor(terms::isFinishing);
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Backend.call("POST", "login", "email", "jiro@example.com", "password", "password1")
                .getBoolean("loginResult"));
        assertTrue(storedUserId() != null);
    }

    @Test
    public void disagreeClosesWithoutSigningUp() throws Exception {
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, terms("saburo")).setup().get();
        // Disagree finishes at once with no wait, and a direct login shows that no account was
        // made for saburo.
        terms.findViewById(R.id.disagreeButton).performClick();
        assertTrue(terms.isFinishing());
        assertFalse(Backend.call("POST", "login", "email", "saburo@example.com", "password", "password1")
                .getBoolean("loginResult"));
    }
}
