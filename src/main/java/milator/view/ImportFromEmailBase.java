package milator.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers for files handed to the app as content Uris (e-mail attachments, document picker).
 */
public class ImportFromEmailBase {
	/**
	 * The display name of a content Uri; null if the resolver does not know it.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (index >= 0 && !cursor.isNull(index))
					return cursor.getString(index);
			}
		} catch (Exception ex) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
