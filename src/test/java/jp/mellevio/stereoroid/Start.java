package jp.mellevio.stereoroid;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does, with Robolectric and the stand-ins as its host:
 * mvn test -Dtest=Start [-Dpair=LEFT.jpg,RIGHT.jpg]. A pair given is left as the camera leaves
 * one. What the viewer shows on an 800 x 480 surface is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String pair = System.getProperty("pair");
		if(pair != null) {
			String[] files = pair.split(",");
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
			edit.putString("uril", Uri.fromFile(new File(files[0]).getAbsoluteFile()).toString());
			if(files.length > 1) edit.putString("urir", Uri.fromFile(new File(files[1]).getAbsoluteFile()).toString());
			edit.putString("orient", "0").putString("resok", "1").commit();
		}
		StereoRoid activity = Robolectric.buildActivity(StereoRoid.class).setup().get();
		Bitmap screen = Screen.surface(activity, 800, 480);
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("StereoRoid started, showing " + StereoRoid.uril + " " + StereoRoid.urir
				+ "; screen written to target/screen.png");
	}
}
