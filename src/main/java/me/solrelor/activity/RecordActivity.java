/*
 * Second step of writing a post. It takes the shared Article from MyApplication and shows its
 * pictures, text, location and voice. Holding a button records up to 60 seconds of AMR audio,
 * which can be played or deleted; a location can come from the last known position,
 * reverse-geocoded on a background thread. The main-thread handler drives the one-second recording
 * ticks and receives the address. Next writes the fields back into the Article and opens
 * TeamActivity. In edit mode (articleType 2) the post is also fetched again by id, and the view is
 * refreshed from it.
 */
package me.solrelor.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.adapter.CloudCommonAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingCaogaoActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.util.MD5Util;
import me.solrelor.util.PreferenceUtil;

import org.piwik.sdk.PiwikApplication;

/**
 * 写文章第二步：文字、语音与位置，然后进入选择树并发布的TeamActivity。
 * 文章是MyApplication.getmArticle()：新文章、草稿，或articleType为2的已发布文章（编辑）
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so an
	 * older screen that finishes late cannot clear a newer one.
	 */
	public static RecordActivity instance = null;

	/** 录音最长秒数 */
	private static final int MAX_SECONDS = 60;
	/**
	 * These message codes share the handler: ticks reschedule themselves while recording, and
	 * MSG_LOCATION carries the address text.
	 */
	private static final int MSG_TICK = 1;
	private static final int MSG_LOCATION = 2;

	private Article article;
	private EditText contribution_edittext, edittext_location;
	private ImageView imageview_voice, imageview_play;
	private ProgressBar record_progressbar;
	private TextView textview_record_tip, textview_voice_tip, textview_record_delete;

	/**
	 * Non-null exactly while a recording runs; startRecord and stopRecord both use this as their
	 * guard.
	 */
	private MediaRecorder recorder;
	private MediaPlayer player;
	/**
	 * The file name, under UrlContent.SDPATH, of the recording in progress or of the latest one.
	 */
	private String recordName;
	/**
	 * Whole seconds counted by MSG_TICK since the current recording started.
	 */
	private int seconds;
	/**
	 * Seeded from the article and replaced by locate. saveToArticle writes them back only when the
	 * location text is not empty.
	 */
	private String lat, lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_record);
		instance = this;
		article = MyApplication.getmArticle();
		if (article.getArticleType() == 2) {
			// 编辑已发布的文章，与草稿无关
			NormalSettingCaogaoActivity.draft_id = null;
		}
		initView();
		// Runs after initView because its callback calls showArticle, which needs the views found
		// there.
		if (article.getArticleType() == 2) {
			loadArticle();
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.all_title_ceter)).setText(
				article.getArticleType() == 2 ? "编辑家语" : "写家语");
		findViewById(R.id.RelativeLayout_back).setOnClickListener(this);
		findViewById(R.id.okbtn).setOnClickListener(this);
		contribution_edittext = (EditText) findViewById(R.id.contribution_edittext);
		edittext_location = (EditText) findViewById(R.id.edittext_location);
		imageview_voice = (ImageView) findViewById(R.id.imageview_voice);
		imageview_play = (ImageView) findViewById(R.id.imageview_play);
		record_progressbar = (ProgressBar) findViewById(R.id.record_progressbar);
		textview_record_tip = (TextView) findViewById(R.id.textview_record_tip);
		textview_voice_tip = (TextView) findViewById(R.id.textview_voice_tip);
		textview_record_delete = (TextView) findViewById(R.id.textview_record_delete);
		findViewById(R.id.imageview_location).setOnClickListener(this);
		imageview_play.setOnClickListener(this);
		textview_record_delete.setOnClickListener(this);
		// Progress is counted in seconds, so the bar is full after MAX_SECONDS ticks.
		record_progressbar.setMax(MAX_SECONDS);
		showArticle();
		imageview_voice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按住录音，松开结束
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecord();
				}
				// Consuming the down event keeps the rest of the gesture coming here. CANCEL also
				// stops, so a gesture taken over by a parent does not leave the recorder running.
				return true;
			}
		});
	}

	/**
	 * 文章已有的照片、文字、位置与语音
	 */
	private void showArticle() {
		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(new CloudCommonAdapter<PhotoItem>(this, article.getFile_image(),
				R.layout.view_record_grid_item) {
			@Override
			public void convert(int position, TimaLineQIZIHolder helper, PhotoItem item) {
				ImageView image = helper.getView(R.id.photo_img_view);
				// Types 0 and 3 are files under UrlContent.SDPATH. Other types are object names
				// loaded from HTTP_IMG_URL with a fixed suffix appended.
				if (item.getType() == 0 || item.getType() == 3) {
					ImageLoader.getInstance().displayImage("file://" + UrlContent.SDPATH + item.getZipPath(), image);
				} else {
					ImageLoader.getInstance().displayImage(UrlContent.HTTP_IMG_URL + item.getZipPath()
							+ "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", image);
				}
			}
		});

		// 草稿或编辑时已有的内容
		contribution_edittext.setText(article.getContent());
		edittext_location.setText(article.getLocation());
		lat = article.getLat();
		lng = article.getLng();
		// A voice counts only if the article names a file and that file still exists. Otherwise
		// the app-wide flag is cleared and only the record controls are shown.
		boolean hasVoice = article.getFile_audio() != null && !article.getFile_audio().equals("")
				&& new File(UrlContent.SDPATH + article.getFile_audio()).exists();
		MyApplication.setRecordVoice(hasVoice);
		showVoice(hasVoice);
	}

	/**
	 * 编辑已发布的文章：按id从服务器读出文章并显示，照片仍用服务器上的；读不到时保持原样
	 */
	private void loadArticle() {
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put(UrlContent.HTTP_HEADER_NAME, FastLoginActivity.UserKey);
		// Requests the post by its id, with the user key in the parameter map under
		// UrlContent.HTTP_HEADER_NAME.
		NetRequestTask mTask = NetRequestTask.get(UrlContent.HTTP_ARTICLE_URL + article.getId(), mParams);
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
			@Override
			public void onComplete(String mJson) {
				String data = ParseUtil.onJsonData(mJson);
				// "errCode" and "" are ParseUtil's failure and empty results. In both cases the
				// article already shown stays as it is.
				if (data.equals("errCode") || data.equals("")) {
					return;
				}
				Article loaded = ParseUtil.onJsonArticleData(data, 0);
				// The id, articleType and articleWay come from the local article, so the parsed
				// copy stays in edit mode for the same post.
				loaded.setId(article.getId());
				loaded.setArticleType(article.getArticleType());
				loaded.setArticleWay(article.getArticleWay());
				article = loaded;
				// Both the field and the app-wide article are replaced, so the later steps read
				// the loaded post.
				MyApplication.setmArticle(loaded);
				showArticle();
			}
		});
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入写家语页面");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are dropped first so no tick reaches views after destruction. A running
		// recording goes through stopRecord, which keeps or deletes its file by length.
		handler.removeMessages(MSG_TICK);
		if (recorder != null) {
			stopRecord();
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.RelativeLayout_back:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "写家语页面/返回");
			finish();
			break;
		case R.id.okbtn:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "写家语页面/下一步");
			// The page's values are written into the article before TeamActivity starts, so it
			// reads them.
			saveToArticle();
			startActivity(new Intent(this, TeamActivity.class));
			break;
		case R.id.imageview_location:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "写家语页面/定位");
			locate();
			break;
		case R.id.imageview_play:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "写家语页面/播放语音");
			play();
			break;
		case R.id.textview_record_delete:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "写家语页面/删除语音");
			// The delete control is visible only after showVoice(true), so file_audio names an
			// existing recording here.
			new File(UrlContent.SDPATH + article.getFile_audio()).delete();
			article.setFile_audio("");
			MyApplication.setRecordVoice(false);
			showVoice(false);
			break;
		}
	}

	/**
	 * 把本页的内容写进文章，TeamActivity从文章中读取并发布或存为草稿
	 */
	private void saveToArticle() {
		article.setContent(contribution_edittext.getText().toString());
		// Trimmed, so a location of spaces only counts as empty and also drops the coordinates.
		String location = edittext_location.getText().toString().trim();
		article.setLocation(location);
		// 位置被清空时不再带经纬度
		article.setLat(location.equals("") || lat == null ? "" : lat);
		article.setLng(location.equals("") || lng == null ? "" : lng);
		// A null audio name becomes "", so later steps always get a string.
		if (article.getFile_audio() == null) {
			article.setFile_audio("");
		}
		// MainActivity在写新文章前存入"2"
		String status = PreferenceUtil.getString("status", this);
		// A null preference falls back to "2".
		article.setStatus(status == null ? "2" : status);
		// Only a missing or empty date is filled in, using the "yyyy.MM.dd HH:mm" pattern.
		if (article.getPublish_date() == null || article.getPublish_date().equals("")) {
			article.setPublish_date(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date()));
		}
	}

	private void showVoice(boolean hasVoice) {
		imageview_play.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
		textview_record_delete.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
		// The bar is hidden in both states; startRecord shows it again.
		record_progressbar.setVisibility(View.GONE);
		textview_record_tip.setText(hasVoice ? "按住重新录音" : "按住录音");
		textview_voice_tip.setText("");
	}

	private void startRecord() {
		// Ignores a second press while a recording is already running.
		if (recorder != null) {
			return;
		}
		// Creates the directory before the recorder tries to write into it.
		new File(UrlContent.SDPATH).mkdirs();
		// MD5 of the user id plus the current milliseconds gives each recording a new file. The
		// previous recording survives until stopRecord confirms the new one.
		recordName = MD5Util.getMD5(FastLoginActivity.UserId + System.currentTimeMillis()) + ".amr";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(UrlContent.SDPATH + recordName);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// If any setup step throws, the recorder is released and nulled, so the next press can
			// try again.
			recorder.release();
			recorder = null;
			Toast.makeText(this, "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		seconds = 0;
		record_progressbar.setProgress(0);
		record_progressbar.setVisibility(View.VISIBLE);
		textview_record_tip.setText("松开结束");
		textview_voice_tip.setText("0\"");
		// The first tick comes after one second, and each tick schedules the next.
		handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
	}

	private void stopRecord() {
		if (recorder == null) {
			return;
		}
		// Stops the tick chain first so seconds no longer changes.
		handler.removeMessages(MSG_TICK);
		boolean ok = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
			// example after an immediate release.
			recorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		recorder.release();
		recorder = null;
		// A recording that failed to stop, or that ended before the first tick, is deleted.
		// Releasing the button after 0.8 s leaves seconds at 0, so the file is removed and the
		// earlier voice state is restored.
		if (!ok || seconds < 1) {
			new File(UrlContent.SDPATH + recordName).delete();
			Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
			showVoice(MyApplication.isRecordVoice());
			return;
		}
		// 新录音替换旧录音
		if (MyApplication.isRecordVoice()) {
			// The old file is deleted only after the new recording is accepted, so a retry that is
			// too short keeps the old one.
			new File(UrlContent.SDPATH + article.getFile_audio()).delete();
		}
		article.setFile_audio(recordName);
		MyApplication.setRecordVoice(true);
		showVoice(true);
		textview_voice_tip.setText(seconds + "\"");
	}

	private void play() {
		// Each tap releases the previous player so only one plays; onDestroy releases the last
		// one.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(UrlContent.SDPATH + article.getFile_audio());
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			player = null;
			Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取最近一次的位置，在后台把经纬度换成地址
	 */
	private void locate() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked, and the newest cached fix by time wins. A
			// 10-minute-old GPS fix loses to a 1-minute-old network fix.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// A missing location permission ends in the same toast as having no fix.
			best = null;
		}
		if (best == null) {
			Toast.makeText(this, "无法获取位置，请手动填写", Toast.LENGTH_SHORT).show();
			return;
		}
		final double latitude = best.getLatitude();
		final double longitude = best.getLongitude();
		// The coordinates are stored before geocoding, so they are kept even when no address is
		// found.
		lat = String.valueOf(latitude);
		lng = String.valueOf(longitude);
		new Thread() {
			public void run() {
				// The default text is "lat,lng"; it is used when the geocoder throws or returns no
				// lines.
				String name = lat + "," + lng;
				try {
					List<Address> addresses = new Geocoder(RecordActivity.this).getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						StringBuilder sb = new StringBuilder();
						// The upper bound is inclusive and the lines are joined with no separator.
						// An index of -1 leaves the builder empty, so the default stays.
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							sb.append(address.getAddressLine(i));
						}
						if (sb.length() > 0) {
							name = sb.toString();
						}
					}
				} catch (Exception e) {
					// 没有地址时显示经纬度
				}
				// The address goes through the handler so the EditText is changed on the main
				// thread.
				handler.sendMessage(handler.obtainMessage(MSG_LOCATION, name));
			}
		}.start();
	}

	/**
	 * Created during construction on the main thread, so it runs there and may touch the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TICK:
				seconds++;
				record_progressbar.setProgress(seconds);
				textview_voice_tip.setText(seconds + "\"");
				// At MAX_SECONDS the recording stops itself through the same path as releasing the
				// button.
				if (seconds >= MAX_SECONDS) {
					stopRecord();
				} else {
					sendEmptyMessageDelayed(MSG_TICK, 1000);
				}
				break;
			case MSG_LOCATION:
				edittext_location.setText((String) msg.obj);
				break;
			}
		};
	};
}
