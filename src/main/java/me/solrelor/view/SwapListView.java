/*
 * Sets no behaviour beyond ListView's; it exists as its own type for the side menu's layout.
 */
package me.solrelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The side menu's list of trees (MainActivity's id_swap_list_view). Its rows come from
 * LeftMenuSwaplistAdapter; a tap picks the tree.
 */
public class SwapListView extends ListView {

	public SwapListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
