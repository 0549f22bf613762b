/*
 * An Android activity that lets the user browse folders and pick image files or a whole folder,
 * then hands the choice back to its caller as a result intent. populateFileList turns a directory
 * into a MatrixCursor with the columns _id, icon, name and attr, shown through
 * CheckboxCursorAdapter. The positions of checked rows are kept in selectedItems through
 * onItemChosen. The OK button, a long press, and the D-pad center or back key read the names back
 * from the cursor's column 2 and pass them to prepareReturns, which adds the caller's "gid" and
 * finishes. The static currPath holds the folder being shown; every listener builds file paths
 * from it, and only onCreate and populateFileList change it.
 */
package jp.mellevio.stereoroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing activity; its buttons are routed through onClick, and list rows through the anonymous
 * listeners set up in onCreate.
 */
public class FileList extends Activity implements View.OnClickListener {
	
	
	/**
	 * show both images and sub-folders in the list view.
	 */
	public static final int FILELIST_TYPE_FILEFOLDER = 2;

	/**
	 * show images only (no sub-folders) in the list view.
	 */
	public static final int FILELIST_TYPE_FILEONLY = 0;

	/**
	 * show folder 
	 */
	public static final int FILELIST_TYPE_FOLDERONLY = 1;
	
	public static final int FILELIST_TYPE_INVALID = -1;
	
	/**
	 * when starting FileList activity, an integer value should be passed to it to indicate the 
	 * supported file type.
	 */
	public static final String PROP_FILELIST_TYPE = "filelist.type"; 
	
	/**
	 * Message to indicate the current folder path and selected folder.
	 */
	public static final String PROP_FILE_PATH = "file.path";
	
	/**
	 * Result extra key holding the String[] of chosen file names; only the two-argument
	 * prepareReturns puts it.
	 */
	public static final String PROP_FILE_NAME_ARRAY = "file.name.array";
	
	private TextView currDirView;
	private TextView fileInfoView;
	/**
	 * Static, so after a new instance runs onCreate it refers to that instance's list.
	 */
	public static ListView fileListView;
	private Bitmap previewBitmap;
	private ImageView previewImageView;
	/**
	 * Absolute folder of the current listing; static, so it is shared by every instance and
	 * listener.
	 */
	public static String currPath;
	/**
	 * Index of the storage volume last picked in the volume dialog; static, so it survives across
	 * instances and is clamped before use.
	 */
	private static int nPathno = 0;
	
	/**
	 * Taken from the "gid" extra (-1 if absent) and echoed unchanged in every result intent.
	 */
	private int gID;
	/**
	 * List positions of the checked rows in the current cursor; cleared whenever the listing is
	 * rebuilt, because old positions would point at other rows.
	 */
	private ArrayList<Integer> selectedItems;
	/**
	 * One of the FILELIST_TYPE_* values, passed to FileUtil.getAllInFolder to decide what the
	 * listing holds; defaults to FILELIST_TYPE_FILEFOLDER.
	 */
	private int mode;
	
	/**
	 * When true, the image size text under the preview is hidden.
	 */
	public boolean bthumbnailmode = false;
	/**
	 * When true, previews first try a cached thumbnail under "<storagepath>/.spm_cache".
	 */
	public boolean bthumbfilemode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cache preference is read only when thumbnail mode is on; otherwise it stays false.
		bthumbfilemode=false;
		bthumbnailmode=getthumbnailmode();
		if(bthumbnailmode==true){
			bthumbfilemode=getthumbfilemode();
		}

		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.filelist);

		currDirView = (TextView)findViewById(R.id.curr_dir_id);
		fileInfoView = (TextView)findViewById(R.id.curr_fileinfo_id);
		fileListView = (ListView)findViewById(R.id.filelist_id);
		previewImageView = (ImageView)findViewById(R.id.file_preview_id);

		mode = getIntent().getIntExtra(PROP_FILELIST_TYPE, FILELIST_TYPE_FILEFOLDER);
		
		gID=getIntent().getIntExtra("gid",-1);

		// The start folder comes from the extra, else the storagepath preference if that folder
		// exists, else the system root directory.
		currPath = getIntent().getStringExtra(PROP_FILE_PATH);
		if(currPath == null || currPath.length() == 0) {
			File file =new File(getstoragepath());
			if(file.exists()){
				currPath = file.getAbsolutePath();
			} else {
				currPath = Environment.getRootDirectory().getAbsolutePath();
			}
		}
		// Created before populateFileList, which clears it.
		selectedItems = new ArrayList<Integer>();
		populateFileList(currPath);

		findViewById(R.id.filelist_ok_btn).setOnClickListener(this);
		findViewById(R.id.filelist_cancel_btn).setOnClickListener(this);
		findViewById(R.id.filelist_delete_btn).setOnClickListener(this);
		findViewById(R.id.goparent_dir_id).setOnClickListener(this);
		findViewById(R.id.sdcard_dir_id).setOnClickListener(this);
		findViewById(R.id.hmfol_dir_id).setOnClickListener(this);

		fileListView.setFastScrollEnabled(true);
		// Runs when a row gets focus from D-pad or trackball, so the preview follows the
		// highlighted image without a tap.
		fileListView.setOnItemSelectedListener(
		new OnItemSelectedListener() {
		public void onItemSelected(
		AdapterView<?> parent,View view, int position, long id) {
			// Column 2 is "name"; the row only has the bare file name, so it is joined with
			// currPath.
			MatrixCursor cursor = (MatrixCursor)fileListView.getAdapter().getItem(position);
			File file = new File(currPath, cursor.getString(2));
			if (file.isFile() && FileUtil.isSupportedType(file, FileUtil.supportedImagesTypes)) {
				Bitmap bm = null;
				if(bthumbfilemode==true){
					// The cache mirrors the image's full path, e.g. storage "/sdcard" and image
					// "/sdcard/3DSteroid/a.jpg" give "/sdcard/.spm_cache/sdcard/3DSteroid/a.jpg".
					String thumbfilepath=getstoragepath()+"/.spm_cache"+file.getPath();
					File thumbfile = new File(thumbfilepath);
					if(thumbfile.exists()){
						bm = FileUtil.getBitmap(FileList.this, thumbfile, 100);
					}
				}
				// Falls back to the image itself when there is no cached thumbnail or it could not
				// be decoded.
				if(bm==null){
					bm = FileUtil.getBitmap(FileList.this, file, 100);
				}						
				if (bm != null) {						
					// The new bitmap is set on the view before the old one is recycled, so the
					// view never draws a recycled bitmap.
					previewImageView.setImageBitmap(bm);
					if (previewBitmap != null)
						previewBitmap.recycle();
					previewBitmap = bm;
					// Dimensions are read from the original file, not the thumbnail, so they are
					// the real image size.
					int[] size = getimagesizefromfile(file);
					String sSize = size[0] + "X" + size[1];
					if(bthumbnailmode==true)
						fileInfoView.setVisibility(View.GONE);
					else
						fileInfoView.setVisibility(View.VISIBLE);
					fileInfoView.setText(sSize);
				} else {
					// Resets the preview only if one is held, so repeated non-image selections do
					// nothing.
					if (previewBitmap != null) {
						previewImageView.setImageResource(R.drawable.empty);
						previewBitmap.recycle();
						previewBitmap = null;
						fileInfoView.setText("");
					}
				}
			} else {
				if (previewBitmap != null) {
					previewImageView.setImageResource(R.drawable.empty);
					previewBitmap.recycle();
					previewBitmap = null;
					fileInfoView.setText("");
				}
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
		});

		// A tap on a folder opens it; a tap on an image previews it the same way as the selection
		// listener.
		fileListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// get the filename
				MatrixCursor cursor = (MatrixCursor)fileListView.getAdapter().getItem(position);
				File file = new File(currPath, cursor.getString(2));
				if (file.isDirectory()) {
					populateFileList(file.getPath());
					return;
				}
				if (FileUtil.isSupportedType(file, FileUtil.supportedImagesTypes)) {				
					Bitmap bm = null;
					if (bthumbfilemode==true) {
						String thumbfilepath=getstoragepath()+"/.spm_cache"+file.getPath();
						File thumbfile = new File(thumbfilepath);
						if(thumbfile.exists()){
							bm = FileUtil.getBitmap(FileList.this, thumbfile, 100);
						}
					}
					if(bm==null){
						bm = FileUtil.getBitmap(FileList.this, file, 100);
					}						
					if (bm != null) {						
						previewImageView.setImageBitmap(bm);
						if (previewBitmap != null)
							previewBitmap.recycle();
						previewBitmap = bm;
						int[] size = getimagesizefromfile(file);
						String sSize = size[0] + "X" + size[1];
						if(bthumbnailmode==true)
							fileInfoView.setVisibility(View.GONE);
						else
							fileInfoView.setVisibility(View.VISIBLE);
						fileInfoView.setText(sSize);
					} else {
						if (previewBitmap != null) {
							previewImageView.setImageResource(R.drawable.empty);
							previewBitmap.recycle();
							previewBitmap = null;
							fileInfoView.setText("");
						}
					}
				} else {
					if (previewBitmap != null) {
						previewImageView.setImageResource(R.drawable.empty);
						previewBitmap.recycle();
						previewBitmap = null;
						fileInfoView.setText("");
					}
				}
			}
		});
		// A long press returns at once: a folder row returns that folder if it contains images,
		// and a file row returns either the whole checked set or just the pressed file.
		fileListView.setOnItemLongClickListener(
				new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							 View view, int position, long id) {
						MatrixCursor cursor = (MatrixCursor)fileListView.getAdapter().getItem(position);
						// Rows are told apart by the drawable id stored in the "icon" column when
						// the listing was built.
						int icon = cursor.getInt(cursor.getColumnIndex("icon"));
						if (icon == R.drawable.folder) {
							String dir = currPath + File.separator + 
								cursor.getString(cursor.getColumnIndex("name"));
							String[] names = FileUtil.getAllFileNamesInFolder(
									new File(dir), FileUtil.supportedImagesTypes, 0);
							if (names.length == 0) {
								Toast.makeText(FileList.this, "No images found in this folder.", 
										Toast.LENGTH_SHORT).show();
							} else
								prepareReturns(dir);
						} else {
							CheckboxCursorAdapter adapter =
								(CheckboxCursorAdapter)fileListView.getAdapter();
							int size = selectedItems.size();
							// E.g. with rows 2 and 5 checked, long-pressing row 5 returns both
							// names, while long-pressing row 3 returns only row 3.
							if (size > 0 && selectedItems.contains(position)) {
								String[] names = new String[size];
								for (int i=0; i<size; i++) {
									cursor = (MatrixCursor)
										adapter.getItem(selectedItems.get(i));
									names[i] = cursor.getString(2);
								}
								prepareReturns(currPath, names);
							} else {
								prepareReturns(currPath, new String[] {
									cursor.getString(cursor.getColumnIndex("name"))});
							}
						}
						// Returning true consumes the press, so no ordinary click follows it.
						return true;
					}
				}
		);
	}
	
	/**
	 * Reads width and height without loading pixels by decoding bounds only; returns {width,
	 * height}, or {0, 0} if the URI can't be opened, since any exception is swallowed.
	 */
	public  int[]  getimagesizefromfile(File file){
		int[] size= new int[2];
		Uri uri= Uri.fromFile(file);
		ContentResolver cr = this.getContentResolver();
		size[0]=0;
		size[1]=0;
		if(uri!=null){
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream stream = cr.openInputStream(uri);
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				size[0] = options.outWidth;
				size[1] = options.outHeight;
			} catch (Exception ex) {
			}
		}
		return size;
	}

	/**
	 * Returns false and leaves currPath, the preview and the selection untouched for a null, empty
	 * or non-directory path; otherwise it rebuilds the adapter and returns true.
	 */
	private boolean populateFileList(String path) {
		if (path == null || path.length() == 0)
			return false;
		File file = new File(path);
		if (!file.isDirectory()) return false;
		currPath = path;
		
		final String[] columns = new String[] { BaseColumns._ID, "icon", "name", "attr"};
		
		File[] files = FileUtil.getAllInFolder(file, FileUtil.supportedImagesTypes, mode);
		
		int size = files.length;
		// The preview belonged to the previous listing, so it is cleared.
		if (previewBitmap != null) {
			previewImageView.setImageResource(R.drawable.empty);
			previewBitmap.recycle();
			previewBitmap = null;
			fileInfoView.setText("");
		}
		
		// The size is only a capacity hint; hidden entries are skipped, so there may be fewer
		// rows.
		MatrixCursor matrixCursor = new MatrixCursor(columns, size);//create cursor
		ImageCache.clearCache();
		// i walks the files while j counts the rows added, so _id stays consecutive, e.g. files
		// [.hidden, a.jpg, sub] give rows 0 and 1.
		for (int i = 0, j = 0; i < size; i++) {
			file = files[i];
			// Hidden entries are skipped unless their path contains ".spm_cache", so the thumbnail
			// cache and its contents remain browsable.
			if (file.isHidden() && file.getPath().indexOf(".spm_cache")==-1)
				continue;
			if (file.isDirectory()) {
				matrixCursor.addRow(new Object[] {
						Long.valueOf(j), R.drawable.folder, file.getName(),DateFormat.format("yyyy/MM/dd kk:mm", file.lastModified()).toString()
				});
			} else {
				// File rows show the date plus the size in whole kB by integer division, e.g. 1536
				// bytes shows "1kB" and 500 bytes "0kB".
				matrixCursor.addRow(new Object[] {
						Long.valueOf(j), R.drawable.file, file.getName(),DateFormat.format("yyyy/MM/dd kk:mm", file.lastModified()).toString()+"   "+file.length()/1024+"kB"
				});
			}
			j++;
		}

		// Ties the cursor's lifecycle to the activity.
		startManagingCursor(matrixCursor);//管理Cursor
		String[] from = new String[] {
				"icon", "name", "attr"
		};	
		int[] to = new int[] {
				R.id.file_icon_id, R.id.file_name_id, R.id.file_attr_id
		};

		// Must happen before the new adapter is set, so no stale position survives into the new
		// listing.
		selectedItems.clear();
		SimpleCursorAdapter a = new CheckboxCursorAdapter(this,
				R.layout.fileelement, matrixCursor, from, to);
		fileListView.setAdapter(a);
		currDirView.setText(FileList.currPath);
		return true;
	}
	// The back key is handled in onKeyUp.
	@Override
	public void onBackPressed() {
	      
	}
	
	/**
	 * D-pad left goes to the parent folder; D-pad center and back return the checked names, or
	 * cancel if none are checked. Only the left key reports the event as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		File file;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Populate parent directory
			file = new File(currPath);
			String parent = file.getParent(); // null if root directory
			if (parent != null) {
				populateFileList(parent);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BACK:
			CheckboxCursorAdapter adapter = (CheckboxCursorAdapter)fileListView.getAdapter();
			int size = selectedItems.size();
			if (size > 0) {
				String[] names = new String[size];
				for (int i=0; i<names.length; i++) {
					// Names are read back by the stored positions from column 2 of the adapter's
					// cursor.
					MatrixCursor cursor = (MatrixCursor)adapter.getItem(selectedItems.get(i));
					names[i] = cursor.getString(2);
				}
				prepareReturns(currPath, names);
			} else {
				setResult(RESULT_CANCELED);
				ImageCache.clearCache();
				finish();
			}
		}
		return false;
	}
	/**
	 * Asks for confirmation, then deletes each checked entry: first a sidecar "<name>.txt" if it
	 * exists, then the entry itself, recursively for folders. Each entry's errors are caught on
	 * their own, so one failure does not stop the rest.
	 */
	public  void createdialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(getString(R.string.confirm))		
		.setPositiveButton(getString(R.string.ok),
				new  DialogInterface.OnClickListener() {
			           public  void onClick(DialogInterface dialog,  int  which){ 
		            		                        
		            		int size=selectedItems.size();              			
		            			CheckboxCursorAdapter adapter = (CheckboxCursorAdapter)fileListView.getAdapter();
		            			for (int i=0; i<size; i++) {
		            				MatrixCursor cursor = (MatrixCursor)adapter.getItem(selectedItems.get(i));
		            				try {
		            					String delfilepath=currPath + File.separator +cursor.getString(2);
		            					String txtname=currPath + File.separator +cursor.getString(2)+".txt";
		            					File delfile =new File(delfilepath);
		            					// Folders outside the storage path are skipped, e.g. with
		            					// storage "/sdcard", "/sdcard/3DSteroid/old" is deleted
		            					// but "/system/x" is not.
		            					if(delfile.isDirectory() && delfile.getPath().indexOf(getstoragepath()+"/")==-1){
		            						Log.d("debug","Can not delete the internal folder !" + delfilepath);
		            						continue;	//can not delete intenal folder
		            					}
		            					File txtfile =new File(txtname);
			            				if(txtfile.exists())
			            					txtfile.delete();
		            					if(delfile.exists())
		            						deleteFile(delfile);
		            					// If the entry still exists after deleteFile, deletion
		            					// failed, and a toast is posted to the main looper.
		            					if(delfile.exists()){
		            						
		            			            final Handler mHandler = new Handler(Looper.getMainLooper());
		            			            mHandler.post(new Runnable() {
												public void run() { 
												            			        	
		            			        			Toast.makeText(getApplicationContext(), getString(R.string.cannotdel), Toast.LENGTH_LONG).show();
		            			    				
		            			            	 }                   
		            			   			});	 
		            					
		            					}
		            				} catch (Exception e) {
		            					Log.d("debug","deleteFile3" );
		            					e.printStackTrace();
		            				}
		            			}
		            			// Refreshing after the loop also clears selectedItems, since the
		            			// old positions no longer match.
		            			populateFileList(currPath);
		            		}
		            	})		

		            	.setNegativeButton(getString(R.string.cancel),
		            	 new  DialogInterface.OnClickListener() {
		            	           public  void onClick(DialogInterface dialog,  int  which){ 
		            	        	   
		            	           }
		            	 })		

		            	 .create();
		            	 builder.show();
		            	
	}

	/**
	 * Handles the six buttons registered in onCreate.
	 */
	public void onClick(View v) {
		File file;
		switch (v.getId()) {
		case R.id.filelist_ok_btn:
			CheckboxCursorAdapter adapter = (CheckboxCursorAdapter)fileListView.getAdapter();
			int size = selectedItems.size();
			if (size > 0) {
				String[] names = new String[size];
				boolean isValid = true;
				for (int i=0; i<size; i++) {
					MatrixCursor cursor = (MatrixCursor)adapter.getItem(selectedItems.get(i));
					try {
						names[i] = cursor.getString(2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any checked folder makes the whole selection invalid, so OK returns only
					// when every checked row is a regular file.
					if (!(new File(currPath, names[i])).isFile()) {
						isValid = false;
					}
				}
				if (isValid)
					prepareReturns(currPath, names);
				else {
					Toast.makeText(this, getString(R.string.selectimage), 
						Toast.LENGTH_SHORT).show();					
				}
			} else {
				Toast.makeText(this, getString(R.string.noimage), 
					Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.filelist_cancel_btn:
			setResult(RESULT_CANCELED);
			ImageCache.clearCache();
			finish();
			break;
		// Applies the same outside-storage folder rule as createdialog before showing it, so a
		// forbidden folder blocks the whole delete with a toast.
		case R.id.filelist_delete_btn: 
			                             
        		boolean delokflg = true;                              
        		adapter = (CheckboxCursorAdapter)fileListView.getAdapter();
        		size = selectedItems.size();
        		
        		if (size > 0) {
        			String[] names = new String[size];
        			for (int i=0; i<size; i++) {
        				MatrixCursor cursor = (MatrixCursor)adapter.getItem(selectedItems.get(i));
        				try {
        					names[i] = cursor.getString(2);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				File delfile =new File(currPath, names[i]);
        				if(delfile.isDirectory()&& delfile.getPath().indexOf(getstoragepath()+"/")==-1)
        					delokflg = false;
        			}
        			if(delokflg)
        				createdialog();	
        			else
        				Toast.makeText(this, getString(R.string.intfolder), 
        						Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(this, getString(R.string.noimage), 
        					Toast.LENGTH_SHORT).show();
        		}                  
        		break;
                                        
		case R.id.goparent_dir_id:
			file = new File(currPath);
			String parent = file.getParent(); // null if root directory
			if (parent != null) {
				populateFileList(parent);
			}
			break;
		 case R.id.sdcard_dir_id:
	       	final String[] rmpaths = getRemovableStoragePaths(getApplicationContext());
	       	// The volume chosen last time may be gone since.
	       	if (nPathno >= rmpaths.length) nPathno = 0;
        	new AlertDialog.Builder(this)    
        	.setIcon(R.drawable.icon)                            
        	.setTitle(getString(R.string.selpath))           
        	.setSingleChoiceItems(rmpaths, nPathno,              
        	new DialogInterface.OnClickListener() {              
        			public void onClick(DialogInterface dialog, int which) {
        				// Only records the radio choice; the folder opens on OK.
        				nPathno = which;
        			}
        		})
        	.setPositiveButton("OK",                             
        	new DialogInterface.OnClickListener() {              
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// If OK is pressed without touching the list, the index pre-selected from
        				// nPathno is used.
        				populateFileList(rmpaths[nPathno]);                   
        			}
        		})
        	.setNegativeButton("Cancel",                       
        	new DialogInterface.OnClickListener() {            
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		})                        
        		.show(); 
        		break;
        		
		 case R.id.hmfol_dir_id:
	        		// Opens "3DSteroid" under the storage path; populateFileList ignores it if
	        		// that folder does not exist.
	        		String hmfol = getstoragepath()+"/3DSteroid"; 
	        		populateFileList(hmfol);
	        		break;       		
		}
	}
	
	// Storage volume paths from StorageManager, or from the external files dirs as a fallback
    public String[] getRemovableStoragePaths( Context context ){
    // Lists volume root paths by calling StorageManager's getVolumeList and each volume's getPath
    // through reflection.
    List <String> pathList = new ArrayList <String>();

    try {
        final StorageManager storageManager = (StorageManager) context.getSystemService( Context.STORAGE_SERVICE );
        final Method getVolumeList = storageManager.getClass().getDeclaredMethod( "getVolumeList" );
        Object[] volumes = (Object[])getVolumeList.invoke( storageManager );

        // If one of the caught exceptions hits partway through, the paths gathered so far are kept
        // and the fallback below is skipped.
        for ( Object volume : volumes ){
                Method getPath = volume.getClass().getDeclaredMethod( "getPath" );
                pathList.add( (String)getPath.invoke(volume) );
        }
    }
    catch (ClassCastException e) {
            e.printStackTrace();
    } catch (NoSuchMethodException e) {
            e.printStackTrace();
    } catch (InvocationTargetException e) {
            e.printStackTrace();
    } catch (IllegalAccessException e) {
            e.printStackTrace();
    } catch (SecurityException e) {
            e.printStackTrace();
    }
    if ( pathList.size() == 0 ) {
            // Fallback: each volume's app-specific files folder, trimmed to the volume root.
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                    // An unmounted volume's entry is null.
                    if (dir == null) continue;
                    String path = dir.getPath();
                    // Cuts at the first "/Android", e.g.
                    // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0".
                    String tempPath = path.split("/Android")[0];
                    pathList.add( tempPath );
            }
    }

    String[] paths = new String[pathList.size()];
            pathList.toArray( paths );

    return paths;
}

	/**
	 * Keeps selectedItems in step with a row's checkbox; a position is never added twice, and
	 * unchecking an absent one does nothing. Always returns true.
	 */
	public boolean onItemChosen(String fileName, int pos, boolean checked) {
		if (!checked) {
			// Integer.valueOf makes this remove(Object), removing the value pos rather than the
			// element at index pos.
			selectedItems.remove(Integer.valueOf(pos));
		} else {
			if (!selectedItems.contains(pos)) {
				selectedItems.add(Integer.valueOf(pos));
			}
		}
		return true;
	}
	
	private boolean onChooseCurrentFolder() {
		File file = new File(currPath);		
		String[] names = FileUtil.getAllFileNamesInFolder(
				file, FileUtil.supportedImagesTypes, 0);
		if (names.length == 0) {
			Toast.makeText(this, "No images found in this folder.", 
				Toast.LENGTH_SHORT).show();
			return false;
		} else {
			prepareReturns(file.getAbsolutePath());
			return true;
		}
	}
	
	/**
	 * Returns a folder only, with no name array, and finishes.
	 */
	private void prepareReturns(String returnDir) {
		Intent intent = new Intent();
		intent.putExtra(PROP_FILE_PATH, returnDir);
		intent.putExtra("gid", gID);
		setResult(RESULT_OK, intent);
		ImageCache.clearCache();
		finish();
	}
	
	/**
	 * Returns the folder together with the chosen names, and finishes.
	 */
	private void prepareReturns(String returnDir, String[] names) {
		Intent intent = new Intent();
		intent.putExtra(PROP_FILE_PATH, returnDir);
		intent.putExtra(PROP_FILE_NAME_ARRAY, names);
		intent.putExtra("gid",gID);
		setResult(RESULT_OK, intent);
		ImageCache.clearCache();
		finish();
	}
	/**
	 * Thumbnail mode defaults to on when the preference is unset.
	 */
	public Boolean getthumbnailmode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("file_thumbnail",true);
	}
	/**
	 * The thumbnail cache defaults to off when the preference is unset.
	 */
	public Boolean getthumbfilemode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("thumbnail_cache",false);
	}
	/**
	 * Deletes depth-first so that folders are empty before their own delete; it stops at the first
	 * child that can't be deleted and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteFile(File f){		 
		// 再帰処理で全ディレクトリ・ファイルを削除します
		if (f.isDirectory()) {
		String fileArray[] = f.list();
		  for (int i = 0; i < fileArray.length; i++) {
		  File deleteFile = new File(f, fileArray[i]);
		  boolean bool = deleteFile(deleteFile);
		if (!bool)
			return false;
		   }
		}

    	return f.delete();
	}
	/**
	 * Storage root from preferences, used for the cache path, the home folder and the delete
	 * limits.
	 */
	public String getstoragepath(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getString("storagepath", "");
	}
}
