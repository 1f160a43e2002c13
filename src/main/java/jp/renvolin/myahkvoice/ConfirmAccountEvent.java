package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * The server's check that a new account's username and email are free: confirmAccountResult, and results.message on failure.
 */
public class ConfirmAccountEvent {

    public final boolean confirmAccountResult;
    public final JSONObject results;

    public ConfirmAccountEvent(boolean confirmAccountResult, JSONObject results) {
        this.confirmAccountResult = confirmAccountResult;
        this.results = results;
    }
}
