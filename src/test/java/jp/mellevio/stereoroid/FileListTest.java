package jp.mellevio.stereoroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	private Context context;
	private SharedPreferences prefs;
	private File storage;
	private File pics;
	private FileList activity;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		storage = new File(context.getCacheDir(), "storage");
		pics = new File(storage, "pics");
		new File(pics, "sub").mkdirs();
		new File(storage, "3DSteroid").mkdirs();
		Screen.write(new File(pics, "a.jpg"), Screen.jpeg(64, 48, Color.RED));
		Screen.write(new File(pics, "b.png"), Screen.jpeg(64, 48, Color.BLUE));
		Screen.write(new File(pics, "c.mpo"), Screen.jpeg(64, 48, Color.GREEN));
		Screen.write(new File(pics, ".h.jpg"), Screen.jpeg(64, 48, Color.GREEN));
		Screen.write(new File(pics, "a.jpg.txt"), new byte[] {1});
		Screen.write(new File(pics, "notes.txt"), new byte[] {1});
		Screen.write(new File(new File(pics, "sub"), "d.jpg"), Screen.jpeg(64, 48, Color.RED));
		prefs.edit().putString("storagepath", pics.getPath()).commit();
	}

	/** Starts the list as the viewer's menu does. */
	private void start() {
		Intent intent = new Intent(context, FileList.class)
				.putExtra(FileList.PROP_FILELIST_TYPE, FileList.FILELIST_TYPE_FILEFOLDER);
		activity = Robolectric.buildActivity(FileList.class, intent).setup().get();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = FileList.fileListView.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++) names.add(((Cursor)adapter.getItem(i)).getString(2));
		return names;
	}

	private View row(String name) {
		int position = names().indexOf(name);
		return FileList.fileListView.getAdapter().getView(position, null, FileList.fileListView);
	}

	private void check(String name) {
		((CheckBox)row(name).findViewById(R.id.selected_chbox_id)).performClick();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsFoldersFirstThenOnlyTheSupportedImages() {
		start();
		assertEquals(pics.getPath(), ((TextView)activity.findViewById(R.id.curr_dir_id)).getText().toString());
		assertEquals(java.util.Arrays.asList("sub", "c.mpo", "b.png", "a.jpg"), names());
	}

	@Test
	public void clickShowsThePreviewAndTheImageSize() throws Exception {
		Screen.write(new File(pics, "sub/e.jpg"), Screen.jpeg(400, 400, Color.RED));
		start();
		int position = names().indexOf("a.jpg");
		FileList.fileListView.performItemClick(row("a.jpg"), position, position);
		assertEquals("64X48", ((TextView)activity.findViewById(R.id.curr_fileinfo_id)).getText().toString());
		ImageView preview = activity.findViewById(R.id.file_preview_id);
		assertEquals(64, ((BitmapDrawable)preview.getDrawable()).getBitmap().getWidth());

		// a click on a folder opens it
		FileList.fileListView.performItemClick(row("sub"), 0, 0);
		assertEquals(java.util.Arrays.asList("e.jpg", "d.jpg"), names());
		// a square image is scaled down for the preview too
		FileList.fileListView.performItemClick(row("e.jpg"), 0, 0);
		assertEquals(100, ((BitmapDrawable)preview.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void okReturnsTheCheckedNamesInTheirOrder() {
		start();
		check("a.jpg");
		check("c.mpo");
		press(R.id.filelist_ok_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertArrayEquals(new String[] {"a.jpg", "c.mpo"}, result.getStringArrayExtra(FileList.PROP_FILE_NAME_ARRAY));
		assertEquals(pics.getPath(), result.getStringExtra(FileList.PROP_FILE_PATH));
		assertEquals(-1, result.getIntExtra("gid", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void okRefusesAFolderOrNothing() {
		start();
		press(R.id.filelist_ok_btn);
		assertEquals(context.getString(R.string.noimage), ShadowToast.getTextOfLatestToast());
		check("sub");
		check("a.jpg");
		press(R.id.filelist_ok_btn);
		assertEquals(context.getString(R.string.selectimage), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void longPressReturnsAFolderOrTheFile() {
		start();
		FileList.fileListView.getOnItemLongClickListener().onItemLongClick(FileList.fileListView, null, 0, 0);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(new File(pics, "sub").getPath(), result.getStringExtra(FileList.PROP_FILE_PATH));
		assertNull(result.getStringArrayExtra(FileList.PROP_FILE_NAME_ARRAY));

		start();
		int position = names().indexOf("b.png");
		FileList.fileListView.getOnItemLongClickListener().onItemLongClick(FileList.fileListView, null, position, position);
		assertArrayEquals(new String[] {"b.png"}, shadowOf(activity).getResultIntent().getStringArrayExtra(FileList.PROP_FILE_NAME_ARRAY));
	}

	@Test
	public void deleteRemovesTheFileAndItsTextTwinAfterConfirmation() {
		start();
		check("a.jpg");
		press(R.id.filelist_delete_btn);
		assertTrue(new File(pics, "a.jpg").exists());
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(pics, "a.jpg").exists());
		assertFalse(new File(pics, "a.jpg.txt").exists());
		assertEquals(java.util.Arrays.asList("sub", "c.mpo", "b.png"), names());
	}

	@Test
	public void deleteRefusesAFolderOutsideTheStoragePath() {
		prefs.edit().putString("storagepath", new File(storage, "3DSteroid").getPath()).commit();
		activity = Robolectric.buildActivity(FileList.class, new Intent(context, FileList.class)
				.putExtra(FileList.PROP_FILE_PATH, pics.getPath())).setup().get();
		check("sub");
		press(R.id.filelist_delete_btn);
		assertEquals(context.getString(R.string.intfolder), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertTrue(new File(pics, "sub").exists());
	}

	@Test
	public void buttonsAndKeysChangeTheFolder() {
		start();
		press(R.id.goparent_dir_id);
		assertEquals(storage.getPath(), FileList.currPath);
		prefs.edit().putString("storagepath", storage.getPath()).commit();
		press(R.id.hmfol_dir_id);
		assertEquals(storage.getPath() + "/3DSteroid", FileList.currPath);
		activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(storage.getPath(), FileList.currPath);

		// the volume chosen last time is gone
		ReflectionHelpers.setStaticField(FileList.class, "nPathno", 9);
		press(R.id.sdcard_dir_id);
		AlertDialog volumes = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		String volume = volumes.getListView().getAdapter().getItem(0).toString();
		new File(volume).mkdirs();
		volumes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(volume, FileList.currPath);

		// back with nothing checked cancels
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thumbnailRowGetsItsIconAndImageSize() {
		start();
		View row = row("a.jpg");
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = row.findViewById(R.id.file_icon_id);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(StereoRoid.nIconSize, ((BitmapDrawable)icon.getDrawable()).getBitmap().getWidth());
		String text = ((TextView)row.findViewById(R.id.file_attr_id)).getText().toString();
		assertTrue(text, text.endsWith("kB (64x48)"));
		String path = new File(pics, "a.jpg").getPath();
		assertNotNull(ImageCache.getImage(path));
		assertEquals(text, TextCache.getText(path));
	}

	@Test
	public void thumbnailsComeBackWhenTheListShowsAgain() {
		// the decode runs after the row is bound, as on a device
		List<Runnable> decodes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(decodes::add);
		for(int shown = 0; shown < 2; shown++) {
			start();
			View row = row("a.jpg");
			for(Runnable decode : decodes) decode.run();
			decodes.clear();
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap icon = ((BitmapDrawable)((ImageView)row.findViewById(R.id.file_icon_id)).getDrawable()).getBitmap();
			assertSame(ImageCache.getImage(new File(pics, "a.jpg").getPath()), icon);
		}
	}
}
