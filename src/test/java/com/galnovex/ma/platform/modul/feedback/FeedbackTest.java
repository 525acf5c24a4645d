/*
 * Drives the feedback screens under Robolectric against a local FeedbackServer, which each test
 * starts on a free port and points SERVER_URL at. Requests run on post's worker thread and answer
 * through the main looper, so waitFor polls a condition while idling that looper. Dialogs, toasts,
 * started intents, activity results and sensor events are read and fed through Robolectric
 * shadows. The tests cover listing, submitting, failed submits, deleting, picking and uploading a
 * picture, the shake setting, shaking itself and the isJump extra.
 */
package com.galnovex.ma.platform.modul.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.galnovex.ma.platform.common.Res;
import com.galnovex.ma.stub.FeedbackServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * The application context; its shared preferences hold both the shake flag and the stored
	 * list.
	 */
	Context app = RuntimeEnvironment.getApplication();
	FeedbackServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url() then reports.
		server = new FeedbackServer(0);
		// SERVER_URL is static, so each test has to point it at its own server.
		MaFeedbackAgent.SERVER_URL = server.url();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so answers
	 * posted by post reach their listeners. Fails if done is still false at the end.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static <T extends View> T view(Activity activity, String id) {
		// Ids are looked up by name, the same way the app does, so the tests need no R class.
		return activity.findViewById(Res.getCompentID(activity.getPackageName(), "id", id));
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() drives the activity through create, start and resume until visible, so views are
		// laid out and isShown can be checked.
		return buildActivity(screen, intent).setup().get();
	}

	static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	Intent nextStarted() {
		// Takes the next started intent from the application shadow; each call returns the
		// following one, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs the work the click posted, so the dialog listener's effects are visible
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the form started with intent and submits it. */
	static FeedbackSaveActivity submit(Intent intent, String content, String contact) {
		FeedbackSaveActivity form = start(FeedbackSaveActivity.class, intent);
		((EditText) view(form, "content_edit")).setText(content);
		((EditText) view(form, "contact_edit")).setText(contact);
		// The answer arrives asynchronously, so callers wait for its outcome with waitFor.
		view(form, "right").performClick();
		return form;
	}

	@Test
	public void launcherListsStoredFeedbackAndTipReloads() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher activity is expected to be the list screen.
		assertEquals(FeedbackListActivity.class.getName(), launch.getComponent().getClassName());
		FeedbackListActivity list = start(FeedbackListActivity.class, launch);
		assertTrue(text(list, "center").equals("反馈信息") && view(list, "shake").isShown() && view(list, "emtip").isShown());
		// The list screen was created while storage was empty; clicking the tip is expected to
		// reload it and show the new entry.
		waitFor(submit(null, "登录失败", "")::isFinishing);
		view(list, "emtip").performClick();
		ListView rows = view(list, "listview");
		assertEquals("登录失败", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
		assertFalse(view(list, "emtip").isShown());
	}

	@Test
	public void submitSavesOnServerAndOpensDetail() throws Exception {
		// After saving, the form finishes and starts the detail screen with the new fbid; the
		// server holds the same fbid with its contact.
		waitFor(submit(null, "闪退", "qq 123")::isFinishing);
		Intent detail = nextStarted();
		String fbid = detail.getStringExtra("fbid");
		assertEquals("qq 123", server.feedback.get(fbid).get("contact"));
		FeedbackDetailActivity screen = start(FeedbackDetailActivity.class, detail);
		assertTrue(text(screen, "content").equals("闪退") && text(screen, "contact").contains("qq 123"));
		FeedbackListActivity list = start(FeedbackListActivity.class, null);
		shadowOf((ListView) view(list, "listview")).performItemClick(0);
		assertEquals(fbid, nextStarted().getStringExtra("fbid"));
	}

	@Test
	public void submitFailuresKeepTheForm() throws Exception {
		// Whitespace-only content is refused with a toast before any request is made.
		FeedbackSaveActivity empty = submit(null, "  ", "");
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// With the server stopped, the request fails with status 0, the alert title carries that
		// 0, and nothing is stored.
		server.stop();
		FeedbackSaveActivity offline = submit(null, "无法连接", "");
		waitFor(() -> !offline.mProgressDialog.isShowing());
		assertEquals("异常提示 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(empty.isFinishing() || offline.isFinishing());
		assertTrue(MaFeedbackAgent.getFeedbackList(app).isEmpty());
	}

	@Test
	public void deleteAfterConfirm() throws Exception {
		waitFor(submit(null, "删掉我", "")::isFinishing);
		FeedbackListActivity list = start(FeedbackListActivity.class, null);
		ListView rows = view(list, "listview");
		// A long click on row 0 asks for confirmation; the positive button removes the entry from
		// the adapter and from storage.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows.getAdapter().isEmpty() && view(list, "emtip").isShown() && MaFeedbackAgent.getFeedbackList(app).isEmpty());
	}

	@Test
	public void albumPictureIsPreviewedAndUploadedAfterSave() throws Exception {
		File picture = new File(app.getCacheDir(), "a.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A real 64×48 JPEG, so decoding in the form and in the detail screen yields a bitmap.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		FeedbackSaveActivity form = start(FeedbackSaveActivity.class, null);
		// The first pick is dismissed with "delete"; the second is kept, and clicking its preview
		// is expected to start a viewer for the file's uri.
		for (String then : new String[] { "delete", "image" }) {
			view(form, "addimage").performClick();
			Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			assertTrue(view(form, "imageRl").isShown());
			view(form, then).performClick();
		}
		assertEquals(Uri.fromFile(picture), nextStarted().getData());
		((EditText) view(form, "content_edit")).setText("附图");
		view(form, "right").performClick();
		waitFor(form::isFinishing);
		Intent detail = nextStarted();
		// The upload gave the feedback a filekey on the server, and the cached copy under
		// FILE_CACHE_PATH must match the uploaded bytes.
		String filekey = server.feedback.get(detail.getStringExtra("fbid")).get("filekey");
		File cached = new File(MaFeedbackAgent.FILE_CACHE_PATH + filekey);
		assertArrayEquals(Files.readAllBytes(cached.toPath()), server.files.get(filekey));
		FeedbackDetailActivity screen = start(FeedbackDetailActivity.class, detail);
		assertNotNull(((ImageView) view(screen, "image")).getDrawable());
	}

	@Test
	public void refusedUploadShowsToastAndKeepsForm() throws Exception {
		// The zero-byte file makes the server answer 400 "empty picture" after the feedback itself
		// has been saved.
		File empty = new File(MaFeedbackAgent.FILE_CACHE_PATH + "empty.jpg");
		empty.getParentFile().mkdirs();
		empty.createNewFile();
		FeedbackSaveActivity form = submit(new Intent().putExtra("path", empty.getPath()), "空图", "");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("empty picture"));
		assertFalse(form.isFinishing());
		// With bytes in the file the retry succeeds; a server count of 1 shows the retry did not
		// post the feedback a second time.
		Files.write(empty.toPath(), new byte[] { 1 });
		view(form, "right").performClick();
		waitFor(form::isFinishing);
		assertEquals(1, server.feedback.size());
	}

	@Test
	public void shakeSettingAsksBeforeTurningOn() {
		CheckBox shake = view(start(FeedbackListActivity.class, null), "shake");
		shake.performClick();
		// Declining unticks the box and writes nothing; confirming stores true.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(shake.isChecked() || Ma.readShake(app));
		shake.performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Ma.readShake(app));
		CheckBox formShake = view(start(FeedbackSaveActivity.class, null), "shake");
		// The form's box reflects the stored flag, and unticking it writes false without asking.
		assertTrue(formShake.isChecked());
		formShake.performClick();
		assertFalse(Ma.readShake(app));
	}

	@Test
	public void shakeOpensFormWithScreenshotWhenSettingIsOn() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		start(FeedbackListActivity.class, null);
		// 30 m/s² on one axis exceeds the 2.5 g threshold of about 24.5.
		SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 0, 0 }).build();
		sensors.sendSensorEventToListeners(shake);
		// With the setting off, the listener ignores the shake.
		assertNull(nextStarted());
		Ma.writeShake(app, true);
		// The listener reads the flag on each event, so setting it is enough for the same event to
		// open the form.
		sensors.sendSensorEventToListeners(shake);
		Intent open = nextStarted();
		assertTrue(new File(open.getStringExtra("path")).length() > 0);
		FeedbackSaveActivity form = start(FeedbackSaveActivity.class, open);
		// A form opened with a path hides its shake box and shows the screenshot preview.
		assertTrue(!view(form, "shake").isShown() && view(form, "imageRl").isShown());
	}

	@Test
	public void jumpOpensFormOnlyWhenNothingIsStored() throws Exception {
		// With isJump, the list screen is expected to forward to the form only while the stored
		// list is empty.
		Intent jump = new Intent().putExtra("isJump", true);
		start(FeedbackListActivity.class, jump);
		assertEquals(FeedbackSaveActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(submit(null, "已有", "")::isFinishing);
		// Discards the detail intent started by that submit, so the next check sees only what the
		// list screen starts.
		nextStarted();
		start(FeedbackListActivity.class, jump);
		assertNull(nextStarted());
	}
}
