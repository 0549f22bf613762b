package jp.mellevio.stereoroid;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The camera's size and flash lists, looked up by reflection as Preview.onflash finds
 * setFlashMode. Each returns null where the method is missing.
 */
class Reflect {

	@SuppressWarnings("unchecked")
	static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
		return (List<Camera.Size>)call(params, "getSupportedPreviewSizes");
	}

	@SuppressWarnings("unchecked")
	static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters params) {
		return (List<Camera.Size>)call(params, "getSupportedPictureSizes");
	}

	@SuppressWarnings("unchecked")
	static List<String> getSupportedFlashModes(Camera.Parameters params) {
		return (List<String>)call(params, "getSupportedFlashModes");
	}

	private static Object call(Camera.Parameters params, String name) {
		try {
			Method m = params.getClass().getMethod(name);
			return m.invoke(params);
		} catch (Exception e) {
			return null;
		}
	}
}
