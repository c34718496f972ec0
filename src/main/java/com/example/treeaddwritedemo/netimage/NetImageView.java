/*
 * Subclasses ImageView without adding behaviour; it has only the attribute-set constructor, so it
 * can be inflated from a layout but not made with a Context alone.
 */
package com.example.treeaddwritedemo.netimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a picture from the server: the adapters hand it to Universal Image
 * Loader, which fills it (and ImageCache can empty what that loader cached).
 */
public class NetImageView extends ImageView {

	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
