/*
 * Keeps one shared SQLite connection for two tables: galleries (name, type, description) and the
 * file paths that belong to each gallery, linked by gid. getDBAdapter opens the database on its
 * first call and hands back the same instance until close() closes the helper and clears it, so an
 * adapter kept across close() refers to a closed database. Ids are passed as ints and built into
 * where clauses, while paths are inserted and deleted one statement at a time, with the number of
 * affected rows returned. Any schema version change drops both tables and recreates them empty.
 */
package jp.mellevio.stereoroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DESC = "description";
    
    public static final String KEY_GALLERY_ID = "gid";
    public final static String KEY_GALLERY_PATH = "path";
    /**
     * Path rows use the same column name, "description", as gallery rows.
     */
    public final static String KEY_GALLERY_PATH_DESC = KEY_DESC;
     
    /**
     * The type column stores one of these drawable resource ids rather than a separate code.
     */
    public static final int GALLERY_TYPE_FOLDER = R.drawable.folder_open;
    public static final int GALLERY_TYPE_GALLERY = R.drawable.gallery32;
    
    private static final String TAG = "DBAdapter";
    private static final String DATABASE_NAME = "mobysoft_image_data";
    /**
     * Raising this number makes onUpgrade run on the next open, which discards every stored
     * gallery and path.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_TABLE_GALLERY = "gallery";
    private static final String DATABASE_CREATE_GALLERY =
        "create table gallery (_id integer primary key autoincrement, "
        + "name text not null, "
        + "type integer, "
        + "description text not null);";
    
    private static final String DATABASE_TABLE_PATHS = "paths";
    /**
     * Unlike gallery, a path's description may be null; gid points at gallery._id.
     */
    private static final String DATABASE_CREATE_PATHS =
    	"create table paths (_id integer primary key autoincrement, "
        + "gid integer, "
        + "path text not null,"
        + "description text, "
        + "FOREIGN KEY(gid) REFERENCES gallery(_id) ON DELETE CASCADE);";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb; 
 
    /**
     * Process-wide instance, set by getDBAdapter and cleared by close().
     */
    private static DBAdapter dbAdapter = null; 
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_GALLERY);
            db.execSQL(DATABASE_CREATE_PATHS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change is handled the same way: nothing is migrated, and both tables
            // are rebuilt by onCreate.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS gallery");
            db.execSQL("DROP TABLE IF EXISTS paths");
            onCreate(db);
        }
    }
    
    /**
     * getWritableDatabase creates the file, or runs onCreate or onUpgrade, the first time the
     * helper opens it.
     */
    private static DBAdapter open(Context ctx) throws SQLException {
        DBAdapter da = new DBAdapter();
    	da.mDbHelper = new DatabaseHelper(ctx);
        da.mDb = da.mDbHelper.getWritableDatabase();
        // The paths table's ON DELETE CASCADE runs only with foreign keys on.
        da.mDb.setForeignKeyConstraintsEnabled(true);
        return da;
    }

    /**
     * Not synchronized; ctx is used only when no instance exists yet, and the context of any later
     * call is ignored.
     */
    public static DBAdapter getDBAdapter(Context ctx){
    	if (dbAdapter == null) {
    		dbAdapter = DBAdapter.open(ctx);
    	}
    	
    	return dbAdapter;
    }
    
    /**
     * After this the next getDBAdapter opens a fresh connection; a second call in a row does
     * nothing.
     */
    public static void close(){
    	if (dbAdapter != null) {
        	if (dbAdapter.mDbHelper != null) {
        		dbAdapter.mDbHelper.close();
        	}
        	dbAdapter = null;
    	}
    }
    
    /**
     * Returns the new row id narrowed to int, or -1 when SQLiteDatabase.insert reports failure.
     */
    public int insertGallery(String title, int type, String desc) {
        ContentValues ivalues = new ContentValues();
        ivalues.put(KEY_NAME, title);
        ivalues.put(KEY_TYPE, type);
        ivalues.put(KEY_DESC, desc);
        return (int)mDb.insert(DATABASE_TABLE_GALLERY, null, ivalues);
    }
    /**
     * True when a row was removed; with foreign keys on, the gallery's path rows are removed with
     * it.
     */
    public boolean deleteGallery(int rowId) {
        return mDb.delete(DATABASE_TABLE_GALLERY, KEY_ROWID + "=" + rowId, null) > 0;
    }
    /**
     * For an unknown id the returned cursor is empty and moveToFirst leaves it off any row.
     */
    public Cursor fetchGallery(int rowId) throws SQLException {
        Cursor mCursor =
            mDb.query(DATABASE_TABLE_GALLERY, new String[] {KEY_ROWID,
                    KEY_NAME, KEY_TYPE, KEY_DESC}, KEY_ROWID + "=" + rowId, null,
                    null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchAllGallery() {
        Cursor mCursor = mDb.query(DATABASE_TABLE_GALLERY, new String[] {KEY_ROWID, KEY_NAME, KEY_TYPE,
        		KEY_DESC}, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * One ContentValues is reused: gid is set once and path and description are overwritten on
     * each pass. Inserts are not wrapped in a transaction, so rows written before a failure stay;
     * for example three paths with one failed insert return 2.
     */
    public int insertPaths(int gid, String[] paths, String desc) {
    	
    	ContentValues values = new ContentValues();
    	values.put(KEY_GALLERY_ID, gid);
    	int inscnt = 0;
    	for(String path : paths) {
    		values.put(KEY_GALLERY_PATH, path);
    		values.put(KEY_GALLERY_PATH_DESC, desc);
    	    if (mDb.insert(DATABASE_TABLE_PATHS, null, values) != -1){
    	    	inscnt++;
    	    }
    	}
    	
    	return inscnt;
    }
    
    /**
     * Same loop as the array overload, for a list of paths.
     */
    public int insertPaths(int gid, ArrayList<String> paths, String desc) {
    	
    	ContentValues values = new ContentValues();
    	values.put(KEY_GALLERY_ID, gid);
    	int inscnt = 0;
    	for(String path : paths) {
    		values.put(KEY_GALLERY_PATH, path);
    		values.put(KEY_GALLERY_PATH_DESC, desc);
    	    if (mDb.insert(DATABASE_TABLE_PATHS, null, values) != -1){
    	    	inscnt++;
    	    }
    	}
    	
    	return inscnt;
    }
    
    
    /**
     * Counts rows across all given paths, so a path stored twice in the gallery adds 2.
     */
    public int deletePaths(int gid, String[] paths) {
    	int delcnt = 0;
    	for(String path : paths) {
    		// path is bound as an argument so quotes in file names are safe
    		delcnt += mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + gid + 
    				" and " + KEY_GALLERY_PATH + " = ?", new String[] {String.valueOf(path)});
    	}
    	return delcnt;
    }
    
    /**
     * Both gid and row id must match, so a row id from another gallery deletes nothing and returns
     * 0.
     */
    public int deletePaths(int gid, int rowId) {
        return mDb.delete(DATABASE_TABLE_PATHS, 
        		KEY_GALLERY_ID + "=" + gid + 
        		" and " + KEY_ROWID + " =" + rowId, null);
    }

    /**
     * Removes every path of the gallery but leaves the gallery row itself.
     */
    public int deleteAllPaths(int gid) {
        return mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + gid, null);
    }

    /**
     * Columns come back as _id, path, description; the cursor sits on the first row, or is empty
     * when the gallery has no paths.
     */
    public Cursor fetchGalleryPaths(int gid) throws SQLException {

        Cursor mCursor =
                mDb.query(DATABASE_TABLE_PATHS, new String[] {KEY_ROWID,
                		KEY_GALLERY_PATH, KEY_GALLERY_PATH_DESC}, 
                		KEY_GALLERY_ID + "=" + gid,
                		null, null, null, null, null);
                
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean updateGallery(int rowId, String title, int type, String desc) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, title);
        args.put(KEY_TYPE, type);
        args.put(KEY_DESC, desc);

        return mDb.update(DATABASE_TABLE_GALLERY, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    /**
     * Changes only the name, leaving type and description as they were.
     */
    public boolean updateGallery(int rowId, String title) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, title);

        return mDb.update(DATABASE_TABLE_GALLERY, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
}
