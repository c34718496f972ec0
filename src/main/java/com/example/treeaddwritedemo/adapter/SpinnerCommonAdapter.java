package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.treeaddwritedemo.utils.GridViewHolder;

import java.util.List;

/**
 * Base adapter over a list whose rows are built with GridViewHolder: subclasses fill a row in
 * convert, which also gets the row's position.
 */
public abstract class SpinnerCommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public SpinnerCommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder = GridViewHolder.get(mContext, convertView, parent, mItemLayoutId,
				position);
		convert(position, holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(int position, GridViewHolder helper, T item);
}
