/*
 * Keeps TimeLine_QIZIAdapter's banner-plus-posts rows and view types and only swaps in the family
 * row layout; subclasses still write convert.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;

import java.util.ArrayList;

import me.solrelor.R;
import me.solrelor.entity.TimeLineFourEntity;

/**
 * The family-photo timeline: TimeLine_QIZIAdapter's rows in the family row layout.
 */
public abstract class TimeLine_FamilyAdapter<T extends TimeLineFourEntity.TimelineEntity>
        extends TimeLine_QIZIAdapter<T> {

    public TimeLine_FamilyAdapter(Context context, ArrayList<T> mDatas) {
        // Goes through the protected constructor that takes a layout.
        super(context, mDatas, R.layout.fragment_family_listitem);
    }
}
