/*
 * Collects feedback text, an optional contact string and an optional image, then submits them in
 * two steps through MaFeedbackAgent. saveFeedback first saves the text; when mPath names an image,
 * its success callback stores the returned fbid in mFbid and dealImage copies the image into the
 * cache directory and uploads it. Either path ends by opening the detail screen for that fbid and
 * finishing. mPath is the shared image state: set from the "path" extra or a picked item through
 * showImage, and cleared by hideImage, which decides whether an upload follows.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovex.ma.platform.common.Res;
import com.galnovex.ma.platform.common.Utility;

import java.io.File;

import net.deepos.android.common.AppWindow;
import net.deepos.android.common.UtilImage;
import net.deepos.android.common.UtilStr;

public class FeedbackSaveActivity extends Activity {
	Context mContext;
	private static final String TAG = "FeedbackActivity";
	private EditText mContentEdit;
	private EditText mContactEdit;
	CheckBox mShake;

	ImageView mImageView;
	ImageView mDelete;
	Button mAddImage;
	RelativeLayout mImageRl;
	String mPackageName;

	String mPath;
	String mFbid;


	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPackageName = getApplication().getPackageName();
		setContentView(Res.getCompentID(mPackageName, "layout", "galnovex_ma_feedback_save"));
		mContext=this;
		// mPath must be read before initView, which uses it to hide the checkbox when the screen
		// opens with an image.
		mPath =getIntent().getStringExtra("path");
		initData();
		initView();
		if ( mPath !=null && mPath.length() > 0) {
			showImage(mPath);
		} else {
			hideImage();
		}

	}

	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only request code 2014, the one passed to Ma.openAlbum below, is handled; failures while
	 * resolving the result or decoding the image, out-of-memory included, are printed and leave
	 * the form open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				// 2014: 相册选图的请求码
				if (requestCode == 2014) {
					mPath = Ma.getPath(mContext, data.getData());
					showImage(mPath);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	private void initData() {

	}

	protected void initView() {
		// 标题栏
		View v = findViewById(Res.getCompentID(mPackageName, "id", "titlelayout"));
		v.setBackgroundResource( Res.getCompentID(mPackageName, "drawable", "galnovex_ma_title_bg"));
		TextView textView = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "center"));
		textView.setText("问题反馈");

		TextView left = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "left"));
		left.setVisibility(View.VISIBLE);
		left.setText("取消");
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView right = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "right"));
		right.setVisibility(View.VISIBLE);
		right.setText("提交");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = String.valueOf(mContentEdit.getText()).trim();
				String contact = String.valueOf(mContactEdit.getText());
				// Content is trimmed before the empty check, so whitespace alone counts as empty;
				// contact is sent untrimmed.
				if ("".equals(content)) {
					MaFeedbackAgent.showToast(mContext,"反馈内容不能为空");
				} else if (mAddImage.getVisibility()==View.VISIBLE){
					saveFeedback(content, contact);
					AppWindow.closeKeyBoard(mContext, mContentEdit);
				} else {
					saveFeedback(content, contact);
					AppWindow.closeKeyBoard(mContext, mContentEdit);

				}
			}


		});

		// 问题区域
		mContentEdit = (EditText) findViewById(Res.getCompentID(mPackageName, "id", "content_edit"));
		mContactEdit = (EditText) findViewById(Res.getCompentID(mPackageName, "id", "contact_edit"));
		mShake = (CheckBox)findViewById( Res.getCompentID(mPackageName,"id", "shake"));
		mShake.setChecked(Ma.readShake(mContext));
		mShake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				boolean isShake = mShake.isChecked();
				if (isShake) {
					Ma.openSureDialog(mContext, true, mShake);
				} else {
					Ma.writeShake(mContext, false);
				}
			}
		});
		if ( mPath !=null && mPath.length() > 0) {
			mShake.setVisibility(View.GONE);
		} else {
			mShake.setVisibility(View.VISIBLE);
		}

		mImageView = (ImageView) findViewById(Res.getCompentID(mPackageName, "id", "image"));
		// Opens the attached file in an external image viewer; the view is only shown while an
		// image is attached, so mPath is set then.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.fromFile(new File(mPath));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}
		});

		// 删除添加的图片
		mDelete = (ImageView) findViewById(Res.getCompentID(mPackageName, "id", "delete"));
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideImage();
			}
		});
		//手机相册添加图片
		mAddImage =(Button)  findViewById(Res.getCompentID(mPackageName, "id", "addimage"));
		mAddImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppWindow.closeKeyBoard(mContext, mContentEdit);
				Ma.openAlbum(mContext, 2014);
			}
		});
		mImageRl =(RelativeLayout)  findViewById(Res.getCompentID(mPackageName, "id", "imageRl"));
	}
	
	/**
	 * The progress dialog shown here blocks the form until one of the callbacks removes it.
	 */
	private void saveFeedback(String content,String contact) {
		showProgressDialog("提交中，请稍等...");
		MaFeedbackSaveListener listener = new MaFeedbackSaveListener() {
			@Override
			public void onSuccess(String fbid) {
				// With an image, the dialog stays up and the fbid is kept for the upload step.
				if ( mPath !=null && mPath.length() > 0) {
					mFbid = fbid;
					dealImage(mPath);
				} else {
					removeProgressDialog();
					MaFeedbackAgent.openFeedbackDetailActivity(mContext,fbid);
					FeedbackSaveActivity.this.finish();
				}
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// mFbid is still null here, so the next submit saves the text again.
				removeProgressDialog();
				MaFeedbackAgent.showDialog(mContext,"异常提示 " + statusCode, "提交失败，请重新提交！\n" + content, "知道了", true, null);
			}
		};
		// A kept fbid skips the text save by calling the listener directly with it.
		if (mFbid != null) {
			listener.onSuccess(mFbid);
		} else {
			MaFeedbackAgent.saveFeedback(mContext,content,contact,"",listener);
		}
	}

	
	/**
	 * Created once and reused; it cannot be cancelled by back or by touching outside. An empty
	 * message keeps the previous text.
	 */
	public void showProgressDialog(String message) {
		if(null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		if(!UtilStr.isEmpty(message)) {
			mProgressDialog.setMessage(message);
		}
		mProgressDialog.show();
	}
	public void removeProgressDialog() {
		// Does nothing when the dialog was never made or is already hidden.
		if(null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void showImage(String path) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The target width is 70% of the screen width, e.g. 1080 px gives 756; the picture is
		// scaled from the file to that width by UtilImage.scaleImg.
		int width = (int) (dm.widthPixels * 0.7);
		// The add button's visibility marks whether an image is attached: hidden here, shown again
		// by hideImage.
		mAddImage.setVisibility(View.GONE);
		mImageRl.setVisibility(View.VISIBLE);
		mImageView.setImageBitmap(UtilImage.scaleImg(new File(path), width));
		mPath = path;
	}
	private void hideImage() {
		mAddImage.setVisibility(View.VISIBLE);
		mImageRl.setVisibility(View.GONE);
		mImageView.setImageBitmap(null);
		// Clearing mPath means the next save finishes without an upload.
		mPath = null;
	}

	private void dealImage(String path) {
		int indx = path.lastIndexOf("/");
		final File dir = new File(MaFeedbackAgent.FILE_CACHE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Keeps the name after the last slash, so "/sdcard/DCIM/a.jpg" (last slash at index 12)
		// becomes cache dir + "/a.jpg"; a path whose last slash is at index 0 or missing is
		// appended whole.
		final String tofile = dir.getAbsolutePath() + "/" + (indx > 0 ? path.substring(indx + 1) : path) ;
		// A source already under the cache path is not copied again; tofile names the file to
		// upload.
		if (!path.startsWith(MaFeedbackAgent.FILE_CACHE_PATH)) {
			Utility.UploadImageUtils.revitionPostImageSize(path, tofile);
		}
		MaFeedbackUploadListener listener = new MaFeedbackUploadListener() {
			@Override
			public void onSuccess(String filekey) {
				// When the upload returns a key, the cached copy is renamed to the cache path
				// followed directly by that key.
				if ( filekey !=null) {
					File del = new File(tofile);
					del.renameTo(new File(MaFeedbackAgent.FILE_CACHE_PATH +filekey));
				}
				// The detail screen is opened before mFbid is cleared, since it reads mFbid;
				// clearing it lets a later save start fresh.
				MaFeedbackAgent.openFeedbackDetailActivity(mContext,mFbid);
				mFbid =null;
				removeProgressDialog();
				FeedbackSaveActivity.this.finish();
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// On upload failure the form stays open. The text was already saved and mFbid is
				// kept, so submitting again retries only the upload.
				removeProgressDialog();
				MaFeedbackAgent.showToast(mContext,"发送失败，请重新发送！\n" + content);
				Log.i("tag", statusCode + "\n" + content);
			}
		};
		// The upload is tied to the fbid from the text save.
		MaFeedbackAgent.uploadImage(mContext,mFbid,tofile,listener);
	}
}
