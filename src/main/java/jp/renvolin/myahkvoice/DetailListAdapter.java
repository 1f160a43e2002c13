/*
 * Shows one entry as a three-row list, reading each field from the entry's JSON with optString, so
 * a missing field shows as an empty string. Position 0 inflates the picture row and loads its
 * image through GridAdapter.loadImage; positions 1 and 2 share a plain text row layout.
 */
package jp.renvolin.myahkvoice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The rows of one entry: 0 its picture, lookup word and the play and like buttons (whose
 * android:onClick handlers DetailActivity defines), 1 its username, 2 its comment.
 */
public class DetailListAdapter extends BaseAdapter {

    private final Context context;
    private final JSONObject entry;

    public DetailListAdapter(Context context, JSONObject entry) {
        this.context = context;
        this.entry = entry;
    }

    @Override
    public int getCount() {
        // Always three rows, whatever fields the entry holds.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        // Every row stands for the same entry object.
        return entry;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 has its own view type, so the list never hands a text row to position 0 as
        // convertView, nor the picture row to rows 1 and 2.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (position == 0) {
            View row = convertView != null ? convertView : inflater.inflate(R.layout.detail_row_entry, parent, false);
            ((TextView) row.findViewById(R.id.detail_lookup_word)).setText(entry.optString("lookupWord"));
            GridAdapter.loadImage(context, (ImageView) row.findViewById(R.id.detail_image),
                    entry.optString("imageUploadPath"));
            return row;
        }
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.detail_row_text, parent, false));
        // Position 1 shows the username and position 2 the comment.
        row.setText(entry.optString(position == 1 ? "username" : "comment"));
        return row;
    }
}
