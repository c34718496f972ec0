/*
 * Pairs a dragged item's image view with an arbitrary attached object.
 */
package me.solrelor.util;

import android.widget.ImageView;

public class ItemInfo{
	public ImageView dragImgView;//选中的Item容器
	public Object obj;
}
