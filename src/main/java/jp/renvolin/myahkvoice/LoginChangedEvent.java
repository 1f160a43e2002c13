package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * The result of a sign in or sign up: loginResult, and the server's answer (user, or message).
 */
public class LoginChangedEvent {

    public final boolean loginResult;
    public final JSONObject results;

    public LoginChangedEvent(boolean loginResult, JSONObject results) {
        this.loginResult = loginResult;
        this.results = results;
    }
}
