/*
 * Loads images from drawable resources or the assets folder at reduced resolution and scales them
 * to a target size, using the same sampling, case and factor rules as ScalingHelper, plus asset
 * decoding, exact stretching into an RGB_565 bitmap and an EXIF rotation lookup. Every decode
 * reads bounds first, picks a sample with calculateInSampleSize, rounds it up to a power of two,
 * then decodes pixels. The path overload of readImage decodes through returnScaledResource and
 * always applies the default factor rule, while the resource overload first classifies the bitmap
 * into a case. checkRotationAngle returns degrees in the 90 and 270 form that
 * calculateInSampleSize tests for.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ScalingPhotos {
	/**
	 * Turns a case number into one factor for both axes: case 1 divides reqScreenWidth by the
	 * height, case 2 fits the width, case 4 divides reqScreenWidth by the height, and cases 3 and
	 * 5 keep 1. Any other number, including 0, takes the default branch.
	 */
	private static float calculateFactor(int case_num, Bitmap b,
			int reqScreenWidth, int reqScreenHeight) {
		float factor = 1f;
		switch (case_num) {
		case 1:
			factor = ((float) reqScreenWidth) / ((float) b.getHeight());
			break;
		case 2: // HeightImg==HeightReq
			factor = ((float) reqScreenWidth) / ((float) b.getWidth());
			break;
		case 4:
			factor = ((float) reqScreenWidth) / ((float) b.getHeight());
			break;
		case 5:
		case 3:
			break;
		// A too-wide bitmap is shrunk to the width, else a too-tall one to the height, else it is
		// enlarged by the smaller ratio; 400 by 300 into 800 by 900 gives min(2, 3)=2, so 800 by
		// 600.
		default:
			Log.v("Visina ekrana je", String.valueOf(reqScreenWidth));
			if (b.getWidth() > reqScreenWidth) {
				Log.v("GetScaleFactor",
						"sirina veca od visine bmp i sirine ekrana");
				factor = ((float) reqScreenWidth) / ((float) b.getWidth());
			} else if (b.getHeight() > reqScreenHeight) {
				Log.v("GetScaleFactor drugi uslov",
						"visina"
								+ String.valueOf(b.getHeight())
								+ "veca od sirine bmp i visine ekrana");
				Log.v("GetScaleFactor",
						String.valueOf(reqScreenHeight / b.getHeight()));
				factor = ((float) reqScreenHeight) / ((float) b.getHeight());
			} else {
				Log.v("GetScaleFactor", "ostalo");
				factor = Math.min(((float) reqScreenWidth)
						/ ((float) b.getWidth()), ((float) reqScreenHeight)
						/ ((float) b.getHeight()));
			}
		}
		return factor;
	}

	/**
	 * Applies the default factor rule and recycles the input when a new bitmap comes back, so the
	 * caller must switch to the returned one.
	 */
	public static Bitmap scaleBitmapToDimension(Context c, Bitmap b,
			int reqWidth, int reqHeight) {
		final Matrix matrix = new Matrix();
		Bitmap scaledBitmap;

		matrix.set(new Matrix()); /* initialize to the identity matrix */

		float factor = ScalingPhotos.calculateFactor(0, b, reqWidth, reqHeight);

		matrix.reset();
		matrix.postScale(factor, factor);
		scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
				b.getHeight(), matrix, true);

		Log.v("Posle skaliranja bitmape",
				"Visina " + String.valueOf(scaledBitmap.getHeight())
						+ "Sirina " + String.valueOf(scaledBitmap.getWidth()));

		// Bitmap.createBitmap may return the source itself, and recycling it then would leave the
		// caller nothing to draw.
		if (scaledBitmap != b)
			b.recycle();

		matrix.reset();

		return scaledBitmap;
	}

	@SuppressWarnings("deprecation")
	public static Bitmap readImage(Context c, String path, int reqWidth,
			int reqHeight) {
		final Matrix matrix = new Matrix();
		// returnScaledResource takes height before width, matching this call. A null result from a
		// missing asset or failed decode is passed straight back.
		Bitmap b = returnScaledResource(c, path, 0.0f, reqHeight, reqWidth);
		if (b == null)
			return null;
		Bitmap scaledBitmap;
		matrix.set(new Matrix()); /* initialize to the identity matrix */

		Log.v("Ekran: ", "Visina " + String.valueOf(reqHeight) + "Sirina "
				+ String.valueOf(reqWidth));

		// Case 0 always selects calculateFactor's default rule, so assets get no case
		// classification.
		int case_flag = 0;
		float factor = ScalingPhotos.calculateFactor(case_flag, b, reqWidth,
				reqHeight);

		Log.v("Pre skaliranja bitmape",
				"Visina " + String.valueOf(b.getHeight()) + "Sirina "
						+ String.valueOf(b.getWidth()));

		matrix.reset();
		matrix.postScale(factor, factor);

		scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
				b.getHeight(), matrix, true);

		Log.v("Posle skaliranja bitmape",
				"Visina " + String.valueOf(scaledBitmap.getHeight())
						+ "Sirina " + String.valueOf(scaledBitmap.getWidth()));

		matrix.reset();

		return scaledBitmap;
	}

	/**
	 * Stretches the sampled resource into exactly reqWidth by reqHeight with separate x and y
	 * scales, so the aspect ratio is not kept: 500 by 1000 into 1080 by 1920 uses 2.16 and 1.92.
	 * RGB_565 stores 2 bytes per pixel and has no alpha channel.
	 */
	public static Bitmap readImage565(Context c, int resource, int reqWidth,
			int reqHeight) {
		Bitmap b = ScalingPhotos.decodeSampledBitmapFromRes(c, resource,
				reqWidth, reqHeight, 0.0f);
		float scaleWidth = (float) reqWidth / b.getWidth();
		float scaleHeight = (float) reqHeight / b.getHeight();

		Bitmap c565 = Bitmap.createBitmap(reqWidth, reqHeight,
				Bitmap.Config.RGB_565);
		Matrix m = new Matrix();
		m.setScale(scaleWidth, scaleHeight, 0, 0);
		Canvas canvas = new Canvas(c565);
		canvas.setMatrix(m);
		// With the matrix set on the canvas, drawing at 0,0 fills the whole target.
		canvas.drawBitmap(b, 0, 0, null);
		return c565;
	}

	public static Bitmap readImage(Context c, int resource, int reqWidth,
			int reqHeight) {

		final Matrix matrix = new Matrix();
		Bitmap b = decodeSampledBitmapFromRes(c, resource, reqWidth, reqHeight,
				0.0f);
		Bitmap scaledBitmap;

		matrix.set(new Matrix()); /* initialize to the identity matrix */

		Log.v("Ekran: ", "Visina " + String.valueOf(reqHeight) + "Sirina "
				+ String.valueOf(reqWidth));

		// An identity copy; the case tests run against it.
		scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
				b.getHeight(), matrix, true);
		int case_flag = 0;

		// The last matching condition decides the case
		if (scaledBitmap.getWidth() == scaledBitmap.getHeight())
			case_flag = 1;
		// With a 720 by 1280 request, a 720 by 1280 bitmap matches cases 3 and 5 and ends at 5
		// with factor 1, while 720 by 1500 matches only case 4 and gets 720/1500 = 0.48, about 346
		// by 720.
		if (scaledBitmap.getWidth() > reqWidth
				&& scaledBitmap.getHeight() == reqHeight)
			case_flag = 2;
		if (scaledBitmap.getWidth() <= reqWidth
				&& scaledBitmap.getHeight() == reqHeight)
			case_flag = 3;
		if (scaledBitmap.getWidth() == reqWidth
				&& scaledBitmap.getHeight() > reqHeight)
			case_flag = 4;
		if (scaledBitmap.getWidth() == reqWidth
				&& scaledBitmap.getHeight() <= reqHeight)
			case_flag = 5;

		float factor = ScalingPhotos.calculateFactor(case_flag, scaledBitmap, reqWidth,
				reqHeight);

		Log.v("Pre skaliranja bitmape",
				"Visina " + String.valueOf(scaledBitmap.getHeight()) + "Sirina "
						+ String.valueOf(scaledBitmap.getWidth()));

		matrix.reset();
		matrix.postScale(factor, factor);

		scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
				scaledBitmap.getHeight(), matrix, true);

		Log.v("Posle skaliranja bitmape",
				"Visina " + String.valueOf(scaledBitmap.getHeight())
						+ "Sirina " + String.valueOf(scaledBitmap.getWidth()));

		matrix.reset();

		return scaledBitmap;
	}

	/* Funkcija koja vraca skalirani bitmap iz assets foldera */
	private static Bitmap returnScaledResource(Context c, String path,
			float angle, int reqHeight, int reqWidth) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the asset's size; the stream stays open for the second
			// pass.
			options.inJustDecodeBounds = true;
			Log.v("returnScaledResource", "Asset path je: " + path);
			InputStream is = c.getAssets().open(path);
			BitmapFactory.decodeStream(is, null, options);

			options.inDither = true;

			// Force Android to free up memory used by this Bitmap as soon
			// as it can.
			options.inPurgeable = true;

			// If some Bitmaps scaled from it are held in memory as shallow
			// copies,
			// do not make deep copies of that Bitmap.
			options.inInputShareable = true;

			// The sampling options set above take effect only on the second decode.
			options.inSampleSize = ScalingPhotos.calculateInSampleSize(options,
					reqWidth, reqHeight, angle);

			Log.v("Original", "Visina " + String.valueOf(options.outHeight)
					+ "Sirina " + String.valueOf(options.outWidth));

			// Uses >= where the resource path uses >, but a fitting image has sample 1, already a
			// power of two, so neither rounds it; 6 rounds up to 8.
			if ((options.outHeight >= reqHeight || options.outWidth >= reqWidth)
					&& !isPowerOfTwo(options.inSampleSize)) {
				options.inSampleSize = (int) Math.pow(
						2d,
						Math.ceil(Math.log(options.inSampleSize)
								/ Math.log(2d)));
			}

			options.inJustDecodeBounds = false;
			// Rewinds the asset stream so the pixel decode starts from the first byte; if it
			// cannot rewind, the exception is caught below and null is returned.
			is.reset();
			Bitmap b = BitmapFactory.decodeStream(is, null, options);
			is.close();

			// A failed decode leaves b null, so this call throws and the catch returns null
			// instead.
			Log.v("Prvo ucitavanje bitmape",
					"Visina " + String.valueOf(b.getHeight()) + "Sirina "
							+ String.valueOf(b.getWidth()));

			return b;
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
			return null;
		}

	}

	public static Bitmap decodeSampledBitmapFromRes(Context context, int res,
			int reqWidth, int reqHeight, float orientationRotationAngle) {
		Log.v("RES to decode", String.valueOf(res));
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), res, options);

		// Calculate inSampleSize
		options.inSampleSize = ScalingPhotos.calculateInSampleSize(options,
				reqWidth, reqHeight, orientationRotationAngle);

		// Round the sample size up to a power of two

		int powerOfTwo = ScalingPhotos.calculateInSampleSize(options, reqWidth,
				reqHeight, orientationRotationAngle);
		// Rounds the sample up to the next power of two, e.g. 3 to 4; powerOfTwo equals
		// inSampleSize since both come from the same call.
		if ((options.outHeight > reqHeight || options.outWidth > reqWidth)
				&& !isPowerOfTwo(powerOfTwo)) {
			options.inSampleSize = (int) Math.pow(2d,
					Math.ceil(Math.log(powerOfTwo) / Math.log(2d)));
		}

		options.inJustDecodeBounds = false;

		options.inDither = true;

		// Force Android to free up memory used by this Bitmap as soon as it can.
		options.inPurgeable = true;

		// If some Bitmaps scaled from it are held in memory as shallow copies,
		// do not make deep copies of that Bitmap.
		options.inInputShareable = true;

		return BitmapFactory
				.decodeResource(context.getResources(), res, options);
	}

	/**
	 * Halves while even and above 1; 16 reaches 1 and gives true, 6 stops at 3 and 0 gives false.
	 */
	public static boolean isPowerOfTwo(int x) {
		while (((x % 2) == 0) && x > 1)
			x /= 2; /* While x is even and > 1 */
		return x == 1;
	}

	/**
	 * Returns 1 when the image fits, else the larger ceiling ratio, with a landscape image's sides
	 * swapped at 90 or 270 degrees. Example: 4000 wide by 3000 high into 1080 by 1920 gives
	 * max(ceil(3000/1920)=2, ceil(4000/1080)=4)=4, while at 90 degrees it gives
	 * max(ceil(4000/1920)=3, ceil(3000/1080)=3)=3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight, float orientationRotationAngle) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (height < width
					&& (orientationRotationAngle == 90 || orientationRotationAngle == 270)) {
				int heightRatio = (int) Math.ceil((float) width
						/ (float) reqHeight);
				int widthRatio = (int) Math.ceil((float) height
						/ (float) reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			}
			// Both remaining branches compute the same two ratios.
			if (height > width) {
				int heightRatio = (int) Math.ceil((float) height
						/ (float) reqHeight);
				int widthRatio = (int) Math.ceil((float) width
						/ (float) reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			} else {
				int heightRatio = (int) Math.ceil((float) height
						/ (float) reqHeight);
				int widthRatio = (int) Math.ceil((float) width
						/ (float) reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			}
		}
		return inSampleSize;
	}

	/*
	 * Reads the EXIF orientation and returns the rotation angle in degrees
	 */
	protected static int checkRotationAngle(String path) // path is
															// absolute
	{
		ExifInterface exifReader = null;
		int rotationAngle = 0;
		try {
			exifReader = new ExifInterface(path);
			String sRotation = exifReader
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag counts as normal and gives 0; a non-numeric tag makes
			// parseInt throw NumberFormatException, which the IOException catch does not handle.
			int iRotation = ExifInterface.ORIENTATION_NORMAL;
			if (sRotation != null)
				iRotation = Integer.parseInt(sRotation);

			// Only the three pure rotations map to 90, 180 or 270; mirrored orientations and any
			// other value stay 0.
			if (iRotation == ExifInterface.ORIENTATION_ROTATE_90)
				rotationAngle = 90;
			if (iRotation == ExifInterface.ORIENTATION_ROTATE_180)
				rotationAngle = 180;
			if (iRotation == ExifInterface.ORIENTATION_ROTATE_270)
				rotationAngle = 270;

			Log.v("WIDHH", ExifInterface.TAG_IMAGE_WIDTH);
			Log.v("Lenght", ExifInterface.TAG_IMAGE_LENGTH);
		} catch (IOException e) {
			// An unreadable file is logged and reported as angle 0.
			e.printStackTrace();
		}

		return rotationAngle;
	}
}
