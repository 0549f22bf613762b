package jp.mellevio.stereoroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewTest.JpegCamera.class)
public class CameraPreviewTest {

	/**
	 * The camera device: it hands over the JPEG that the test gives it, or fails the shot when it
	 * has none; its preview fails to start while failPreview is set.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static byte[] picture;
		static boolean failPreview;
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if(picture == null) throw new RuntimeException("takePicture failed");
			jpeg.onPictureTaken(picture, camera);
		}

		@Implementation
		protected void startPreview() {
			if(failPreview) throw new RuntimeException("startPreview failed");
			super.startPreview();
		}
	}

	private SharedPreferences prefs;
	private File storage;
	private CameraPreview activity;
	private Preview preview;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		storage = new File(context.getCacheDir(), "storage");
		prefs.edit().putString("storagepath", storage.getPath()).commit();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamera.addCameraInfo(1, info);
	}

	/** Starts the screen and calls the surface callbacks as Android does. */
	private void start() {
		open();
		surfaceChanged();
	}

	private void open() {
		activity = Robolectric.buildActivity(CameraPreview.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		for(int i = 0; i < content.getChildCount(); i++) {
			if(content.getChildAt(i) instanceof Preview) preview = (Preview)content.getChildAt(i);
		}
		preview.surfaceCreated(preview.getHolder());
	}

	private void surfaceChanged() {
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 640, 480);
	}

	private Camera camera() {
		return ReflectionHelpers.getStaticField(Preview.class, "mCamera");
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] read(String key) throws Exception {
		return Files.readAllBytes(new File(Uri.parse(prefs.getString(key, null)).getPath()).toPath());
	}

	@Test
	public void twoShotsLeaveThePairForTheViewer() throws Exception {
		start();
		byte[] left = Screen.jpeg(64, 48, Color.RED);
		byte[] right = Screen.jpeg(64, 48, Color.BLUE);
		JpegCamera.picture = left;
		press(R.id.shutter_btn_id);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_r_id).getVisibility());
		assertArrayEquals(left, read("uril"));
		assertFalse(activity.isFinishing());
		// the first shot shows translucent over the preview
		activity.overlay.layout(0, 0, 64, 48);
		Bitmap overlay = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		activity.overlay.draw(new Canvas(overlay));
		assertEquals(150, Color.alpha(overlay.getPixel(32, 24)), 2);
		assertTrue(Color.red(overlay.getPixel(32, 24)) > 200);
		// file names count whole seconds
		Thread.sleep(1100);
		JpegCamera.picture = right;
		press(R.id.shutter_btn_id);
		assertArrayEquals(left, read("uril"));
		assertArrayEquals(right, read("urir"));
		assertEquals(new File(storage, "3DSteroid/Camera_org").getPath(),
				new File(Uri.parse(prefs.getString("urir", null)).getPath()).getParent());
		assertEquals("0", prefs.getString("orient", null));
		assertEquals("1", prefs.getString("resok", null));
		assertTrue(activity.isFinishing());
	}

	/** A camera with autofocus, and the AF setting on; the shutter is pressed. */
	private void pressInAutofocusMode() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		prefs.edit().putBoolean("camera_af", true).commit();
		start();
		JpegCamera.picture = Screen.jpeg(64, 48, Color.RED);
		press(R.id.shutter_btn_id);
		assertNull(prefs.getString("uril", null));
	}

	@Test
	public void autofocusModeShootsFromTheFocusCallback() throws Exception {
		pressInAutofocusMode();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		assertArrayEquals(JpegCamera.picture, read("uril"));
		assertFalse(activity.bStart);
	}

	@Test
	public void focusThatNeverAnswersShootsAfterEightSeconds() throws Exception {
		pressInAutofocusMode();
		Thread.sleep(8500);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(JpegCamera.picture, read("uril"));
		assertFalse(activity.bStart);
	}

	@Test
	public void withoutAutofocusTheButtonHidesAndTheSettingIsCleared() {
		prefs.edit().putBoolean("camera_af", true).commit();
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.af_btn_id).getVisibility());
		assertFalse(prefs.getBoolean("camera_af", true));
	}

	@Test
	public void aFailedShotLeavesTheShutterWorking() throws Exception {
		start();
		JpegCamera.picture = null;
		press(R.id.shutter_btn_id);
		JpegCamera.picture = Screen.jpeg(64, 48, Color.RED);
		press(R.id.shutter_btn_id);
		assertArrayEquals(JpegCamera.picture, read("uril"));
	}

	@Test
	public void aPreviewThatFailsToStartReleasesTheCameraAndCloses() throws Exception {
		open();
		Camera camera = camera();
		JpegCamera.failPreview = true;
		try {
			surfaceChanged();
		} finally {
			JpegCamera.failPreview = false;
		}
		Thread.sleep(2500);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void frontCameraOverlayIsTurnedWithoutTheSdkRotation() {
		open();
		activity.bSDK = false;
		activity.bFace = true;
		activity.nFace = 0;
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		Canvas lower = new Canvas(shot);
		lower.clipRect(0, 24, 64, 48);
		lower.drawColor(Color.BLUE);
		activity.overlay.drawnewimage(shot);
		activity.overlay.layout(0, 0, 64, 48);
		Bitmap overlay = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		activity.overlay.draw(new Canvas(overlay));
		assertTrue("turned upside down", Color.blue(overlay.getPixel(10, 5)) > 100);
	}

	@Test
	public void volumeKeyIsTheShutter() throws Exception {
		start();
		JpegCamera.picture = Screen.jpeg(64, 48, Color.RED);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertArrayEquals(JpegCamera.picture, read("uril"));
	}

	@Test
	public void flashCyclesOffOnAutoAndSkipsAutoWhenTheCameraLacksIt() {
		start();
		press(R.id.flash_btn_id);
		assertEquals("on", camera().getParameters().getFlashMode());
		press(R.id.flash_btn_id);
		assertEquals("auto", camera().getParameters().getFlashMode());
		press(R.id.flash_btn_id);
		assertEquals("off", camera().getParameters().getFlashMode());
		assertEquals(0, prefs.getInt("camera_flash", -1));

		Camera.Parameters params = camera().getParameters();
		params.set("flash-mode-values", "off,on");
		camera().setParameters(params);
		surfaceChanged();
		press(R.id.flash_btn_id);
		assertEquals("on", camera().getParameters().getFlashMode());
		press(R.id.flash_btn_id);
		assertEquals("off", camera().getParameters().getFlashMode());
		assertEquals(0, prefs.getInt("camera_flash", -1));
	}

	@Test
	public void pictureSizeChoiceIsStoredUnderTheCameraIdsKey() {
		prefs.edit().putInt("cameraid", 1).commit();
		start();
		// 800x600, the largest of the sizes whose ratio a preview size has, is the default
		assertEquals(800, camera().getParameters().getPictureSize().width);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.size_id).getVisibility());
		press(R.id.size_id);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs.getInt("camera_resolution1", 0));
		assertEquals(0, prefs.getInt("camera_resolution", 0));
		assertEquals(320, camera().getParameters().getPictureSize().width);
		assertEquals("320 x 240", prefs.getString("picture-size", null));
	}

	@Test
	public void withNoSizeListsTheDisplaySizeIsUsedForBoth() {
		open();
		Camera.Parameters params = camera().getParameters();
		params.remove("picture-size-values");
		params.remove("preview-size-values");
		camera().setParameters(params);
		surfaceChanged();
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals(w, camera().getParameters().getPictureSize().width);
		assertEquals(h, camera().getParameters().getPreviewSize().height);
		assertEquals("wxh " + w + " x " + h, prefs.getString("picture-size", null));
		assertEquals(View.GONE, activity.findViewById(R.id.size_id).getVisibility());
	}

	@Test
	public void zoomControlsAndPinchStepTheZoom() {
		prefs.edit().putBoolean("camera_zoom", true).commit();
		Camera.Parameters params;
		start();
		params = camera().getParameters();
		params.set("zoom", "0");
		params.set("max-zoom", "3");
		camera().setParameters(params);
		surfaceChanged();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_id).getVisibility());
		assertEquals("1", camera().getParameters().get("zoom"));
		preview.onZoomChange(true);
		preview.onZoomChange(true);
		preview.onZoomChange(true);
		assertEquals("stops at max-zoom", "3", camera().getParameters().get("zoom"));
		preview.onZoomChange(false);
		assertEquals("2", camera().getParameters().get("zoom"));

		activity.nZoom = 1;
		preview.onTouch(preview, Screen.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		preview.onTouch(preview, Screen.touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
		preview.onTouch(preview, Screen.touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		assertEquals("3", camera().getParameters().get("zoom"));
	}

	@Test
	public void overlayDrawsTheGridAndALevelThatTurnsGreenWhenLevel() {
		prefs.edit().putBoolean("camera_grid", true).commit();
		start();
		Bitmap overlay = level(0.5f, 10f);
		assertEquals(0x00FF00, overlay.getPixel(5, 50) & 0xFFFFFF);
		assertEquals(0x00FF00, overlay.getPixel(100, 180) & 0xFFFFFF);
		assertEquals("10", ((android.widget.TextView)activity.findViewById(R.id.anglemes)).getText().toString());
		assertEquals(0xFF0000, level(5f, 10f).getPixel(100, 180) & 0xFFFFFF);
	}

	/** The orientation sensor reads pitch and roll, then the overlay draws on 200 x 200. */
	private Bitmap level(float pitch, float roll) {
		activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION),
				new float[] {0, pitch, roll}).build());
		activity.overlay.layout(0, 0, 200, 200);
		Bitmap overlay = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		activity.overlay.draw(new Canvas(overlay));
		return overlay;
	}

	@Test
	public void tapFocusesOnTheSpotInAutofocusMode() {
		start();
		activity.bafmode = true;
		Camera.Parameters params = camera().getParameters();
		params.set("max-num-focus-areas", "1");
		camera().setParameters(params);
		preview.onTouch(preview, Screen.touch(MotionEvent.ACTION_DOWN, activity.prvrct[2] * 3 / 4, activity.prvrct[3] / 2));
		Rect area = camera().getParameters().getFocusAreas().get(0).rect;
		assertEquals(new Rect(450, -50, 550, 50), area);
		assertTrue(activity.bfc);
		assertEquals(500, activity.fcx);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

}
