/*
 * Decodes a drawable resource at reduced resolution and then scales a bitmap toward a required
 * width and height. decodeSampledBitmapFromRes reads only the bounds first, asks
 * calculateInSampleSize for a whole-number reduction, rounds it up to a power of two with
 * isPowerOfTwo's help, and then decodes the pixels. readImage builds on that: it classifies the
 * decoded bitmap against the target into a case number, and calculateFactor turns the case into
 * one scale factor for both axes. scaleBitmapToDimension skips the classification and always uses
 * calculateFactor's default rule.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

public class ScalingHelper
{
	/**
	 * Halves x while it is even and above 1: 8 goes 4, 2, 1 and gives true, 12 stops at 3 and
	 * gives false, and 0 or any negative number gives false.
	 */
	public static boolean isPowerOfTwo(int x) 
	{ 
		while (((x % 2) == 0) && x > 1) x /= 2; /* While x is even and > 1 */ 
		return x == 1; 
	} 
	
	/**
	 * Returns 1 when the raw size already fits, otherwise the larger of the two ceiling ratios, so
	 * both sides end at or below the request. Example: raw 3000 wide by 2000 high, request 1080 by
	 * 1920: ceil(2000/1920)=2 and ceil(3000/1080)=3, result 3.
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight, float orientationRotationAngle)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			// A landscape image that will be turned by 90 or 270 degrees is measured with its
			// sides swapped; the example above at 90 degrees gives ceil(3000/1920)=2 and
			// ceil(2000/1080)=2, result 2.
			if( height < width && (orientationRotationAngle == 90 || orientationRotationAngle == 270 ) )
			{
				int heightRatio = (int) Math.ceil((float) width / (float) reqHeight);
				int widthRatio = (int) Math.ceil((float) height / (float) reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			}
			// The portrait and landscape branches compute the same ratios, so the result does not
			// depend on which one runs.
			if (height > width)
			{
				int heightRatio = (int) Math.ceil((float)height / (float)reqHeight);
				int widthRatio = (int) Math.ceil((float)width / (float)reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			} else
			{
				int heightRatio = (int) Math.ceil((float) height / (float)reqHeight);
				int widthRatio = (int) Math.ceil((float) width / (float)reqWidth);
				if (heightRatio > widthRatio)
					return heightRatio;
				else
					return widthRatio;
			}
		}
		return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromRes(Context context, int res, int reqWidth, int reqHeight, float orientationRotationAngle)
	{
		Log.v("RES to decode", String.valueOf(res));
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set this call allocates no pixels; it only fills outWidth and
		// outHeight for the sampling step.
		BitmapFactory.decodeResource(context.getResources(), res, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, orientationRotationAngle);

		// Round the sample size up to a power of two

		int powerOfTwo = calculateInSampleSize(options, reqWidth, reqHeight, orientationRotationAngle);
		// Log2 of the sample is rounded up: 3 becomes 2^ceil(1.58)=4, 5 becomes 8. A fitting image
		// keeps a sample of 1, already a power of two. powerOfTwo comes from the same inputs as
		// inSampleSize, so the two are equal.
		if ((options.outHeight > reqHeight || options.outWidth > reqWidth) && !isPowerOfTwo(powerOfTwo))
		{
			options.inSampleSize = (int) Math.pow(2d, Math.ceil(Math.log(powerOfTwo) / Math.log(2d)));
		}

		// Cleared so the next call decodes real pixels with the chosen sample.
		options.inJustDecodeBounds = false;
		
		options.inDither = true;

        // Force Android to free up memory used by this Bitmap as soon as it can.
        options.inPurgeable = true;

        // If some Bitmaps scaled from it are held in memory as shallow copies,
        // do not make deep copies of that Bitmap.
        options.inInputShareable = true;

		return BitmapFactory.decodeResource(context.getResources(), res, options);
	}
	
	public static Bitmap readImage(Context c, int resource, int reqWidth,
			int reqHeight) {
		final Matrix matrix = new Matrix();
		Bitmap b = decodeSampledBitmapFromRes(c, resource, reqWidth, reqHeight, 0.0f);
		Bitmap scaledBitmap;
		
		matrix.set(new Matrix()); /* initialize to the identity matrix */
     
		Log.v("Ekran: ", "Visina " + String.valueOf(reqHeight) + "Sirina " + String.valueOf(reqWidth));
		
		// The identity matrix leaves the size unchanged; the case tests below run against this
		// bitmap.
		scaledBitmap = Bitmap.createBitmap(b, 0, 0,
				b.getWidth(), b.getHeight(), matrix, true);
		int case_flag = 0;
		
		
		// The last matching condition decides the case
		if( scaledBitmap.getWidth() == scaledBitmap.getHeight() )
			case_flag = 1;
		// Example with a 1080 by 1920 request: a 1080 by 1920 bitmap matches case 3 and then case
		// 5, so case 5 wins and the factor stays 1; a 500 by 500 bitmap matches only case 1 and is
		// scaled by 1080/500 = 2.16. No match leaves case 0, the default rule.
		if( scaledBitmap.getWidth() > reqWidth  && scaledBitmap.getHeight() == reqHeight)
			case_flag = 2;
		if( scaledBitmap.getWidth() <= reqWidth  && scaledBitmap.getHeight() == reqHeight)
			case_flag = 3;
		if( scaledBitmap.getWidth() == reqWidth  && scaledBitmap.getHeight() > reqHeight)
			case_flag = 4;
		if( scaledBitmap.getWidth() == reqWidth  && scaledBitmap.getHeight() <= reqHeight)
			case_flag = 5;
		
		float factor = calculateFactor(case_flag, scaledBitmap, reqWidth, reqHeight);
		
		Log.v("Pre skaliranja bitmape", "Visina " + String.valueOf(scaledBitmap.getHeight()) + "Sirina " + String.valueOf(scaledBitmap.getWidth()));
		
		matrix.reset();
		// One factor on both axes keeps the aspect ratio.
		matrix.postScale(factor, factor);
		
		scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
				scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
		
		Log.v("Posle skali bitmape", "Visina " + String.valueOf(scaledBitmap.getHeight()) + "Sirina " + String.valueOf(scaledBitmap.getWidth()));
		
		matrix.reset();
		
		return scaledBitmap;
	}
	
	/**
	 * The input is recycled whenever a different bitmap is returned, so callers must use only the
	 * return value afterwards.
	 */
	public static Bitmap scaleBitmapToDimension(Context c, Bitmap b, int reqWidth, int reqHeight) {
		final Matrix matrix = new Matrix();
		Bitmap scaledBitmap;
		
		matrix.set(new Matrix()); /* initialize to the identity matrix */
     
		float factor = ScalingHelper.calculateFactor(0, b, reqWidth, reqHeight);
		
		matrix.reset();
		matrix.postScale(factor, factor);
		scaledBitmap = Bitmap.createBitmap(b, 0, 0,
				b.getWidth(), b.getHeight(), matrix, true);
		
		
		Log.v("Posle skali. bitmape", "Visina " + String.valueOf(scaledBitmap.getHeight()) + "Sirina " + String.valueOf(scaledBitmap.getWidth()));
		
		if (scaledBitmap != b)
			b.recycle();
		
		matrix.reset();
		
		return scaledBitmap;
	}

	/*
	 * Funkcija za racunanje faktora skaliranja. Case:1, ako je u bmap
	 * width==height => faktor je reqdim/bmap.getheigth
	 */
	private static float calculateFactor(int case_num, Bitmap b, int reqWidth, int reqHeight) {
		float factor = 1f;
		// Case 1 divides reqWidth by the height, which for a square equals the width. Case 2 fits
		// the width; case 4 also divides reqWidth by the height, so 1080 by 2400 gets 0.45 and
		// becomes 486 by 1080. Cases 3 and 5 keep 1.
		switch (case_num) {
		case 1:
			factor = ((float) reqWidth) / ((float) b.getHeight());
			break;
		case 2: // HeightImg==HeightReq
			factor = ((float) reqWidth) / ((float) b.getWidth());
			break;
		case 4:
			factor = ((float) reqWidth) / ((float) b.getHeight());
			break;
		case 5:
		case 3:
			break;
		// Shrinks to the width if too wide, else to the height if too tall, else enlarges by the
		// smaller ratio; 540 by 800 into 1080 by 1920 gives min(2, 2.4)=2, so 1080 by 1600.
		default:
			Log.v("Visina ekrana je", String.valueOf(reqWidth));
			if (b.getWidth() > reqWidth) {
				Log.v("GetScaleFactor",
						"sirina veca od visine bmp i sirine ekrana");
				factor = ((float) reqWidth) / ((float) b.getWidth());
			} else if (b.getHeight() > reqHeight) {
				Log.v("GetScaleFac drugi uslov",
						"visina"
								+ String.valueOf(b.getHeight())
								+ "veca od sirine bmp i visine ekrana");
				Log.v("GetScaleFactor",
						String.valueOf(reqHeight / b.getHeight()));
				factor = ((float) reqHeight) / ((float) b.getHeight());
			} else {
				Log.v("GetScaleFactor", "ostalo");
				factor = Math.min(((float) reqWidth) / ((float) b.getWidth()),
						((float) reqHeight) / ((float) b.getHeight()));
			}
		}
		return factor;
	}
}
