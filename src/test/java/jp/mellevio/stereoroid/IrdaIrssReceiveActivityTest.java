/*
 * Drives IrdaIrssReceiveActivity under Robolectric and checks where a received file ends up. Each
 * test builds the activity afresh, clicks its receive button and lets PushServer.offer hand over a
 * file. It then idles the main looper so that queued broadcasts and dialogs run before the
 * asserts. Results are read back from the default shared preferences, from the latest dialog's
 * message and from the files in DIR, which tearDown deletes. One test then starts StereoRoid to
 * see that it takes what the receiver left behind.
 */
package jp.mellevio.stereoroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import jp.co.sharp.android.io.obex.server.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IrdaIrssReceiveActivityTest {
	/**
	 * The received file is expected here under the sent file's base name; tearDown removes both
	 * extensions so a file left by one test cannot satisfy the next.
	 */
	private static final File DIR = new File("/sdcard/3DSteroidSH/From_irda");
	private Context context;
	private SharedPreferences prefs;
	private ActivityController<IrdaIrssReceiveActivity> controller;
	private IrdaIrssReceiveActivity activity;
	private byte[] photo;
	private File sent;

	@Before
	public void setUp() throws Exception {
		Screen.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		photo = Screen.jpeg(64, 48, Color.RED);
		// The sent file is named IMG001.JPG, so the tests can check that the received copy keeps
		// the IMG001 base and only the extension depends on mpomode.
		sent = Screen.write(new File(context.getCacheDir(), "DCIM/IMG001.JPG"), photo);
		// setup() runs create, start and resume, so the button and its click listener are live
		// before any test clicks.
		controller = Robolectric.buildActivity(IrdaIrssReceiveActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		new File(DIR, "IMG001.MPO").delete();
		new File(DIR, "IMG001.JPG").delete();
	}

	/** The receive button, then the sending device offers the file. */
	private boolean receive(File file) {
		// The progress-dialog assert makes sure the activity is waiting before the offer is made.
		// The offer's result is returned unchanged so a caller can check that nobody was
		// listening, as cancelStopsWaiting does. The looper is idled because the activity's
		// receiver and dialog work run on the main thread.
		activity.findViewById(R.id.receive_receive).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		boolean offered = PushServer.offer(context, file);
		shadowOf(Looper.getMainLooper()).idle();
		return offered;
	}

	private String message() {
		// Casts the latest dialog to AlertDialog, so this is only called after a receive has
		// replaced the progress dialog with the result dialog.
		return shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void receivedFileLandsAsMpoAndTheViewerTakesIt() throws Exception {
		assertTrue(receive(sent));
		File received = new File(DIR, "IMG001.MPO");
		assertArrayEquals(photo, Files.readAllBytes(received.toPath()));
		// A single received file is left for the viewer as uril alone, with urir unset, orient "0"
		// and resok "1" marking a fresh result.
		assertEquals(Uri.fromFile(received).toString(), prefs.getString("uril", null));
		assertNull(prefs.getString("urir", null));
		assertEquals("0", prefs.getString("orient", null));
		assertEquals("1", prefs.getString("resok", null));
		assertEquals(context.getString(R.string.sample_irda_receive_success), message());
		assertTrue(activity.isFinishing());

		// Starting the viewer copies the saved uri into its static uril and removes resok, so a
		// result is taken only once.
		Robolectric.buildActivity(StereoRoid.class).setup();
		assertEquals(Uri.fromFile(received).toString(), StereoRoid.uril);
		assertNull(prefs.getString("resok", null));
	}

	@Test
	public void putWithoutANameIsSavedAsMpo() {
		activity.findViewById(R.id.receive_receive).performClick();
		// A PUT_STARTED broadcast with no extras carries no file name, yet the saved uri still
		// gets the .MPO extension.
		context.sendBroadcast(new Intent("jp.co.sharp.android.io.obex.server.intent.action.PUT_STARTED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getString("uril", null).endsWith(".MPO"));
	}

	@Test
	public void withoutMpoModeTheFileKeepsItsName() throws Exception {
		// The checkbox starts ticked (mpomode defaults to true), so one click turns MPO renaming
		// off.
		activity.findViewById(R.id.checkmpo).performClick();
		assertFalse(prefs.getBoolean("mpomode", true));
		assertTrue(receive(sent));
		assertArrayEquals(photo, Files.readAllBytes(new File(DIR, "IMG001.JPG").toPath()));
	}

	@Test
	public void failedPutShowsTheFailure() {
		// The file does not exist, yet the offer still succeeds because a receiver is registered;
		// the put itself fails, so no resok is left and the activity stays open.
		assertTrue(receive(new File(context.getCacheDir(), "missing.jpg")));
		assertEquals(context.getString(R.string.sample_irda_receive_failed), message());
		assertNull(prefs.getString("resok", null));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelStopsWaiting() {
		activity.findViewById(R.id.receive_receive).performClick();
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		// The positive button of the progress dialog acts as cancel.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// False here shows that cancelling unregistered the receiver.
		assertFalse(PushServer.offer(context, sent));

		// waiting again registers no second receiver, and none is left once the screen is gone
		activity.findViewById(R.id.receive_receive).performClick();
		// Exactly one receiver after waiting again, so the second click did not add a duplicate;
		// destroying the activity removes it.
		assertEquals(1, receivers());
		controller.pause().stop().destroy();
		assertEquals(0, receivers());
	}

	/**
	 * Counts application receivers whose filter has PUT_FINISHED, which identifies the activity's
	 * own registration.
	 */
	private int receivers() {
		int n = 0;
		for(ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if(wrapper.getIntentFilter().hasAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_FINISHED")) n++;
		}
		return n;
	}
}
