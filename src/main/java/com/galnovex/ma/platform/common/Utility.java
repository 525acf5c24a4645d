package com.galnovex.ma.platform.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class Utility {
	public static class UploadImageUtils {
		/** Longest side of a picture sent to the server, in pixels. */
		static final int MAX_SIDE = 1280;

		/** Writes a JPEG copy of the picture from at to, sampled down to at most MAX_SIDE pixels a side. */
		public static void revitionPostImageSize(String from, String to) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(from, options);
			int side = Math.max(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (side / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(from, options);
			if (bitmap == null) {
				return;
			}
			try {
				FileOutputStream out = new FileOutputStream(to);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
