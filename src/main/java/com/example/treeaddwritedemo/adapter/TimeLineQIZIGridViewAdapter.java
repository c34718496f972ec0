/*
 * Shows a remote image in each grid cell for a FileImageEntity. The address is a fixed base
 * followed by the item's src and the ImgType suffix given at construction. ImageLoader loads it
 * into the cell's NetImageView.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;

import com.example.treeaddwritedemo.netimage.NetImageView;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.solrelor.R;
import me.solrelor.entity.MineJiayuEntity;

public class TimeLineQIZIGridViewAdapter extends CloudCommonAdapter<MineJiayuEntity.FileImageEntity> {

	protected Context context;
	private String ImgType;
	public TimeLineQIZIGridViewAdapter(Context context, ArrayList<MineJiayuEntity.FileImageEntity> mDatas,
			int itemLayoutId,String ImgType) {
		super(context, mDatas, itemLayoutId);
		this.context = context;
		// ImgType is appended verbatim to every image address, so the caller chooses the suffix
		// for all cells at once.
		this.ImgType=ImgType;
	}
	@Override
	public void convert(final int position, TimaLineQIZIHolder helper,
			final MineJiayuEntity.FileImageEntity item) {

		final NetImageView mImageView = helper.getView(R.id.id_item_image);
		ImageLoader.getInstance().displayImage("http://img.example/post/" + item.getSrc()+ImgType,mImageView);
		// Clears any color filter left on the view, so each bound image is drawn unfiltered.
		mImageView.setColorFilter(null);


	}

}
