/*
 * Binds timeline entries into rows through the TimeLine_QIZIAdapter base, which calls convert for
 * each position with a TimaLineQIZIHolder. Position 0 is a header built from HomeFragment's static
 * counts and avatar URL with its own banner drawable, and tapping the member count opens
 * MemberManagerActivity. Other positions show the post title and a day and month from the entry's
 * date in seconds, then either a no-picture image or a grid of the post's images. Tapping the
 * placeholder or any grid cell opens ArticleDetailsHfiveActivity for that post with the same set
 * of extras.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.TimeLine_QIZIAdapter;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.example.treeaddwritedemo.view.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.solrelor.R;
import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.activity.MemberManagerActivity;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.fragment.one.HomeFragment;

public class TimeLineAdapter_other extends TimeLine_QIZIAdapter<TimeLineFourEntity.TimelineEntity> {

	protected Context context;
	/**
	 * Holds the same list that is passed to the base constructor.
	 */
	protected ArrayList<TimeLineFourEntity.TimelineEntity> mDatas;

	public TimeLineAdapter_other(Context context,ArrayList<TimeLineFourEntity.TimelineEntity> mDatas) {
		super(context, mDatas);
		this.context = context;
		this.mDatas = mDatas;
	}

	@Override
	public void convert(int position, TimaLineQIZIHolder helper,final TimeLineFourEntity.TimelineEntity item) {
		// Position 0's item is not read; that row shows header content only.
		if (position ==0) {
			RelativeLayout linearlayout_banner = (RelativeLayout) helper.getView(R.id.linearlayout_banner);
			linearlayout_banner.setVisibility(View.VISIBLE);
			ImageView img_banner = (ImageView) helper.getView(R.id.img_banner);
			img_banner.setBackgroundResource(R.drawable.demo_banner_zaji);
			TextView member_num = (TextView) helper.getView(R.id.member_num);
			member_num.setText(HomeFragment.num_member + "成员");
			TextView image_num = (TextView) helper.getView(R.id.photo_num);
			image_num.setText(HomeFragment.num_image + "照片");
			member_num.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it_main = new Intent(context,MemberManagerActivity.class);
					context.startActivity(it_main);
				}
			});
			ImageView circleImageView = (ImageView) helper.getView(R.id.circleImageView);
			circleImageView.setBackgroundResource(R.drawable.icon_default_head_woman_circle);
			ImageLoader.getInstance().displayImage(HomeFragment.url, circleImageView);
		} else {
			// Cleared first so a recycled row shows no stale title when this post's title is
			// empty.
			helper.setText(R.id.category_show, "");
			LinearLayout linearlayout_content = (LinearLayout) helper.getView(R.id.linearlayout_content);
			linearlayout_content.setVisibility(View.VISIBLE);

			// 内容
			if (!TextUtils.isEmpty(item.getPost().getTitle())) {
				helper.setText(R.id.category_show, item.getPost().getTitle());
			}
			// 时间
			if (!TextUtils.isEmpty(item.getDate()+"")) {
				SimpleDateFormat format_date = new SimpleDateFormat("d");
				SimpleDateFormat format_mouth = new SimpleDateFormat("M月");
				Date date1 = new Date();
				try {
					// Seconds become milliseconds: 3600 becomes 3600000, which in UTC is day 1 of
					// month 1. On a parse failure date1 keeps the current time from new Date().
					date1.setTime(Long.parseLong(item.getDate()+"") * 1000);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String date = format_date.format(date1);
				String mouth = format_mouth.format(date1);
				helper.setText(R.id.tv_date, date);
				helper.setText(R.id.tv_mouth, mouth);
			}

			ImageView img = (ImageView) helper.getView(R.id.no_pic);

			// The placeholder is shown and made clickable only for posts without images; the grid
			// is made visible only in the other branch.
			if (item.getPost().getFile_image().size() == 0) {
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it_main = new Intent(context,ArticleDetailsHfiveActivity.class);
						// The extra k carries the post's social token, post_id and user_id carry
						// the ids of the post and of its user, and where is the fixed value 2.
						it_main.putExtra("k", item.getPost().getSocial_token());
						it_main.putExtra("post_id", item.getPost().getId());
						it_main.putExtra("user_id", item.getPost().getUser().getId());
						it_main.putExtra("title", item.getPost().getTitle());
						// img is added only when the post has at least one image, using the first
						// image's src.
						if(item.getPost().getFile_image().size() > 0){
							it_main.putExtra("img", item.getPost().getFile_image().get(0).getSrc());
						}
						it_main.putExtra("where", 2);
						context.startActivity(it_main);
					}
				});
			} else if (item.getPost().getFile_image().size() > 0) {
				img.setVisibility(View.GONE);
				MyGridView mMyGridView = (MyGridView) helper.getView(R.id.sharedalbum_gridview);
				mMyGridView.setVisibility(View.VISIBLE);
				// setGridView fills the grid from the post's image list through the holder.
				helper.setGridView(R.id.sharedalbum_gridview, item.getPost().getFile_image());
				// The tapped cell's position is not used: every cell sends the same extras, with
				// img always taken from the first image's src.
				mMyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						Intent it_main = new Intent(context,ArticleDetailsHfiveActivity.class);
						it_main.putExtra("k", item.getPost().getSocial_token());
						it_main.putExtra("post_id", item.getPost().getId());
						it_main.putExtra("user_id", item.getPost().getUser().getId());
						it_main.putExtra("title", item.getPost().getTitle());
						if(item.getPost().getFile_image().size() > 0){
							it_main.putExtra("img", item.getPost().getFile_image().get(0).getSrc());
						}
						it_main.putExtra("where", 2);
						context.startActivity(it_main);
					}
				});
			}
		}
	}
}
