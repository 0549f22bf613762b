/*
 * Builds, on a background thread, a small icon and a caption with pixel size for an image file
 * shown in a list row. The constructor records the ImageView's tag, the file path, and the
 * TextView's tag; doInBackground and onPostExecute each check that the views still carry those
 * values and that CheckboxCursorAdapter.bShowImage is set, so a row reused for another file is not
 * overwritten. makeFileIcon takes a MediaStore thumbnail when an id is given, otherwise decodes
 * the file, scales it to StereoRoid.nIconSize and stores the result in ImageCache and TextCache
 * under the path. All decoding across tasks runs under one static lock, and the resolver and file
 * list are static fields replaced by each new task.
 */
package jp.mellevio.stereoroid;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<ImageView, Void, Bitmap> {

	/**
	 * Shared by every task: each constructor overwrites these, so the most recently created task's
	 * resolver and list apply to all tasks.
	 */
	private static ContentResolver cont_reslv;
	private static FileList fileList;
	private ImageView imagev;
	private String tag;
	private int nThumID;
	private static final Object mLockForMake = new Object();
	private static ImageView curimageview;
	private TextView textView;
	/**
	 * tagparam starts as the text view's tag and later gets the size appended; tagparam2 keeps the
	 * original to compare with the text currently shown.
	 */
	private String tagparam,tagparam2;
	

	public DownloadTask(ImageView imagev,TextView textView,int nThumID, ContentResolver cont_reslv, FileList fileList) {
		this.imagev = imagev;
		DownloadTask.fileList = fileList;
		// Both views must already carry a tag, or toString on a null tag throws here.
		this.tag = imagev.getTag().toString();
		this.textView = textView;
		this.tagparam = textView.getTag().toString();
		this.tagparam2 = textView.getTag().toString();
		this.nThumID = nThumID;
		DownloadTask.cont_reslv = cont_reslv;
	}

	@Override
	protected Bitmap doInBackground(ImageView... params) {
		
		// Work only if the image view still holds this path, images are enabled, and the text view
		// still shows the unmodified caption, compared ignoring case.
		if (tag.equals(params[0].getTag()) && CheckboxCursorAdapter.bShowImage
				&& tagparam2.equalsIgnoreCase(textView.getText().toString())){
			File file = new File(params[0].getTag().toString());
			
			Bitmap bitmap = makeFileIcon(file, nThumID);
			int[] outwh = getimagesizefromfile(file);
			// For caption "a.jpg" and a 4000x3000 file this gives "a.jpg (4000x3000)"; when the
			// header cannot be read BitmapFactory reports -1 for both sizes.
			tagparam = tagparam +" (" + outwh[0] + "x" + outwh[1] + ")";
			
			// Caching only successful icons leaves a failed file to be tried again later.
			if (bitmap != null){
				ImageCache.setImage(file.getPath(), bitmap);
				TextCache.setText(file.getPath(), tagparam);
			}
			
			return bitmap;
		}
		
        return null;
	}
	
	/**
	 * Runs on the UI thread and repeats the checks, because the row may have been given another
	 * file while decoding ran.
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		//処理終了
		if (result != null && tag.equals(imagev.getTag().toString()) && CheckboxCursorAdapter.bShowImage
				&& tagparam2.equalsIgnoreCase(textView.getText().toString())) {
			
        	imagev.setImageBitmap(result);
        	textView.setText(tagparam);
		}
	}

	/**
	 * inJustDecodeBounds reads only the header, so no pixel memory is allocated.
	 */
	public int[] getimagesizefromfile(File file){
		int[] outwh = new int[2];
		
        BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file.getPath(), options);
		
		outwh[0] = options.outWidth;
		outwh[1] = options.outHeight;
		
		return outwh;
		
	}
	
	
	/**
	 * Scales so the larger side equals nIconSize and the aspect ratio is kept, enlarging small
	 * images too; e.g. 600x400 with nIconSize 96 gives ratios 0.16 and 0.24, so 0.16 and a 96x64
	 * result. An exact ratio of 1 returns src untouched and never recycles it; otherwise the
	 * result is a new ARGB_4444 copy and the intermediate bitmap is recycled.
	 */
	private static Bitmap resizeBitmapForIcon(Bitmap src, boolean recycle) {
		
	    final int w = src.getWidth();
	    final int h = src.getHeight();
	 
	    final float hratio = (float)StereoRoid.nIconSize / h;
	    final float wratio = (float)StereoRoid.nIconSize / w;
	    final float ratio = Math.min(wratio, hratio);
	 
	    // Now we're ready to resize the Bitmap	 
	    Matrix matrix = new Matrix();
	    matrix.postScale(ratio, ratio);      
	 
	    if (matrix.isIdentity()) {
	      return src;
	    } else {
	      Bitmap tmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
	      Bitmap dst = tmp.copy(Bitmap.Config.ARGB_4444, false);
	      tmp.recycle();
	 
	      if (recycle) {
	        src.recycle();
	      }
	 
	      return dst;
	    }
	  }

	
	/**
	 * Picks a sample size so the decoded image is near 600 px; e.g. 4000x3000 gives max(6, 5) = 6,
	 * which the decoder rounds down to 4, decoding 1000x750. Images under 1200 px on both sides
	 * give 0 or 1 and decode at full size.
	 */
	private static Bitmap getIconForImageThumnail(File file) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
		
		int scale = Math.max(options.outWidth / 600, options.outHeight / 600);
		scale = Math.max(scale, 1);
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		options.inPreferredConfig = Bitmap.Config.ARGB_4444; 
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
	

	/**
	 * The lock keeps only one decode in memory at a time across tasks; OutOfMemoryError and any
	 * exception, including interruption, yield null, which callers treat as no icon.
	 */
	static Bitmap makeFileIcon(File file, int nThumID) {
		try {
			synchronized (mLockForMake) {
				Thread.sleep(0);

				Bitmap bitmap_base = null;
				
				// A negative id means no MediaStore thumbnail is known, so the file is decoded
				// directly.
				if (nThumID > -1){
					bitmap_base = loadOSthumb(file.getPath(), cont_reslv, nThumID);
				}

				if (bitmap_base == null) {
					bitmap_base = getIconForImageThumnail(file);
				}

				Bitmap bitmap = null;
				if (bitmap_base != null) {
					bitmap = resizeBitmapForIcon(bitmap_base, true);
				}

				return bitmap;
			}
		} catch (OutOfMemoryError th) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the external thumbnail table when the path contains "sdcard" and the internal one
	 * otherwise, asking ThumbnailUtil for the micro-kind thumbnail of that id.
	 */
	private static Bitmap loadOSthumb(String imagepath, ContentResolver cont_reslv, int nThumID){
		Uri thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        if(imagepath.indexOf("sdcard") == -1){
            thumbnailUri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
        }
        
    	return ThumbnailUtil.getThumbnailBitmap(cont_reslv, nThumID, MediaStore.Images.Thumbnails.MICRO_KIND, null,  thumbnailUri);
	}
	
/**
 * Decodes a cached image stored under .spm_cache in the list's storage path, at full size.
 */
private static Bitmap loadthumbnailImage(String f_name) {
		
		File file = null;
		Bitmap bm = null;
		String tmppath = fileList.getstoragepath() + "/.spm_cache/" + f_name;

	    file = new File(tmppath);
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = false;
	    opts.inPreferredConfig = Bitmap.Config.ARGB_4444;

	    bm = BitmapFactory.decodeFile(file.getPath(), opts);

	    return bm;
	}
	
	private static byte[] bmp2data(Bitmap bitmap, Bitmap.CompressFormat Format, int Quality){

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Format, Quality, os);
		return os.toByteArray();
	}

	/**
	 * Overwrites any existing file of that name in .spm_cache; on a write failure the stream is
	 * closed and the exception rethrown.
	 */
	private static void writeDataFile(String f_name, byte[] data) throws Exception {

		String filename = fileList.getstoragepath() + "/.spm_cache/" + f_name;
		
		File file = new File(filename);

		OutputStream fos = null;
		try {
		    fos = new FileOutputStream(file);
		    fos.write(data, 0, data.length);
		    fos.close();
		} catch (Exception e) {
		    if (fos != null) {
		        try {
		        	fos.close();
		        } catch (Exception e2) {}
		    }
		    throw e;
		}
	}
	
	/**
	 * Reads imglist.txt for the current folder, whose lines are "flag,name,description", and
	 * rewrites it with the entry matching f_name marked checked. The first pass only counts lines
	 * to size the arrays; the second parses them, treating "0" as unchecked and anything else as
	 * checked. A line that does not split into exactly three fields, for example a description
	 * containing a comma, is left out of the rewrite; e.g. "0,a.jpg,x" with f_name "A.JPG" is
	 * written back as "1,a.jpg,x".
	 */
	private static void Checkfilelist(String f_name) throws IOException{
		String filename = fileList.getstoragepath() + "/.spm_cache/" + FileList.currPath;
		
		File file = new File(filename,"imglist.txt");

		if (file.exists()){

	    	BufferedReader in = new BufferedReader(new FileReader(file));

	    	String str;

	    	int numcnt = 0;
	    	str = in.readLine();

	    	while (str != null) {
	    		numcnt++;
	    		str=in.readLine();
	    	} 
	    	
	    	in.close();
	    	
	    	if (numcnt != 0){
	    		boolean[] check_file = new boolean[numcnt];
	    		String[] file_name = new String[numcnt];
	    		String[] desc_name = new String[numcnt];

	    		numcnt=0;
		    	in = new BufferedReader(new FileReader(file));

		    	str = in.readLine();
	    		while (str != null) {
	    			
	    			String[] mcitem = str.split(",");
	    			if (mcitem.length == 3){
	    				if ("0".equalsIgnoreCase(mcitem[0])){
	    					check_file[numcnt] = false;
		    			}else{
		    				check_file[numcnt] = true;
		    			}
		    			
		    			file_name[numcnt] = mcitem[1];
		    			desc_name[numcnt] = mcitem[2];
		    			
		    			if (f_name.equalsIgnoreCase(file_name[numcnt])){
		    				check_file[numcnt] = true;
		    			}

	    				numcnt++;
	    			}
	    			str=in.readLine();
	    		} 
		    	
		    	in.close();
		    	
		    	OutputStream fos = null;
		    	
		    	try {
		    		fos = new FileOutputStream(file);
		    	} catch (FileNotFoundException e1) {
		    		// If the file cannot be opened for writing it is left as it was.
		    		return;
		    	}
				
				for (int i=0; i < numcnt; i++){
					if (check_file[i]){
						str = "1," + file_name[i] + "," + desc_name[i] + "\n";
					}else{
						str = "0," + file_name[i] + "," + desc_name[i] + "\n";
					}
					fos.write(str.getBytes());
				}
				
				fos.close();
	    	}
		}

	}
}
