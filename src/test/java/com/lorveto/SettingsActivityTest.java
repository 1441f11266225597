package com.lorveto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import catalog.CatalogServer;
import utilities.LatestAppsParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * copy() always uses this name, even when a test changes the ringtone field below.
	 */
	static final String RINGTONE = "Bass Drop.wav";
	/**
	 * A test may change this before open() to launch with another file name.
	 */
	String ringtone = RINGTONE;
	Application app;
	CatalogServer server;
	SettingsActivity activity;
	MediaProvider media;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		server = new CatalogServer(new File("stubs/catalog"), 0);
		System.setProperty("catalog.server", server.address());
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("catalog.server");
	}

	/**
	 * Permissions are granted before the activity is built, so any check during setup already sees
	 * them.
	 */
	void open(String... granted) {
		shadowOf(app).grantPermissions(granted);
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", ringtone);
		activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Host.idle(100);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * The copy is expected in the app's external files directory under the asset's own name.
	 */
	File copy() {
		return new File(app.getExternalFilesDir(null), RINGTONE);
	}

	/**
	 * Reads the system default for a ringtone type from the settings the activity writes.
	 */
	Uri defaultUri(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmToACopyInTheMediaStore() throws Exception {
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[][] cases = {
				{ R.id.rlSetAsRingtone, RingtoneManager.TYPE_RINGTONE, R.string.successfully_set_ringtone },
				{ R.id.rlSetAsNotification, RingtoneManager.TYPE_NOTIFICATION, R.string.successfully_set_notification },
				{ R.id.rlSetAsAlarm, RingtoneManager.TYPE_ALARM, R.string.successfully_set_alarm } };
		// This is the media-store URI for the volume holding the copy. MediaProvider numbers rows
		// from 1 in insert order.
		Uri store = MediaStore.Audio.Media.getContentUriForPath(copy().getAbsolutePath());
		for (int[] c : cases) {
			click(c[0]);
			// Each of the three clicks must resolve to row 1, the row added for the first click.
			assertEquals(ContentUris.withAppendedId(store, 1), defaultUri(c[1]));
			// The toast quotes the title without its extension.
			assertEquals("'Bass Drop' " + app.getString(c[2]), ShadowToast.getTextOfLatestToast());
		}
		// The volume name is the store URI's first path segment, the same key MediaProvider files
		// rows under.
		ContentValues entry = media.volume(store.getPathSegments().get(0)).get(0);
		assertEquals(app.getString(R.string.app_name), entry.getAsString(MediaStore.Audio.Media.ARTIST));
		assertEquals(copy().getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		// The copy must match the asset byte for byte.
		assertArrayEquals(readAll(app.getAssets().open("ringtones/" + RINGTONE)), Files.readAllBytes(copy().toPath()));
		// Every cursor the app was handed must have been closed.
		assertClosed(media.cursors);
	}

	/**
	 * An empty list fails too, so a test cannot pass if the app never queried.
	 */
	static void assertClosed(List<Cursor> cursors) {
		assertFalse(cursors.isEmpty());
		for (Cursor cursor : cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void aTitleTwiceInTheMediaStoreGivesItsFirstRow() {
		// ContactsProvider.ringtone is static and carries over between tests, so it is cleared
		// here.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.ringtone = null;
		Uri store = MediaStore.Audio.Media.getContentUriForPath(copy().getAbsolutePath());
		// Two rows with the same title get ids 1 and 2 from query; the expectations below take the
		// first.
		for (int i = 0; i < 2; i++) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.TITLE, "Bass Drop");
			media.insert(store, row);
		}
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
		click(R.id.rlSetAsRingtone);
		assertEquals(ContentUris.withAppendedId(store, 1), defaultUri(RingtoneManager.TYPE_RINGTONE));
		click(R.id.rlSetAsContact);
		// Contact 7 is the only one ContactsProvider accepts an update for.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		// The contact receives the same media row URI as the default ringtone.
		assertEquals(ContentUris.withAppendedId(store, 1).toString(), ContactsProvider.ringtone);
	}

	@Test
	public void aCopyThatFailsSetsNothing() {
		// No asset has this name, so the copy fails.
		ringtone = "Missing.wav";
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.rlSetAsRingtone);
		assertEquals(app.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
		// A failed copy must leave the default ringtone unset.
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Relies on available() giving the whole length and one read filling it; the assertion checks
	 * the count actually read.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		byte[] bytes = new byte[in.available()];
		assertEquals(bytes.length, in.read(bytes));
		return bytes;
	}

	@Test
	public void withoutStorageItAsksAndSetsNothingUntilGranted() {
		open();
		click(R.id.rlSetAsRingtone);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Nothing is copied before the permission is granted.
		assertFalse(copy().exists());
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));

		// The permission is granted on the app as well as reported in the result, so a recheck
		// inside the callback passes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(copy().exists());
		assertNotNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void storageDeniedForGoodOffersTheAppSettings() {
		open();
		click(R.id.rlSetAsRingtone);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Robolectric records the permission request as a started activity; it is taken here so
		// the next read returns the settings intent.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		// A denial leads to a dialog that offers the app's settings.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_storage_ringtone_settings), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click handling posted by the dialog run.
		Host.idle(0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is opened for this package through a package: URI.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}

	@Test
	public void withoutWriteSettingsTheDialogOffersTheSettingsScreenAndSetsOnReturn() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
		// Denying the write-settings app op makes the activity show its dialog instead of setting
		// anything.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.rlSetAsRingtone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		Intent writeSettings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
		assertFalse(copy().exists());
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));

		// The result comes back as CANCELED, yet the ringtone is set, so the activity rechecks the
		// permission on return rather than trusting the result code.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
		assertNotNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void pickedContactGetsTheRingtoneOrTheErrorShows() {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
		click(R.id.rlSetAsContact);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());

		// Contact 7 accepts the update, so the toast names the title and the contact, Alice.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		assertEquals(app.getString(R.string.successfully_assign_to_1) + " Bass Drop " + app.getString(R.string.successfully_assign_to_2) + " Alice", ShadowToast.getTextOfLatestToast());
		assertTrue(ContactsProvider.ringtone.startsWith("content://media/"));

		// Contact 8's update returns 0 rows, which must produce the error toast.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8)));
		assertEquals(app.getString(R.string.error_setting_ringtone_to_contact), ShadowToast.getTextOfLatestToast());
		// Both providers' cursors must be closed, on the success path and the failure path alike.
		assertClosed(contacts.cursors);
		assertClosed(media.cursors);
	}

	@Test
	public void withoutContactsPermissionItIsAskedFor() {
		open(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.rlSetAsContact);
		// Without the contacts permission, only the request is made; no picker is started, as the
		// final null check shows.
		assertArrayEquals(new String[] { Manifest.permission.WRITE_CONTACTS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareCarriesTheStoreLinkAndMoreAppsSearchesTheChannel() {
		open();
		click(R.id.rlShareApp);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.rlMoreApps);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:" + app.getString(R.string.moreAppsChannel), market.getDataString());
	}

	/**
	 * Reads the title text of one row in the latest-apps list.
	 */
	String latestTitle(int row) {
		ListView list = (ListView) activity.findViewById(R.id.latestAppList);
		return ((TextView) list.getChildAt(row).findViewById(R.id.latestAppTitle)).getText().toString();
	}

	@Test
	@Config(qualifiers = "de")
	public void latestAppsComeFromTheCatalogThenFromItsCache() {
		open();
		ListView list = (ListView) activity.findViewById(R.id.latestAppList);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getChildCount());
		assertEquals("Trap Klingeltöne", latestTitle(0));
		assertEquals("Rock Ringtones", latestTitle(1));
		// The fetched catalog is cached under the files directory, in a folder named after the
		// package.
		assertTrue(new File(app.getFilesDir(), app.getPackageName() + "/" + app.getString(R.string.latestAppXMLLoc)).isFile());

		server.stop();
		assertNull(LatestAppsParser.loadImageFromUrl(server.address() + "icons/trap.png")); // an icon fetch that fails gives no icon
		// With the server stopped, reopening under French shows the first app's English title,
		// taken from the cache.
		RuntimeEnvironment.setQualifiers("fr");
		open();
		assertEquals("Trap Ringtones", latestTitle(0));
		list = (ListView) activity.findViewById(R.id.latestAppList);
		// Clicking an entry opens its market link.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("market://details?id=com.ringtones.rockringtones", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aCatalogCutShortGivesTheCachedListAlone() throws Exception {
		open(); // the catalog is cached
		server.stop();
		File cut = Files.createTempDirectory("catalog").toFile();
		Files.write(new File(cut, "latestApps.xml").toPath(), "<latestApps><latestApp appIconLink=\"\" marketLink=\"market://details?id=com.ringtones.metal\"><appTitle en=\"Metal Ringtones\" /></latestApp>".getBytes("UTF-8"));
		server = new CatalogServer(cut, 0);
		System.setProperty("catalog.server", server.address());
		open();
		assertEquals("Trap Ringtones", latestTitle(0));
	}

	@Test
	public void aNetworkNotYetConnectedLoadsNoLatestApps() {
		// A network that is still connecting counts as offline, so the list stays hidden.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		open();
		assertEquals(View.GONE, activity.findViewById(R.id.latestAppList).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void onASmallScreenEachButtonRowStaysInsideTheButtonList() {
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.latestAppList).getVisibility());
		activity.findViewById(R.id.latestAppList).requestLayout(); // a later layout, as when the list turns visible on a device
		Host.idle(100);
		// getBottom is measured in the parent's coordinates, so comparing it with the container's
		// height assumes the rows are its direct children.
		int listHeight = activity.findViewById(R.id.llSettingsButtons).getHeight();
		for (int id : new int[] { R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps }) {
			assertTrue(activity.findViewById(id).getBottom() <= listHeight);
		}
	}

	/** The device's media store, as much as the app uses: rows of each volume found by title, and added. */
	public static class MediaProvider extends Provider {
		/**
		 * Rows grouped by volume name; volume() creates an empty list the first time a name is
		 * used.
		 */
		final Map<String, List<ContentValues>> volumes = new HashMap<String, List<ContentValues>>();

		List<ContentValues> volume(String name) {
			if (!volumes.containsKey(name)) {
				volumes.put(name, new ArrayList<ContentValues>());
			}
			return volumes.get(name);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The _id is the row's 1-based position, matching the id insert returns. The selection
			// is ignored, so every row in the volume comes back.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE });
			List<ContentValues> rows = volume(uri.getPathSegments().get(0));
			for (int i = 0; i < rows.size(); i++) {
				cursor.addRow(new Object[] { i + 1, rows.get(i).getAsString(MediaStore.MediaColumns.TITLE) });
			}
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			int updated = 0;
			for (ContentValues row : volume(uri.getPathSegments().get(0))) {
				// Rows match by title against the first selection argument only; putAll merges the
				// new values into each matching row.
				if (row.getAsString(MediaStore.MediaColumns.TITLE).equals(selectionArgs[0])) {
					row.putAll(values);
					updated++;
				}
			}
			return updated;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			List<ContentValues> rows = volume(uri.getPathSegments().get(0));
			// The values are copied, so later changes by the caller do not alter the stored row.
			rows.add(new ContentValues(values));
			// The id is the new list size, so the first insert gives 1 and the next gives 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}
	}

	/** Contacts: any contact is Alice, and only number 7 can take a ringtone. */
	public static class ContactsProvider extends Provider {
		/**
		 * Static, so tests read it without a provider instance; it keeps the last accepted
		 * CUSTOM_RINGTONE value.
		 */
		static String ringtone;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			// The id is echoed from the URI, so any contact queried is Alice with a phone number.
			cursor.addRow(new Object[] { uri.getLastPathSegment(), "Alice", 1 });
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Any id other than 7 reports 0 rows updated.
			if (!uri.getLastPathSegment().equals("7")) {
				return 0;
			}
			ringtone = values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
			return 1;
		}
	}

	/** What both providers leave as a provider has it; each keeps the cursors it hands out. */
	public abstract static class Provider extends ContentProvider {
		/**
		 * Each provider instance keeps its own list of the cursors it returned.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			// Returning true lets Robolectric's setup register the provider.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
