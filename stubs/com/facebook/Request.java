/*
 * Stand-in for the Facebook SDK 3 Request (see Session). Answers come on the main thread, as the
 * SDK's do; status updates are kept in getPostedStatuses() instead of going to Facebook.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    private static final List<String> postedStatuses = new ArrayList<String>();

    private final Session session;
    private final String message;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, String message, Callback callback) {
        this.session = session;
        this.message = message;
        this.callback = callback;
    }

    /** The signed-in user, or null where the session is not open. */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = session.isOpened() ? Session.getAccount() : null;
                callback.onCompleted(user, new Response());
            }
        });
    }

    public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
        return new Request(session, message, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session.isOpened()) {
                    postedStatuses.add(message);
                }
                if (callback != null) {
                    callback.onCompleted(new Response());
                }
            }
        });
    }

    /** The status updates posted so far, oldest first. */
    public static List<String> getPostedStatuses() {
        return postedStatuses;
    }
}
