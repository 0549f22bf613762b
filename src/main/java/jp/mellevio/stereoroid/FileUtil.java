/*
 * Lists a folder's entries filtered by extension and kind, sorts them, and decodes images scaled
 * down to a target size. Both listing methods use the same case-insensitive suffix check. The File
 * listing sorts folders first, while the name listing sorts only by locale collation. Image
 * decoding opens the file twice, first for bounds only and then with a computed sample size, and
 * falls back to a bundled drawable when decoding fails.
 */
package jp.mellevio.stereoroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {
	private static FileComparator comparator = new FileComparator();
	/**
	 * Puts directories before files, sorts directories in ascending collation order and files in
	 * descending order, so "b.jpg" comes before "a.jpg".
	 */
	private static class FileComparator implements Comparator<File> {
		private Collator collator = Collator.getInstance();
		
		@Override
		public int compare(File o1, File o2) {	
			// Identity shortcut; equal but distinct File objects still go through the name
			// comparison.
			if(o1==o2) return 0;
			else if(o1.isDirectory() && o2.isFile()) return -1;
			else if(o1.isFile() && o2.isDirectory()) return 1;
			else if(o1.isDirectory() && o2.isDirectory()) return collator.compare(o1.getName(), o2.getName());
			else return -collator.compare(o1.getName(), o2.getName());
		}
	
	}
	
	public static String[] supportedImagesTypes = new String[] {".jpg", ".jpeg", ".jps", ".mpo", ".bmp", ".png", ".gif"};
	public static String[] supportedImagesTypesWoMpo = new String[] {".jpg", ".jpeg", ".jps", ".bmp", ".png", ".gif"};
	/**
	 * Entries ending in ".mpo.jpg" also end in ".jpg", so they match supportedImagesTypes and
	 * supportedImagesTypesWoMpo too.
	 */
	public static String[] supportedImagesTypesMpo = new String[] {".mpo", ".mpo.jpg"};							
	
	
	//supportedTypeを各文字列を条件に判定する
	public static boolean isSupportedType(File file, String[] supportedType) {
		// Only the file name is lower-cased, so list entries must be lower case for any of them to
		// match.
		String fileName = file.getName().toLowerCase();
		for(String type : supportedType) {
			if(fileName.endsWith(type)) return true;
		}
		return false;
	}
	
	//bitmapをメモリを考慮してできるだけ縮小して取得する。エラーならエラー画像を返す
	public static Bitmap getBitmap(Context context, File file, int size) {
		Bitmap bitmap = null;
		InputStream is = null;
		if(file.exists() && !file.isDirectory()) {
			try {
				is = new FileInputStream(file);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inSampleSize = 1;
				// With inJustDecodeBounds set, this call only fills outWidth and outHeight and
				// returns no pixels. It also consumes the stream, which is why a new stream is
				// opened below.
				bitmap = BitmapFactory.decodeStream(is, null, opts);
				// Example: 4000x3000 with size 1000 gives inSampleSize 4. Square images take the
				// second branch.
				if(opts.outWidth>opts.outHeight) {
					if(opts.outWidth>size) opts.inSampleSize = opts.outWidth/size;
				} else {
					if(opts.outHeight>size) opts.inSampleSize = opts.outHeight/size;
				}
				// Keeps the sample size at 1 or more before the real decode.
				if(opts.inSampleSize<1) opts.inSampleSize=1;
				opts.inJustDecodeBounds = false;
				// The first stream has been read through, so it is closed and a new stream is
				// opened for the full decode.
				is.close();	
				
				is = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(is, null, opts);
			}catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			} finally {
				if(is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Also covers a missing file or a directory, for which no decode was attempted.
		if(bitmap==null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
		}			
		return bitmap;
	}
	
	//指定フォルダの状態に応じたファイル名の一覧を取得する
	public static String[] getAllFileNamesInFolder(final File folder, final String[] supportedType, final int mode) {
		// A missing folder gives an empty array, never null.
		if(!folder.exists()) return new String[0];
		String[] names = folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				// Mode 0 keeps supported files, mode 1 keeps directories, and mode 2 keeps both;
				// any other mode accepts nothing.
				switch(mode){
				case 0:
					if(file.isFile() && FileUtil.isSupportedType(file, supportedType)) return true;
					break;
				case 1:
					if(file.isDirectory()) return true;
					break;
				case 2:
					if(file.isDirectory() || FileUtil.isSupportedType(file, supportedType)) return true;
					break;
				}
				return false;
			}
		});
		// File.list returns null when the path is not a directory or an I/O error occurs.
		if(names==null) return new String[0];
		// Names are sorted only by collation, so folders are not grouped first here, unlike
		// getAllInFolder.
		sortFile(names);
		return names;
	}
	
	//指定フォルダの状態に応じたファイルの一覧を取得する
	public static File[] getAllInFolder(final File folder, final String[] supportedType, final int mode) {
		if(!folder.exists()) return new File[0];
		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				switch(mode){
				case 0:
					if(file.isFile() && FileUtil.isSupportedType(file, supportedType)) return true;
					break;
				case 1:
					if(file.isDirectory()) return true;
					break;
				case 2:
					if(file.isDirectory() || FileUtil.isSupportedType(file, supportedType)) return true;
					break;
				}
				return false;
			}
		});
		if(files==null) return new File[0];
		sortFile(files);
		return files;
	}	
	
	//ファイルリストをファイル名と種類順にソートする
	public static void sortFile(File[] files) {
		Arrays.sort(files, comparator);
	}
	
	public static void sortFile(String[] files) {
		Arrays.sort(files, Collator.getInstance());
	}	
}
