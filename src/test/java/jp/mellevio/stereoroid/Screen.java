package jp.mellevio.stereoroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: solid-colour JPEGs, and a SurfaceView3D drawing into a bitmap, as a device's
 * surface would once it is created.
 */
class Screen {

	static byte[] jpeg(int w, int h, int color) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Gives the activity's SurfaceView3D a w x h surface and returns what it draws on. */
	static Bitmap surface(Activity activity, int w, int h) {
		SurfaceView3D view = (SurfaceView3D)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		return surface(view, w, h);
	}

	static Bitmap surface(SurfaceView3D view, int w, int h) {
		final Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = (SurfaceHolder)Proxy.newProxyInstance(Screen.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
						method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
		ReflectionHelpers.setField(view, "mHolder", holder);
		view.surfaceChanged(holder, 0, w, h);
		return screen;
	}

	/** The view's state is static: every test starts from a fitted, unscrolled view. */
	static void reset() {
		ReflectionHelpers.setStaticField(SurfaceView3D.class, "nzoom", 100);
		ReflectionHelpers.setStaticField(StereoRoid.class, "nZoom", 100);
		StereoRoid.uril = null;
		StereoRoid.urir = null;
		StereoRoid.nScrolx = 0;
		StereoRoid.nScroly = 0;
	}

	static boolean isRed(int p) {
		return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
	}

	static boolean isBlue(int p) {
		return Color.blue(p) > 200 && Color.red(p) < 60 && Color.green(p) < 60;
	}

	/** A touch with a pointer at each x, y pair. */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static View content(Activity activity) {
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
