/*
 * Gives list and gallery adapters one getView: each row is built or reused through the holder,
 * then the subclass's convert binds the item at that position. The adapter keeps the list it is
 * given by reference, not a copy, so changes to that list show once notifyDataSetChanged is
 * called.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;

import java.util.List;

/**
 * Base adapter over a list: getView gets the row's holder from TimaLineQIZIHolder.get (which sets
 * image sources, so a recycled row can be reset) and subclasses fill it in convert.
 */
public abstract class CloudCommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected final int mItemLayoutId;

    public CloudCommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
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
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimaLineQIZIHolder holder = TimaLineQIZIHolder.get(mContext, convertView, parent,
                mItemLayoutId, position);
        // convert runs on every call, including for a recycled row, so it must set every view it
        // uses.
        convert(position, holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(int position, TimaLineQIZIHolder helper, T item);
}
