/*
 * Lets the user apply one bundled audio asset, named by the launching intent, as the device
 * ringtone, notification or alarm sound, or as one contact's ringtone. The screen also has share
 * and more-apps buttons and an optional list of other apps. A click stores the wanted type in
 * currentRingtoneType and calls setRingtoneFromExternalStorage, which needs the system
 * write-settings permission and then the external storage permission. When either is missing it
 * starts a dialog or request, and the matching callback (onRequestPermissionsResult or
 * onActivityResult) calls it again with the stored type. Once both are allowed, the asset is
 * copied to the app's external files folder and registered in the media store by title, and its
 * media URI becomes a default sound or, after a contact is picked, that contact's ringtone. A
 * background task fills the app list when the network is up and a string resource enables it.
 */
package com.lorveto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import start.AdHelper;

import utilities.LatestAppsParser;

public class SettingsActivity extends Activity implements OnClickListener {
	/**
	 * Last failure text from DownloadLatestApps, written by doInBackground or onPostExecute and
	 * logged when the task returns -1 or the adapter setup throws.
	 */
	String errorMessage = "";
	/**
	 * Adapter over lap's three lists, built in onPostExecute only after parsing succeeds.
	 */
	LatestAppListAdapter lala;
	/**
	 * Created and filled on the background thread; its appTitles, appIconLinks and appMarketLinks
	 * are then read on the UI thread in onPostExecute and in the list's click handler.
	 */
	LatestAppsParser lap;
	ListView latestAppList;
	/**
	 * Request codes are kept distinct so results route back to the right branch; the storage and
	 * contacts codes serve both runtime permission requests and the return from the app details
	 * settings screen.
	 */
	static final int REQUEST_WRITE_CONTACTS_CODE = 101;
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_WRITE_SETTINGS_CODE = 103;
	

	/**
	 * Targets a sound can be applied to. setRingtoneFromExternalStorage relies on RINGTONE,
	 * NOTIFICATION and ALARM being 0 to 2 for its range check, while CONTACT (3) takes the contact
	 * picker path instead.
	 */
	public enum RingtoneType {
		RINGTONE(0), NOTIFICATION(1), ALARM(2), CONTACT(3);
		private final int ringtoneType;

		RingtoneType(int ringtoneType) {
			this.ringtoneType = ringtoneType;
		}

		public int getValue() {
			return ringtoneType;
		}
	}

	/**
	 * Asset file name from the launching intent's extras, e.g. "bell.mp3". It names the asset to
	 * read and the copied file, and without its last four characters it becomes the media title.
	 * It stays null when the intent carries no extras.
	 */
	String ringtoneNameWithExtension;
	/**
	 * Type of the pending action, kept in a field so the permission callbacks can resume the same
	 * action after the user answers.
	 */
	int currentRingtoneType = RingtoneType.RINGTONE.getValue();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The banner goes into the same holder whose first layout pass triggers the resizing
		// below.
		AdHelper.getInstance(this).addAdMobBanner(
				(RelativeLayout) findViewById(R.id.rlAdViewHolder));
		/* Scaling on small screens */
		if (UIApplication.screenHeight <= 800) {
			RelativeLayout rlContent = (RelativeLayout) findViewById(R.id.rlContent);

			final RelativeLayout rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
			final RelativeLayout rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
			RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
			RelativeLayout rlVolume = (RelativeLayout) findViewById(R.id.rlVolume);

			// Only on short screens, and only after the ad holder's first layout pass, the six
			// settings rows get a fixed height: 80 px when screenHeight is 481 to 800 and 50 px at
			// 480 or less. For example, a screenHeight of 800 gives 80.
			rlAdViewHolder.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							// height of the settings buttons
							int height;
							LayoutParams layoutParams = (LayoutParams) rlHeader
									.getLayoutParams();
							if (UIApplication.screenHeight > 480
									&& UIApplication.screenHeight <= 800)
								height = 80;
							else
								height = 50;
							LinearLayout.LayoutParams rlSetAsRingtone = (LinearLayout.LayoutParams) (findViewById(R.id.rlSetAsRingtone))
									.getLayoutParams();
							rlSetAsRingtone.height = height;

							LinearLayout.LayoutParams rlSetAsContact = (LinearLayout.LayoutParams) (findViewById(R.id.rlSetAsContact))
									.getLayoutParams();
							rlSetAsContact.height = height;

							LinearLayout.LayoutParams rlSetAsNotification = (LinearLayout.LayoutParams) (findViewById(R.id.rlSetAsNotification))
									.getLayoutParams();
							rlSetAsNotification.height = height;

							LinearLayout.LayoutParams rlSetAsAlarm = (LinearLayout.LayoutParams) (findViewById(R.id.rlSetAsAlarm))
									.getLayoutParams();
							rlSetAsAlarm.height = height;

							LinearLayout.LayoutParams rlShareApp = (LinearLayout.LayoutParams) (findViewById(R.id.rlShareApp))
									.getLayoutParams();
							rlShareApp.height = height;

							LinearLayout.LayoutParams rlMoreApps = (LinearLayout.LayoutParams) (findViewById(R.id.rlMoreApps))
									.getLayoutParams();
							rlMoreApps.height = height;
							// The heights were changed in place on the existing LayoutParams, so
							// the container is asked to remeasure for them to take effect.
							findViewById(R.id.llSettingsButtons).requestLayout();

							ViewTreeObserver obs = rlAdViewHolder
									.getViewTreeObserver();
							// Removing the listener makes the resize run once instead of on every
							// layout pass; API 16 renamed the method, so older devices need the
							// deprecated name.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
								obs.removeOnGlobalLayoutListener(this);
							} else {
								obs.removeGlobalOnLayoutListener(this);
							}
						}

					});
		}
		/* End Scaling */
		Intent intent = getIntent();
		// Without extras the name stays null, and each set action later uses it to build file
		// paths and titles.
		if (intent != null && intent.getExtras() != null) {
			ringtoneNameWithExtension = intent.getExtras().getString(
					"ringtoneNameWithExtension");
		}

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.app_name).toUpperCase());
		txtTitle.setTypeface(UIApplication.customTitle);

		// All six row labels get the custom title typeface in italic.
		int[] texts = new int[] {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtSetAsAlarm, R.id.txtShareApp, R.id.txtMoreApps};
		for (int txtID : texts) {
			((TextView) findViewById(txtID)).setTypeface(UIApplication.customTitle,Typeface.ITALIC);
		}

		// Every row sends its clicks to onClick in this activity, which dispatches on the view id.
		int[] refIDs = new int[] {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps};
		for (int refID : refIDs) {
			findViewById(refID).setOnClickListener(this);
		}

		latestAppList = (ListView) findViewById(R.id.latestAppList);

		// The app list is fetched only when the network is available and the parseXML string
		// resource equals "YES", ignoring case; otherwise no task runs and the list keeps its
		// layout visibility.
		if (UIApplication.isNetworkAvailable(this) && getString(R.string.parseXML).equalsIgnoreCase("YES")) {
			new DownloadLatestApps().execute();
		}
	}

	/**
	 * The four set rows pass their RingtoneType value on. Share sends a plain-text store link for
	 * this package through a chooser. More apps first tries a market-scheme publisher search, then
	 * the web search, and shows a toast only if both fail to start.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		switch (id) {
		case R.id.rlSetAsRingtone:
			setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
			break;

		case R.id.rlSetAsContact:
			setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
			break;

		case R.id.rlSetAsNotification:
			setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
			break;

		case R.id.rlSetAsAlarm:
			setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
			break;

		case R.id.rlShareApp:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "https://play.google.com/store/apps/details?id="
					+ getPackageName();
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

			// Any failure to start the chooser becomes a short toast instead of a crash.
			try {
				startActivity(Intent.createChooser(sharingIntent,getString(R.string.share_txt)));
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getString(R.string.share_error), Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.rlMoreApps:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));

			try {
				startActivity(intent);
			} catch (Exception e) {
				try {
					intent.setData(Uri
							.parse("http://play.google.com/store/search?q=pub:"
									+ getString(R.string.moreAppsChannel)));
					startActivity(intent);
				} catch (Exception e1) {
					Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}

	/**
	 * This is also the re-entry point after each permission grant, which is why the type is saved
	 * to the field before any check runs.
	 */
	@SuppressLint("NewApi")
	void setRingtoneFromExternalStorage(int ringtoneType) {
		currentRingtoneType = ringtoneType;

		// Name passed to the interstitial at the end; it stays "onSet" unless the update branch
		// below picks one per slot.
		String adActionName = "onSet";

		// False means a dialog or permission request was just started; the method then skips
		// straight to the interstitial call, and the permission callback runs it again later.
		if (checkPermissionAndRun()) {
			try {
				// The file must exist before the media store entry is written, because DATA and
				// SIZE describe it. On failure doCopy has already shown a toast and deleted the
				// partial file, and returning here skips the interstitial.
				doCopy(ringtoneNameWithExtension);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			// The contacts permission is asked only after the copy, so a later grant reruns the
			// whole method; by then the file exists and doCopy returns at once.
			if (currentRingtoneType == RingtoneType.CONTACT.getValue()
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_CONTACTS },REQUEST_WRITE_CONTACTS_CODE);
				return;
			}

			String aboutToastMessage = "";
			// The title is the file name with its last four characters removed, e.g. "bell.mp3"
			// gives "bell". It is the media TITLE and the key for the update and lookup below.
			String rightNameOfRingtone = ringtoneNameWithExtension.substring(0,
					(ringtoneNameWithExtension.length() - 4));

			// This range covers RINGTONE, NOTIFICATION and ALARM (0 to 2); CONTACT falls to the
			// picker branch.
			if (ringtoneType >= RingtoneType.RINGTONE.getValue() && ringtoneType <= RingtoneType.ALARM.getValue()) {

				Uri newUri = null;
				File ringtoneFile = new File(getExternalFilesDir(null),
						ringtoneNameWithExtension);

				// Row for the media store: the copied file's path, the title, a generic audio MIME
				// type, the size in bytes and the app name as artist.
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, rightNameOfRingtone);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
				values.put(MediaStore.Audio.Media.ARTIST,
						getString(R.string.app_name));

				// Starting value only; each type branch below overwrites it with the matching
				// RingtoneManager slot.
				int defaultRingtoneTypeForUri = RingtoneManager.TYPE_RINGTONE;
				if (ringtoneType == RingtoneType.RINGTONE.getValue()) {

					aboutToastMessage = "'" + rightNameOfRingtone + "' "
							+ getString(R.string.successfully_set_ringtone);
					defaultRingtoneTypeForUri = RingtoneManager.TYPE_RINGTONE;

				} else if (ringtoneType == RingtoneType.NOTIFICATION.getValue()) {

					aboutToastMessage = "'" + rightNameOfRingtone + "' "
							+ getString(R.string.successfully_set_notification);
					defaultRingtoneTypeForUri = RingtoneManager.TYPE_NOTIFICATION;

				} else if (ringtoneType == RingtoneType.ALARM.getValue()) {

					aboutToastMessage = "'" + rightNameOfRingtone + "' "
							+ getString(R.string.successfully_set_alarm);
					defaultRingtoneTypeForUri = RingtoneManager.TYPE_ALARM;
				}

				// All three flags are set whatever type was chosen; the type only decides the
				// toast text and which default slot is set.
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile
						.getAbsolutePath());

				ContentResolver contentResolver = getContentResolver();
				int internalUpdate = 0;
				int externalUpdate = 0;
				// Updating rows that already carry the same title, first in the internal table and
				// then in the external one, shows whether an entry exists. If the first update
				// throws, the second is never tried.
				try {
					internalUpdate = contentResolver.update(
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							values, "TITLE=?",
							new String[] { rightNameOfRingtone });
					externalUpdate = contentResolver
							.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									values, "TITLE=?",
									new String[] { rightNameOfRingtone });
				} catch (Exception e) {
					internalUpdate = 0;
				}

				// When no row was updated, a new entry is inserted, trying the table derived from
				// the file path, then the internal one, then the external one, until an insert
				// returns a URI.
				if (externalUpdate <= 0 && internalUpdate <= 0) {
					uri = contentResolver
							.insert(MediaStore.Audio.Media
									.getContentUriForPath(ringtoneFile.getAbsolutePath()),
									values);

					if (uri == null) {
						uri = contentResolver.insert(
								MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
								values);
					}
					if (uri == null) {
						uri = contentResolver.insert(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								values);
					}

					if (uri != null) {
						try {
							// Points the chosen default slot at the new entry. Any Throwable
							// becomes the error toast.
							RingtoneManager.setActualDefaultRingtoneUri(this,
									defaultRingtoneTypeForUri, uri);

							Toast.makeText(getApplicationContext(),
									aboutToastMessage, Toast.LENGTH_SHORT)
									.show();

						} catch (Throwable e) {
							Log.d("RINGTONES", "catch exception");
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.error_setting_ringtone),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_setting_ringtone),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// An entry with this title already exists, so its id is looked up to build a
					// content URI for it.
					try {
						Cursor cursor = null;
						Uri baseUri = null;

						// When both tables matched, the external one wins. The base URI matches
						// the queried table, so the row id appended below addresses the same row;
						// for example, id 42 becomes the last path segment.
						if (externalUpdate > 0) {
							cursor = getContentResolver()
									.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											null, null, null, null);
							baseUri = Uri
									.parse("content://media/external/audio/media");
						} else if (internalUpdate > 0) {
							cursor = getContentResolver()
									.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
											null, null, null, null);
							baseUri = Uri
									.parse("content://media/internal/audio/media");
						}

						Uri uriToUpdate = null;
						// Scans the whole table and compares TITLE ignoring case; the first match
						// wins. A row with a null TITLE met before the match throws, and the outer
						// catch turns that into the error toast.
						for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor
								.moveToNext()) {
							int columnIndex = cursor
									.getColumnIndex("TITLE");

							if (rightNameOfRingtone
									.compareToIgnoreCase(cursor
											.getString(columnIndex)) == 0) {

								int idIndex = cursor
										.getColumnIndex(MediaStore.MediaColumns._ID);

								uriToUpdate = Uri.withAppendedPath(baseUri, ""
										+ cursor.getInt(idIndex));

								break;
							}
						}
						cursor.close();

						if (uriToUpdate != null) {
							RingtoneManager.setActualDefaultRingtoneUri(this,
									defaultRingtoneTypeForUri, uriToUpdate);

							Toast.makeText(getApplicationContext(),
									aboutToastMessage, Toast.LENGTH_SHORT)
									.show();
							// The interstitial action name is chosen from the slot that was just
							// set.
							if (defaultRingtoneTypeForUri == RingtoneManager.TYPE_RINGTONE) {
								adActionName = "onSet";
							} else if (defaultRingtoneTypeForUri == RingtoneManager.TYPE_NOTIFICATION) {
								adActionName = "onSetNotification";
							} else if (defaultRingtoneTypeForUri == RingtoneManager.TYPE_ALARM) {
								adActionName = "onSetAlarm";
							} else {
								adActionName = "onSet";
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.error_setting_ringtone),
									Toast.LENGTH_SHORT).show();
						}

					} catch (Throwable e) {
						Log.d("RINGTONES", "catch exception");
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_setting_ringtone),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (currentRingtoneType == RingtoneType.CONTACT.getValue()) {
				Intent contactRingtone = new Intent(Intent.ACTION_PICK);
				contactRingtone.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(contactRingtone, UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE);
			}
		}
		// Also reached when checkPermissionAndRun started a request, but not after the early
		// returns for a failed copy or a contacts permission request.
		AdHelper.getInstance(this).showInterstitalForActionName(adActionName);

	}

	/**
	 * Each request asks for a single permission, so only the first result is read; an empty result
	 * array is ignored. A grant reruns the action with the stored type. After a denial where the
	 * rationale should be shown, a dialog offers to ask again. Otherwise a dialog opens this app's
	 * details settings with the same code, and onActivityResult rechecks on return.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0) {
			if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromExternalStorage(currentRingtoneType);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_ringtone));
						builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
												ActivityCompat .requestPermissions(SettingsActivity.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },REQUEST_EXTERNAL_STORAGE_CODE);
											}
										});
						builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

									}
								});
						builder.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
						builder.setPositiveButton(getString(R.string.goToSettings),new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
												Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												i.setData(Uri.fromParts("package",SettingsActivity.this.getPackageName(), null));
												startActivityForResult(i,REQUEST_EXTERNAL_STORAGE_CODE);
											}
										});
						builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

									}
								});
						builder.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});
						builder.show();
					}
				}
			}
			// The contacts counterpart of the storage branch; a grant reruns the full flow, which
			// passes the copy and storage checks again before reaching the picker.
			if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromExternalStorage(currentRingtoneType);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_CONTACTS)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_write_contacts));
						builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										ActivityCompat .requestPermissions(SettingsActivity.this,new String[] { Manifest.permission.WRITE_CONTACTS },REQUEST_WRITE_CONTACTS_CODE);
									}
								});
						builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

									}
								});
						builder.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_write_contacts_settings));
						builder.setPositiveButton(getString(R.string.goToSettings),new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
												Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												i.setData(Uri.fromParts("package",SettingsActivity.this.getPackageName(), null));
												startActivityForResult(i,REQUEST_WRITE_CONTACTS_CODE);
											}
										});
						builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

									}
								});
						builder.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});
						builder.show();
					}
				}
			}
		}
	}
	
	/**
	 * Handles three returns: the contact picker, which assigns the ringtone; the app details
	 * screen, which resumes when storage is now granted; and the write-settings screen, which
	 * repeats the permission chain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE:
			// When the picker is cancelled this block is skipped, so neither a toast nor the
			// interstitial appears.
			if (resultCode == Activity.RESULT_OK) {
				try {
					
					// If data or its URI is null, the next calls throw; the catch below shows the
					// contact error toast, and finally still shows the interstitial.
					Uri uri = data.getData();
					
					String rightNameOfRingtone = ringtoneNameWithExtension.substring(0, (ringtoneNameWithExtension.length() - 4));

					// Last path segment of the picked contact URI; it is written as RAW_CONTACT_ID
					// in the contact update.
					String rawContactId = uri.getLastPathSegment();
					
					String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER };
					// Queries the picked contact URI using Phone column names; only the first row
					// is read later, for id and display name.
					Cursor c = getContentResolver().query(uri, projection, null, null,Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
					c.moveToFirst();
					File ringtoneFile = new File(getExternalFilesDir(null),ringtoneNameWithExtension);
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, rightNameOfRingtone);
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
					values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
					values.put(MediaStore.Audio.Media.ARTIST,getString(R.string.app_name));
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);

					// Insert target used when no existing media entry matches the title.
					Uri uriFileToUpdate = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

					ContentResolver contentResolver = getContentResolver();

					int internalUpdate = 0;
					int externalUpdate = 0;

					// Unlike setRingtoneFromExternalStorage, the external table is updated first
					// here. If either call throws, both counts reset to 0, which forces the insert
					// path.
					try {
						externalUpdate = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,values, "TITLE=?", new String[] { rightNameOfRingtone });
						internalUpdate = contentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,values, "TITLE=?", new String[] { rightNameOfRingtone });
					} catch (Exception e) {
						externalUpdate = 0;
						internalUpdate = 0;
					}

					// A failed insert returns null, which leads to the contact error toast below.
					if (externalUpdate <= 0 && internalUpdate <= 0) {
						uriFileToUpdate = contentResolver.insert(uriFileToUpdate, values);
					} else {
						Cursor cursor = null;
						Uri baseUri = null;
						if (externalUpdate > 0) {
							cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null, null, null, null);
							baseUri = Uri.parse("content://media/external/audio/media");
						} else if (internalUpdate > 0) {
							cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
							baseUri = Uri.parse("content://media/internal/audio/media");
						}

						// Same case-insensitive title scan as in setRingtoneFromExternalStorage;
						// it leaves the URI null when nothing matches.
						Uri uriToUpdate = null;
						for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
							int columnIndex = cursor.getColumnIndex("TITLE");
							if (rightNameOfRingtone.compareToIgnoreCase(cursor.getString(columnIndex)) == 0) {
								int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
								uriToUpdate = Uri.withAppendedPath(baseUri, "" + cursor.getInt(idIndex));
								break;
							}
						}
						cursor.close();

						uriFileToUpdate = uriToUpdate;
					}

					if (uriFileToUpdate != null) {
						// Id and display name come from the first row of the contact cursor; the
						// name appears only in the success toast.
						String id = c.getString(c.getColumnIndexOrThrow(Phone._ID));
						String contactDisplayName = c.getString(c.getColumnIndexOrThrow(Phone.DISPLAY_NAME));

						// Writes the media URI string as CUSTOM_RINGTONE on the contact row found
						// by appending the id to the Contacts URI. A result above 0 means at least
						// one row changed.
						Uri rawContactUri = Uri.withAppendedPath(Contacts.CONTENT_URI,id);
						ContentValues ringtoneValues = new ContentValues();
						ringtoneValues.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
						ringtoneValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uriFileToUpdate.toString());
						
						int result = 0;
						try{
							result = getContentResolver().update(rawContactUri, ringtoneValues, null, null);
						}catch (Exception e) {
						    result = 0;
						
						}
						if (result > 0) {
							Toast.makeText(this,getString(R.string.successfully_assign_to_1)+ " "+ rightNameOfRingtone + " "+ getString(R.string.successfully_assign_to_2)+ " " + contactDisplayName, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),getString(R.string.error_setting_ringtone_to_contact),Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(),getString(R.string.error_setting_ringtone_to_contact),Toast.LENGTH_SHORT).show();
					}
					c.close();

				} catch (Exception e) {
					Log.d("on onActivityResult: ", e.toString());
					Toast.makeText(getApplicationContext(),getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
				} finally {
					// Runs whether the assignment succeeded, failed or threw.
					AdHelper.getInstance(this).showInterstitalForActionName("onSet");

				}
			}
			break;

		// Return from the app details screen: the action resumes only if storage permission is now
		// granted; otherwise nothing happens until the next tap.
		case REQUEST_EXTERNAL_STORAGE_CODE:
			if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromExternalStorage(currentRingtoneType);
			}
			break;
		// Return from the write-settings screen. checkPermissionAndRun may show the dialog again
		// or request storage permission before the action resumes.
		case REQUEST_WRITE_SETTINGS_CODE:
			if (checkPermissionAndRun()) {
				setRingtoneFromExternalStorage(currentRingtoneType);
			}
			break;
		}
	}
	
	/**
	 * Checks in a fixed order: write settings first, then external storage. It returns true only
	 * when both are granted; false means a dialog or request is now pending.
	 */
	private boolean checkPermissionAndRun() {
		if (checkSystemWritePermission()) {
			if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },REQUEST_EXTERNAL_STORAGE_CODE);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Below API 23 this is always true. From API 23 it asks Settings.System.canWrite and, if that
	 * is not allowed, shows a dialog leading to this package's write-settings screen, whose result
	 * returns under REQUEST_WRITE_SETTINGS_CODE. Cancel and back do nothing, so the action ends
	 * until the user taps again.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkSystemWritePermission() {
		boolean permitted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
			if (!permitted) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.permission_denied));
				builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
				builder.setPositiveButton(getString(R.string.goToSettings),new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:"+ getPackageName()));
										startActivityForResult(intent,REQUEST_WRITE_SETTINGS_CODE);
									}
								});
				builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
							}
						});
				builder.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
				builder.show();
			}
		}

		return permitted;
	}	 
 
	  /**
	   * An existing file counts as a finished copy and is left unchanged, so each asset is copied
	   * from the assets' ringtones folder at most once while the file remains.
	   */
	  private void doCopy(final String ringtoneName) throws IOException {
	        final File outFile = new File(getExternalFilesDir(null) + File.separator + ringtoneName);
	        if (outFile.exists()) {
	            return;
	        }

	        final AssetManager assets = getAssets();
	        try
	        	
	        {
	            final InputStream from = assets.open("ringtones" + File.separator + ringtoneName);
	            final OutputStream to = new FileOutputStream(getExternalFilesDir(null) + File.separator + ringtoneName);
	            copyAndClose(from, to);
	        }
	        
	        catch (final IOException e){
	        	// On failure the partial file is removed so the next exists check does not skip
	        	// the copy; the exception is rethrown so the caller stops.
	        	Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
	        	outFile.delete();
	        	throw e;
	        	
	         }
	    }
	
	  /**
	   * Closes and swallows any IOException, so cleanup in a finally block cannot replace the
	   * copy's own exception; null is a no-op.
	   */
	  public static void closeQuietly(OutputStream output) {
	        if (output != null) {
	            try {
	                output.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	  
	  /**
	   * Input-stream twin of the method above, with the same null and exception handling.
	   */
	  public static void closeQuietly(InputStream input) {
	        if (input != null) {
	            try {
	                input.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	  
	  /**
	   * Both streams are closed even when copy throws, and the copy's exception still reaches the
	   * caller.
	   */
	  public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
	        try {
	            copy(in, out);
	        } finally {
	            closeQuietly(in);
	            closeQuietly(out);
	        }
	    }

	  /**
	   * Moves data in 1024-byte chunks until read returns -1, writing only the bytes actually
	   * read. For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes. It does not
	   * close either stream.
	   */
	  public static void copy(final InputStream in, final OutputStream out) throws IOException {
	        byte[] buffer = new byte[1024];
	        int read;
	        while (-1 != (read = in.read(buffer))) {
	            out.write(buffer, 0, read);
	        }
	    }

	/**
	 * Loads the app list off the UI thread. The parameters and progress are unused; the result is
	 * 1 on success and -1 on failure.
	 */
	class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// A fresh parser on each run replaces any earlier one in the shared field.
			lap = new LatestAppsParser(getApplicationContext(), 0, null);

			try {
				lap.parseXML(getApplicationContext());
			} catch (Exception e) {
				// The exception message is preferred; otherwise a type name is stored, and
				// onPostExecute logs it.
				if (e.getMessage() != null) {
					errorMessage = e.getMessage();
				} else if (e instanceof NullPointerException) {
					errorMessage = "NullPointerException";
				} else if (e instanceof IOException) {
					errorMessage = "IOException";
				} else if (e instanceof MalformedURLException) {
					errorMessage = "MalformedURLException";
				} else {
					errorMessage = "Exception";
				}
				return -1;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so views can be touched here.
			if (result == 1) {
				// A successful parse can still leave no titles, in which case only a log line is
				// written.
				if (lap != null && lap.appTitles != null) {
					try {
						lala = new LatestAppListAdapter(
								getApplicationContext(), lap.appTitles,
								lap.appIconLinks, lap.appMarketLinks);
						latestAppList.setAdapter(lala);

						// The slide-up animation plays only while the list is still hidden, so a
						// list already shown is not animated again.
						if (latestAppList.getVisibility() == View.GONE) {
							latestAppList.startAnimation(AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.slide_up));
							latestAppList.setVisibility(View.VISIBLE);
						}

						// The click handler is attached only when the link list exists and the
						// icon list is non-empty.
						if (latestAppList != null && lap != null
								&& lap.appMarketLinks != null
								&& lap.appIconLinks.size() > 0) {

							latestAppList
									.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long rowId) {
											// The row position indexes appMarketLinks in step with
											// the adapter's rows; a null link makes the tap do
											// nothing.
											if (lap.appMarketLinks.get(position) != null) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												intent.setData(Uri
														.parse(lap.appMarketLinks
																.get(position)));
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException anfe) {
													Toast.makeText(
															getApplicationContext(),
															getString(R.string.gp_error),
															Toast.LENGTH_SHORT)
															.show();
													Log.e(UIApplication.TAG,
															getString(R.string.gp_error));
												}
											}
										}
									});
						}
					} catch (Exception e) {
						if (e.getMessage() != null) {
							errorMessage = e.getMessage();
						} else if (e instanceof NullPointerException) {
							errorMessage = "NullPointerException";
						} else if (e instanceof IOException) {
							errorMessage = "IOException";
						} else if (e instanceof MalformedURLException) {
							errorMessage = "MalformedURLException";
						} else {
							errorMessage = "Exception";
						}
						Log.e(UIApplication.TAG, "Catch: " + errorMessage);
					}
				} else {
					Log.e(UIApplication.TAG, "Titles list null");
				}
			} else {
				Log.e(UIApplication.TAG, errorMessage);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AdHelper.release(this);
		super.onDestroy();
	}
	
	
}
