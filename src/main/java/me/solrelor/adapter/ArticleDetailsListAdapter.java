/*
 * Shows a list of four rows, all built from one timeline entity. Each row has a title and, below
 * it, a grid of the post's images. The title is the entity's name, or the post's title when the
 * name is empty. The grid uses TimeLineQIZIGridViewAdapter with a column count picked from the
 * number of images, and tapping an image opens ArticleDetailsHfiveActivity with that image's
 * index.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.TimeLineQIZIGridViewAdapter;
import com.example.treeaddwritedemo.view.MyGridView;

import java.util.ArrayList;

import me.solrelor.R;
import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.entity.MineJiayuEntity;
import me.solrelor.entity.TimeLineFourEntity;

public class ArticleDetailsListAdapter extends BaseAdapter {
	private Context mContext;
	private TimeLineFourEntity.TimelineEntity mTimelineEntity;
	private LayoutInflater mInflater;

	public ArticleDetailsListAdapter(Context mContext,
			TimeLineFourEntity.TimelineEntity timelineEntity) {
		super();
		this.mContext = mContext;
		this.mTimelineEntity = timelineEntity;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	/**
	 * The row count is fixed at four whatever the entity holds, and getItem and getItemId return
	 * only placeholders, so rows cannot be looked up through them.
	 */
	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is filled only when it is first inflated, and a recycled convertView is returned
		// as it is; this holds up because every row shows the same entity.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fragment_qinzi_sublist_item, null);
			ArrayList<MineJiayuEntity.FileImageEntity> mDatas = mTimelineEntity.getPost()
					.getFile_image();
			TextView mName = (TextView) convertView.findViewById(R.id.textView1);
			if (!TextUtils.isEmpty(mTimelineEntity.getName())) {
				mName.setText(mTimelineEntity.getName());
			} else {
				mName.setText(mTimelineEntity.getPost().getTitle());
			}

			MyGridView mMyGridView = (MyGridView) convertView
					.findViewById(R.id.sharedalbum_gridview);
			mMyGridView.setVisibility(View.VISIBLE);

			// Counts 5 and 7 drop the last image so that the grid fills evenly: 5 becomes 4 images
			// in 2 columns (2 by 2), and 7 becomes 6 in 3 columns (two rows of 3). A count of 8
			// uses 4 columns, 9 uses 3, and 0 or more than 9 leaves the column count unchanged.
			int length = mDatas.size();
			if (length == 1) {
				mMyGridView.setNumColumns(1);
			} else if (length == 2) {
				mMyGridView.setNumColumns(2);
			} else if (length == 3) {
				mMyGridView.setNumColumns(3);
			} else if (length == 4) {
				mMyGridView.setNumColumns(2);
			} else if (length == 5) {
				mDatas.remove(length - 1);
				mMyGridView.setNumColumns(2);
			} else if (length == 6) {
				mMyGridView.setNumColumns(3);
			} else if (length == 7) {
				mDatas.remove(length - 1);
				mMyGridView.setNumColumns(3);
			} else if (length == 8) {
				mMyGridView.setNumColumns(4);
			} else if (length == 9) {
				mMyGridView.setNumColumns(3);
			} 


			// length still holds the count from before any removal; a single image gets a
			// different image URL suffix string from the one used for several images.
			if (length == 1) {
				TimeLineQIZIGridViewAdapter team_adapter = new TimeLineQIZIGridViewAdapter(
						mContext, mDatas,
						R.layout.fragment_qinzi_listitem_grid_item,
						"@1e_1c_0o_0l_55Q_400h_400w_1o.jpg");
				mMyGridView.setAdapter(team_adapter);
			} else {
				TimeLineQIZIGridViewAdapter team_adapter = new TimeLineQIZIGridViewAdapter(
						mContext, mDatas,
						R.layout.fragment_qinzi_listitem_grid_item,
						"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg");
				mMyGridView.setAdapter(team_adapter);
			}

			
			
			// The position given here is the tapped image's index within the grid, not the list
			// row, and it is sent together with a fixed where value of 2.
			mMyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Intent intent = new Intent(mContext,
							ArticleDetailsHfiveActivity.class);
					intent.putExtra("where", 2);
					intent.putExtra("position", position);
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	public class viewHolder {

	}

}
