/*
 * Shows one stored feedback, chosen by the "fbid" intent extra. It scans the list that
 * MaFeedbackAgent keeps in shared preferences and fills the content and contact views. When the
 * entry has a file key, it also shows the picture cached under FILE_CACHE_PATH. The layout and
 * every view are found by name through Res, so the layout must be set before any findViewById
 * call.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.ma.platform.common.Res;
import com.galnovex.ma.platform.model.Feedback;

/** Shows one stored feedback, given by the intent extra "fbid": its content, contact and picture. */
public class FeedbackDetailActivity extends Activity {
	/**
	 * Package name of the host application, which Res uses to find the layout and view ids by
	 * name.
	 */
	String mPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPackageName = getApplication().getPackageName();
		setContentView(Res.getCompentID(mPackageName, "layout", "galnovex_ma_feedback_detail"));
		((TextView) findViewById(Res.getCompentID(mPackageName, "id", "center"))).setText("反馈详情");
		findViewById(Res.getCompentID(mPackageName, "id", "left")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A missing extra leaves fbid null, so no stored entry matches and the screen shows only
		// its title and back button.
		String fbid = getIntent().getStringExtra("fbid");
		// The whole stored list is read and scanned with no break, so if two entries shared an
		// fbid the later one's values would be shown.
		for (Feedback feedback : MaFeedbackAgent.getFeedbackList(this)) {
			if (feedback.getFbid().equals(fbid)) {
				((TextView) findViewById(Res.getCompentID(mPackageName, "id", "content"))).setText(feedback.content);
				((TextView) findViewById(Res.getCompentID(mPackageName, "id", "contact"))).setText("联系方式：" + feedback.contact);
				// filekey stays null until an upload succeeds; the picture is then read from the
				// file named FILE_CACHE_PATH plus the key.
				if (feedback.filekey != null) {
					((ImageView) findViewById(Res.getCompentID(mPackageName, "id", "image")))
							.setImageBitmap(BitmapFactory.decodeFile(MaFeedbackAgent.FILE_CACHE_PATH + feedback.filekey));
				}
			}
		}
	}
}
