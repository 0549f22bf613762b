package jp.mellevio.stereoroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Screen.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Starts the viewer, which installs the reporter, and crashes with the throwable. */
	private void crash(Throwable throwable) {
		Robolectric.buildActivity(StereoRoid.class).setup();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof ErrorReporter);
		handler.uncaughtException(Thread.currentThread(), throwable);
		assertSame("passed on to the previous handler", throwable, Host.lastUncaught);
	}

	private AlertDialog nextStart() {
		StereoRoid.uril = "file:///old.jpg";
		Robolectric.buildActivity(StereoRoid.class).setup();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(StereoRoid.uril);
		return dialog;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void crashIsWrittenAndReportedByMailAtTheNextStart() throws Exception {
		prefs.edit().putString("picture-size", "21 640 x 480").putString("jpeg-quality", "85").commit();
		crash(new IllegalStateException("boom"));
		File bug = context.getFileStreamPath("BUG");
		String text = new String(Files.readAllBytes(bug.toPath()), StandardCharsets.UTF_8);
		String header = "[BUG][jp.mellevio.stereoroid] versionName:1.0, versionCode:1";
		assertTrue(text, text.startsWith(header + "\n"));
		assertTrue(text.contains("\nRuntime Memory: total: "));
		assertTrue(text.contains("\npicture-size : 21 640 x 480\n"));
		assertTrue(text.contains("\njpeg-quality : 85\n"));
		assertTrue(text.contains("\nMODEL: "));
		assertTrue(text.contains("High resolution mode ;true"));
		assertTrue(text.contains("java.lang.IllegalStateException: boom"));
		assertFalse(prefs.getBoolean("oomerror", true));

		AlertDialog dialog = nextStart();
		assertEquals(context.getString(R.string.bug_report_message), shadowOf(dialog).getMessage().toString());
		assertFalse("shown once", bug.exists());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(header, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
	}

	@Test
	public void outOfMemoryInHighResolutionOffersToTurnItOff() {
		crash(new OutOfMemoryError("big"));
		AlertDialog dialog = nextStart();
		assertEquals("OutOfMemory Error with Ultra Highreso mode", shadowOf(dialog).getTitle().toString());
		assertFalse(context.getFileStreamPath("BUG").exists());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("doublereso", true));
		assertFalse(prefs.getBoolean("oomerror", true));

		// with high resolution off, the next out-of-memory crash is reported as any other
		crash(new OutOfMemoryError("again"));
		assertEquals(context.getString(R.string.bug_report), shadowOf(nextStart()).getTitle().toString());
	}

	@Test
	public void noCrashNoDialog() {
		Robolectric.buildActivity(StereoRoid.class).setup();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
