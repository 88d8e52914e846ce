/*
 * Turns BitmapFactory's null result for a missing or undecodable file into an IOException, so a
 * caller gets either a bitmap or an exception.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Loads an image file into a Bitmap.
 */
public class BitmapFromFile {
    public static Bitmap createBitmapFromFile(String fileName) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null)
            throw new IOException("Cannot decode image " + fileName);
        return bitmap;
    }
}
