/*
 * Builds one thumbnail view per picture of a post for MyHorizontalScrollView, which asks getCount
 * and then calls getView once for each position when its data is set. Each view is inflated fresh,
 * with no reuse, and its image is fetched by ImageLoader after the call returns.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.solrelor.R;
import me.solrelor.entity.MineJiayuEntity;

/**
 * The thumbnails of one family post's pictures, for MyHorizontalScrollView.
 */
public class HorizontalScrollViewAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Held by reference and not copied, so later changes to the list show only when the strip is
	 * filled again.
	 */
	private final ArrayList<MineJiayuEntity.FileImageEntity> mDatas;

	public HorizontalScrollViewAdapter(Context context,
			ArrayList<MineJiayuEntity.FileImageEntity> mDatas) {
		mInflater = LayoutInflater.from(context);
		this.mDatas = mDatas;
	}

	public int getCount() {
		return mDatas.size();
	}

	/** A new thumbnail view for the picture at position, its small version loaded from the server. */
	public View getView(int position, ViewGroup parent) {
		// The parent is passed so the layout's sizes apply, with attach false; the scroll view
		// adds the row itself.
		View view = mInflater.inflate(R.layout.timeline_item_family_galley, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
		// The address joins a fixed prefix, the picture's src and a fixed suffix. ImageLoader must
		// be initialised before this call, and the image appears once its load completes.
		ImageLoader.getInstance().displayImage("http://images.example/post/"
				+ mDatas.get(position).getSrc() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", image);
		return view;
	}
}
