/*
 * Rotation helper for bitmaps.
 */
package com.teltalio.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BMapUtil {

	/** Turns the bitmap 90 degrees clockwise, so that its width and height swap. */
	public static Bitmap roateBitmapWH(Bitmap b) {
		Matrix m = new Matrix();
		m.postRotate(90);
		// Filtering smooths the rotated pixels; a 200×100 bitmap comes back as 100×200.
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}
}
