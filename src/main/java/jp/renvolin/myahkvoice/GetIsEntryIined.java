/*
 * Carries the JSON answer of a GET on the iine path, posted as an event by APIManager.
 */
package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * An entry's zumi count (count).
 */
public class GetIsEntryIined {

    public final JSONObject iineResults;

    public GetIsEntryIined(JSONObject iineResults) {
        this.iineResults = iineResults;
    }
}
