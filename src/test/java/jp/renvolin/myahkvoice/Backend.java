package jp.renvolin.myahkvoice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** The stub server in-process, and the calls the tests make to it and to the main looper. */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    /** The server, started once and emptied for each test. */
    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = new BackendServer(BackendServer.PORT);
        }
        server.reset();
        // Activities of earlier tests are never paused: take them off the app's bus.
        APIManager.userEntriesRequested = false;
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
        return server;
    }

    /** Stops the server, as when it is down; start() brings it back. */
    public static synchronized void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static JSONObject call(String method, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/api/" + path
                + (get ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        return new JSONObject(new String(read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8"));
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Signs up a user on the server and returns its id. */
    public static String user(String name) throws Exception {
        return call("POST", "signup", "username", name, "email", name + "@example.com", "password", "password1")
                .getJSONObject("user").getString("_id");
    }

    /** Signs in as this user id, as a successful login stores it. */
    public static void signIn(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyahkVoicePrefs", Context.MODE_PRIVATE)
                .edit().putString("user_id", userId).commit();
    }

    /** Posts an entry on the server with a small audio and picture; extra pairs such as prURL go along. */
    public static JSONObject entry(String userId, String lookupWord, String... extra) throws Exception {
        String[] params = { "user_id", userId, "lookupWord", lookupWord, "comment", "comment of " + lookupWord,
                "audio", "AQID", "image", "BAUG" };
        String[] all = new String[params.length + extra.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(extra, 0, all, params.length, extra.length);
        return call("POST", "post", all).getJSONObject("entry");
    }
}
