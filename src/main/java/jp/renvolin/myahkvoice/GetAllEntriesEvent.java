package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * A page of entries (type, query, pageNumber, totalPages, entries), or a like toggle's result (liked, iineCount).
 */
public class GetAllEntriesEvent {

    public final JSONObject entryResults;

    public GetAllEntriesEvent(JSONObject entryResults) {
        this.entryResults = entryResults;
    }
}
