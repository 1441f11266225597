/*
 * Runs once per process before any activity and fills static state the activities read: screen
 * metrics, typefaces, the ringtone list and each ringtone's locked state. onCreate loads the ad
 * row spacing and locked count from integer resources and opens preferences before
 * getMelodiesFromAssets, because that method needs both to decide how many asset files start
 * unlocked. Fonts fall back to the default typeface when custom fonts are off or missing, and the
 * image loader is configured last.
 */
package com.lorveto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.ArrayList;

import junit.framework.Assert;

public class UIApplication extends Application {
	//shared preferences
	public static final String SHARED_PREFS_NAME = "izzy_ringtones";
	public final String NO_ARRAY = "EMPTY";
	
	//folder & filename for notification counter
	String NOTIF_COUNTER_FILE = ".notif_counter.dat";
	String NOTIF_COUNTER_FOLDER_NAME = "download";
	/**
	 * Divisor that turns asset file lengths in bytes into whole kilobytes.
	 */
	final int KILO = 1024;
	
	/**
	 * Starting value only; getMelodiesFromAssets sets it to the number of asset files found.
	 */
	public static int MELODIES_COUNT = 30;
	/**
	 * Read from the "Brojac" preference; ringtones whose index is below it are built as unlocked.
	 */
	static int brojac;
	public static int screenWidth;  // pixels
	public static int screenHeight; // pixels
	public static float screenDensity;
	/**
	 * One fifth of the screen width in pixels, rounded: 1080 wide gives 216.
	 */
	public static int stickeeSize;
	static final String TAG = "Izzy_Ringtones";
	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
	/**
	 * Stored in arrayOfRingtoneState for locked ringtones; unlocked ones hold 1.
	 */
	public static final int NOTIFICATION_COUNTER = -1;

	public static int FIRST_LOCKED_INDEX = 5;
	/**
	 * Starting value; onCreate replaces it and FIRST_LOCKED_INDEX from integer resources.
	 */
	public static int NATIVE_ADS_ROWS_SKIPPER = 3;

	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static ArrayList<RingtoneItem> listOfRingtones;
	public static String[] arrayOfMelodyNames;
	public static String[] arrayOfMelodyResources;
	public static Integer[] arrayOfRingtoneState;

	public static int MAXIMALNI_BROJ_NOTIFIKACIJA = 3;
	public static final int ARRAY_STEP_OFFEST = 3;

	public static Typeface customTitle;
	public static Typeface customRest;
	public static Typeface customAltTitle;
	public static Typeface customAltRest;
	String TITLE_FONT_FROM_ASSET;
	String REST_FONT_FROM_ASSET;

	@Override
	public void onCreate() {
		super.onCreate();

		///
		NOTIF_COUNTER_FOLDER_NAME = this.getPackageName();
		// A leading dot marks the file as hidden on Unix-style file systems.
		NOTIF_COUNTER_FILE = "." + this.getPackageName() + "_nc.dat";

		///

		NATIVE_ADS_ROWS_SKIPPER = this.getResources().getInteger(R.integer.nativeAdsRowsSkipper);
		FIRST_LOCKED_INDEX = this.getResources().getInteger(R.integer.numOfLockedRingtones);
		///

		//shared preferences
		prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		editor = prefs.edit();
		//
		stickeeSize = Math.round(this.getBaseContext().getResources().getDisplayMetrics().widthPixels / 5f);

		// Get screen size
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Size in pixels
		screenWidth  = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.density;
		//load custom fonts if any
		loadCustomFonts();

		// Must follow the prefs and FIRST_LOCKED_INDEX setup above, since it reads both.
		getMelodiesFromAssets(getApplicationContext(),"ringtones");

		//init image loader
		initImageLoader(getApplicationContext());
	}
	
	/**
	 * LIFO order loads the most recently requested images first, and only one size of each image
	 * is cached in memory.
	 */
	private void initImageLoader(Context context) {
	    ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
	    config.threadPriority(Thread.NORM_PRIORITY);
	    config.denyCacheImageMultipleSizesInMemory();
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
	}
	
	void loadCustomFonts() {
		// customRest and customAltRest get no default and are set only when their asset opens.
		customTitle = customAltTitle = Typeface.DEFAULT;
		if(getString(R.string.useCustomFonts).equalsIgnoreCase("YES")) {
			TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.title_custom_font);
			REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.rest_custom_font);

			AssetManager mgr = this.getResources().getAssets();
			try {
				// Opening and closing checks that the asset exists; a missing file jumps to the
				// catch before createFromAsset runs.
				mgr.open(TITLE_FONT_FROM_ASSET).close();
				customTitle = Typeface.createFromAsset(this.getAssets(), TITLE_FONT_FROM_ASSET);

				TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
				mgr.open(TITLE_FONT_FROM_ASSET).close();
				customAltTitle = Typeface.createFromAsset(this.getAssets(), TITLE_FONT_FROM_ASSET);
			} catch (IOException e) {
				e.printStackTrace();
				// A missing title font does not stop the alternate title font from being tried.
				TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
				try {
					mgr.open(TITLE_FONT_FROM_ASSET).close();
					customAltTitle = Typeface.createFromAsset(this.getAssets(), TITLE_FONT_FROM_ASSET);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			try {
				mgr.open(REST_FONT_FROM_ASSET).close();
				customRest = Typeface.createFromAsset(this.getAssets(), REST_FONT_FROM_ASSET);
				//init alt rest
				REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
				mgr.open(REST_FONT_FROM_ASSET).close();
				customAltRest = Typeface.createFromAsset(this.getAssets(), REST_FONT_FROM_ASSET);
			} catch (IOException e) {
				e.printStackTrace();
				REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
				try {
					mgr.open(REST_FONT_FROM_ASSET).close();
					customAltRest = Typeface.createFromAsset(this.getAssets(), REST_FONT_FROM_ASSET);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void getMelodiesFromAssets(Context ctx, String assetFolder) {
		if (listOfRingtones != null) {
			listOfRingtones = null;
		}
		// Rebuilt from scratch on each call.
		listOfRingtones = new ArrayList<RingtoneItem>();
		Assert.assertNotNull(ctx);
		AssetManager am = ctx.getAssets();
		try {
			String[] list = am.list(assetFolder);
			MELODIES_COUNT = list.length;
			// The default is the file count minus the locked count: 30 files with 5 locked gives
			// 25, so indexes 0 to 24 start unlocked and 25 to 29 locked.
			brojac = prefs.getInt("Brojac",
					MELODIES_COUNT - FIRST_LOCKED_INDEX);

			arrayOfRingtoneState = new Integer[MELODIES_COUNT];
			arrayOfMelodyNames = new String[list.length];
			arrayOfMelodyResources = new String[list.length];

			String nameMelody;
			for (int i = 0; i < list.length; i++) {
				nameMelody = list[i];
				arrayOfMelodyResources[i] = assetFolder + "/" + nameMelody;
				arrayOfMelodyNames[i] = nameMelody;
				// Opened only to read the length; an IOException on any file stops the loop and
				// keeps only the items added so far.
				AssetFileDescriptor descriptor = getAssets().openFd(arrayOfMelodyResources[i]);
				long fileLength = descriptor.getLength();
				descriptor.close();
				if ( i < brojac ) {
					arrayOfRingtoneState[i] = 1;
					// Size in whole kilobytes by integer division: 5000 bytes gives "4".
					listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(fileLength / KILO), arrayOfMelodyResources[i], RingtoneItem.State.UNLOCKED));
				} else {
					arrayOfRingtoneState[i] = NOTIFICATION_COUNTER;
					listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(fileLength / KILO), arrayOfMelodyResources[i], RingtoneItem.State.LOCKED));
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int convertDipToPixels(float dips, Context ctx) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 +
		// 0.5, giving 28.
		return (int) (dips * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	public static boolean isNetworkAvailable(Activity c) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
