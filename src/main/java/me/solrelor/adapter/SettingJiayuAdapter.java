/*
 * Binds each Article to a list row showing its title, tree name, a status icon and up to four
 * photo thumbnails. The constructor takes two parallel lists: list supplies the row text, and
 * list_img, read at the same position, supplies that row's photos, so list_img must be at least as
 * long as list. getView inflates a row once and caches its views in a Holder through the view tag.
 * On every call it rewrites all text, visibility and image slots, since recycled rows still carry
 * the previous row's content. Images go through the shared ImageLoader singleton, from a local
 * file or a remote address depending on each photo's type.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;

public class SettingJiayuAdapter extends BaseAdapter{
	private Context context;
	private List<Article>list;
	private List<List<PhotoItem>> list_img;
	/**
	 * Scratch reference to the current row's photo list; getView reassigns it on every call, so it
	 * only ever holds the list of the most recently bound row.
	 */
	private List<PhotoItem> show_image = new ArrayList<PhotoItem>();
	/**
	 * View ids of the four thumbnail slots, in display order; its length sets how many
	 * Holder.images_show entries are looked up, so it must not exceed that array's size of four.
	 */
	private int ids[] = new int[]{R.id.imageView_jiayu1, R.id.imageView_jiayu2, R.id.imageView_jiayu3,R.id.imageView_jiayu4};

	public SettingJiayuAdapter(Context context, List<Article> list, List<List<PhotoItem>> img) {
		super();
		this.context = context;
		this.list = list;
		this.list_img = img;
	}

	@Override
	public int getCount() {
		// The row count comes from list alone; list_img is indexed with the same positions in
		// getView, so a shorter list_img throws there.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once; the holder is stored in the tag so later calls for recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.activity_jiayu_setting_list_item, null);
			holder = new Holder();
			holder.article_title = (TextView) convertView.findViewById(R.id.article_title);
			holder.all_tree_name = (TextView) convertView.findViewById(R.id.all_tree_name);
			holder.tongbu_img = (ImageView) convertView.findViewById(R.id.tongbu_img);
			for(int i=0; i<ids.length; i++){
				holder.images_show[i] = (ImageView) convertView.findViewById(ids[i]);
				// The empty-photo background is set only here, at inflation, and is not set again
				// when the row is recycled.
				holder.images_show[i].setBackgroundResource(R.drawable.empty_photo);
			}
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both text fields are set on every call, overwriting whatever a recycled row showed.
		holder.article_title.setText(list.get(position).getTitle());
		holder.all_tree_name.setText(list.get(position).getTree());
		// Only the exact string "0" shows tongbu_img; any other state hides it with GONE, which
		// also removes its space. A null state throws here.
		if(list.get(position).getState().equals("0")){
			holder.tongbu_img.setVisibility(View.VISIBLE);
		}else{
			holder.tongbu_img.setVisibility(View.GONE);
		}
		
		//展示图片
		show_image = list_img.get(position);
		// Each branch fills slots 0..n-1 and makes the rest INVISIBLE, which keeps their space in
		// the layout. More than four photos show the first four.
		if(show_image.size()==0){
			// No photos: all four slots are hidden but keep their layout space.
			for(int i=0; i<ids.length; i++){
				holder.images_show[i].setVisibility(View.INVISIBLE);
			}
		}
		if(show_image.size()==1){
			if(show_image.get(0).getType()==0 || show_image.get(0).getType()==3){
				// Only the single-photo case checks for an empty zip path, showing the
				// no_picture_bac drawable through the loader's drawable scheme instead.
				if(show_image.get(0).getZipPath().equals("")){
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_picture_bac, holder.images_show[0]);
				}else{
					ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(0).getZipPath(), holder.images_show[0]);
				}
			}else{
				if(show_image.get(0).getZipPath().equals("")){
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_picture_bac, holder.images_show[0]);	
				}else{
					ImageLoader.getInstance().displayImage(
							"http://images.example/post/" + show_image.get(0).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg",
							holder.images_show[0]);
				}
			}
			// Slot 0 is shown and the other three hidden, so a recycled row that held more photos
			// no longer shows its old thumbnails.
			holder.images_show[0].setVisibility(View.VISIBLE);
			holder.images_show[1].setVisibility(View.INVISIBLE);
			holder.images_show[2].setVisibility(View.INVISIBLE);
			holder.images_show[3].setVisibility(View.INVISIBLE);
		}
		// The two- and three-photo cases repeat the same per-photo source choice for each filled
		// slot, without the empty-path fallback.
		if(show_image.size()==2){
			if(show_image.get(0).getType()==0 || show_image.get(0).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(0).getZipPath(), holder.images_show[0]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(0).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[0]);
			}
			if(show_image.get(1).getType()==0 || show_image.get(1).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(1).getZipPath(), holder.images_show[1]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(1).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[1]);
			}
			holder.images_show[0].setVisibility(View.VISIBLE);
			holder.images_show[1].setVisibility(View.VISIBLE);
			holder.images_show[2].setVisibility(View.INVISIBLE);
			holder.images_show[3].setVisibility(View.INVISIBLE);
		}
		if(show_image.size()==3){
			if(show_image.get(0).getType()==0 || show_image.get(0).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(0).getZipPath(), holder.images_show[0]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(0).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[0]);
			}
			if(show_image.get(1).getType()==0 || show_image.get(1).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(1).getZipPath(), holder.images_show[1]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(1).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[1]);
			}
			if(show_image.get(2).getType()==0 || show_image.get(2).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(2).getZipPath(), holder.images_show[2]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(2).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[2]);
			}
			holder.images_show[0].setVisibility(View.VISIBLE);
			holder.images_show[1].setVisibility(View.VISIBLE);
			holder.images_show[2].setVisibility(View.VISIBLE);
			holder.images_show[3].setVisibility(View.INVISIBLE);
		}
		// Four photos or more: all slots are filled and shown.
		if(show_image.size()>=4){
			if(show_image.get(0).getType()==0 || show_image.get(0).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(0).getZipPath(), holder.images_show[0]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(0).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[0]);
			}
			if(show_image.get(1).getType()==0 || show_image.get(1).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(1).getZipPath(), holder.images_show[1]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(1).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[1]);
			}
			if(show_image.get(2).getType()==0 || show_image.get(2).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(2).getZipPath(), holder.images_show[2]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(2).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[2]);
			}
			if(show_image.get(3).getType()==0 || show_image.get(3).getType()==3){
				ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + show_image.get(3).getZipPath(), holder.images_show[3]);
			}else{
				ImageLoader.getInstance().displayImage("http://images.example/post/" + show_image.get(3).getZipPath() + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", holder.images_show[3]);
			}
			holder.images_show[0].setVisibility(View.VISIBLE);
			holder.images_show[1].setVisibility(View.VISIBLE);
			holder.images_show[2].setVisibility(View.VISIBLE);
			holder.images_show[3].setVisibility(View.VISIBLE);
		}
		// The size branches above are mutually exclusive, so exactly one of them sets every slot's
		// visibility before the view is returned.
		return convertView;
	}

	/**
	 * Caches one row's views; images_show has four entries that match ids and are filled in the
	 * same order.
	 */
	public class Holder{
		private TextView article_title, all_tree_name;
		private ImageView tongbu_img;
		private ImageView[] images_show = new ImageView[4];
	}
}
