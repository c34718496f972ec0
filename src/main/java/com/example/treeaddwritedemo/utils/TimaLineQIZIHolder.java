/*
 * Uses the same view-caching holder pattern for timeline list rows, recycled through the view tag.
 * Besides the text and image setters, it binds a team category spinner and a photo grid whose
 * column count depends on the number of photos. setGridView trims the caller's list in place
 * before giving it to a new grid adapter, so the list passed in can come back shorter.
 */
package com.example.treeaddwritedemo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.TeamCategorySpinnerAdapter;
import com.example.treeaddwritedemo.adapter.TimeLineQIZIGridViewAdapter;
import com.example.treeaddwritedemo.util.Category;
import com.example.treeaddwritedemo.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;
import me.solrelor.entity.MineJiayuEntity;

public class TimaLineQIZIHolder {
	private final SparseArray<View> mViews;
	private int mPosition;
	private View mConvertView;
	private Context mContext;

	private TimaLineQIZIHolder(Context context, ViewGroup parent, int layoutId,
			int position) {
		this.mContext = context;
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// setTag
		mConvertView.setTag(this);
	}

	public static TimaLineQIZIHolder get(Context context, View convertView,
			ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new TimaLineQIZIHolder(context, parent, layoutId, position);
		}
		TimaLineQIZIHolder holder = (TimaLineQIZIHolder) convertView.getTag();
		// On reuse only the position changes, and the cached child views still belong to the same
		// row.
		holder.mPosition = position;
		return holder;
	}

	public View getConvertView() {
		return mConvertView;
	}

	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public TimaLineQIZIHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/**
	 * 自定义团队适配器
	 */
	public TimaLineQIZIHolder setCategorySpinner(int viewId,
			List<Category> mDatas) {
		Spinner view = getView(viewId);
		TeamCategorySpinnerAdapter team_adapter = new TeamCategorySpinnerAdapter(
				mContext, mDatas, R.layout.view_team_spinner_item);
		view.setAdapter(team_adapter);
		return this;
	}

	public TimaLineQIZIHolder setGridView(int viewId,
			ArrayList<MineJiayuEntity.FileImageEntity> mDatas) {
		// length is read before anything is removed, so every branch below works from the original
		// size.
		int length = mDatas.size();
		MyGridView view = getView(viewId);
		// 按图片数量设置列数，去掉排不满一行的多余图片，最多保留9张
		if (length == 1) {
			view.setNumColumns(1);
		} else if (length == 2) {
			view.setNumColumns(2);
		} else if (length == 3) {
			view.setNumColumns(3);
		} else if (length == 4) {
			view.setNumColumns(2);
		} else if (length == 5) {
			// Five photos drop to four, laid out two by two.
			mDatas.remove(length - 1);
			view.setNumColumns(2);
		} else if (length == 6) {
			view.setNumColumns(3);
		} else if (length == 7) {
			// Seven photos drop to six, which fill two rows of three.
			mDatas.remove(length - 1);
			view.setNumColumns(3);
		} else if (length == 8) {
			// Eight photos lose index 7 and then index 6. Removing the higher index first keeps
			// index 6 pointing at the original seventh photo, and six photos remain in two rows of
			// three.
			mDatas.remove(length - 1);
			mDatas.remove(length - 2);
			view.setNumColumns(3);
		} else if (length == 9) {
			view.setNumColumns(3);
		} else if (length > 9) {
			// Removes from the end down to index 9. For example, twelve photos lose indices 11, 10
			// and 9, leaving nine in three rows of three.
			for (int i = length - 1; i > 8; i--) {
				mDatas.remove(i);
			}
			view.setNumColumns(3);
		}

		// A single photo gets its own suffix string for the adapter. Every other count gets the
		// second string, including an empty list, which sets no column count above.
		if (length == 1) {
			TimeLineQIZIGridViewAdapter team_adapter = new TimeLineQIZIGridViewAdapter(
					mContext, mDatas, R.layout.fragment_qinzi_listitem_grid_item, "@1e_1c_0o_0l_55Q_400h_400w_1o.jpg");
			view.setAdapter(team_adapter);
		} else {
			TimeLineQIZIGridViewAdapter team_adapter = new TimeLineQIZIGridViewAdapter(
					mContext, mDatas, R.layout.fragment_qinzi_listitem_grid_item, "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg");
			view.setAdapter(team_adapter);
		}
		return this;
	}

	public TimaLineQIZIHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	public TimaLineQIZIHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
}
