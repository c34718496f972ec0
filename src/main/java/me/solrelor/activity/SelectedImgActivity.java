/*
 * First step of writing a post. The user picks pictures from the device's MediaStore and from the
 * cloud album of a tree chosen in a spinner. The selections live in MyApplication's local and
 * shared lists, which onCreate clears, and each item's select flag draws its check mark. Next
 * copies the chosen items on a background thread and recompresses the local ones into JPEG files
 * under UrlContent.SDPATH. The handler then puts the copies into the shared Article's image list
 * and opens RecordActivity. Both adapters show lists owned by MyApplication, so the adapters are
 * notified after the lists change.
 */
package me.solrelor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.adapter.CloudCommonAdapter;
import com.example.treeaddwritedemo.adapter.SpinnerCommonAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.util.Tree;
import com.example.treeaddwritedemo.utils.GridViewHolder;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingCaogaoActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.TreeListDao;
import me.solrelor.util.MD5Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

/**
 * 写文章第一步：从本机相册和树的云相册中选择照片
 */
public class SelectedImgActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance.
	 */
	public static SelectedImgActivity instance = null;

	/** 本机照片的type，与SettingJiayuAdapter按本地文件显示的0一致 */
	private static final int TYPE_LOCAL = 0;
	/** 云相册照片的type */
	private static final int TYPE_SHARED = 1;
	/** 压缩后照片的最长边 */
	private static final int MAX_SIDE = 1280;

	private TextView localalbum, sharedalbum, okbtn;
	private GridView photo_gridview;
	private Spinner sharedalbum_spinner;
	private ListView sharedalbum_listview;
	private CloudCommonAdapter<PhotoItem> localAdapter;
	/**
	 * A list with a single row whose item is the whole cloud-album list.
	 */
	private SpinnerCommonAdapter<List<PhotoItem>> sharedAdapter;
	/**
	 * Loaded once in initView; spinner position i is trees.get(i).
	 */
	private List<Tree> trees;
	private ProgressDialog pd;
	/**
	 * The worker writes this before sending message 1, and the handler reads it.
	 */
	private List<PhotoItem> zipped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_photo);
		instance = this;
		// 开始一篇新文章：不再对应任何草稿，清空上次的选择
		NormalSettingCaogaoActivity.draft_id = null;
		MyApplication.getmSelectedImage_Local().clear();
		MyApplication.getmSelectedImage_Shared().clear();
		MyApplication.getmAllSharedImage().clear();
		initView();
		// Runs after initView because it notifies localAdapter, which initView creates.
		loadLocalImages();
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入选择照片页面");
		super.onResume();
		// 大图页面可能改变了选择
		localAdapter.notifyDataSetChanged();
		sharedAdapter.notifyDataSetChanged();
		showCount();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.RelativeLayout_back).setOnClickListener(this);
		localalbum = (TextView) findViewById(R.id.localalbum);
		sharedalbum = (TextView) findViewById(R.id.sharedalbum);
		okbtn = (TextView) findViewById(R.id.okbtn);
		photo_gridview = (GridView) findViewById(R.id.photo_gridview);
		sharedalbum_spinner = (Spinner) findViewById(R.id.sharedalbum_spinner);
		sharedalbum_listview = (ListView) findViewById(R.id.sharedalbum_listview);
		localalbum.setOnClickListener(this);
		sharedalbum.setOnClickListener(this);
		okbtn.setOnClickListener(this);

		localAdapter = new CloudCommonAdapter<PhotoItem>(this, MyApplication.getmAllImage(),
				R.layout.view_photo_grid_item) {
			@Override
			public void convert(final int position, TimaLineQIZIHolder helper, final PhotoItem item) {
				// The placeholder is set first, so a recycled cell does not show its previous
				// picture while the new one loads.
				helper.setImageResource(R.id.id_item_image, R.drawable.empty_photo);
				helper.setImageResource(R.id.id_item_select, item.isSelect()
						? R.drawable.pictures_selected : R.drawable.picture_unselected);
				ImageView image = helper.getView(R.id.id_item_image);
				// zipPath is still the absolute MediaStore path here, so the URI is built without
				// SDPATH.
				ImageLoader.getInstance().displayImage("file://" + item.getZipPath(), image);
				final ImageView select = helper.getView(R.id.id_item_select);
				View rlt = helper.getView(R.id.rlt_item_select);
				rlt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "选择照片页面/选择本地照片");
						// Flag and list change together: selecting adds the item to the local
						// selection list, and deselecting removes it. The count on the button is
						// then refreshed.
						if (item.isSelect()) {
							item.setSelect(false);
							MyApplication.getmSelectedImage_Local().remove(item);
							select.setImageResource(R.drawable.picture_unselected);
						} else {
							item.setSelect(true);
							MyApplication.getmSelectedImage_Local().add(item);
							select.setImageResource(R.drawable.pictures_selected);
						}
						showCount();
					}
				});
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SelectedImgActivity.this, AllLocalImgSwitchActivity.class);
						// Passes the grid position, an index into MyApplication's full local list.
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
			}
		};
		photo_gridview.setAdapter(localAdapter);

		// 云相册只有一行：整个列表交给一个网格，SharedAlbumGridViewAdapter的位置才与大图页面一致
		List<List<PhotoItem>> rows = new ArrayList<List<PhotoItem>>();
		// The row is the live cloud-album list, so refilling it in loadSharedImages changes this
		// row after a notify.
		rows.add(MyApplication.getmAllSharedImage());
		sharedAdapter = new SpinnerCommonAdapter<List<PhotoItem>>(this, rows,
				R.layout.view_photo_sharedalbum_list_item) {
			@Override
			public void convert(int position, GridViewHolder helper, List<PhotoItem> item) {
				helper.setText(R.id.textview_tree, item.size() == 0 ? "云相册中还没有照片" : "共" + item.size() + "张");
				helper.setGridView(R.id.sharedalbum_gridview, item);
			}
		};
		sharedalbum_listview.setAdapter(sharedAdapter);

		// Trees come from the local database for the logged-in user. With none, the spinner is
		// empty and the cloud tab shows a toast.
		trees = new TreeListDao(this).showAllTree(FastLoginActivity.UserId);
		List<String> names = new ArrayList<String>();
		for (Tree tree : trees) {
			// A null or empty label falls back to display_name.
			names.add(tree.getLabel() == null || tree.getLabel().equals("")
					? tree.getDisplay_name() : tree.getLabel());
		}
		ArrayAdapter<String> treeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
		treeAdapter.setDropDownViewResource(R.layout.spinner_item);
		sharedalbum_spinner.setAdapter(treeAdapter);
		sharedalbum_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner reports its initial selection once laid out, so the first tree's album
				// loads without a tap.
				loadSharedImages(trees.get(position).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		showTab(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.RelativeLayout_back:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "选择照片页面/返回");
			finish();
			break;
		case R.id.localalbum:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "选择照片页面/本地相册");
			showTab(true);
			break;
		case R.id.sharedalbum:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "选择照片页面/云相册");
			showTab(false);
			break;
		case R.id.okbtn:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "选择照片页面/下一步");
			zipSelected();
			break;
		}
	}

	private void showTab(boolean local) {
		photo_gridview.setVisibility(local ? View.VISIBLE : View.GONE);
		sharedalbum_spinner.setVisibility(local ? View.GONE : View.VISIBLE);
		sharedalbum_listview.setVisibility(local ? View.GONE : View.VISIBLE);
		// 当前的相册标签不透明，另一个半透明
		localalbum.setAlpha(local ? 1f : 0.6f);
		sharedalbum.setAlpha(local ? 0.6f : 1f);
		// The toast appears only when switching to the cloud tab with no trees.
		if (!local && trees.size() == 0) {
			Toast.makeText(this, "还没有加入任何树", Toast.LENGTH_SHORT).show();
		}
	}

	/** 下一步按钮上显示已选照片数；云相册网格选择时也调用 */
	public void showCount() {
		int count = MyApplication.getmSelectedImage_Local().size()
				+ MyApplication.getmSelectedImage_Shared().size();
		// Two local and one cloud picture give "下一步(3)"; with none the plain label is shown.
		okbtn.setText(count == 0 ? "下一步" : "下一步(" + count + ")");
	}

	/**
	 * 本机相册中的照片，按修改时间倒序；zipPath暂存原图的完整路径
	 */
	private void loadLocalImages() {
		// Cleared first so a repeated call does not duplicate entries.
		MyApplication.getmAllImage().clear();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// A null cursor leaves the grid empty.
		if (cursor == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		while (cursor.moveToNext()) {
			PhotoItem item = new PhotoItem();
			item.setZipPath(cursor.getString(0));
			// DATE_MODIFIED is in seconds, and Date needs milliseconds.
			item.setDate(format.format(new Date(cursor.getLong(1) * 1000)));
			item.setComment("");
			item.setType(TYPE_LOCAL);
			MyApplication.getmAllImage().add(item);
		}
		cursor.close();
		localAdapter.notifyDataSetChanged();
	}

	/**
	 * 某棵树的云相册（第0页）
	 */
	private void loadSharedImages(String treeId) {
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put(UrlContent.HTTP_HEADER_NAME, FastLoginActivity.UserKey);
		// Page 0 sits between the two URL parts, followed by the tree id.
		NetRequestTask mTask = NetRequestTask.get(UrlContent.HTTP_CLOUDALBUM_URL + 0
				+ UrlContent.HTTP_PAT_CLOUDALBUM_URL + treeId, mParams);
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
			@Override
			public void onComplete(String mJson) {
				String data = ParseUtil.onJsonData(mJson);
				// Cleared before parsing, so a failed request shows an empty album rather than the
				// previous tree's pictures.
				MyApplication.getmAllSharedImage().clear();
				if (data.equals("errCode")) {
					Toast.makeText(SelectedImgActivity.this, "获取云相册失败", Toast.LENGTH_SHORT).show();
				} else if (!data.equals("")) {
					try {
						JSONArray array = new JSONArray(data);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							PhotoItem item = new PhotoItem();
							// src is required: a missing src throws JSONException, which stops the
							// loop and keeps the pictures parsed so far. desc and date fall back
							// to "".
							item.setZipPath(obj.getString("src"));
							item.setComment(obj.optString("desc"));
							item.setDate(obj.optString("date"));
							item.setType(TYPE_SHARED);
							// 换树后再回来，已选的照片仍显示为选中
							for (PhotoItem selected : MyApplication.getmSelectedImage_Shared()) {
								// Matches by zipPath, the object name, against the pictures
								// already chosen.
								if (selected.containsID(item)) {
									item.setSelect(true);
								}
							}
							MyApplication.getmAllSharedImage().add(item);
						}
					} catch (JSONException e) {
						Toast.makeText(SelectedImgActivity.this, "获取云相册失败", Toast.LENGTH_SHORT).show();
					}
				}
				// Notifies in every case, so the row also shows the cleared or partial list.
				sharedAdapter.notifyDataSetChanged();
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 means the copies are ready and 2 means a local picture could not be read.
			// The dialog closes in both cases.
			if (pd != null) {
				pd.dismiss();
			}
			if (msg.what == 1) {
				// Clears and refills the article's own list rather than replacing it.
				MyApplication.getmArticle().getFile_image().clear();
				MyApplication.getmArticle().getFile_image().addAll(zipped);
				startActivity(new Intent(SelectedImgActivity.this, RecordActivity.class));
			} else {
				Toast.makeText(SelectedImgActivity.this, "照片处理失败", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * 把选中的本机照片压缩到UrlContent.SDPATH（zipPath为其中的文件名），与选中的云相册照片一起
	 * 作为文章的照片，然后进入写文字页面
	 */
	private void zipSelected() {
		// Both selection lists are snapshotted on the UI thread before the worker starts. Local
		// pictures come first, then cloud ones, and the post keeps that order.
		final List<PhotoItem> selected = new ArrayList<PhotoItem>();
		selected.addAll(MyApplication.getmSelectedImage_Local());
		selected.addAll(MyApplication.getmSelectedImage_Shared());
		// An indeterminate, non-cancelable dialog blocks further taps until the handler dismisses
		// it.
		pd = ProgressDialog.show(this, "", "处理中...", true, false);
		new Thread() {
			public void run() {
				List<PhotoItem> result = new ArrayList<PhotoItem>();
				try {
					for (PhotoItem item : selected) {
						PhotoItem photo = new PhotoItem();
						// A null comment becomes "" in the copy.
						photo.setComment(item.getComment() == null ? "" : item.getComment());
						photo.setDate(item.getDate());
						photo.setType(item.getType());
						// Only local pictures are recompressed, and the copy stores the new file
						// name. Cloud pictures keep their object name.
						photo.setZipPath(item.getType() == TYPE_LOCAL
								? zipImage(item.getZipPath()) : item.getZipPath());
						result.add(photo);
					}
					zipped = result;
					handler.sendEmptyMessage(1);
				} catch (IOException e) {
					// One unreadable local picture fails the whole batch. Files already written
					// for earlier pictures stay in SDPATH.
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	private String zipImage(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample until both sides fit MAX_SIDE. A 4000×3000 picture goes 1, 2, 4,
		// because 1000×750 fits, so it is decoded at about 1000×750. An unreadable file skips the
		// loop and the null check below throws.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("不能读取 " + path);
		}
		File dir = new File(UrlContent.SDPATH);
		dir.mkdirs();
		// MD5 of the user id, source path and nanoTime gives distinct names even when the same
		// picture is chosen twice.
		String name = MD5Util.getMD5(FastLoginActivity.UserId + path + System.nanoTime()) + ".jpg";
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			// JPEG at quality 80.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			// The finally block closes the file and frees the bitmap's pixels even if compress
			// throws.
			out.close();
			bitmap.recycle();
		}
		return name;
	}
}
