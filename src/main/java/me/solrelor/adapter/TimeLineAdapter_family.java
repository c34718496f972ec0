/*
 * Binds timeline entries into rows through the TimeLine_FamilyAdapter base, which calls convert
 * for each position with a TimaLineQIZIHolder for that row's views. Position 0 is treated as a
 * header: it ignores its item and shows a banner, member and photo counts, and an avatar taken
 * from static fields of HomeFragment, and tapping the member count opens MemberManagerActivity.
 * Every other position shows the post title, a day and month taken from the entry's date in
 * seconds, and either a no-picture image or a horizontal thumbnail strip above one large image.
 * The strip and the large image share the selected index through the large image's tag, which its
 * click handler passes to FamilyImgSwitchActivity.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.TimeLine_FamilyAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.netimage.NetImageView;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.solrelor.R;
import me.solrelor.activity.FamilyImgSwitchActivity;
import me.solrelor.activity.MemberManagerActivity;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.fragment.one.HomeFragment;
import me.solrelor.view.MyHorizontalScrollView;

public class TimeLineAdapter_family extends TimeLine_FamilyAdapter<TimeLineFourEntity.TimelineEntity> {
	/**
	 * Kept here because the click listeners below start activities with it.
	 */
	protected Context context;

	public TimeLineAdapter_family(Context context,ArrayList<TimeLineFourEntity.TimelineEntity> mDatas) {
		super(context, mDatas);
		this.context = context;
	}

	@Override
	public void convert(int position, TimaLineQIZIHolder helper,final TimeLineFourEntity.TimelineEntity item) {
		if (position == 0) {
			RelativeLayout linearlayout_banner = (RelativeLayout) helper.getView(R.id.linearlayout_banner);
			linearlayout_banner.setVisibility(View.VISIBLE);
			ImageView img_banner = (ImageView) helper.getView(R.id.img_banner);
			img_banner.setBackgroundResource(R.drawable.demo_banner_qjf);
			TextView member_num = (TextView) helper.getView(R.id.member_num);
			// Counts and avatar URL are read at bind time from HomeFragment's static fields, so
			// the header shows whatever values those hold when this row is bound.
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
			// The title is cleared first so a recycled row keeps no old title when this post's
			// title is empty.
			helper.setText(R.id.category_show, "");
			LinearLayout linearlayout_content = (LinearLayout) helper.getView(R.id.linearlayout_content);
			linearlayout_content.setVisibility(View.VISIBLE);

			// 设置内容
			if (!TextUtils.isEmpty(item.getPost().getTitle())) {
				helper.setText(R.id.category_show, item.getPost().getTitle());
			}
			// 时间
			if (!TextUtils.isEmpty(item.getDate()+"")) {
				// Day without padding, and month number followed by a literal suffix character,
				// both in the device's default time zone.
				SimpleDateFormat format_date = new SimpleDateFormat("d");
				SimpleDateFormat format_mouth = new SimpleDateFormat("M月");
				Date date1 = new Date();
				try {
					// The date is in seconds and multiplied by 1000 for milliseconds; in UTC,
					// 86400 becomes day 2 of month 1. If parsing fails, date1 keeps the current
					// time from new Date(), so today's day and month are shown.
					date1.setTime(Long.parseLong(item.getDate()+"") * 1000);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				String date = format_date.format(date1);
				String mouth = format_mouth.format(date1);
				helper.setText(R.id.tv_date, date);
				helper.setText(R.id.tv_mouth, mouth);
			}

			ImageView img = (ImageView) helper.getView(R.id.no_pic);
			final MyHorizontalScrollView mHorizontalScrollView = (MyHorizontalScrollView) helper.getView(R.id.id_horizontalScrollView);
			final NetImageView mImg = (NetImageView) helper.getView(R.id.id_content);
			// With no images only the placeholder is visible; otherwise the placeholder is hidden
			// and the strip and large image are shown.
			if (item.getPost().getFile_image().size() == 0) {
				img.setVisibility(View.VISIBLE);
				mHorizontalScrollView.setVisibility(View.GONE);
				mImg.setVisibility(View.GONE);
			} else if (item.getPost().getFile_image().size() > 0) {
				img.setVisibility(View.GONE);
				mHorizontalScrollView.setVisibility(View.VISIBLE);
				mImg.setVisibility(View.VISIBLE);
				mImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The whole image list is handed over through MyApplication, and the index
						// this row's scroller chose (the large image's tag) goes in the intent.
						MyApplication.setmFamilyImage(item.getPost().getFile_image());
						Intent it_main = new Intent(context,FamilyImgSwitchActivity.class);
						it_main.putExtra("position", (Integer) v.getTag());
						context.startActivity(it_main);
					}
				});
				mHorizontalScrollView.setVisibility(View.VISIBLE);
				// A new HorizontalScrollViewAdapter is created on every bind for this item's image
				// list.
				final HorizontalScrollViewAdapter mAdapter = new HorizontalScrollViewAdapter(
						context, item.getPost().getFile_image());
				mHorizontalScrollView.setCurrentImageChangeListener(new MyHorizontalScrollView.CurrentImageChangeListener() {
					@Override
					public void onCurrentImgChanged(int position,
							View viewIndicator) {
						// The index is stored on the large image before loading, so a later tap on
						// it opens FamilyImgSwitchActivity at this image; the image at that index
						// is then loaded from the remote address using its src.
						mImg.setTag(position);
						ImageLoader.getInstance().displayImage("http://images.example/post/"+item.getPost().getFile_image().get(position).getSrc(), mImg);
						viewIndicator.setBackgroundColor(Color
								.parseColor("#AA024DA4"));
					}
				});
				// A tapped thumbnail updates the large image's tag and picture the same way as a
				// scroll change, and highlights the tapped view instead of the indicator.
				mHorizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {

					@Override
					public void onClick(View view, int position) {
						mImg.setTag(position);
						ImageLoader.getInstance().displayImage("http://images.example/post/"+item.getPost().getFile_image().get(position).getSrc(), mImg);
						view.setBackgroundColor(Color.parseColor("#AA024DA4"));
					}

				});
				// initDatas receives the adapter only after both listeners are attached.
				mHorizontalScrollView.initDatas(mAdapter);
			}
		}
	}
}
