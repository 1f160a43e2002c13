/*
 * Shows a ranking as a list of rows, with the rank taken from the row's position rather than from
 * the data, so the array must already be in ranking order. Each field is read with optString or
 * optInt, so a missing field shows as empty text or 0.
 */
package jp.renvolin.myahkvoice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row per ranked entry, in array order: rank, lookup word, username and zumi count.
 */
public class RankingListAdapter extends BaseAdapter {

    private final Context context;
    private final JSONArray entries;

    public RankingListAdapter(Context context, JSONArray entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list.
        return entries == null ? 0 : entries.length();
    }

    @Override
    public Object getItem(int position) {
        return entries.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.ranking_row, parent, false);
        JSONObject entry = entries.optJSONObject(position);
        ((TextView) row.findViewById(R.id.rank_text)).setText(String.valueOf(position + 1));
        ((TextView) row.findViewById(R.id.lookup_word_text)).setText(entry.optString("lookupWord"));
        ((TextView) row.findViewById(R.id.username_text)).setText(entry.optString("username"));
        ((TextView) row.findViewById(R.id.count_text)).setText(String.valueOf(entry.optInt("iineCount")));
        return row;
    }
}
