/*
 * Turns TimeLineAdapter_qinziAdapter's two-argument convert into a three-argument one, so
 * subclasses can bind by row index.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;

import com.example.treeaddwritedemo.utils.GridViewHolder;

import java.util.List;

/**
 * TimeLineAdapter_qinziAdapter whose convert also gets the row's position (kept by the holder).
 */
public abstract class SpinnerCommonAdapter<T> extends TimeLineAdapter_qinziAdapter<T> {

    public SpinnerCommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public void convert(GridViewHolder helper, T item) {
        // The position is the one the holder recorded for this row.
        convert(helper.getPosition(), helper, item);
    }

    public abstract void convert(int position, GridViewHolder helper, T item);
}
