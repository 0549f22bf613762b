package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media store's content provider (authority "media"), which belongs to the
 * Android host and which Robolectric lacks. It answers the two queries that the app makes, from
 * the files on disk: the images of a folder, by the selection "_data like ? AND _data not like ?"
 * whose first argument is "%folder%", in the media store's column order (_id, _data, _size,
 * _display_name); and the thumbnail of an image id ("image_id = ? AND kind = ?"), whose _data is
 * the image itself, since the stand-in makes no thumbnail files. A file is an image when it
 * decodes; ids are given to paths as they are first listed.
 */
public class MediaStoreProvider extends ContentProvider {

	private final List<String> mPaths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if(uri.getPathSegments().contains("thumbnails")) {
			MatrixCursor thumbs = new MatrixCursor(new String[] {"_data"});
			int id = Integer.parseInt(args[0]);
			if(id >= 1 && id <= mPaths.size()) thumbs.addRow(new Object[] {mPaths.get(id - 1)});
			return thumbs;
		}
		MatrixCursor images = new MatrixCursor(new String[] {"_id", "_data", "_size", "_display_name"});
		File[] files = new File(args[0].replace("%", "")).listFiles();
		if(files == null) return images;
		for(File file : files) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			if(!file.isFile() || opts.outWidth <= 0) continue;
			if(!mPaths.contains(file.getPath())) mPaths.add(file.getPath());
			images.addRow(new Object[] {mPaths.indexOf(file.getPath()) + 1, file.getPath(), file.length(), file.getName()});
		}
		return images;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
