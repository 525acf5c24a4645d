/*
 * Binds each Feedback in a caller-owned list to a row showing its content text, reusing recycled
 * rows through a holder that caches the title view.
 */
package com.galnovex.ma.platform.modul.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovex.ma.platform.common.Res;
import com.galnovex.ma.platform.model.Feedback;

import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	int mLayout;
	List<Feedback> mListData;
	Context mContext;
	String mPackageName;
	/**
	 * Keeps the caller's list by reference; the caller changes it in place and then calls
	 * notifyDataSetChanged. data must not be null, since getCount calls size on it.
	 */
	public FeedbackListAdapter(Context context,int layout, List<Feedback> data) {
		mContext=context;
		mLayout=layout;
		this.mListData=data;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		mPackageName =context.getApplicationContext().getPackageName();
	}
	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift when entries are deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is offered; otherwise the holder stored in
		// its tag supplies the title view.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, null);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(Res.getCompentID(mPackageName,"id","title"));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Feedback feedback = mListData.get(position);
		holder.title.setText(feedback.content);
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView title;
	}
	

}
