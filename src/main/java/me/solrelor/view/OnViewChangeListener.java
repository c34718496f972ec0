/*
 * Callback that receives a view's new position when it changes.
 */
package me.solrelor.view;

public interface OnViewChangeListener {
	void onViewChange(int position);
}
