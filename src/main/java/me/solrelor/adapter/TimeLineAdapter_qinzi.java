/*
 * Binds rows of a timeline list: the row kind reported by getItemViewType picks one of three ways
 * to fill the views held by the holder. Kind 0 fills a header banner with member and photo counts
 * and an avatar, all read from static fields of HomeFragment, so those fields must be set before
 * the list binds; tapping the member count opens MemberManagerActivity. Kinds 1 and 2 fill a post
 * row with its title and a day/month stamp. In those rows a tap on the placeholder or on the
 * post's image grid opens ArticleDetailsHfiveActivity with the post's token, ids, title and a
 * where value of 2.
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

/**
 * time line对应的adapter
 */
public class TimeLineAdapter_qinzi extends
		TimeLine_QIZIAdapter<TimeLineFourEntity.TimelineEntity> {
	/**
	 * Kept so the click listeners built in convert can start activities long after binding has
	 * returned.
	 */
	protected Context context;

	public TimeLineAdapter_qinzi(Context context,
			ArrayList<TimeLineFourEntity.TimelineEntity> mDatas) {
		super(context, mDatas);
		this.context = context;
	}

	@Override
	public void convert(int position, TimaLineQIZIHolder helper, final TimeLineFourEntity.TimelineEntity item) {

		// The row kind comes from the base adapter; only 0, 1 and 2 are handled here, and any
		// other value leaves the row exactly as the holder supplied it.
		int type = getItemViewType(position);

		if (type == 0) {
			RelativeLayout linearlayout_banner = (RelativeLayout) helper
					.getView(R.id.linearlayout_banner);

			linearlayout_banner.setVisibility(View.VISIBLE);

			//设置banner背景图
			ImageView img_banner = (ImageView) helper.getView(R.id.img_banner);
			img_banner.setBackgroundResource(R.drawable.demo_banner_qz);

			// 成员数量
			TextView member_num = (TextView) helper.getView(R.id.member_num);
			// Counts are read at bind time, so a change in HomeFragment only shows once this row
			// is bound again.
			member_num.setText(HomeFragment.num_member + "成员");

			//照片数量
			TextView image_num = (TextView) helper.getView(R.id.photo_num);
			image_num.setText(HomeFragment.num_image + "照片");

			//添加点击事件
			member_num.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MemberManagerActivity.class);
					context.startActivity(intent);
				}
			});

			//头像
			ImageView circleImageView = (ImageView) helper
					.getView(R.id.circleImageView);
			// The default head is set as background so something shows before or instead of the
			// image the loader puts in for HomeFragment.url.
			circleImageView
					.setBackgroundResource(R.drawable.icon_default_head_woman_circle);

			ImageLoader.getInstance().displayImage(HomeFragment.url, circleImageView);
		} else if (type == 1) {
			// Cleared first so a post with an empty title shows blank text instead of whatever
			// this view held from an earlier bind.
			helper.setText(R.id.category_show, "");

			LinearLayout linearlayout_content = (LinearLayout) helper
					.getView(R.id.linearlayout_content);

			linearlayout_content.setVisibility(View.VISIBLE);

			//标题
			if(!TextUtils.isEmpty(item.getPost().getTitle())){
				helper.setText(R.id.category_show, item.getPost().getTitle());
			}

			// 时间轴的时间显示
			if (!TextUtils.isEmpty(item.getDate() + "")) {
				SimpleDateFormat format_date = new SimpleDateFormat("dd");
				SimpleDateFormat format_mouth = new SimpleDateFormat("M月");
				Date date = new Date();
				try {
					// The date is taken as seconds and scaled to milliseconds, so 1000000000
					// becomes 1000000000000 ms; if it does not parse, date keeps the current time
					// set by new Date().
					date.setTime(Long.parseLong(item.getDate() + "") * 1000);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// In the device's default zone a post on the 5th of March shows 05 in tv_date and
				// 3月 in tv_mouth.
				String date_str = format_date.format(date);
				String mouth_str = format_mouth.format(date);
				helper.setText(R.id.tv_date, date_str);
				helper.setText(R.id.tv_mouth, mouth_str);
			}

			//无照片
			ImageView img = (ImageView)helper.getView(R.id.no_pic);
			img.setVisibility(View.VISIBLE);
			// Kind 1 rows always show the placeholder and never fill the grid; the listener reads
			// the item's fields when tapped, not when bound.
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ArticleDetailsHfiveActivity.class);
					intent.putExtra("k", item.getPost().getSocial_token());
					intent.putExtra("post_id", item.getPost().getId());
					intent.putExtra("user_id", item.getPost().getUser().getId());
					intent.putExtra("title", item.getPost().getTitle());
					intent.putExtra("where",2);
					context.startActivity(intent);

				}
			});
		} else if (type == 2) {

			helper.setText(R.id.category_show, "");

			LinearLayout linearlayout_content =  (LinearLayout) helper
					.getView(R.id.linearlayout_content);

			linearlayout_content.setVisibility(View.VISIBLE);

			//标题
			if(!TextUtils.isEmpty(item.getPost().getTitle())){
				helper.setText(R.id.category_show, item.getPost().getTitle());
			}
			// 时间轴的时间显示
			if (!TextUtils.isEmpty(item.getDate() + "")) {
				SimpleDateFormat format_date = new SimpleDateFormat("dd");
				SimpleDateFormat format_mouth = new SimpleDateFormat("M月");
				Date date = new Date();
				try {
					date.setTime(Long.parseLong(item.getDate() + "") * 1000);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String date_str = format_date.format(date);
				String mouth_str = format_mouth.format(date);
				helper.setText(R.id.tv_date, date_str);
				helper.setText(R.id.tv_mouth, mouth_str);
			}

			final MyGridView CurrentGridView = (MyGridView) helper
					.getView(R.id.sharedalbum_gridview);

			ImageView img = (ImageView)helper.getView(R.id.no_pic);

			// Image count picks the branch: an empty list shows the placeholder, a non-empty one
			// hides it and fills the grid.
			if (item.getPost().getFile_image().size() == 0) //无照片
			{
				img.setVisibility(View.VISIBLE);

				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ArticleDetailsHfiveActivity.class);
						intent.putExtra("k", item.getPost().getSocial_token());
						intent.putExtra("post_id", item.getPost().getId());
						intent.putExtra("user_id", item.getPost().getUser().getId());
						intent.putExtra("title", item.getPost().getTitle());
						// The image extra is added only when the post has at least one image, so
						// get(0) is never called on an empty list.
						if (item.getPost().getFile_image().size() > 0)
						intent.putExtra("img", item.getPost().getFile_image().get(0).getSrc());
						intent.putExtra("where",2);
						context.startActivity(intent);

					}
				});

			} else if (item.getPost().getFile_image().size() > 0) //有照片
			{
				CurrentGridView.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
				// 为GridView赋值
				helper.setGridView(R.id.sharedalbum_gridview, item.getPost()
						.getFile_image());

				// Any cell opens the same details screen; the tapped position is not used and the
				// first image's src is passed.
				CurrentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(context, ArticleDetailsHfiveActivity.class);
						intent.putExtra("k", item.getPost().getSocial_token());
						intent.putExtra("post_id", item.getPost().getId());
						intent.putExtra("user_id", item.getPost().getUser().getId());
						intent.putExtra("title", item.getPost().getTitle());
						if (item.getPost().getFile_image().size() > 0)
						intent.putExtra("img",
								item.getPost().getFile_image().get(0).getSrc());
						intent.putExtra("where",2);
						context.startActivity(intent);
					}
				});
			}
		}

	}

}
