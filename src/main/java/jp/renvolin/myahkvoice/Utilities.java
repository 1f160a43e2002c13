package jp.renvolin.myahkvoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Patterns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small helpers shared by the screens: email check, objects kept in the app's files, pictures and
 * entry lists.
 */
public class Utilities {

    private final Context context;

    public Utilities(Context context) {
        this.context = context;
    }

    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Keeps a Serializable object in the app's files under the given name.
     */
    public void writeObjectToFile(Context context, Object object, String filename) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            out.writeObject(object);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The object that writeObjectToFile kept under this name, or null when there is none.
     */
    public Object readObjectFromFile(Context context, String filename) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The degrees a picture must be turned to stand upright, from its EXIF orientation.
     */
    public int getCorrectOrientation(Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            in.close();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the picture at uri, scaled down by a power of two for as long as halving again keeps
     * both sides at least requiredSize.
     */
    public Bitmap decodeUri(Uri uri, int requiredSize) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(uri, bounds);

        int scale = 1;
        while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return decodeStream(uri, options);
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The entries of first followed by those of second.
     */
    public JSONArray concatArray(JSONArray first, JSONArray second) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray array : new JSONArray[] { first, second }) {
            for (int i = 0; array != null && i < array.length(); i++) {
                result.put(array.get(i));
            }
        }
        return result;
    }
}
