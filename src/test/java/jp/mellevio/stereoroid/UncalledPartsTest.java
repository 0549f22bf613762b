/*
 * Builds SurfaceView3D's adjust overlay, ColorPickerDialog, DBAdapter and MyHorizontalScrollView
 * by hand and checks what each produces. The overlay draws into a Screen.surface bitmap, and the
 * picker is drawn once before it is tapped. One gallery is taken through insert, update, delete,
 * close and reopen, and the row is measured, laid out and drawn at three scroll offsets. setUp
 * calls Screen.reset because building StereoRoid reads static zoom and scroll.
 */
package jp.mellevio.stereoroid;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts that nothing in the program calls yet: the adjust overlay, the colour picker, the
 * gallery database and the scrolling row.
 */
@RunWith(RobolectricTestRunner.class)
public class UncalledPartsTest {
	private Context context;

	@Before
	public void setUp() {
		Screen.reset();
		context = RuntimeEnvironment.getApplication();
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	@Test
	public void adjustOverlayDrawsTheOtherEyeHalfTransparentOnTop() {
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		SurfaceView3D view = (SurfaceView3D)Screen.content(activity);
		Bitmap screen = Screen.surface(view, 200, 100);
		// A 100 x 100 pair on a 200 x 100 surface is drawn at scale 1, centred over x 50 to 150,
		// so x 20 stays black.
		view.adjustImageBitmap(solid(100, 100, Color.RED), solid(100, 100, Color.BLUE), 0, 0, 0, 0f, 0f);
		// Reads false while the overlay is up and true once drawImageBitmap has replaced it;
		// moveImageBitmap likewise returns false when it moved and true when it did not.
		assertFalse(view.CheckAdjustMode());
		int p = screen.getPixel(100, 50);
		// Blue at half alpha over red leaves about 127 red and 128 blue.
		assertEquals(127, Color.red(p), 2);
		assertEquals(128, Color.blue(p), 2);
		assertEquals(Color.BLACK, screen.getPixel(20, 50));
		// Left is 50, from (200 - 100) / 2, and top is 0.
		assertArrayEquals(new int[] {50, 0, 100, 100}, view.GetImageRect());

		// a move of 40 image pixels shifts the overlay 40 screen pixels left (fratioadj 1)
		assertFalse(view.moveImageBitmap(40, 0, 0));
		// The overlay now ends at x 110, so x 140 shows the red eye alone while x 100 is still
		// blended.
		assertEquals(Color.RED, screen.getPixel(140, 50));
		assertEquals(127, Color.red(screen.getPixel(100, 50)), 2);

		view.drawImageBitmap(solid(100, 100, Color.RED), solid(100, 100, Color.BLUE), "sbs", 0, 500, 2);
		assertTrue(view.CheckAdjustMode());
		assertTrue("no move outside adjust mode", view.moveImageBitmap(40, 0, 0));
	}

	@Test
	public void colorPickerHandsOnAGreyOrTheSampledColour() {
		final List<Integer> picked = new ArrayList<Integer>();
		ColorPickerDialog dialog = new ColorPickerDialog(Robolectric.buildActivity(StereoRoid.class).setup().get(),
				color -> picked.add(color), Color.WHITE, solid(90, 90, Color.GREEN));
		dialog.show();
		View picker = ((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
		// the screen draws the picker before a finger can reach it
		picker.draw(new Canvas(solid(675, 540, Color.BLACK)));
		// A press and release at the same point hands on opaque black and dismisses the dialog.
		tap(picker, MotionEvent.ACTION_DOWN, 500, 30);
		tap(picker, MotionEvent.ACTION_UP, 500, 30);
		assertEquals(Integer.valueOf(0xFF000000), picked.get(0));
		assertFalse(dialog.isShowing());

		dialog.show();
		tap(picker, MotionEvent.ACTION_DOWN, 100, 100);
		tap(picker, MotionEvent.ACTION_UP, 100, 100);
		assertEquals("a touch on the image only samples", 1, picked.size());
		// After the image has been sampled, this tap hands on the sampled green.
		tap(picker, MotionEvent.ACTION_DOWN, 500, 420);
		tap(picker, MotionEvent.ACTION_UP, 500, 420);
		assertEquals(Integer.valueOf(Color.GREEN), picked.get(1));
	}

	private static void tap(View view, int action, float x, float y) {
		// Calls onTouchEvent directly with a single-pointer event, skipping dispatch, so the
		// view's own handler is what is tested.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void galleriesKeepTheirPaths() {
		DBAdapter db = DBAdapter.getDBAdapter(context);
		int gid = db.insertGallery("trip", DBAdapter.GALLERY_TYPE_GALLERY, "summer");
		// The path with an apostrophe must be stored and later deleted by value like the others.
		assertEquals(3, db.insertPaths(gid, new String[] {"/a.jpg", "/it's.jpg", "/c.jpg"}, ""));
		assertEquals(1, db.deletePaths(gid, new String[] {"/it's.jpg"}));
		Cursor paths = db.fetchGalleryPaths(gid);
		assertEquals(2, paths.getCount());
		// Read without moveToFirst, so the fetch is expected to return a cursor already on its
		// first row; column 0 is the id and column 1 the path.
		assertEquals("/a.jpg", paths.getString(1));
		// Deletes by the row id instead of by path, leaving only /c.jpg, which deleteAllPaths then
		// removes.
		assertEquals(1, db.deletePaths(gid, paths.getInt(0)));
		assertTrue(db.updateGallery(gid, "holiday"));
		Cursor gallery = db.fetchGallery(gid);
		assertEquals("holiday", gallery.getString(1));
		assertEquals(DBAdapter.GALLERY_TYPE_GALLERY, gallery.getInt(2));
		assertEquals("summer", gallery.getString(3));
		assertEquals(1, db.deleteAllPaths(gid));
		// After the static close, getDBAdapter must open the database again and still see the
		// updated name.
		DBAdapter.close();
		db = DBAdapter.getDBAdapter(context);
		assertEquals("open again after close", "holiday", db.fetchGallery(gid).getString(1));
		assertTrue(db.deleteGallery(gid));
		// The second delete finds no row and reports false.
		assertFalse(db.deleteGallery(gid));
		assertEquals(0, db.fetchGallery(gid).getCount());
	}

	@Test
	public void scrollRowShowsAnArrowWhereMoreThan40PixelsHide() {
		MyHorizontalScrollView row = new MyHorizontalScrollView(context);
		LinearLayout content = new LinearLayout(context);
		// 1000 pixels of content in a 200-pixel row leave up to 800 pixels to scroll.
		content.addView(new View(context), new LinearLayout.LayoutParams(1000, 48));
		row.addView(content);
		row.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 200, 48);

		// At scroll 0 nothing hides on the left and 800 pixels hide on the right, so white shows
		// only at the right edge; at 100 both edges hide more than 40, and at 800 only the left
		// does.
		Bitmap screen = draw(row, 0);
		assertEquals(Color.rgb(192, 192, 192), screen.getPixel(100, 1));
		assertNotEquals(Color.WHITE, screen.getPixel(2, 24));
		assertEquals(Color.WHITE, screen.getPixel(197, 24));
		screen = draw(row, 100);
		assertEquals(Color.WHITE, screen.getPixel(2, 24));
		assertEquals(Color.WHITE, screen.getPixel(197, 24));
		screen = draw(row, 800);
		assertEquals(Color.WHITE, screen.getPixel(2, 24));
		assertNotEquals(Color.WHITE, screen.getPixel(197, 24));
	}

	/** Draws the row as its parent would, moved by its scroll. */
	private static Bitmap draw(View row, int scrollX) {
		row.scrollTo(scrollX, 0);
		Bitmap screen = Bitmap.createBitmap(200, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.translate(-row.getScrollX(), 0);
		row.draw(canvas);
		return screen;
	}
}
