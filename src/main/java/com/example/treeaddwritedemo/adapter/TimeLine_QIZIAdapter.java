/*
 * Shifts every post one row down, past the banner. getCount adds one and getItem subtracts one.
 * getItemViewType picks a post's type from whether it has images.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;
import me.solrelor.entity.TimeLineFourEntity;

/**
 * A category's timeline: row 0 is the banner (its item is null), the posts follow it. Each row
 * has a view type, so a recycled row keeps its kind: 0 the banner, 1 a post without pictures,
 * 2 a post with pictures.
 */
public abstract class TimeLine_QIZIAdapter<T extends TimeLineFourEntity.TimelineEntity>
        extends CloudCommonAdapter<T> {

    public TimeLine_QIZIAdapter(Context context, ArrayList<T> mDatas) {
        this(context, mDatas, R.layout.fragment_qinzi_listitem);
    }

    protected TimeLine_QIZIAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public int getCount() {
        // With 5 posts the list has 6 rows; with none it still shows the banner.
        return mDatas.size() + 1;
    }

    @Override
    public T getItem(int position) {
        // Row 3 maps to mDatas index 2. The base getView hands convert a null item for row 0.
        return position == 0 ? null : mDatas.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // file_image must not be null; ParseUtil.onJsonTimelineEntity always sets it to a list.
        return getItem(position).getPost().getFile_image().isEmpty() ? 1 : 2;
    }
}
