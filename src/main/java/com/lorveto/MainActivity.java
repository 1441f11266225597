/*
 * Shows the bundled ringtones in a vertical RecyclerView with a music-volume seek bar and ad
 * slots, and keeps playback state in public static fields. onCreate starts the native-ad request,
 * then init builds the list from a copy of UIApplication.listOfRingtones. When the ad helper
 * reports success, setNativeAds runs FillListWithItemsTask, which rebuilds the list with ad rows
 * mixed in and swaps in a new adapter; both ad callbacks then add a banner. A settings observer
 * keeps the seek bar in step with volume changes made elsewhere, and the shared MediaPlayer is
 * released in onStop only when the activity is finishing.
 */
package com.lorveto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;

import start.AdHelper;

public class MainActivity extends Activity implements AdHelper.AdsListener {
	/**
	 * Value held in mPlayingPosition while no row is playing; init resets to it.
	 */
	public static final int NOT_PLAYING = -1;
	public static int mPlayingPosition;
	public static String currentPlayingRingtoneID;
	public static CustomListAdapter cla;
	SharedPreferences.Editor editor;
	SharedPreferences settings;
	/**
	 * One player shared through a static field; init releases any earlier instance before making a
	 * new one.
	 */
	public static MediaPlayer mMediaPlayer;
	
	////
	ArrayList<RingtoneItem> listOfRingtonesAndLinks = new ArrayList<RingtoneItem>();
	RecyclerView listOfRingtones;
	
	ProgressDialog dialog;
	boolean fillingListOnCreateStarted;
	/**
	 * True between onResume and onStop; the fill task shows its progress dialog only while this is
	 * set.
	 */
	boolean isInActivity;

	SeekBar volumeSeekbar = null;
	AudioManager audioManager = null;
	
	////
	ArrayList<UnifiedNativeAd> listOfNativeAds;
	boolean nativeAdsAvailable;
	boolean filledWithNativeAds;
	boolean backPressed = false;
	RelativeLayout rlAdViewHolder;
	
	FillListWithItemsTask fillListWithItemsTask;
	SettingsContentObserver settingsContentObserver;

	/**
	 * Cleared on every onResume.
	 */
	public static boolean isLockedForSettingsPressed;

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	private static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	public void nativeLoaded() {
		setNativeAds();
		//set banner
		AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
	}

	@Override
	public void nativeFailed() {
		//set banner
		AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backPressed = false;
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hardware volume keys then move the music stream, the same stream the seek bar drives.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		//start requesting native ads
		AdHelper.getInstance(this).initializeAdMobNative(this, this.getResources().getInteger(R.integer.nativeNo));
		init();
	}

	/**
	 * Builds the playback state, the first-run and tutorial handling, the list and the volume
	 * controls; onCreate calls it after setContentView because it looks views up by id.
	 */
	void init() {
		// get shared preference
		settings = getSharedPreferences(UIApplication.SHARED_PREFS_NAME, 0);
		editor = settings.edit();

		// initialize object for media player (ringtone)
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mPlayingPosition = NOT_PLAYING;

		// 1st run init code
		boolean prviPut = settings.getBoolean("PrviPut", true);

		// Runs on the first launch, or when the stored versionCode (default 1) is below 12 and
		// brojac is at most MELODIES_COUNT-1. For example, with 30 melodies and brojac 25, 25 <=
		// 29 passes. Writing versionCode 12 and PrviPut false afterwards keeps it from running
		// again.
		if (prviPut || (!prviPut && settings.getInt("versionCode", 1) < 12 && UIApplication.brojac <= UIApplication.MELODIES_COUNT-1)) {
			AlarmService alarm = new AlarmService(this);
			alarm.startAlarm();

			// update shared preference with new version code
			editor.putInt("versionCode", 12);
			editor.putBoolean("PrviPut", false);
			editor.apply();
		}

		// The toast shows on the first two launches: the counter goes 0 to 1, then 1 to 2, and at
		// 2 it stops.
		int tutorialCounter = settings.getInt("tutorialCounter", 0);
		if(tutorialCounter < 2) {
			editor.putInt("tutorialCounter", ++tutorialCounter).apply();
			Toast textNotificationMsg = Toast.makeText(this, getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
			textNotificationMsg.setGravity(Gravity.CENTER, 0, 0);
			textNotificationMsg.show();
		}

		rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.app_name).toUpperCase());
		txtTitle.setTypeface(UIApplication.customTitle);

		listOfRingtones = (RecyclerView) findViewById(R.id.rintoneList);
		// A shallow copy, so the fill task can clear and refill this list without changing
		// UIApplication's shared one.
		listOfRingtonesAndLinks = (ArrayList<RingtoneItem>) UIApplication.listOfRingtones.clone(); //if there are no native ads
		// listOfNativeAds is set here only if setNativeAds has already run; otherwise null is
		// passed.
		cla = new CustomListAdapter(MainActivity.this, listOfRingtones, listOfRingtonesAndLinks, listOfNativeAds);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		listOfRingtones.setLayoutManager(layoutManager);
		listOfRingtones.setAdapter(cla);
        listOfRingtones.setHasFixedSize(true);

		// Any failure is printed and leaves the seek bar unwired instead of ending onCreate.
		try {
			volumeSeekbar = (SeekBar) findViewById(R.id.seekBar);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// The bar's max was set to the stream maximum, so each step is one volume
					// index; flag 0 shows no system volume UI.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Watches every system setting, with descendants included; onChange reads volumeSeekbar,
		// which is assigned above, and onDestroy unregisters it.
		settingsContentObserver = new SettingsContentObserver(getApplicationContext(), new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
	}
	
	public void setNativeAds() {
		listOfNativeAds = AdHelper.getInstance(MainActivity.this).getAdMobNativeAds();
		// True only for a non-null list with at least one ad.
		nativeAdsAvailable = ( listOfNativeAds != null && listOfNativeAds.size()>0 );
		if (nativeAdsAvailable && !filledWithNativeAds) {
			fillListOfItems();
		}
	}

	private void fillListOfItems() {
		fillingListOnCreateStarted = true;
		fillListWithItemsTask = new FillListWithItemsTask();
		// From Honeycomb on, plain execute runs tasks one at a time on a single serial thread, so
		// the thread pool is chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fillListWithItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			fillListWithItemsTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isInActivity = true;
		isLockedForSettingsPressed = false;
		//reload interstitial
		AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);
	}

	@Override
	public void onStop() {
		isInActivity = false;
		// A stop that is not finishing leaves the player untouched, so playback may go on.
		if (isFinishing()) {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity here; it only sets the flag
		// and asks the helper for the exit interstitial.
		backPressed = true;
		AdHelper.getInstance(this).showAppExitInterstitial();
	}

	@Override
	public void onDestroy() {
		// Removes the observer registered in init on the same application context.
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
		AdHelper.release(this);
		super.onDestroy();
	}

	/**
	 * Creates DCIM under external storage if missing; returns false if that fails, otherwise
	 * whether the folder can be written.
	 */
	private static boolean checkFsWritable() {
		// make sure the DCIM directory exists, then check whether it is writable
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs())
				return false;
		}

		return directory.canWrite();
	}

	class FillListWithItemsTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// The dialog is built once and reused on later runs of the task.
			if (dialog == null) {
				dialog = new ProgressDialog(MainActivity.this);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.progress_loading));
			}
			// Shows only while the activity is visible and not finishing.
			if (!isFinishing() && isInActivity && dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// Puts an ad row after every NATIVE_ADS_ROWS_SKIPPER ringtones until the ads run out.
			// With skipper 3, 10 ringtones and 2 ads, there are 10/3 = 3 groups, giving r0 r1 r2
			// A0 r3 r4 r5 A1 r6 r7 r8, then r9 from the tail loop: 12 rows.
			if (nativeAdsAvailable) {
				listOfRingtonesAndLinks.clear();
				int adsCounter = 0;
				int actualItemCounter = 0;
				// Integer division drops the remainder; those last ringtones are added by the loop
				// below.
				for(int loop = 0, counter = UIApplication.listOfRingtones.size()/UIApplication.NATIVE_ADS_ROWS_SKIPPER; loop < counter;loop++) {
					for (int j = 0; j < UIApplication.NATIVE_ADS_ROWS_SKIPPER; j++) {
						// first, fill with UIApplication.NATIVE_ADS_ROWS_SKIPPER actual items contained in list of Ringtones
						listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(actualItemCounter++));
					}
					//add native ads
					if (adsCounter < listOfNativeAds.size()) { //in case there are fewer ads than groups of rows
						// The item's number is the index into listOfNativeAds that this row shows.
						RingtoneItem nativeAdItem = new RingtoneItem(adsCounter++, RingtoneItem.State.NATIVE_AD);
						listOfRingtonesAndLinks.add(nativeAdItem);
					}
				}
				for (int i = actualItemCounter; i < UIApplication.listOfRingtones.size(); i++) {
					listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(i));
				}

				// When the resource says yes (any case), ads not placed between groups go at the
				// end: with 5 ads in the example above, A3 and A4 follow r9.
				if (getString(R.string.fillWithAllNativeAds).equalsIgnoreCase("yes")) {
					int counter = adsCounter;
					for (int i = counter; i < listOfNativeAds.size(); i++) {
						RingtoneItem new_ad = new RingtoneItem(counter++, RingtoneItem.State.NATIVE_AD);
						listOfRingtonesAndLinks.add(new_ad);
					}
				}
			}
			// The result is always 1, so onPostExecute always installs the rebuilt list.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			// The dialog is non-null here because onPreExecute created it.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (integer == 1) {
				// The adapter gets its own shallow copies of both lists, so later refills of the
				// activity's lists do not change what it holds.
				cla = new CustomListAdapter(MainActivity.this, listOfRingtones, (ArrayList<RingtoneItem>)listOfRingtonesAndLinks.clone(), (ArrayList<UnifiedNativeAd>)listOfNativeAds.clone());
				LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
				listOfRingtones.setLayoutManager(layoutManager);
				listOfRingtones.setAdapter(cla);
                listOfRingtones.setHasFixedSize(true);
			}
		}
	}

	/**
	 * Re-reads the music volume on any system-settings change and moves the seek bar, so volume
	 * keys or other apps show up on it.
	 */
	public class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Context context, Handler handler) {
			super(handler);

			// Sets this observer's own audioManager field, which hides the activity's field of the
			// same name.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this observer itself are not delivered.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Runs on the Handler created in init on the main thread, so the seek bar is updated
			// on the UI thread.
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			volumeSeekbar.setProgress(currentVolume);
		}

		private AudioManager audioManager;
	}
}
