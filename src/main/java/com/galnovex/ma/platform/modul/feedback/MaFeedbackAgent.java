/*
 * Ties stored feedback, the network and the screens together. The feedback list is kept as a JSON
 * array string under "list" in Ma's preferences; every change reads the whole list, edits it and
 * writes it back whole. saveFeedback and uploadImage send their request through post on a new
 * thread, and their Answer runs on the main looper, where the list is updated before the listener
 * is called. onShakeResume and onShakePause manage one static accelerometer listener, which turns
 * a strong shake into a screenshot and opens the save screen with it.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.galnovex.ma.platform.model.Feedback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The host app's entry: stored feedback, the feedback server, screens, dialogs and shake. */
public class MaFeedbackAgent {
	/** Where pictures are cached; an uploaded one is renamed after its file key. */
	public static final String FILE_CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galnovex/feedback/";
	/** The feedback server's address, ending in "/". */
	public static String SERVER_URL = "http://localhost:8360/";
	/** A shake: acceleration above this many g. */
	static final float SHAKE_GRAVITY = 2.5f;

	/**
	 * The one registered shake listener, or null when none is registered. It is static so
	 * onShakePause can remove whatever onShakeResume added.
	 */
	private static SensorEventListener sShakeListener;

	public static List<Feedback> getFeedbackList(Context context) {
		List<Feedback> list = new ArrayList<Feedback>();
		try {
			// A missing key reads as "[]", so a fresh install gives an empty list instead of an
			// error.
			JSONArray array = new JSONArray(Ma.prefs(context).getString("list", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// getString throws when "fbid" is absent. The other fields fall back: content and
				// contact to "", filekey to null, so an entry stored without a key reads back with
				// filekey null.
				list.add(new Feedback(o.getString("fbid"), o.optString("content"), o.optString("contact"), o.optString("filekey", null)));
			}
		} catch (JSONException e) {
			// A malformed entry ends the scan: entries before it are returned and the rest are
			// dropped.
			e.printStackTrace();
		}
		return list;
	}

	private static void writeFeedbackList(Context context, List<Feedback> list) {
		JSONArray array = new JSONArray();
		try {
			for (Feedback f : list) {
				// JSONObject.put with a null value removes the name, so an entry without a picture
				// is stored with no "filekey" key.
				array.put(new JSONObject().put("fbid", f.getFbid()).put("content", f.content).put("contact", f.contact).put("filekey", f.filekey));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit is synchronous, so the getFeedbackList calls in the answers below always see this
		// write.
		Ma.prefs(context).edit().putString("list", array.toString()).commit();
	}

	/**
	 * Matches by fbid rather than by identity, so a Feedback from an earlier read works. Every
	 * entry with that fbid is removed; an unknown fbid leaves the list unchanged, but it is still
	 * written back.
	 */
	public static void deleteFeedback(Context context, Feedback feedback) {
		List<Feedback> list = getFeedbackList(context);
		// Removing through the iterator avoids the ConcurrentModificationException that removing
		// inside a for-each loop would throw.
		for (Iterator<Feedback> it = list.iterator(); it.hasNext();) {
			if (it.next().getFbid().equals(feedback.getFbid())) {
				it.remove();
			}
		}
		writeFeedbackList(context, list);
	}

	/** Saves the text on the server, then on the device under the fbid answered. */
	public static void saveFeedback(final Context context, final String content, final String contact, String extra, final MaFeedbackSaveListener listener) {
		// Each value is URL-encoded as UTF-8; for example, content "a b&c" becomes
		// "content=a+b%26c".
		String form = "content=" + encode(content) + "&contact=" + encode(contact) + "&extra=" + encode(extra);
		// A null path makes post send this form as application/x-www-form-urlencoded.
		post("feedback", form, null, new Answer() {
			public void run() {
				// Any status other than 200, including 0 when the server can't be reached, goes to
				// onFailure and nothing is stored.
				if (status != HttpURLConnection.HTTP_OK) {
					listener.onFailure(status, text, error);
					return;
				}
				List<Feedback> list = getFeedbackList(context);
				// The response body is the new fbid; the entry starts without a file key.
				list.add(new Feedback(text, content, contact, null));
				writeFeedbackList(context, list);
				// The listener runs after the write, so anything it opens for this fbid already
				// finds the entry.
				listener.onSuccess(text);
			}
		});
	}

	/** Uploads the picture at path; the file key answered is stored on the feedback fbid. */
	public static void uploadImage(final Context context, final String fbid, String path, final MaFeedbackUploadListener listener) {
		// The fbid travels in the query string and the file's bytes form the body, which post
		// sends as image/jpeg.
		post("upload?fbid=" + encode(fbid), null, path, new Answer() {
			public void run() {
				if (status != HttpURLConnection.HTTP_OK) {
					listener.onFailure(status, text, error);
					return;
				}
				// Every entry with this fbid gets the key. If none matches, the list is written
				// back unchanged and onSuccess still runs.
				List<Feedback> list = getFeedbackList(context);
				for (Feedback f : list) {
					if (f.getFbid().equals(fbid)) {
						f.filekey = text;
					}
				}
				writeFeedbackList(context, list);
				listener.onSuccess(text);
			}
		});
	}

	/** The server's status code (0 when unreachable) and body, run on the UI thread. */
	private abstract static class Answer implements Runnable {
		/**
		 * HTTP status code, or 0 after an IOException.
		 */
		int status;
		/**
		 * Response or error body decoded as UTF-8, or the exception's message ("null" when it has
		 * none).
		 */
		String text;
		/**
		 * Set only when the request threw.
		 */
		Throwable error;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			// Java requires UTF-8 support, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/** Posts the form, or the file at path, to the server off the UI thread. */
	private static void post(final String action, final String form, final String path, final Answer answer) {
		// Created on the calling thread but bound to the main looper, so the answer runs on the UI
		// thread whatever thread called post.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					// action is appended to SERVER_URL as is: "feedback" gives SERVER_URL +
					// "feedback", so action must not start with "/".
					HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + action).openConnection();
					// With output enabled, HttpURLConnection sends the request as a POST.
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", path == null ? "application/x-www-form-urlencoded" : "image/jpeg");
					// copy closes both streams, which completes the request body before the
					// response is read.
					copy(path == null ? new ByteArrayInputStream(form.getBytes("UTF-8")) : new FileInputStream(path), conn.getOutputStream());
					// getResponseCode sends the request if needed and waits for the status line.
					answer.status = conn.getResponseCode();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// For status 400 and above getInputStream throws, so the body is taken from
					// getErrorStream, which may be null.
					InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						copy(in, out);
					}
					// An empty or missing body gives "".
					answer.text = out.toString("UTF-8");
				} catch (IOException e) {
					// Any IOException, from connecting through reading, is reported as status 0
					// together with its message.
					answer.status = 0;
					answer.text = String.valueOf(e.getMessage());
					answer.error = e;
				}
				// Reached after both outcomes of the try, so the answer is delivered for successes
				// and IO failures alike.
				handler.post(answer);
			}
		}).start();
	}

	/**
	 * Streams in to out in 8 KB chunks and then closes in, then out; if a read or write throws,
	 * neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read gives -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}

	public static void openFeedbackSaveActivity(Context context, String path) {
		open(context, FeedbackSaveActivity.class, "path", path);
	}

	public static void openFeedbackDetailActivity(Context context, String fbid) {
		open(context, FeedbackDetailActivity.class, "fbid", fbid);
	}

	/**
	 * Every screen takes exactly one string extra, and a null value comes back from getStringExtra
	 * as null.
	 */
	private static void open(Context context, Class<?> screen, String key, String value) {
		context.startActivity(new Intent(context, screen).putExtra(key, value));
	}

	/** A dialog whose ok button calls okListener; a null cancel text shows no cancel button. */
	public static void showDialog(Context context, String title, String message, String ok, String cancel, boolean cancelable, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, okListener)
				.setNegativeButton(cancel, null).setCancelable(cancelable).show();
	}

	public static void showDialog(Context context, String title, String message, String ok, boolean cancelable, DialogInterface.OnClickListener okListener) {
		// Passes null as the cancel text, so the dialog shows only the ok button.
		showDialog(context, title, message, ok, null, cancelable, okListener);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** With the shake setting on, a shake on this screen opens the form with a screenshot. */
	public static void onShakeResume(final Context context) {
		// Removes any earlier listener first, so at most one is ever registered.
		onShakePause(context);
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, no listener is registered and shaking does nothing.
		if (sensor == null) {
			return;
		}
		sShakeListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0], y = event.values[1], z = event.values[2];
				// The flag is read on each event, so changing the setting takes effect without
				// re-registering. For example, a reading of (30, 0, 0) has magnitude 30, above 2.5
				// × 9.81 ≈ 24.5, while a phone at rest reads about 9.8.
				if (Ma.readShake(context) && Math.sqrt(x * x + y * y + z * z) > SHAKE_GRAVITY * SensorManager.GRAVITY_EARTH) {
					// Unregisters before opening the form, because one shake delivers many events;
					// only the next onShakeResume registers again.
					onShakePause(context);
					// The context is cast to Activity for the screenshot; a null path, when the
					// write failed, still opens the form.
					openFeedbackSaveActivity(context, screenshot((Activity) context));
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		manager.registerListener(sShakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public static void onShakePause(Context context) {
		if (sShakeListener != null) {
			((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sShakeListener);
			sShakeListener = null;
		}
	}

	/** Draws the screen into a JPEG under FILE_CACHE_PATH and gives its path, or null. */
	private static String screenshot(Activity activity) {
		// The decor view spans the whole window. It must already be laid out, because a zero width
		// or height makes createBitmap throw.
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates the cache directory when it is missing; a failure here surfaces as the
		// IOException below.
		new File(FILE_CACHE_PATH).mkdirs();
		// The millisecond timestamp keeps successive screenshots from overwriting each other.
		String path = FILE_CACHE_PATH + "shake" + System.currentTimeMillis() + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return path;
		} catch (IOException e) {
			// A failed write gives null instead of a path.
			e.printStackTrace();
			return null;
		}
	}
}
