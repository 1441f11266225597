package com.lorveto;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executor;

import start.AdHelper;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in the tests: what a new process on a device would give the app. */
public class Host {

	/** A new process: AdHelper starts afresh, the media player knows every asset, background tasks run at once. */
	public static void start() throws Exception {
		// The singleton and the flags are static and outlive a test, so they are cleared here as a
		// fresh process would clear them.
		Field instance = AdHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AdHelper.isInterstitialFired = false;
		AdHelper.isInterstitialDisplayed = false;
		// an asset's data source is named by its offset in the apk, so a test can tell which one plays
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports 3000 ms, so preparing any asset succeeds without a per-file
				// entry.
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		// Background work runs on the calling thread, so its result is in place by the next
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		});
	}

	/**
	 * Advances the main looper's clock by millis and runs every task that falls due.
	 */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
