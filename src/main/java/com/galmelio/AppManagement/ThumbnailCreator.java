/*
 * Decodes images from a file path, a resource id or a content Uri at a reduced size for the
 * requested bounds. Each decoder makes two passes with the same BitmapFactory.Options. The first
 * pass reads only the bounds and fills outWidth and outHeight. calculateInSampleSize turns those
 * into a power-of-two subsampling factor, and the second pass decodes the pixels with that factor.
 * The Uri path and createScaledBitmapMantainingAspectRatio then pass the result to scale, which
 * shrinks it to fit the box; the resource decoder returns the subsampled bitmap as it is.
 */
package com.galmelio.AppManagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;

/*decodifica immagini (file, risorse, Uri) ridotte alle dimensioni richieste*/
public class ThumbnailCreator {

	//il piu' grande fattore (potenza di 2) che lascia l'immagine almeno grande quanto richiesto
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Doubles the factor while one more doubling would still leave both sides at or above the
		// request. Example: 4000x3000 with a 500x500 request goes from 1 to 2 to 4, then stops
		// because 3000/8 = 375 is below 500, so it returns 4 and the decode is 1000x750.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	//null se il file non e' un'immagine
	public static Bitmap decodeFile(Context context, String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the sizes are read here and no pixels are allocated; the return value of the next
		// call is ignored for that reason.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Must be reset before the second pass, or that pass would again return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Same two passes for a resource; no scale step follows, so the result can be larger than
	 * requested.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	//l'immagine entra in reqWidth x reqHeight senza essere deformata
	public static Bitmap createScaledBitmapMantainingAspectRatio(Context context, String path, int reqWidth, int reqHeight)
	{
		// decodeFile may give null, and scale passes null straight through; filtering is always on
		// here.
		return scale(decodeFile(context, path, reqWidth, reqHeight), reqWidth, reqHeight, true);
	}

	public static Bitmap decodeUri(Uri uri, int reqWidth, int reqHeight, boolean filter, Context context) throws FileNotFoundException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Each pass opens a fresh stream from the resolver, because the bounds pass consumes the
		// first one.
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options), reqWidth, reqHeight, filter);
	}

	private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight, boolean filter)
	{
		if (bitmap == null) return null;
		// Takes the smaller ratio so both sides fit: 1000x750 into 500x500 gives min(0.5, 0.667) =
		// 0.5, so the result is 500x375.
		float ratio = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
		// Never enlarges; a bitmap already inside the box is returned itself.
		if (ratio >= 1) return bitmap;
		// Math.max keeps each side at least 1 pixel when rounding a very thin image would give 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), filter);
	}
}
