package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * The entry that was posted (entry).
 */
public class PostEntryEvent {

    public final JSONObject result;

    public PostEntryEvent(JSONObject result) {
        this.result = result;
    }
}
