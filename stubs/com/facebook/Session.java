/*
 * Stand-in for the Facebook SDK 3 Session, a sign-in service that can't be had here. No account is
 * built in: a session opens only after a test's or a run's own call to setAccount.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {

    private static Session activeSession;
    private static GraphUser account;

    private final StatusCallback callback;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /** The Facebook account that signs in from now on; null for none. */
    public static void setAccount(GraphUser user) {
        account = user;
    }

    static GraphUser getAccount() {
        return account;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Opens a new active session with the account set, or fails to when there is none. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session(callback);
        activeSession.setState(account != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
        return activeSession;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        if (isOpened()) {
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
    }

    /** No Facebook screen is started for a result here, so there is none to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    private void setState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, null);
        }
    }
}
