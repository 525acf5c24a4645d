/*
 * Shows the feedback entries that MaFeedbackAgent.getFeedbackList returns and lets the user open,
 * delete or add one. getListNet is the single reload path: it refills mListData in place, then
 * refreshListView pushes that list to an adapter holding the same list object and turns the empty
 * tip on or off. onResume runs initView again before each reload, and confirmed deletion, a tap on
 * the empty tip and each resume all end in that reload. Taps open FeedbackDetailActivity by fbid,
 * and the title bar's right button opens FeedbackSaveActivity.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.ma.platform.common.Res;
import com.galnovex.ma.platform.model.Feedback;

import java.util.ArrayList;
import java.util.List;

import net.deepos.android.task.TaskQueue;

public class FeedbackListActivity extends Activity {
	Context mContext;
	Application mApp;
	private static final String TAG = "SearchResultFragment";

	TaskQueue mTaskQueue = TaskQueue.getInstance();

	List<Feedback> mListData;
	ListView mListView;
	FeedbackListAdapter mListAdapter;
	Handler mHandler;
	TextView mEmTip;
	View.OnClickListener onClickListener;
	CheckBox mShake;
	String mPackageName;
	/**
	 * Read from the "isJump" extra, false when absent, and checked only once in onCreate.
	 */
	boolean isJump;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPackageName = getApplication().getPackageName();
		setContentView(Res.getCompentID(mPackageName, "layout", "galnovex_ma_feedback_list"));
		mContext = this;
		// initData must run before any reload, since getListNet clears and fills mListData and
		// needs it to exist.
		initData();
		initView();
		initTitleBar();
		isJump = getIntent().getBooleanExtra("isJump", false);
		// When opened with isJump true and nothing stored yet, the form opens at once; this
		// activity is not finished, so leaving the form comes back here and onResume reloads.
		if (isJump){
			List<Feedback> list =MaFeedbackAgent.getFeedbackList(mContext);
			if (list == null ||list.size() == 0) {
				MaFeedbackAgent.openFeedbackSaveActivity(mContext, null);
			}
		}
	}

	@Override
	public void onResume() {
		// initView runs again on every resume, so views are found, listeners set and the checkbox
		// state applied anew each time before the list reloads.
		initView();
		getListNet();

		// Each onShakeResume here is matched by onShakePause in onPause.
		MaFeedbackAgent.onShakeResume(mContext);
		super.onResume();
	}

	@Override
	protected void onPause() {

		MaFeedbackAgent.onShakePause(mContext);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
		mListData = new ArrayList<Feedback>();
	}

	@SuppressLint("NewApi")
	private void initView() {
		mListView = (ListView)findViewById( Res.getCompentID(mPackageName,"id", "listview"));
		// Rows come from the adapter, so position indexes mListData; the detail screen receives
		// only the fbid string.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转到反馈详情
				String fbid = ((Feedback) parent.getAdapter().getItem(position)).getFbid();
				Intent intent = new Intent();
				intent.setClass(mContext, FeedbackDetailActivity.class);
				intent.putExtra("fbid", fbid);
				startActivity(intent);
			}
		});
		// A long press only asks for confirmation; the dialog's positive button deletes and
		// reloads. Returning true marks the long click as handled.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Feedback feedback = (Feedback) parent.getAdapter().getItem(position);
				DialogInterface.OnClickListener okOnClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MaFeedbackAgent.deleteFeedback(mContext, feedback);
						getListNet();
					}
				};
				MaFeedbackAgent.showDialog(mContext, "删除", "确定删除  \" " + feedback.content + "\" 么？", "删除", "取消", true, okOnClickListener);
				return true;
			}

		});

		// The empty tip doubles as a retry: tapping it reloads the list.
		mEmTip =(TextView)findViewById( Res.getCompentID(mPackageName,"id", "emtip"));
		mEmTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListNet();
			}
		});

		mShake = (CheckBox)findViewById( Res.getCompentID(mPackageName,"id", "shake"));
		// The checked state comes from Ma.readShake; checking the box hands the box itself to
		// Ma.openSureDialog, while unchecking is written back through Ma.writeShake right away.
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
	}

	/**
	 * The left button closes this screen; the right one starts FeedbackSaveActivity, and the list
	 * refreshes on return because onResume reloads it.
	 */
	private void initTitleBar() {


		TextView left = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "left"));
		left.setVisibility(View.VISIBLE);
		left.setBackgroundResource(Res.getCompentID(mPackageName, "drawable", "galnovex_ma_title_back"));
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View v = findViewById(Res.getCompentID(mPackageName, "id", "titlelayout"));
		v.setBackgroundResource(Res.getCompentID(mPackageName, "drawable", "galnovex_ma_title_bg"));

		TextView center = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "center"));
		center.setText("反馈信息");
		TextView right = (TextView) findViewById(Res.getCompentID(mPackageName, "id", "right"));
		right.setVisibility(View.VISIBLE);
		right.setBackgroundResource(Res.getCompentID(mPackageName, "drawable", "galnovex_ma_btn_add"));
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FeedbackSaveActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initToolBar() {

	}

	private void initTitleRightLayout() {

	}

	private void refreshView() {
		refreshListView();
	}

	/**
	 * The adapter is made once and keeps a reference to mListData, so later reloads only notify
	 * it; mListData must stay the same object or the adapter would keep showing the old list.
	 */
	private void refreshListView() {
		if (mListAdapter == null) {
			mListAdapter = new FeedbackListAdapter(mContext, Res.getCompentID(mPackageName, "layout", "galnovex_ma_feedback_list_item"), mListData);
			mListView.setAdapter(mListAdapter);
		} else {
			mListAdapter.notifyDataSetChanged();
		}
		// For example, after the last entry is deleted, getListNet leaves mListData empty and the
		// tip becomes visible.
		if (mListData == null || mListData.size() == 0) {
			mEmTip.setVisibility(View.VISIBLE);
		} else {
			mEmTip.setVisibility(View.GONE);

		}
	}

	/**
	 * Clears first, so a null or empty result from getFeedbackList shows an empty list rather than
	 * the previous entries.
	 */
	private void getListNet() {
		mListData.clear();
		List<Feedback> list = MaFeedbackAgent.getFeedbackList(mContext);
		if (list != null && list.size() > 0) {
			mListData.addAll(list);
		}
		refreshView();
	}

	private void log(String msg) {
		Log.i(TAG, msg);
	}
}
