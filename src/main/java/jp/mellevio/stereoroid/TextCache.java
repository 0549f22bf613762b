/*
 * Process-wide static map from request text to stored text. getText returns null for unknown keys,
 * and clearCache swaps in a new empty map.
 */
package jp.mellevio.stereoroid;

import java.util.HashMap;

public class TextCache {
	private static HashMap<String, String> cache = new HashMap<String, String>();
	
	public static String getText(String requestText) {
		if(cache.containsKey(requestText)) {
			return cache.get(requestText);
		} else return null;
	}
	
	public static void setText(String origText, String targetText) {
		cache.put(origText, targetText);
	}
	
	public static void clearCache() {
		cache = new HashMap<String, String>();
	}
}
