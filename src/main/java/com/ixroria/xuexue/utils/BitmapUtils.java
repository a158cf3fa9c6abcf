package com.ixroria.xuexue.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	private static final int THUMBNAIL_SIZE = 200;

	/** A thumbnail of the picture, subsampled to about 200 px on its shorter side; null when unreadable. */
	public static Bitmap decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads the size only, with no pixels; an unreadable file leaves the sizes at -1, the loop
		// below stops at once, and the decode gives null.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles while the shorter side would stay at least 200: 1000×800 gives 4, decoded at
		// 250×200.
		while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
