/*
 * Robolectric tests that run each sizing case through both ScalingHelper and ScalingPhotos. They
 * cover the sample size chosen from decoded bounds and a rotation angle, decoding a resource with
 * that sample size, and scaling a bitmap to fit a requested width and height. sampleSize fakes
 * decoded bounds by filling BitmapFactory.Options by hand. scaled builds an immutable bitmap, so
 * the scale functions see what a decoder would return.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** ScalingHelper and ScalingPhotos hold the same rules; each case runs through both. */
@RunWith(RobolectricTestRunner.class)
public class ScalingTest {
	/**
	 * Each loop runs once for ScalingHelper (false) and once for ScalingPhotos (true).
	 */
	static final boolean[] BOTH = { false, true };
	/**
	 * The sizes asserted for decoding and reading rest on this 100x100 size.
	 */
	static final int ICON = android.R.drawable.sym_def_app_icon; // 100x100 on this host
	Context context = RuntimeEnvironment.getApplication();

	static int sampleSize(boolean photos, int width, int height, int reqWidth, int reqHeight, float angle) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return photos ? ScalingPhotos.calculateInSampleSize(options, reqWidth, reqHeight, angle)
				: ScalingHelper.calculateInSampleSize(options, reqWidth, reqHeight, angle);
	}

	static Bitmap scaled(boolean photos, int width, int height, int reqHeight) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false); // immutable, as decoded
		// The width asked is always 100, with a null context.
		return photos ? ScalingPhotos.scaleBitmapToDimension(null, bitmap, 100, reqHeight)
				: ScalingHelper.scaleBitmapToDimension(null, bitmap, 100, reqHeight);
	}

	static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void sampleSizeIsTheLargerRatioTakenAcrossWhenRotated() {
		for (boolean photos : BOTH) {
			// 1000x600 against 300x100 gives ratios of about 3 and 6, and the larger, 6, wins; at
			// 90 degrees the bounds are taken across, 600/300 is 2 and 1000/100 is 10, so 10.
			assertEquals(6, sampleSize(photos, 1000, 600, 300, 100, 0));
			assertEquals(10, sampleSize(photos, 1000, 600, 300, 100, 90));
			// A source smaller than the request still gives 1, never less.
			assertEquals(1, sampleSize(photos, 200, 100, 300, 300, 0));
		}
	}

	@Test
	public void decodingRoundsTheSampleSizeUpToAPowerOfTwo() {
		// 100 over 16 gives 6, rounded up to the power of two 8, and decoding 100 pixels with a
		// sample size of 8 gives 12.
		assertSize(12, 12, ScalingHelper.decodeSampledBitmapFromRes(context, ICON, 16, 16, 0f));
		assertSize(12, 12, ScalingPhotos.decodeSampledBitmapFromRes(context, ICON, 16, 16, 0f));
	}

	@Test
	public void bitmapsAreScaledToFitTheRequestedSize() {
		// readImage goes on to scale to exactly 16x16, unlike the sampled decode alone.
		assertSize(16, 16, ScalingHelper.readImage(context, ICON, 16, 16));
		assertSize(16, 16, ScalingPhotos.readImage(context, ICON, 16, 16));
		assertSize(16, 16, ScalingPhotos.readImage565(context, ICON, 16, 16));
		assertNull(ScalingPhotos.readImage(context, "missing.png", 16, 16)); // an asset that can't be read gives no image
		for (boolean photos : BOTH) {
			// 400x200 fits width 100 at 100x50, whose height is within 100.
			assertSize(100, 50, scaled(photos, 400, 200, 100));
			// 40x400 would be too tall at width 100, so the height is capped at 100 and the width
			// becomes 10.
			assertSize(10, 100, scaled(photos, 40, 400, 100));
			// Small bitmaps are enlarged: 50x20 grows to 100x40.
			assertSize(100, 40, scaled(photos, 50, 20, 100));
			assertSize(100, 300, scaled(photos, 50, 150, 300)); // taller than the width asked, within the height asked
			assertFalse(scaled(photos, 100, 50, 100).isRecycled()); // already at size: the same bitmap comes back
		}
	}
}
