package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * An entry's zumi count after a zumi was added (count).
 */
public class AddIineToEntryEvent {

    public final JSONObject iineResult;

    public AddIineToEntryEvent(JSONObject iineResult) {
        this.iineResult = iineResult;
    }
}
