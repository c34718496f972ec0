/*
 * Binds each PhotoItem to a grid cell: it loads a thumbnail into the image view from a remote
 * address built from the item's zip path. Tapping the select area toggles the item in the
 * application-wide shared selection list from MyApplication. Tapping the image opens
 * AllCloudImgSwitchActivity at the item's index in mDatas. Membership in the shared list is tested
 * with containsID rather than object identity, so contains and remove can match an equivalent item
 * that is stored there. When the context is a SelectedImgActivity, each toggle asks it to refresh
 * its count.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.solrelor.R;
import me.solrelor.activity.AllCloudImgSwitchActivity;
import me.solrelor.activity.SelectedImgActivity;

public class SharedAlbumGridViewAdapter extends CloudCommonAdapter<PhotoItem> {

	protected Context context;
	public SharedAlbumGridViewAdapter(Context context, List<PhotoItem> mDatas,
			int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		this.context = context;
	}
	@Override
	public void convert(final int position, TimaLineQIZIHolder helper,
			final PhotoItem item) {
		// Both images are reset first, so a holder's views never keep another item's picture or
		// check mark. The selected mark is put back at the end only when item.isSelect() is true.
		helper.setImageResource(R.id.id_item_image, R.drawable.empty_photo);
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		ImageLoader.getInstance().displayImage("http://img.example/post/" + item.getZipPath()+"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg",mImageView);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		RelativeLayout mRelativeLayout = helper.getView(R.id.rlt_item_select);
		mImageView.setColorFilter(null);
		mRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whether the item counts as selected comes from the shared list, not from
				// item.isSelect(). The flag and the icon are then set to follow the toggle.
				if (contains(MyApplication.getmSelectedImage_Shared(), item)) {
					item.setSelect(false);
					remove(MyApplication.getmSelectedImage_Shared(), item);
					mSelect.setImageResource(R.drawable.picture_unselected);
				}else {
					item.setSelect(true);
					MyApplication.getmSelectedImage_Shared().add(item);
					mSelect.setImageResource(R.drawable.pictures_selected);
				}
				if (context instanceof SelectedImgActivity) {
					((SelectedImgActivity) context).showCount();
				}
			}
		});
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, AllCloudImgSwitchActivity.class);
				// The index is looked up with indexOf instead of using the bound position. If item
				// is not in mDatas, the index is -1.
				intent.putExtra("position",mDatas.indexOf(item));
				context.startActivity(intent);
			}
		});
		if (item.isSelect()) {
			mSelect.setImageResource(R.drawable.pictures_selected);
		}
	}
	private boolean contains(List<PhotoItem> pItems,PhotoItem pItem){
		for(PhotoItem item : pItems){
			if (item.containsID(pItem)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Swaps pItem for the stored element that matches by containsID, the last one if several
	 * match. list.remove then deletes that exact element. If nothing matches, pItem itself is
	 * passed to remove.
	 */
	private void remove(List<PhotoItem> pItems,PhotoItem pItem){
		for(PhotoItem item : pItems){
			if (item.containsID(pItem)) {
				pItem = item;
			}
		}
		pItems.remove(pItem);
	}
}
