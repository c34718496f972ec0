/*
 * Caches the child views of one inflated grid cell so an adapter's getView can reuse a recycled
 * cell and fill it through chained setters. get either inflates a new cell and tags its root view
 * with the holder, or takes that holder back from a recycled view's tag and updates its position.
 * Each setter finds its child through getView, which searches the cell's view tree only once per
 * id. It then binds the data and returns the holder for chaining.
 */
package com.example.treeaddwritedemo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.SharedAlbumGridViewAdapter;
import com.example.treeaddwritedemo.netimage.NetImageView;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.view.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.solrelor.R;

public class GridViewHolder {
	/**
	 * Child views keyed by resource id, filled lazily by getView and kept for as long as the cell
	 * is recycled.
	 */
	private final SparseArray<View> mViews;
	private int mPosition;
	private View mConvertView;
	private Context mContext;

	private GridViewHolder(Context context, ViewGroup parent, int layoutId,
			int position) {
		this.mContext = context;
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// setTag
		mConvertView.setTag(this);
	}

	/**
	 * A non-null convertView must be one this class inflated, because its tag is cast to this
	 * holder. Only the position is refreshed, so the cached child views stay valid.
	 */
	public static GridViewHolder get(Context context, View convertView,
			ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new GridViewHolder(context, parent, layoutId, position);
		}
		GridViewHolder holder = (GridViewHolder) convertView.getTag();
		holder.mPosition = position;
		return holder;
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * The cast is unchecked, so asking for the wrong view type fails at the caller's assignment
	 * rather than here.
	 */
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public GridViewHolder setCategorySpinner(int viewId,
			List<String> mDatas) {
		Spinner view = getView(viewId);
		view.setVisibility(View.VISIBLE);
		
		// The same row layout serves both the closed spinner and its drop-down list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				R.layout.spinner_item, mDatas);
		
		adapter.setDropDownViewResource(R.layout.spinner_item);
		view.setAdapter(adapter);
		return this;
	}

	public GridViewHolder setGridView(int viewId,
			List<PhotoItem> mDatas) {
		MyGridView view = getView(viewId);
		SharedAlbumGridViewAdapter team_adapter = new SharedAlbumGridViewAdapter(mContext, mDatas,
				R.layout.view_photo_sharedalbum_grid_item);
		view.setAdapter(team_adapter);
		return this;
	}
	
	public GridViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public GridViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		// The drawable is set as the view's background rather than as its image content.
		view.setBackgroundResource(drawableId);
		return this;
	}

	public GridViewHolder setImageBitmap(int viewId,
			Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
	/***
	 * 
	 * @param viewId
	 * @param url
	 * @param t 0:自定义类  1:第三方加载
	 * @return
	 */
	public GridViewHolder setImageByUrl(int viewId, String url,int t) {
		// Any nonzero t takes the second branch, and that branch needs the view to be a
		// NetImageView.
		if (t==0) {
			GridImageLoader.getInstance(3, GridImageLoader.Type.LIFO).loadImage(url,
					(ImageView) getView(viewId));
		}else {
			NetImageView img = getView(viewId);
			ImageLoader.getInstance().displayImage(url, img);
		}
		return this;
	}

	public GridViewHolder SetBitmap(int viewId, Bitmap bit) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bit);
		return this;
	}

	public int getPosition() {
		return mPosition;
	}
}
