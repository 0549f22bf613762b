package jp.mellevio.stereoroid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user settings that the other screens read.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
