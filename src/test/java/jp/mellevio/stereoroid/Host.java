package jp.mellevio.stereoroid;

import android.app.Application;

import org.robolectric.Robolectric;

/**
 * What a device has before the app starts: the media store's provider, and a default handler for
 * uncaught exceptions, which keeps the last one it is handed.
 */
public class Host extends Application {
	static Throwable lastUncaught;

	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
		if(Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> lastUncaught = throwable);
		}
	}
}
