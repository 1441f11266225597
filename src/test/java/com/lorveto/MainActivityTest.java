/*
 * Tests MainActivity's ringtone list under Robolectric on a screen 2000dp high. setUp resets host
 * state and opens a fresh activity through open(), which one test calls again to count starts. The
 * row, text and icon helpers read the list's children by index. Tests cover listing and locking,
 * the tutorial toast, playback through the static MainActivity.mMediaPlayer, the volume bar,
 * opening settings, releasing resources on back and on recreate, and where native ad rows are
 * placed.
 */
package com.lorveto;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import start.AdHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {
	Application app;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		open();
	}

	/**
	 * setup() drives create, start and resume. The 100 ms idle then runs whatever the activity
	 * posted to the main looper.
	 */
	void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Host.idle(100);
	}

	/**
	 * row(i) is the i-th child of the list, which after ads are loaded can be an ad row rather
	 * than a ringtone.
	 */
	View row(int index) {
		return ((ViewGroup) activity.findViewById(R.id.rintoneList)).getChildAt(index);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the play button's drawable was created from, so tests can compare it
	 * with R.drawable ids.
	 */
	int icon(View row) {
		Drawable drawable = ((ImageView) row.findViewById(R.id.btnPlay)).getDrawable();
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void listsEachRingtoneWithSizeAndLocksTheLastOnes() throws Exception {
		String[] files = app.getAssets().list("ringtones");
		int locked = app.getResources().getInteger(R.integer.numOfLockedRingtones);
		assertEquals(files.length, ((ViewGroup) activity.findViewById(R.id.rintoneList)).getChildCount());
		for (int i = 0; i < files.length; i++) {
			AssetFileDescriptor fd = app.getAssets().openFd("ringtones/" + files[i]);
			// The title is the file name without its last four characters, e.g. "Bass Drop.wav"
			// shows as "Bass Drop".
			assertEquals(files[i].substring(0, files[i].length() - 4), text(row(i), R.id.txtRingtoneTitle));
			// The size is whole kilobytes by integer division, e.g. 5000 bytes shows as "4KB - "
			// followed by the size label.
			assertEquals(fd.getLength() / 1024 + "KB - " + app.getString(R.string.txt_size), text(row(i), R.id.txtRingtoneSize));
			// Only the last numOfLockedRingtones rows are dimmed. For example, with 10 files and 3
			// locked, rows 7 to 9 are dimmed.
			assertEquals(i >= files.length - locked, row(i).getAlpha() < 1f);
		}
		assertEquals("DUBSTEP RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void tutorialToastShowsOnTheFirstTwoStartsOnly() {
		// setUp's open was the first start and this makes three in all, yet only two toasts are
		// expected.
		controller.pause().stop().destroy();
		open();
		controller.pause().stop().destroy();
		open();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowPlaysItsFileAndTappingAgainStops() throws Exception {
		row(1).performClick();
		Host.idle(100);
		// The player is a static field on MainActivity, so it is read there rather than from the
		// activity instance.
		MediaPlayer player = MainActivity.mMediaPlayer;
		AssetFileDescriptor fd = app.getAssets().openFd(UIApplication.listOfRingtones.get(1).resource);
		// Host.start names each asset source by its offset, so matching DataSources proves row 1's
		// own file was loaded.
		assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.btn_stop_selector, icon(row(1)));
		// Only the tapped row switches to the stop icon; the other rows keep the play icon.
		assertEquals(R.drawable.btn_play_selector, icon(row(0)));

		// A second tap on the playing row stops playback instead of restarting it.
		row(1).performClick();
		Host.idle(100);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_play_selector, icon(row(1)));
	}

	@Test
	public void tappingALockedRowShowsLockedToastAndPlaysNothing() {
		// The last row is expected to be locked when the activity opens fresh.
		row(UIApplication.MELODIES_COUNT - 1).performClick();
		assertEquals(app.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.mMediaPlayer.isPlaying());
		// IDLE means no data source was ever set, so a locked row does not even load its file.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(MainActivity.mMediaPlayer).getState());
	}

	@Test
	public void seekBarSetsMusicVolume() {
		((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(4);
		// Seek-bar progress maps one-to-one to the STREAM_MUSIC volume.
		assertEquals(4, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void settingsButtonOpensSettingsForThatRingtoneOnce() {
		// Two quick taps on the same button must start the settings screen only once, as the null
		// check below confirms.
		row(2).findViewById(R.id.btnSettings).performClick();
		row(2).findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The extra carries the full file name, extension included, taken from arrayOfMelodyNames.
		assertEquals(UIApplication.arrayOfMelodyNames[2], intent.getStringExtra("ringtoneNameWithExtension"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backFinishesAndReleasesThePlayerAndTheVolumeWatch() {
		row(0).performClick();
		MediaPlayer player = MainActivity.mMediaPlayer;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Pausing and stopping a finishing activity must release the player and clear the static
		// field.
		controller.pause().stop();
		assertNull(MainActivity.mMediaPlayer);
		// END is the state a MediaPlayer reaches after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		controller.destroy();
		// The volume watch is a content observer on Settings.System, which must be unregistered by
		// destroy.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void aRecreatedListReleasesThePlayerItReplaces() {
		row(0).performClick();
		MediaPlayer player = MainActivity.mMediaPlayer;
		// The recreated activity builds a new list, and the player from the old one must already
		// be released.
		controller.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void nativeAdsFollowEveryFewRingtonesAndTheRestAtTheEnd() {
		// An ad row follows every skipper ringtones; any ads left over go after the last ringtone.
		int skipper = app.getResources().getInteger(R.integer.nativeAdsRowsSkipper);
		for (int i = 0; i < 5; i++) {
			AdHelper.getInstance(activity).getAdMobNativeAds().add(ad("App " + i, "Install " + i));
		}
		activity.nativeLoaded();
		Host.idle(100);
		// Example with 10 ringtones and skipper 3: inline is 3, ads sit at rows 3, 7 and 11, the
		// last ringtone at row 12, and ads 3 and 4 at rows 13 and 14.
		int ringtones = UIApplication.MELODIES_COUNT, inline = ringtones / skipper;
		assertEquals(ringtones + 5, ((ViewGroup) activity.findViewById(R.id.rintoneList)).getChildCount());
		for (int i = 0; i < inline; i++) {
			View adRow = row((i + 1) * (skipper + 1) - 1);
			assertEquals("App " + i, text(adRow, R.id.txtAppTitle));
			assertEquals("Install " + i, text(adRow, R.id.txtActionButtonTitle));
		}
		assertEquals(UIApplication.arrayOfMelodyNames[ringtones - 1].replace(".wav", ""), text(row(ringtones + inline - 1), R.id.txtRingtoneTitle));
		assertEquals("App 4", text(row(ringtones + 4), R.id.txtAppTitle));
	}

	/**
	 * Supplies the headline and call-to-action the ad rows show, with a null icon.
	 */
	static UnifiedNativeAd ad(final String headline, final String callToAction) {
		return new UnifiedNativeAd() {
			@Override
			public String getHeadline() {
				return headline;
			}

			@Override
			public String getCallToAction() {
				return callToAction;
			}

			@Override
			public Image getIcon() {
				return null;
			}
		};
	}
}
