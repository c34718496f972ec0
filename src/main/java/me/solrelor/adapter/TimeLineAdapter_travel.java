/*
 * Binds timeline rows in the same way as the qinzi adapter but with a different banner image: row
 * 0, picked by position rather than by view type, becomes the banner with member and photo counts
 * and an avatar read from HomeFragment's static fields. Every other row shows a post with its
 * title, a day/month stamp, and either a tappable placeholder when it has no images or an image
 * grid. Both taps open ArticleDetailsHfiveActivity with the post's token, ids, title and a where
 * value of 2.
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
public class TimeLineAdapter_travel extends
		TimeLine_QIZIAdapter<TimeLineFourEntity.TimelineEntity> {
	protected Context context;
	/**
	 * The same list handed to the base adapter, kept here as well; convert reads only the item it
	 * is passed, not this field.
	 */
	protected ArrayList<TimeLineFourEntity.TimelineEntity> mDatas;

	public TimeLineAdapter_travel(Context context,
								ArrayList<TimeLineFourEntity.TimelineEntity> mDatas) {
		super(context, mDatas);
		this.context = context;
		this.mDatas = mDatas;
	}

	@Override
	public void convert(int position, TimaLineQIZIHolder helper, final TimeLineFourEntity.TimelineEntity item) {

		// Only the first position is drawn as a banner, so the list's first element is never shown
		// as a post, whatever it holds.
		if (position == 0) {
			final RelativeLayout linearlayout_banner = (RelativeLayout) helper
					.getView(R.id.linearlayout_banner);

			linearlayout_banner.setVisibility(View.VISIBLE);

			//设置banner背景图
			ImageView img_banner = (ImageView) helper.getView(R.id.img_banner);
			img_banner.setBackgroundResource(R.drawable.demo_banner_ly);

			// 成员数量
			TextView member_num = (TextView) helper.getView(R.id.member_num);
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
			circleImageView
					.setBackgroundResource(R.drawable.icon_default_head_woman_circle);

			// The loader shows the image at HomeFragment.url on top, while the default head set
			// just above stays as the background.
			ImageLoader.getInstance().displayImage(HomeFragment.url, circleImageView);
		} else {

			//设置标题显示
			if(!TextUtils.isEmpty(item.getPost().getTitle())){
				helper.setText(R.id.category_show, item.getPost().getTitle());
			}else {
                helper.setText(R.id.category_show, "");
            }


			LinearLayout linearlayout_content = (LinearLayout) helper
					.getView(R.id.linearlayout_content);

			linearlayout_content.setVisibility(View.VISIBLE);

			// 时间轴的时间显示
			if (!TextUtils.isEmpty(item.getDate() + "")) {
				// Pattern d gives the day without padding, so the 5th shows 5 where the qinzi
				// adapter's dd shows 05.
				SimpleDateFormat format_date = new SimpleDateFormat("d");
				SimpleDateFormat format_mouth = new SimpleDateFormat("M月");
				Date date = new Date();
				try {
					// Seconds to milliseconds, so 1500000000 becomes 1500000000000; a value that
					// fails to parse leaves date at the current time.
					date.setTime(Long.parseLong(item.getDate() + "") * 1000);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String date_str = format_date.format(date);
				String mouth_str = format_mouth.format(date);
				helper.setText(R.id.tv_date, date_str);
				helper.setText(R.id.tv_mouth, mouth_str);
			}



			ImageView img = (ImageView)helper.getView(R.id.no_pic);

			// Image count picks the branch: zero shows the placeholder, more than zero hides it
			// and fills the grid.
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
						if (item.getPost().getFile_image().size() > 0)
							intent.putExtra("img", item.getPost().getFile_image().get(0).getSrc());
						intent.putExtra("where",2);
						context.startActivity(intent);
					}
				});

			} else if (item.getPost().getFile_image().size() > 0) //有照片
			{
				// The placeholder is hidden before the grid is filled so only one of the two shows
				// for a post with images.
				img.setVisibility(View.GONE);
				final MyGridView CurrentGridView = (MyGridView) helper
						.getView(R.id.sharedalbum_gridview);
				CurrentGridView.setVisibility(View.VISIBLE);
				// 为GridView赋值
				helper.setGridView(R.id.sharedalbum_gridview,
						item.getPost().getFile_image());

				// Every cell opens the same details screen with the first image's src; the tapped
				// position is ignored.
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
						// Both tap paths pass where as 2, matching the qinzi adapter.
						intent.putExtra("where",2);
						context.startActivity(intent);
					}
				});
			}
		}

	}

}
