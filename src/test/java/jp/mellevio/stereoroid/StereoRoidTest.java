/*
 * Exercises the StereoRoid viewer as a device would. leave() writes the preference keys a capture
 * or receive leaves behind, the activity is built with Robolectric, and Screen.surface gives its
 * SurfaceView3D a bitmap surface whose pixels are checked by colour. Other tests drive the options
 * menu, the file list result, touch gestures, the orientation sensor and the Settings screen. Zoom
 * and scroll live in static fields, so setUp calls Screen.reset first to keep one test's state out
 * of the next.
 */
package jp.mellevio.stereoroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StereoRoidTest {
	private Context context;
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() {
		Screen.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Each test writes its images into this folder, and the folder test hands its path back as
		// the picked directory.
		dir = new File(context.getCacheDir(), "pics");
	}

	private File image(String name, int w, int h, int color) throws Exception {
		return Screen.write(new File(dir, name), Screen.jpeg(w, h, color));
	}

	/**
	 * A null right eye stores null for urir, which removes the key; resok "1" marks the pair as
	 * new for the next start.
	 */
	private void leave(File left, File right, String orient) {
		prefs.edit().putString("uril", Uri.fromFile(left).toString())
				.putString("urir", right == null ? null : Uri.fromFile(right).toString())
				.putString("orient", orient).putString("resok", "1").commit();
	}

	@Test
	public void pairLeftByTheCameraIsDrawnSideBySide() throws Exception {
		// Two 100 x 100 images on a 400 x 200 surface each get a 200 x 200 half at scale 2, so
		// each half's centre, at x 100 and x 300, shows one eye.
		leave(image("l.jpg", 100, 100, Color.RED), image("r.jpg", 100, 100, Color.BLUE), "0");
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		Bitmap screen = Screen.surface(activity, 400, 200);
		assertTrue(Screen.isRed(screen.getPixel(100, 100)));
		assertTrue(Screen.isBlue(screen.getPixel(300, 100)));
		assertNull("resok is taken once", prefs.getString("resok", null));
		assertEquals(Uri.fromFile(new File(dir, "r.jpg")).toString(), StereoRoid.urir);
	}

	@Test
	public void startSetsTheStoragePathOnce() {
		// The first start fills storagepath when it is empty; the second start must leave a value
		// the user has set.
		Robolectric.buildActivity(StereoRoid.class).setup();
		assertTrue(prefs.getString("storagepath", "").length() > 0);
		prefs.edit().putString("storagepath", "/mine").commit();
		Robolectric.buildActivity(StereoRoid.class).setup();
		assertEquals("/mine", prefs.getString("storagepath", ""));
	}

	@Test
	public void orientTurnsThePair() throws Exception {
		// Turned by 90, 100 x 50 becomes 50 x 100; in a 200-wide half at scale 2 it spans x 50 to
		// 150, so x 20 lies in the black margin.
		leave(image("l.jpg", 100, 50, Color.RED), image("r.jpg", 100, 50, Color.BLUE), "90");
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		Bitmap screen = Screen.surface(activity, 400, 200);
		// turned to 50 x 100, each eye is 100 x 200 in the middle of its half
		assertTrue(Screen.isRed(screen.getPixel(100, 10)));
		assertEquals(Color.BLACK, screen.getPixel(20, 100));
	}

	@Test
	public void mpoFileGivesBothFrames() throws Exception {
		// The file is built by joining the JPEGs: the first one whole, then a start-of-image
		// marker and an APP2 segment whose length 4 counts its own two bytes plus two zeros.
		byte[] first = Screen.jpeg(100, 100, Color.RED);
		byte[] second = Screen.jpeg(100, 100, Color.BLUE);
		ByteArrayOutputStream mpo = new ByteArrayOutputStream();
		mpo.write(first);
		// the second frame opens with an APP2 segment, as in an MPO file
		mpo.write(new byte[] {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE2, 0, 4, 0, 0});
		// Skips the second JPEG's own start-of-image marker, since the header written above
		// already supplies one.
		mpo.write(second, 2, second.length - 2);
		// Only one file is left, with no urir, so the viewer has to split both frames out of it.
		leave(Screen.write(new File(dir, "p.mpo"), mpo.toByteArray()), null, "0");
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		Bitmap screen = Screen.surface(activity, 400, 200);
		assertTrue(Screen.isRed(screen.getPixel(100, 100)));
		assertTrue(Screen.isBlue(screen.getPixel(300, 100)));
	}

	@Test
	public void sbs50TurnsOneSideBySideImageIntoColumns() throws Exception {
		// A 200 x 100 image, red on the left half and blue on the right; PNG keeps the colours
		// exact for the pixel checks.
		Bitmap sbs = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		sbs.eraseColor(Color.RED);
		for(int x = 100; x < 200; x++) for(int y = 0; y < 100; y++) sbs.setPixel(x, y, Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sbs.compress(Bitmap.CompressFormat.PNG, 100, out);
		leave(Screen.write(new File(dir, "s.png"), out.toByteArray()), null, "0");
		prefs.edit().putString("display_mode", "sbs50").commit();
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		// The surface matches the image size, so the columns can be counted one to one.
		Bitmap screen = Screen.surface(activity, 200, 100);
		int red = 0, blue = 0;
		// Columns 20 to 179 give 160 samples; since no pixel may match its left neighbour, red and
		// blue alternate, which makes 80 of each.
		for(int x = 20; x < 180; x++) {
			int p = screen.getPixel(x, 50);
			if(Screen.isRed(p)) red++;
			if(Screen.isBlue(p)) blue++;
			assertFalse(x > 20 && p == screen.getPixel(x - 1, 50));
		}
		assertEquals(80, red);
		assertEquals(80, blue);
	}

	@Test
	public void convSbstoHintTakesEvenColumnsFromTheLeftHalf() {
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		int[] in = new int[12];
		for(int i = 0; i < 12; i++) in[i] = 0xFF000000 | (i + 1);
		// A 6 x 2 image whose pixels hold 1 to 12 in row order, so each output value shows which
		// input column it came from.
		Bitmap hint = activity.ConvSbstoHint(Bitmap.createBitmap(in, 6, 2, Bitmap.Config.ARGB_8888));
		int[] px = new int[12];
		hint.getPixels(px, 0, 6, 0, 0, 6, 2);
		// Masks off alpha so only the pixel numbers are compared.
		for(int i = 0; i < 12; i++) px[i] &= 0xFFFFFF;
		// Row one's left half 1, 2, 3 lands in even columns and its right half 4, 5, 6 in odd
		// columns, giving 1, 4, 2, 5, 3, 6; row two does the same.
		assertArrayEquals(new int[] {1, 4, 2, 5, 3, 6, 7, 10, 8, 11, 9, 12}, px);
	}

	@Test
	public void menuStartsTheCameraAndTheSettings() {
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 0 starts the camera, item 1 the file list (used by pick) and item 2 the settings.
		assertEquals(3, menu.size());
		activity.onOptionsItemSelected(menu.getItem(0));
		// getNextStartedActivity removes the intent it returns, so the next call sees the settings
		// start.
		assertEquals(CameraPreview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.getItem(2));
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the file list from the menu, hands back its result and returns what the viewer draws. */
	private Bitmap pick(Intent result) {
		ActivityController<StereoRoid> controller = Robolectric.buildActivity(StereoRoid.class).setup();
		StereoRoid activity = controller.get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(1));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileList.class.getName(), request.getComponent().getClassName());
		// Pauses before delivering the result and resumes after, the order Android uses when
		// returning from another activity.
		controller.pause();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		controller.resume();
		return Screen.surface(activity, 400, 200);
	}

	@Test
	public void fileListResultShowsThePairPicked() throws Exception {
		image("a.jpg", 100, 100, Color.RED);
		image("b.jpg", 100, 100, Color.BLUE);
		// The first name becomes the left eye, so b (blue) shows on the left and a (red) on the
		// right.
		Bitmap screen = pick(new Intent().putExtra(FileList.PROP_FILE_PATH, dir.getPath())
				.putExtra(FileList.PROP_FILE_NAME_ARRAY, new String[] {"b.jpg", "a.jpg"}));
		assertTrue(Screen.isBlue(screen.getPixel(100, 100)));
		assertTrue(Screen.isRed(screen.getPixel(300, 100)));
	}

	@Test
	public void folderResultShowsItsFirstTwoImages() throws Exception {
		image("a.jpg", 100, 100, Color.RED);
		image("b.jpg", 100, 100, Color.BLUE);
		image("c.jpg", 100, 100, Color.GREEN);
		// With no names given the viewer picks from the folder itself; a goes left, b goes right
		// and c is not shown.
		Bitmap screen = pick(new Intent().putExtra(FileList.PROP_FILE_PATH, dir.getPath()));
		assertTrue(Screen.isRed(screen.getPixel(100, 100)));
		assertTrue(Screen.isBlue(screen.getPixel(300, 100)));
	}

	@Test
	public void pinchZoomsAndDragScrollsInImagePixels() throws Exception {
		leave(image("l.jpg", 100, 100, Color.RED), image("r.jpg", 100, 100, Color.BLUE), "0");
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		Screen.surface(activity, 400, 200);
		// Fitting 100 image pixels into a 200-pixel half gives fratio 2.
		assertEquals(2.0f, StereoRoid.fratio, 0.001f);
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down 100 pixels from the first; moving it to 300 doubles the
		// spread to 200, which doubles fratio from 2 to 4.
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		assertEquals(4.0f, StereoRoid.fratio, 0.001f);
		// a pinch inwards stops at 100 percent
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_MOVE, 100, 100, 110, 100));
		assertEquals(2.0f, StereoRoid.fratio, 0.001f);
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_UP, 100, 100));

		// 40 screen pixels are 10 image pixels at fratio 4; the view clamps at its margin of 25
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_DOWN, 200, 100));
		// Dragging left by 40 screen pixels adds 10 image pixels of scroll at fratio 4.
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_MOVE, 160, 100));
		assertEquals(10, StereoRoid.nScrolx);
		// A further 160 pixels would scroll 50 image pixels in total, but the value stops at 25.
		activity.onTouchEvent(Screen.touch(MotionEvent.ACTION_MOVE, 0, 100));
		assertEquals(25, StereoRoid.nScrolx);
	}

	@Test
	public void panoScrollsWithTheOrientationSensor() throws Exception {
		// Images 360 pixels wide, the heading's range in degrees, which matches the comment's
		// heading 90 starting at image x 90.
		leave(image("l.jpg", 360, 100, Color.RED), image("r.jpg", 360, 100, Color.BLUE), "0");
		prefs.edit().putString("display_mode", "pano").commit();
		SensorManager sensors = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Registers an orientation sensor with the shadow manager so the activity has one to
		// listen on in pano mode.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		ActivityController<StereoRoid> controller = Robolectric.buildActivity(StereoRoid.class).setup();
		Screen.surface(controller.get(), 400, 200);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(orientation, new float[] {90, -90, 0}).build());
		// heading 90 starts at image x 90; the centred crop starts at 130
		assertEquals(-40, StereoRoid.nScrolx);
		assertEquals(0, StereoRoid.nScroly);
		// Pausing must unregister the sensor listener.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
	}

	@Test
	public void settingsHoldTheKeysTheCodeReads() {
		// Checks that each key is backed by the preference type whose stored value type the code
		// reads: strings for the edit-text and list keys, booleans for the checkbox keys.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		for(String key : new String[] {"storagepath", "jpeg_quality"}) {
			assertTrue(key, settings.findPreference(key) instanceof EditTextPreference);
		}
		for(String key : new String[] {"camerarot2", "display_mode"}) {
			assertTrue(key, settings.findPreference(key) instanceof ListPreference);
		}
		// The values display_mode can take, in order; sbs50 and pano are the ones tested above.
		assertArrayEquals(new CharSequence[] {"sbs", "mrr", "ab", "pano", "anim", "wiggle", "sbs50"},
				((ListPreference)settings.findPreference("display_mode")).getEntryValues());
		for(String key : new String[] {"camera_grid", "camera_zoom", "phant_mode", "level", "file_thumbnail",
				"thumbnail_cache", "gadmeiview", "orientation", "grid", "doublereso", "auto"}) {
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		}
		assertTrue(((CheckBoxPreference)settings.findPreference("level")).isChecked());
		assertTrue(((CheckBoxPreference)settings.findPreference("file_thumbnail")).isChecked());
	}
}
