/*
 * Shows the user's own articles, merging unsynced local articles with server articles cached in
 * the local database. getJiayuList_sync fetches one server page on a background thread and posts
 * message 1 (HTTP 200) or 2 (anything else) to messageHandler, which runs on the main thread.
 * Message 1 rewrites the local rows from the response; both messages end in getData, which
 * rebuilds entities and the matching image list and gives them to the adapter through
 * MyApplication. synChronize sends unsynced articles: those with images wait for one OSS upload
 * whose listener sends message 3, while the rest are sent at once.
 */
package me.solrelor.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.oss.ImageUploadListener;
import com.example.treeaddwritedemo.oss.InitOssService;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.ArticleTree;
import com.example.treeaddwritedemo.util.PhotoItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.adapter.SettingJiayuAdapter;
import me.solrelor.base.BaseActivity;
import me.solrelor.base.BaseApplication;
import me.solrelor.db.ArticleTreeDao;
import me.solrelor.db.MineImageDao;
import me.solrelor.db.MineJiaYuDao;
import me.solrelor.util.NetHelperUtil;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.XListView;

import org.piwik.sdk.PiwikApplication;

public class NormalSettingJiayuActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	private int start = 0;
	private static int refreshCnt = 1;
	/**
	 * Read in onResume after a 2.5 second delay: "1" refreshes the adapter and "2" shows a failure
	 * toast, and each resets it to "0". Being static, it is shared by every instance of the
	 * activity.
	 */
	public static String isDeleteOk = "0";
	private SettingJiayuAdapter adapter;
	private XListView listView_article;

	private Handler mHandler;
	private TextView all_title_left;
	private String time_update;
	private ImageView all_jiayu_right;
	private TextView textView_time;
	private String curDateString;
	private int Cnt = 0;
	/**
	 * Server page for getJiayuList_sync. It starts at 0 and only grows in onLoadMore, when the
	 * last parsed page held a full 20 rows.
	 */
	private int page = 0;
	/**
	 * "0" makes getData build a new adapter; "1" makes it only notify the existing one. Message 1
	 * and onLoadMore set it to "1".
	 */
	private String refString = "0";
	// 数据库
	private MineJiaYuDao dao;
	private ArticleTreeDao dao_tree;
	private MineImageDao dao_image;
	private InitOssService ossService;
	/**
	 * Unsynced local articles loaded by getUnUploadData; publishArticle removes each one the
	 * server accepts.
	 */
	private List<Article> articles;
	/**
	 * Passed to the OSS upload in synChronize.
	 */
	ImageUploadListener imageUploadListener = new ImageUploadListener() {
		@Override
		public void CompeleteUpLoad() {
			// Runs once the upload finishes; message 3 then posts every unuploaded article with images.
			messageHandler.sendEmptyMessage(3);
		}
	};
	/**
	 * Rows shown in the list, unsynced articles first, then stored ones; index i here matches
	 * index i in list.
	 */
	private List<Article> entities = new ArrayList<Article>();
	private List<PhotoItem> images = new ArrayList<PhotoItem>();
	private List<PhotoItem> show_image = new ArrayList<PhotoItem>();
	/**
	 * Per entity, the images shown in its row, at most four.
	 */
	private List<List<PhotoItem>> list = new ArrayList<List<PhotoItem>>();
	/**
	 * Last page parsed from the server; its size decides in onLoadMore whether another page
	 * exists.
	 */
	List<Article> subEntities = new ArrayList<Article>();

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, the
	 * main thread; the fetch thread reaches the views only through it.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// getData only appends, so both lists are cleared first to avoid showing rows
				// twice.
				entities.clear();
				list.clear();
				String result = (String) msg.obj;
				// When onJsonData reports "errCode", subEntities keeps its previous page, and
				// those rows are written again below.
				String mineJiayu = ParseUtil.onJsonData(result);
				if (!mineJiayu.equals("errCode"))
					subEntities = ParseUtil.onJsonMineJiayu(mineJiayu);
				refString = "1";
				for (int i = 0; i < subEntities.size(); i++) {

					// Each server article's image rows are deleted and re-added, and its article
					// row replaced, so the local copy matches the response.
					dao_image.deleteImages(subEntities.get(i).getId() + "");
					// 更改状态
					subEntities.get(i).setState("1");
					if (dao.isExist(subEntities.get(i).getId() + "")) {
						dao.deleteArticle(subEntities.get(i).getId());
					}
					dao.addMineJiaYu(subEntities.get(i), subEntities.get(i)
							.getId(), FastLoginActivity.UserId, "1");
					// An article without images still gets one image row with an empty comment and
					// path.
					if (subEntities.get(i).getFile_image().size() == 0) {
						PhotoItem image = new PhotoItem();
						image.setComment("");
						image.setZipPath("");
						dao_image.addMineImage(image, subEntities.get(i)
								.getId() + "", 1);
					} else {
						for (int j = 0; j < subEntities.get(i).getFile_image()
								.size(); j++) {
							dao_image.addMineImage(subEntities.get(i)
									.getFile_image().get(j), subEntities.get(i)
									.getId() + "", 1);
						}
					}

				}
				getData();
				break;
			// No usable server response, so the list is rebuilt from local tables only.
			case 2:
				entities.clear();
				list.clear();
				getData();
				break;
			case 3:
				for (int i = 0; i < articles.size(); i++) {
					List<ArticleTree> trees = dao_tree.showTrees(articles
							.get(i).getId());
					List<PhotoItem> images = dao_image.showAritcleImage(articles.get(i).getId());
					// Articles without images were already posted by synChronize.
					if (images.size() > 0)
						publishArticle(articles.get(i), trees, images);
				}
				break;
			// Sent by onLoadMore after page has been raised, to fetch the next page.
			case 4:
				getJiayuList_sync();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_setting_jiayu);
		// Views must exist before getData, which uses listView_article and all_jiayu_right.
		initView();
		ossService = new InitOssService(this);
		dao = new MineJiaYuDao(this);
		dao_tree = new ArticleTreeDao(this);
		dao_image = new MineImageDao(this);
		BaseApplication.getInstance().addActivity(this);
		mHandler = new Handler();
		// articles must be loaded before getData, which puts it at the head of entities.
		getUnUploadData();
		getData();
	}

	@Override
	protected void onResume() {
		((PiwikApplication) this.getApplication()).getTracker().trackEvent(
				"进入页面", "进入家语列表页面");
		super.onResume();

		// Shows the time that getCurTime stored on the last manual sync, or nothing if none is
		// stored.
		if (PreferenceUtil.getString("time", NormalSettingJiayuActivity.this) != null)
			textView_time.setText("上次同步时间： "
					+ PreferenceUtil.getString("time",
							NormalSettingJiayuActivity.this));
		else
			textView_time.setText("");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isDeleteOk.equals("1")) {
					// Notifies only when the shared list still holds rows.
					if (adapter != null && MyApplication.getmMineJiayuEntity().size() !=0 )				
						adapter.notifyDataSetChanged();
					isDeleteOk = "0";
				} else if (isDeleteOk.equals("2")) {
					Toast.makeText(NormalSettingJiayuActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					isDeleteOk = "0";
				}
			}
		}, 2500);
		// Every resume fetches the current server page again.
		getJiayuList_sync();
		if (NetHelperUtil.IsHaveInternet(NormalSettingJiayuActivity.this)) {
			// With a connection, unsynced articles are pushed automatically after 5 seconds; the
			// size check runs when the delay ends, not now.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (articles.size() > 0)
						synChronize();
				}
			}, 5000);
		}
	}

	private void initView() {
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		listView_article = (XListView) findViewById(R.id.listView_article);
		listView_article.setPullLoadEnable(true);
		listView_article.setXListViewListener(this);
		all_jiayu_right = (ImageView) findViewById(R.id.all_jiayu_right);
		textView_time = (TextView) findViewById(R.id.textView_time);
		all_title_left.setOnClickListener(this);
		all_jiayu_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) NormalSettingJiayuActivity.this.getApplication())
					.getTracker().trackEvent("动作", "家语列表页面/返回");
			finish();
			break;
		case R.id.all_jiayu_right:
			((PiwikApplication) NormalSettingJiayuActivity.this.getApplication())
					.getTracker().trackEvent("动作", "家语列表页面/同步");
			if (NetHelperUtil.IsHaveInternet(NormalSettingJiayuActivity.this)) {
				synChronize();
			} else {
				Toast.makeText(NormalSettingJiayuActivity.this, "请联网同步", Toast.LENGTH_SHORT)
						.show();
			}
			// The sync time is stored and shown on every tap, even when offline and nothing was
			// sent.
			getCurTime();
			textView_time.setText("最近更新： 今天  " + curDateString);
			break;
		}
	}

	// Get UnUpload Data
	public void getUnUploadData() {
		// Loads what showUnUpload returns for flag "0" and the user id saved in preferences;
		// server rows are stored with "1" instead.
		articles = dao.showUnUpload(
				"0",
				PreferenceUtil.getString("id",
						NormalSettingJiayuActivity.this));
	}

	// Synchronize
	public void synChronize() {
		// A spinning sync icon; getData clears it once the list is rebuilt, and it is cleared at
		// once when nothing is pending.
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.jiayu_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		List<PhotoItem> upload = new ArrayList<PhotoItem>();
		for (int i = 0; i < articles.size(); i++) {
			List<ArticleTree> trees = dao_tree.showTrees(articles.get(i)
					.getId());
			List<PhotoItem> images = dao_image.showAritcleImage(articles.get(i)
					.getId());
			for (int j = 0; j < images.size(); j++) {
			}
			// Articles with images go through one OSS upload below, then message 3 posts each of
			// them once. Articles without images are posted directly.
			if (images.size() > 0)
				upload.addAll(images);
			else
				publishArticle(articles.get(i), trees, images);
		}
		// One upload call covers the images of all articles together.
		if (upload.size() > 0)
			ossService.UploadImage(imageUploadListener, articles, upload);
		if (operatingAnim != null) {
			all_jiayu_right.startAnimation(operatingAnim);
		}
		if (articles.size() == 0) {
			all_jiayu_right.clearAnimation();
			Toast.makeText(getApplicationContext(), "没有未同步的文章",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds form fields in insertion order with bracketed array keys, e.g. two trees give
	 * trees[0][tree_id], trees[0][cate_id], trees[0][subcate_id], then trees[1][...], with
	 * subcate_id always "0". Article type 2 is sent as a POST to a path ending in the article's
	 * post id; any other type is sent as a PUT to the base path. Any exception while building the
	 * request is caught, and nothing is sent.
	 */
	private void publishArticle(final Article article,
			List<ArticleTree> trees, List<PhotoItem> imageEntities) {
		try {
			Map<String, String> mParams = new LinkedHashMap<String, String>();
			
			mParams.put("title", article.getTitle());
			mParams.put("status", article.getStatus());
			mParams.put("publish_date", article.getPublish_date());
			mParams.put("content", article.getContent());
			mParams.put("location", article.getLocation());
			mParams.put("lat", article.getLat());
			mParams.put("lng", article.getLng());
			int i;
			for (i = 0; i < trees.size(); i++) {
				mParams.put("trees[" + i + "][tree_id]", trees.get(i)
						.getTree_id());
				mParams.put("trees[" + i + "][cate_id]", trees.get(i)
						.getCate_id());
				mParams.put("trees[" + i + "][subcate_id]", "0");
			}
			// Three fields per image: zip path, comment and date.
			for (i = 0; i < imageEntities.size(); i++) {
				mParams.put("images[" + i + "][src]", imageEntities.get(i)
						.getZipPath());
				mParams.put("images[" + i + "][desc]", imageEntities.get(i)
						.getComment());
				mParams.put("images[" + i + "][date]", imageEntities.get(i)
						.getDate());
			}
			if (article.getArticleType() == 2) {
				NetRequestTask mTask = NetRequestTask.post(
						"https://app.example/api/post/" + article.getPostid(),
						mParams);
				// Once the server has taken it, the article sent is removed from the local tables and
				// from articles; either way the list is fetched again from the server.
				mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
					@Override
					public void onComplete(String mJson) {
						if (!ParseUtil.onJsonData(mJson).equals("errCode")) {
							dao.deleteArticle(article.getId());
							dao_image.deleteImages(article.getId());
							dao_tree.deleteTrees(article.getId());
							articles.remove(article);
						}
						entities.clear();
						list.clear();
						getJiayuList_sync();
					}
				});
			} else {
				NetRequestTask mTask = NetRequestTask.put(
						"https://app.example/api/post/", mParams);
				mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
					@Override
					public void onComplete(String mJson) {
						if (!ParseUtil.onJsonData(mJson).equals("errCode")) {
							dao.deleteArticle(article.getId());
							dao_image.deleteImages(article.getId());
							dao_tree.deleteTrees(article.getId());
							articles.remove(article);
						}
						entities.clear();
						list.clear();
						getJiayuList_sync();
					}
				});
			}
		} catch (Exception e) {

		}
	}

	// Get Current Time
	public void getCurTime() {
		// Stores the full "yyyy.MM.dd  HH:mm" stamp under "time" for onResume, but keeps only the
		// hour and minute, e.g. "09:05", in curDateString for the header.
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatTime = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
		SimpleDateFormat formatTime1 = new SimpleDateFormat("HH:mm");
		curDateString = formatTime1.format(curDate);
		String str = formatTime.format(curDate);
		PreferenceUtil.putString("time", NormalSettingJiayuActivity.this,
				str);
	}

	// 获取接口数据 并更新到本地Sqlite
	public void getJiayuList_sync() {
		// The network call runs off the main thread; its result reaches the UI only as message 1
		// or 2.
		new Thread() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				try {
					URL getUrl = new URL("https://app.example/api/post/mine?page="
							+ page);
					conn = (HttpsURLConnection) getUrl
							.openConnection();
					conn.setRequestMethod("GET");
					// Five-second limits; a timeout throws and so ends in message 2.
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					conn.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// Sends the user key from FastLoginActivity with each request.
					conn.setRequestProperty("X-EL-KEY",
							FastLoginActivity.UserKey);

					// Only a 200 response posts message 1. Another status, like an exception, sends
					// message 2, which redraws from local data alone.
					if (conn.getResponseCode() == 200) {
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = bReader.readLine()) != null) {
							// Every line keeps a trailing newline in the text handed to the
							// parser.
							builder.append(line + "\n");
						}
						// The body is handed over before the stream closes; it is parsed later on
						// the main thread.
						Message msg = messageHandler.obtainMessage(1);
						msg.obj = builder.toString();
						messageHandler.sendMessage(msg);
						// 关闭流
						bReader.close();
						// 断开连接，释放资源
						conn.disconnect();
						// Returning skips message 2; the finally block still runs and disconnects
						// again.
						return;
					}
					messageHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(2);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}

	// Get Data
	private void getData() {
		// Unsynced articles come first, then stored rows flagged "1" for the current user.
		entities.addAll(articles);
		entities.addAll(dao.showAllJiaYu(FastLoginActivity.UserId, "1"));

		int k = 0;
		// Exactly one list entry is added per entity, which keeps list and entities aligned by
		// index.
		while (k < entities.size()) {
			images = dao_image.showImages(entities.get(k).getId());
			for (int i = 0; i < images.size(); i++) {
			}
			// subList gives a view of the first four images; with six images, only indexes 0 to 3
			// are shown.
			if (images.size() > 4) {
				show_image = images.subList(0, 4);
				list.add(show_image);
			} else {
				show_image = images;
				list.add(show_image);
			}
			k++;
		}

		MyApplication.setmImageEntity(list);
		MyApplication.setmMineJiayuEntity(entities);

		if (refString.equals("0")) {
			adapter = new SettingJiayuAdapter(this,
					MyApplication.getmMineJiayuEntity(),
					MyApplication.getmImageEntity());
			listView_article.setAdapter(adapter);
		} else {
			// An adapter already exists here, because onCreate calls getData while refString is
			// still "0".
			adapter.notifyDataSetChanged();
		}
		all_jiayu_right.clearAnimation();
		listView_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count from 1 here, so position 1 maps to entities.get(0). Rows in
				// state "0" do not open details; message 1 sets server rows to "1".
				if (!entities.get(position - 1).getState().equals("0")) {
					Intent intent = new Intent(
							NormalSettingJiayuActivity.this,
							ArticleDetailsHfiveActivity.class);
					intent.putExtra("where", 1);
					intent.putExtra("position", position);
					intent.putExtra("social_token", entities.get(position - 1)
							.getSocial_token());
					intent.putExtra("post_id", entities.get(position - 1)
							.getId());
					intent.putExtra("title", entities.get(position - 1)
							.getTitle());
					// The image extra is sent only when the row has a first image.
					if (list.get(position - 1).size() > 0) {
						intent.putExtra("img", list.get(position - 1).get(0)
								.getZipPath());
					}

					NormalSettingJiayuActivity.this.startActivity(intent);
				}
			}
		});
	}

	// Stop
	private void onLoad() {
		// Ends both pull indicators and shows the time as hour:minute:second without zero padding,
		// e.g. 9:5:7.
		listView_article.stopRefresh();
		listView_article.stopLoadMore();
		Time time = new Time();
		time.setToNow();
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		time_update = new StringBuilder().append(hour).append(":")
				.append(minute).append(":").append(second).toString();
		listView_article.setRefreshTime(time_update);
	}

	@Override
	public void onRefresh() {
		// A pull to refresh only stops the indicator after one second; it fetches nothing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refString = "1";
				// A full page of 20 suggests more data: page goes from 0 to 1 and message 4
				// fetches it.
				if (subEntities.size() % 20 == 0 && subEntities.size() > 0) {
					page++;
					onLoad();
					messageHandler.sendEmptyMessage(4);
				} else if (subEntities.size() % 20 > 0
						&& subEntities.size() % 20 < 20) {
					listView_article.stopRefresh();
					listView_article.stopLoadMore();
					listView_article.setRefreshTime("没有数据");
				} else if (subEntities.size() == 0) {
					listView_article.stopRefresh();
					listView_article.stopLoadMore();
					listView_article.setRefreshTime("没有数据");
				}
			}
		}, 2000);
	}
}
