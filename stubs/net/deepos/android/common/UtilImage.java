// Stand-in for net.deepos.android, which no registry serves: only the members this module calls.
package net.deepos.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class UtilImage {
	/** The picture in file scaled to width, keeping its proportions; null when it can't be read. */
	public static Bitmap scaleImg(File file, int width) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
	}
}
