package jp.mellevio.stereoroid;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the media store's thumbnail of an image.
 */
public class ThumbnailUtil {

	/**
	 * Returns the thumbnail of the given kind for the image id, decoded with options, or null
	 * when the media store has none.
	 */
	public static Bitmap getThumbnailBitmap(ContentResolver cr, int imageId, int kind,
			BitmapFactory.Options options, Uri thumbnailsUri) {
		Cursor c = cr.query(thumbnailsUri, new String[] {MediaStore.Images.Thumbnails.DATA},
				MediaStore.Images.Thumbnails.IMAGE_ID + " = ? AND " + MediaStore.Images.Thumbnails.KIND + " = ?",
				new String[] {String.valueOf(imageId), String.valueOf(kind)}, null);
		if(c == null) return null;
		Bitmap bitmap = null;
		if(c.moveToFirst()) {
			bitmap = BitmapFactory.decodeFile(c.getString(0), options);
		}
		c.close();
		return bitmap;
	}
}
