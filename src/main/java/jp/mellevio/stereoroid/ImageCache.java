package jp.mellevio.stereoroid;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCache {
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static Bitmap getImage(String requestPath) {
		if(cache.containsKey(requestPath)) {
			return cache.get(requestPath);
		} else return null;
	}

	public static void setImage(String path, Bitmap image) {
		cache.put(path, image);
	}

	public static void clearCache() {
		cache = new HashMap<String, Bitmap>();
		TextCache.clearCache();
	}
}
