/*
 * Lists Category objects in a spinner, using one layout for both the closed spinner and its
 * drop-down, with the text placed in textview_spinner_item.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.example.treeaddwritedemo.util.Category;

import java.util.List;

import me.solrelor.R;

/**
 * Categories of a spinner, each shown in the item layout's textview_spinner_item.
 */
public class TeamCategorySpinnerAdapter extends ArrayAdapter<Category> {

    public TeamCategorySpinnerAdapter(Context context, List<Category> mDatas, int itemLayoutId) {
        // ArrayAdapter writes each Category's toString into that text view.
        super(context, itemLayoutId, R.id.textview_spinner_item, mDatas);
        setDropDownViewResource(itemLayoutId);
    }
}
