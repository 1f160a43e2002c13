/*
 * Adapts a JSON array of entries to grid cells and owns the shared picture loader that
 * DetailListAdapter also calls. getView fills the cell's text at once and hands the picture to
 * loadImage, which downloads and decodes on a small thread pool, then returns to the main thread
 * to set the bitmap only if the view still wants that URL.
 */
package jp.renvolin.myahkvoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A grid cell per entry, in array order: its picture and its lookup word.
 */
public class GridAdapter extends BaseAdapter {

    /**
     * Static, so at most two pictures download at once across every adapter that loads through
     * here.
     */
    private static final ExecutorService IMAGE_LOADER = Executors.newFixedThreadPool(2);

    private final Context context;
    private final JSONArray entries;

    public GridAdapter(Context context, JSONArray entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // A null array gives an empty grid rather than an exception.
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
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        JSONObject entry = entries.optJSONObject(position);
        ((TextView) cell.findViewById(R.id.grid_text)).setText(entry.optString("lookupWord"));
        loadImage(context, (ImageView) cell.findViewById(R.id.grid_image), entry.optString("imageUploadPath"));
        return cell;
    }

    /**
     * Loads the picture at static_url + path off the main thread. The view is tagged with its URL,
     * so a recycled view only shows the picture it was last asked for.
     */
    static void loadImage(Context context, final ImageView view, String path) {
        final String url = context.getString(R.string.static_url) + path;
        // The tag is set before the download is queued, since the check on the main thread
        // compares against it.
        view.setTag(url);
        // Clears the picture a recycled view was showing, so an old image does not stay visible
        // while the new one loads.
        view.setImageDrawable(null);
        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    // decodeStream returns null for data it cannot decode, and the view is then
                    // left without a picture.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // If the view was reused for another cell meanwhile, its tag holds the
                            // newer URL and this older picture is dropped.
                            if (url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
