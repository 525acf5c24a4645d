/*
 * Keeps the module's settings in the private shared-preferences file "galnovex_ma_feedback". That
 * file holds the "shake" flag read and written here and, through prefs, the feedback list that
 * MaFeedbackAgent stores. openSureDialog writes the flag only after a button choice. openAlbum and
 * getPath together turn an album pick into a file path; openAlbum casts its context to Activity to
 * start the pick for a result.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;

/** The shake setting, its confirmation, and picking a picture from the album. */
public class Ma {
	/**
	 * The shake flag and MaFeedbackAgent's "list" key share this one file, so clearing it removes
	 * both.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("galnovex_ma_feedback", Context.MODE_PRIVATE);
	}

	public static boolean readShake(Context context) {
		// Defaults to false, so shake feedback is off until something writes true.
		return prefs(context).getBoolean("shake", false);
	}

	public static void writeShake(Context context, boolean isShake) {
		// commit writes synchronously, so a readShake right after it sees the new value.
		prefs(context).edit().putBoolean("shake", isShake).commit();
	}

	/** Asks before saving isShake; a refusal unticks the box. */
	public static void openSureDialog(final Context context, final boolean isShake, final CheckBox box) {
		// With setCancelable(false) a back press can't dismiss the dialog, so one of the two
		// buttons always decides the outcome.
		new AlertDialog.Builder(context).setTitle("摇一摇反馈").setMessage("开启后，摇动手机即可截图反馈，确定开启么？").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores the value passed in, not the box's current state.
						writeShake(context, isShake);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only unticks the box; nothing is written, so the stored flag keeps its
						// previous value.
						box.setChecked(false);
					}
				}).show();
	}

	public static void openAlbum(Context context, int requestCode) {
		// Picks from the external images store; the result comes back to the activity's
		// onActivityResult under requestCode.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/** The file path of a picked picture, from a file: or content: uri; null when it has none. */
	public static String getPath(Context context, Uri uri) {
		// A file: uri already carries the path, as with a Uri.fromFile pick, so no content
		// resolver query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// For a content: uri, the DATA column of the media row holds the file path.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// query may answer null, for instance when no provider serves the uri; that case gives a
		// null path.
		if (cursor == null) {
			return null;
		}
		// A cursor with no rows gives null; only the first row is read.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		// The cursor is closed whether or not a row was found.
		cursor.close();
		return path;
	}
}
