package jp.renvolin.myahkvoice;

import org.json.JSONObject;

/**
 * The entries ranked by zumi count (entries).
 */
public class GetRankingEvent {

    public final JSONObject rankingResults;

    public GetRankingEvent(JSONObject rankingResults) {
        this.rankingResults = rankingResults;
    }
}
