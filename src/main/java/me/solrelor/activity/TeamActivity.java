/*
 * Lets the user pick trees for the article being composed in MyApplication.getmArticle(), edit its
 * title, and then save it as a draft, publish it, or store it locally when there is no network.
 * Each onResume reloads the user's trees into the list and enables the bottom button only when
 * some entry in the shared selection list is true. Publishing first uploads images or a recorded
 * voice through InitOssService when there are any. Its completion callback posts to handler, which
 * calls publishArticle. publishArticle sends the article as flat form fields and, on success,
 * opens ArticleDetailsActivity and closes this screen and any open SelectedImgActivity and
 * RecordActivity.
 */
package me.solrelor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.adapter.TeamAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.oss.ImageUploadListener;
import com.example.treeaddwritedemo.oss.InitOssService;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.ArticleTree;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.util.Tree;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingCaogaoActivity;
import me.solrelor.db.ArticleTreeDao;
import me.solrelor.db.CaogaoDao;
import me.solrelor.db.MineImageDao;
import me.solrelor.db.MineJiaYuDao;
import me.solrelor.db.TreeListDao;
import me.solrelor.util.NetHelperUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

public class TeamActivity extends Activity {
	private ListView team_listview;
	private TeamAdapter team_adapter;
	public TextView textview_draft;
	ProgressDialog pd;
	private TreeListDao dao;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this object, so an
	 * older instance being destroyed never clears a newer one.
	 */
	public static TeamActivity instance = null;
	private InitOssService ossService;
	private CaogaoDao dao_caogao;
	private ArticleTreeDao dao_tree;
	private MineImageDao dao_image;
	private MineJiaYuDao dao_jiayu;
	private EditText title_edittext;
	private RelativeLayout layout_bottom;
	/**
	 * One flag per entry of entities at the same index; the same list object is handed to
	 * MyApplication in loadLocalTrees.
	 */
	private List<Boolean> isSelects;
	List<Tree> entities;
	/**
	 * The upload callback does no work itself; it only posts message 0, so publishArticle runs on
	 * the thread that owns handler rather than the caller's thread.
	 */
	ImageUploadListener imageUploadListener = new ImageUploadListener() {

		@Override
		public void CompeleteUpLoad() {
			handler.sendEmptyMessage(0);

		}
	};
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity; the
	 * message's what value is ignored and any message triggers a publish.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			publishArticle();
		};
	};

	// 初始化布局view
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_team);
		// Published before the rest of setup so other screens can finish this one through the
		// static field.
		instance = this;
		ossService = new InitOssService(this);
		initView();
		// The DAOs are only used from click handlers and onResume, which both run after onCreate,
		// so creating them after initView is enough.
		dao = new TreeListDao(this);
		dao_caogao = new CaogaoDao(this);
		dao_tree = new ArticleTreeDao(this);
		dao_image = new MineImageDao(this);
		dao_jiayu = new MineJiaYuDao(this);
		isSelects = new ArrayList<Boolean>();
	}

	private void initView() {
		RelativeLayout RelativeLayout_back = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_back);
		RelativeLayout_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((PiwikApplication) getApplication()).getTracker()
						.trackEvent("动作", "上传文章页面/返回");
				finish();
			}
		});
		title_edittext = (EditText) findViewById(R.id.title_edittext);
		title_edittext.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// This only shows a toast once the text has 14 or more characters; returning false
				// lets the EditText still handle the key.
				if (((EditText) arg0).getText().length() >= 14) {
					Toast.makeText(getApplicationContext(), "标题字数已达上线", Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		});
		team_listview = (ListView) this.findViewById(R.id.listView_tree);
		textview_draft = (TextView) this.findViewById(R.id.textview_draft);
		textview_draft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((PiwikApplication) getApplication()).getTracker()
						.trackEvent("动作", "上传文章页面/存为草稿");
				// A non-empty draft_id is deleted first, so re-saving an opened draft replaces it
				// instead of adding a second copy.
				if (NormalSettingCaogaoActivity.draft_id != null
						&& !NormalSettingCaogaoActivity.draft_id.equals("")) {
					dao_caogao
							.deleteDraft(NormalSettingCaogaoActivity.draft_id);
				}

				// saveDraft reads the title from the shared article, so it must be copied there
				// before the call.
				MyApplication.getmArticle().setTitle(
						title_edittext.getText().toString());
				saveDraft(title_edittext.getText().toString(), getCurTime());
				Intent intent = new Intent(TeamActivity.this,
						NormalSettingCaogaoActivity.class);
				startActivity(intent);
				// Closing this screen and the earlier composing screens means Back from the draft
				// list does not return into the half-built article.
				finish();
				if (SelectedImgActivity.instance != null) {
					SelectedImgActivity.instance.finish();
				}
				if (RecordActivity.instance != null) {
					RecordActivity.instance.finish();
				}
			}
		});

		layout_bottom = (RelativeLayout) this.findViewById(R.id.layout_bottom);
		layout_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((PiwikApplication) getApplication()).getTracker()
						.trackEvent("动作", "上传文章页面/发布文章");
				// 上传云相册
				MyApplication.getmArticle().setTitle(
						title_edittext.getText().toString());
				// With no tree in the article the click does nothing, and no progress dialog is
				// shown.
				if (MyApplication.getmArticle().getTrees().size() == 0) {
					return;
				}
				if (NetHelperUtil.IsHaveInternet(TeamActivity.this)) {
					// An indeterminate dialog that cannot be cancelled; it is dismissed in
					// publishArticle's callbacks or its catch block.
					pd = ProgressDialog.show(TeamActivity.this, "", "发布中...",
							true, false);
					// The upload step runs when there is at least one image or a recorded voice;
					// otherwise the request is sent at once.
					if (MyApplication.getmArticle().getFile_image().size() > 0
							|| MyApplication.isRecordVoice()) {
						ossService.UploadImages(imageUploadListener);
					} else {
						publishArticle();
					}

				} else {
					Toast.makeText(TeamActivity.this, "发布失败，请联网到我的家语中同步", Toast.LENGTH_SHORT)
							.show();
					// When offline, the article is kept in local tables through saveArticle and
					// the main screen is opened; this activity is not finished here.
					saveArticle();
					Intent intent = new Intent(TeamActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Serializes the shared article to one JSON string and stores it in CaogaoDao under the
	 * current user, as status "0", with a millisecond-based post id. Images become objects with
	 * src (the zip path), desc, date and type, and trees become objects with tree_id, cate_id and
	 * a fixed subcate_id of "0". A null or empty list yields an empty array. On a JSONException,
	 * whatever was already built is still stored, because addArticle runs after the catch.
	 */
	public void saveDraft(String title, String date) {
		// Two saves within the same millisecond would get the same post id.
		String postid = String.valueOf(System.currentTimeMillis());

		JSONObject mJsonobj = new JSONObject();
		JSONArray jsonPhotoArray = new JSONArray();
		JSONArray jsonTreeArray = new JSONArray();

		try {
			if (MyApplication.getmArticle().getFile_image() != null
					&& MyApplication.getmArticle().getFile_image().size() > 0) {
				for (int n = 0; n < MyApplication.getmArticle()
						.getFile_image().size(); n++) {
					JSONObject mJsonImgobj = new JSONObject();
					mJsonImgobj
							.put("src", MyApplication.getmArticle()
									.getFile_image().get(n).getZipPath());
					mJsonImgobj.put("desc", MyApplication.getmArticle()
							.getFile_image().get(n).getComment());
					mJsonImgobj.put("date", MyApplication.getmArticle()
							.getFile_image().get(n).getDate());
					mJsonImgobj
							.put("type", MyApplication.getmArticle()
									.getFile_image().get(n).getType());
					jsonPhotoArray.put(mJsonImgobj);
				}
			}
			if (MyApplication.getmArticle().getTrees() != null
					&& MyApplication.getmArticle().getTrees().size() > 0) {
				for (int n = 0; n < MyApplication.getmArticle().getTrees()
						.size(); n++) {
					JSONObject mJsonTreeobj = new JSONObject();
					mJsonTreeobj.put("tree_id", MyApplication.getmArticle()
							.getTrees().get(n).getTree_id());
					mJsonTreeobj.put("cate_id", MyApplication.getmArticle()
							.getTrees().get(n).getCate_id());
					mJsonTreeobj.put("subcate_id", "0");
					jsonTreeArray.put(mJsonTreeobj);
				}
			}
			mJsonobj.put("title", MyApplication.getmArticle().getTitle());
			mJsonobj.put("status", MyApplication.getmArticle().getStatus());
			mJsonobj.put("publish_date", MyApplication.getmArticle()
					.getPublish_date());
			mJsonobj.put("content", MyApplication.getmArticle().getContent());
			mJsonobj.put("location", MyApplication.getmArticle().getLocation());
			mJsonobj.put("lat", MyApplication.getmArticle().getLat());
			mJsonobj.put("lng", MyApplication.getmArticle().getLng());
			mJsonobj.put("file_audio", MyApplication.getmArticle()
					.getFile_audio());
			mJsonobj.put("file_image", jsonPhotoArray);
			mJsonobj.put("trees", jsonTreeArray);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("TeamActivity", "111");
		}
		dao_caogao
				.addArticle("", FastLoginActivity.UserId, "0",
						mJsonobj.toString(), postid);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no key repeat finishes the activity, but super.onKeyDown is still called for
		// every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the article into the local tables under a key of "wtb" plus the current milliseconds,
	 * and adds that key to MyApplication.postIds. Each tree becomes a row in ArticleTreeDao. The
	 * Article row itself is stored last, with the article's own id and the current user id.
	 */
	public void saveArticle() {
		String id = "wtb" + System.currentTimeMillis();
		MyApplication.postIds.add(id);
		Article article = MyApplication.getmArticle();
		// The state is set on the Article before it is stored at the end of this method.
		article.setState("0");
		for (int i = 0; i < MyApplication.getmArticle().getTrees().size(); i++) {
			ArticleTree tree = new ArticleTree();
			tree.setTree_id(MyApplication.getmArticle().getTrees().get(i)
					.getTree_id());
			tree.setCate_id(MyApplication.getmArticle().getTrees().get(i)
					.getCate_id());
			tree.setSubcate_id("0");
			dao_tree.addTree(tree, id);
		}
		// With no images, a single placeholder row with empty strings and type -1 is stored, so
		// the article still has an image row.
		if (MyApplication.getmArticle().getFile_image().size() == 0) {
			PhotoItem entity = new PhotoItem();
			entity.setZipPath("");
			entity.setComment("");
			entity.setDate("");
			entity.setType(-1);
			dao_image.addAritcleImage(entity, id);
		}
		for (int i = 0; i < MyApplication.getmArticle().getFile_image().size(); i++) {
			PhotoItem entity = new PhotoItem();
			entity.setZipPath(MyApplication.getmArticle().getFile_image()
					.get(i).getZipPath());
			entity.setComment(MyApplication.getmArticle().getFile_image()
					.get(i).getComment());
			entity.setDate(MyApplication.getmArticle().getFile_image().get(i)
					.getDate());
			entity.setType(MyApplication.getmArticle().getFile_image().get(i)
					.getType());
			dao_image.addAritcleImage(entity, id);
		}
		dao_jiayu.addArticle(article, article.getId(), FastLoginActivity.UserId,
				id);

	}

	/**
	 * Formats the current time in the default time zone as year.month.day followed by 24-hour
	 * hour:minute, each field zero-padded.
	 */
	public String getCurTime() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		SimpleDateFormat format1 = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm");
		return format1.format(curDate);

	}

	/** 发布文章 **/
	private void publishArticle() {
		try {
			// LinkedHashMap keeps insertion order, so the fields are sent in the order they are
			// put here.
			Map<String, String> mParams = new LinkedHashMap<String, String>();
			mParams.put("title", MyApplication.getmArticle().getTitle());
			mParams.put("status", MyApplication.getmArticle().getStatus());
			mParams.put("publish_date", MyApplication.getmArticle()
					.getPublish_date());
			mParams.put("content", MyApplication.getmArticle().getContent());
			mParams.put("audio", MyApplication.getmArticle().getFile_audio());
			mParams.put("location", MyApplication.getmArticle().getLocation());
			System.out.println(MyApplication.getmArticle().getLocation() + "");
			mParams.put("lat", MyApplication.getmArticle().getLat());
			mParams.put("lng", MyApplication.getmArticle().getLng());
			// Trees are flattened into indexed keys; two trees give six keys, trees[0][tree_id]
			// through trees[1][subcate_id].
			for (int i = 0; i < MyApplication.getmArticle().getTrees().size(); i++) {
				mParams.put("trees[" + i + "][tree_id]", MyApplication
						.getmArticle().getTrees().get(i).getTree_id());
				mParams.put("trees[" + i + "][cate_id]", MyApplication
						.getmArticle().getTrees().get(i).getCate_id());
				mParams.put("trees[" + i + "][subcate_id]", "0");
			}
			// Each image sends its zip path and comment; date is always empty, and gps is the same
			// fixed string for every image.
			for (int i = 0; i < MyApplication.getmArticle().getFile_image()
					.size(); i++) {
				mParams.put("images[" + i + "][src]", MyApplication
						.getmArticle().getFile_image().get(i).getZipPath());
				mParams.put("images[" + i + "][desc]", MyApplication
						.getmArticle().getFile_image().get(i).getComment());
				mParams.put("images[" + i + "][date]", "");
				mParams.put("images[" + i + "][gps]", "33,123");
			}
			// 修改
			if (MyApplication.getmArticle().getArticleType() == 2) {
				// This branch posts to a path ending in the article's id. Unlike the other branch,
				// it does not delete a source draft and shows no toast on failure.
				NetRequestTask mTask = NetRequestTask.post(
						"https://appsrv.publisher.example/api/post/"
								+ MyApplication.getmArticle().getId(), mParams);
				mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {

					@Override
					public void onComplete(String mJson) {
						// A result of "errCode" from ParseUtil.onJsonData marks failure. Otherwise
						// the string is parsed into an Article at index 0, and the dialog is
						// dismissed in both cases.
						String articleData = ParseUtil.onJsonData(mJson);
						if (articleData.equals("errCode")) {
							if (pd != null) {
								pd.dismiss();
							}
						} else {
							if (pd != null) {
								pd.dismiss();
							}
							Article entity = ParseUtil.onJsonArticleData(
									articleData, 0);

							String k = entity.getSocial_token();
							String post_id = entity.getId();

							// The details screen gets the social token as "k", plus post_id and
							// title; "img" is added only when the result has at least one image,
							// as the first image's zip path.
							Intent intent = new Intent(TeamActivity.this,
									ArticleDetailsActivity.class);
							intent.putExtra("k", k);
							intent.putExtra("post_id", post_id);
							intent.putExtra("title", entity.getTitle());
							if (entity.getFile_image().size() > 0) {
								intent.putExtra("img", entity.getFile_image()
										.get(0).getZipPath());
							}
							startActivity(intent);
							finish();
							if (SelectedImgActivity.instance != null) {
								SelectedImgActivity.instance.finish();
							}
							if (RecordActivity.instance != null) {
								RecordActivity.instance.finish();
							}

						}
					}
				});
				return;
			} else {
				// A new article is sent as a PUT to the collection path without an id.
				NetRequestTask mTask = NetRequestTask.put(
						"https://appsrv.publisher.example/api/post/", mParams);
				mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {

					@Override
					public void onComplete(String mJson) {
						System.out.println("文章上传" + mJson);
						Log.v("TeamActivity", mJson);
						String articleData = ParseUtil.onJsonData(mJson);
						if (articleData.equals("errCode")) {
							if (pd != null) {
								pd.dismiss();
							}
							Toast.makeText(TeamActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
						} else {
							if (pd != null) {
								pd.dismiss();
							}
							Article entity = ParseUtil.onJsonArticleData(
									articleData, 0);

							String k = entity.getSocial_token();
							// Only after the server accepts the new article is the draft it came
							// from deleted.
							if (NormalSettingCaogaoActivity.draft_id != null
									&& !NormalSettingCaogaoActivity.draft_id
											.equals("")) {
								dao_caogao
										.deleteDraft(NormalSettingCaogaoActivity.draft_id);
							}

							Intent intent = new Intent(TeamActivity.this,
									ArticleDetailsActivity.class);
							System.out.println(k);
							intent.putExtra("k", k);
							intent.putExtra("title", entity.getTitle());
							intent.putExtra("post_id", entity.getId());
							if (entity.getFile_image().size() > 0) {
								intent.putExtra("img", entity.getFile_image()
										.get(0).getZipPath());
							}
							startActivity(intent);
							finish();
							if (SelectedImgActivity.instance != null) {
								SelectedImgActivity.instance.finish();
							}
							if (RecordActivity.instance != null) {
								RecordActivity.instance.finish();
							}

						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception thrown while building the parameters or starting the request dismisses
			// the dialog and shows the failure toast.
			if (pd != null) {
				pd.dismiss();
			}
			Toast.makeText(TeamActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
			Log.v("TeamActivity", e.getMessage());
		}
	}

	/**
	 * Loads the current user's trees from the local TreeListDao. It refills isSelects with a false
	 * entry per tree and shares that list through MyApplication, where onResume counts the
	 * selections.
	 */
	private void loadLocalTrees() {
		// Rebuilds the list and a new adapter on every call, so each resume shows the current
		// contents of the local tree table.
		entities = dao.showAllTree(FastLoginActivity.UserId);
		isSelects.clear();
		for (int i = 0; i < entities.size(); i++) {
			isSelects.add(false);
		}
		MyApplication.setIsSelects(isSelects);
		team_adapter = new TeamAdapter(this, entities,
				R.layout.view_team_list_item, layout_bottom);
		team_listview.setAdapter(team_adapter);
		// The field is refilled from the shared article, so text typed but not yet copied there by
		// a button click is replaced.
		title_edittext.setText(MyApplication.getmArticle().getTitle());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views reach here, so tapping empty space hides the
		// keyboard before default handling.
		hideKeyboard();
		return super.onTouchEvent(event);
	}

	public void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// The keyboard is hidden only when some view has focus; HIDE_NOT_ALWAYS leaves it open if
		// the user opened it explicitly.
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面",
				"进入上传文章页面");
		super.onResume();
		loadLocalTrees();
		// Counts the true flags in the shared list; for example, flags of false, true and false
		// give m = 1, which enables the button.
		int m = 0;
		for (int i = 0; i < MyApplication.getIsSelects().size(); i++) {
			if (MyApplication.getIsSelects().get(i)) {
				m++;
			}
		}
		// Any selected tree turns the bottom button green and enabled; none makes it gray and
		// disabled, so its click handler cannot run.
		if (m > 0) {
			layout_bottom.setBackgroundResource(R.drawable.ok_green);
			layout_bottom.setEnabled(true);
		} else {
			layout_bottom.setBackgroundResource(R.drawable.ok_gray);
			layout_bottom.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing only a reference to this object keeps a newer instance reachable if this one is
		// destroyed later.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
