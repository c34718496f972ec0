/*
 * Generic base adapter over a list of T. getView obtains a GridViewHolder through
 * GridViewHolder.get, using the item layout id and the position. It then hands the holder and the
 * item to the subclass's convert and returns the holder's view. mDatas is kept as the caller's
 * list reference, so later changes to that list show up in getCount and getItem.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.treeaddwritedemo.utils.GridViewHolder;

import java.util.List;

public abstract class TimeLineAdapter_qinziAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	protected LayoutInflater mInflater;
	protected final int mItemLayoutId;

	public TimeLineAdapter_qinziAdapter(Context context, List<T> mDatas,
			int itemLayoutId) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return mDatas.size();
	}

	/** {@inheritDoc} */
	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// The item id is simply the position, so an id is not stable when items are inserted or
		// removed.
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GridViewHolder bigViewHolder = getViewHolder(position,
				convertView, parent);
		convert(bigViewHolder, getItem(position));
		return bigViewHolder.getConvertView();
	}

	private GridViewHolder getViewHolder(int position, View convertView,
			ViewGroup parent) {
		return GridViewHolder.get(mContext, convertView, parent, mItemLayoutId,
				position);
	}

	/**
	 * Unlike the other adapters' convert, this one receives no position. A subclass sees only the
	 * holder and the item.
	 */
	public abstract void convert(GridViewHolder helper, T item);
}
