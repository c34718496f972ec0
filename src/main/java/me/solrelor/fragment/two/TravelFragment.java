/*
 * Shows a pull-to-refresh timeline of category 20 posts for the tree picked by the stored
 * tree_position. On resume it goes back to page 0 and fills the list from the local SQLite cache.
 * It then requests the same page from the server. Each reply rewrites the cached rows, which are
 * read back, sorted newest first and redrawn. Refresh and load-more wait two seconds, then request
 * the page held in refreshCnt, up to the page count Cnt taken from the last reply.
 */
package me.solrelor.fragment.two;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.adapter.TimeLineAdapter_travel;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.CategotyListDao;
import me.solrelor.db.TimelineDao;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.XListView;

import org.piwik.sdk.PiwikApplication;

public class TravelFragment extends BaseFragment implements XListView.IXListViewListener {

	public static List<String> category_qinziNames = new ArrayList<String>();
	private TimeLineAdapter_travel mAdapter;
	private XListView mListView;
	private Handler mHandler;
	private String time_update;
	/**
	 * refreshCnt is the page index sent in the next request; Cnt is the page count from the last
	 * server reply and limits load-more.
	 */
	private int refreshCnt = 0, Cnt = 0;

	private Activity sContext;
	private CategotyListDao mCategotyListDao;
	private TimelineDao mTimelineDao;

	/**
	 * Both are read from preferences on each resume; UserKey goes in the X-EL-KEY header and is
	 * part of the f preference key.
	 */
	public String UserKey, UserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = getActivity();
		mCategotyListDao = new CategotyListDao(sContext);
		mTimelineDao = new TimelineDao(sContext);

	}

	@Override
	public void onResume() {
		Log.v("devtag", "Travel onResume");
		// 上传数据
		((PiwikApplication) this.getActivity().getApplication()).getTracker()
				.trackEvent("进入页面", "进入旅游页面");
		super.onResume();
		// 初始化userkey
		UserKey = PreferenceUtil.getString("key", getActivity());
		UserId = PreferenceUtil.getString("id", getActivity());
		// Going back to page 0 and clearing the rows means each return to the screen shows the
		// first page, not pages loaded before.
		refreshCnt = 0;
		entities.clear();
		position = PreferenceUtil.getInt("tree_position", getActivity());
		// Cached rows are shown first so the list is filled while the network request runs; the
		// reply later replaces them.
		onTimelineSqlite();
		getTravelTimelineList_sync();
	}

	int position = 0;
	ArrayList<TimeLineFourEntity.TimelineEntity> entities = new ArrayList<TimeLineFourEntity.TimelineEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_travel, container, false);
		mListView = (XListView) v.findViewById(R.id.xListView_travel);
		mListView.setPullLoadEnable(true);
		mAdapter = new TimeLineAdapter_travel(sContext, entities);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Rows 0 and 1 count as the top of the list, where the shared layout from
				// MyApplication turns transparent; further down it turns white, and a null layout
				// is skipped.
				if (firstVisibleItem == 1 || firstVisibleItem == 0) {
					if (MyApplication.getLayout() != null) {
						MyApplication.getLayout().setBackgroundColor(
								Color.TRANSPARENT);
					}
				} else {
					if (MyApplication.getLayout() != null) {
						MyApplication.getLayout().setBackgroundColor(
								Color.WHITE);
					}
				}
			}
		});
		mAdapter = new TimeLineAdapter_travel(sContext, entities);
		mListView.setAdapter(mAdapter);
		// A Handler made with no arguments binds to the thread running onCreateView, the main
		// thread, so the delayed loads run on the UI thread.
		mHandler = new Handler();
		return v;
	}

	/**
	 * Stops both spinners and stamps the time as hour:minute:second without zero padding, so
	 * 9:05:03 shows as 9:5:3, then requests page refreshCnt.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time time = new Time();
		time.setToNow(); // 取得系统时间。
		int hour = time.hour; // 小时
		int minute = time.minute; // 分
		int sec = time.second; // 秒
		time_update = hour + ":" + minute + ":" + sec;
		mListView.setRefreshTime(time_update);
		getTravelTimelineList_sync();
	}

	@Override
	public void onRefresh() {
		// Refresh starts again from page 0 and calls onLoad after a two second delay.
		refreshCnt = 0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}

		}, 2000);

	}

	@Override
	public void onLoadMore() {
		// A page is requested only while refreshCnt is below Cnt: with Cnt 2, two load-mores fetch
		// pages 1 and 2, and a third shows the no-data label instead.
		if (refreshCnt < Cnt) {
			refreshCnt++;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}

			}, 2000);
		} else {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("没有数据");
		}
	}

	/**
	 * Uses mAdapter, so it can run only after onCreateView; the tree id comes from the tree list
	 * entry at the stored tree_position.
	 */
	private void onTimelineSqlite() {
		entities.clear();
		entities.addAll(mTimelineDao.showPostList(MyApplication.getTreeList()
				.get(PreferenceUtil.getInt("tree_position", sContext)).getId(),
				"20"));
		sort_by_date();
		mAdapter.notifyDataSetChanged();
	}

	private void onTimelineJson(String mJson) {
		TimeLineFourEntity entity = new TimeLineFourEntity();
		String entitystr = ParseUtil.onJsonData(mJson);
		// An error code or an empty payload returns early, leaving the rows and Cnt as they were.
		if (entitystr.equals("errCode") || entitystr.equals("")) {
			return;
		}
		entity = ParseUtil.onJsonTimeLine(entitystr);
		// The f value of this reply is stored per user key and tree id and sent as the f parameter
		// of the next request.
		PreferenceUtil
				.putInt("travel_f"
						+ UserKey
						+ MyApplication
								.getTreeList()
								.get(PreferenceUtil.getInt("tree_position",
										sContext)).getId(), sContext,
						entity.getF());
		// Every page refills the visible rows: the cache read back below holds all pages loaded.
		entities.clear();
		// deleteAllPost runs before addAllPost for this tree and category 20, and the list is then
		// filled from what the database returns.
		mTimelineDao
				.deleteAllPost(
						entity,
						MyApplication
								.getTreeList()
								.get(PreferenceUtil.getInt("tree_position",
										sContext)).getId(), "20");
		mTimelineDao
				.addAllPost(
						entity,
						MyApplication
								.getTreeList()
								.get(PreferenceUtil.getInt("tree_position",
										sContext)).getId(), "20");
		entities.addAll(mTimelineDao
				.showPostList(MyApplication.getTreeList()
						.get(PreferenceUtil.getInt("tree_position", sContext))
						.getId(), "20"));
		sort_by_date();
		// Cnt is the total divided by 20 in integer arithmetic, so a total of 45 gives 2; a
		// non-numeric total throws.
		Cnt = (int) Math.ceil(Integer.parseInt(entity.getTotal()) / 20);
		mAdapter.notifyDataSetChanged();
	}

	private void sort_by_date() {
		Collections.sort(entities, new TimelineEntityComparator());
	}

	/**
	 * Builds a GET for the chosen tree, category 20, page refreshCnt and the stored f value, with
	 * the user key in the X-EL-KEY header, and hands the reply to onTimelineJson.
	 */
	public void getTravelTimelineList_sync() {
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("X-EL-KEY", UserKey);
		NetRequestTask mTask = NetRequestTask.get(
				"https://service.example/api/timeline"
						+ "?tree_id="
						+ MyApplication
								.getTreeList()
								.get(PreferenceUtil.getInt("tree_position",
										sContext)).getId()
						+ "&cate_id=20&page="
						+ refreshCnt
						+ "&f="
						+ PreferenceUtil
								.getInt(
										"travel_f"
												+ UserKey
												+ MyApplication
														.getTreeList()
														.get(PreferenceUtil
																.getInt(
																		"tree_position",
																		sContext))
														.getId(), sContext),
				mParams);
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
			@Override
			public void onComplete(String mJson) {
				onTimelineJson(mJson);
			}
		});

	}

	public class TimelineEntityComparator implements
			Comparator<TimeLineFourEntity.TimelineEntity> {

		/**
		 * 降序排序
		 */
		@Override
		public int compare(TimeLineFourEntity.TimelineEntity o1, TimeLineFourEntity.TimelineEntity o2) {
			// Newest date comes first, and equal dates fall back to the larger numeric id first,
			// so ids 12 and 30 on one date give 30 then 12; a non-numeric id throws.
			if (o2.getDate() == o1.getDate()) {
				int id1 = Integer.parseInt(o1.getId());
				int id2 = Integer.parseInt(o2.getId());
				return id2 - id1;
			} else {
				return o2.getDate() - o1.getDate();
			}

		}
	}

}
