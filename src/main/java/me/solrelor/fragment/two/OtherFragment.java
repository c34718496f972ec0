/*
 * Lists the posts of category 500 for the tree chosen in preferences, showing cached posts first
 * and then what the server returns. onResume resets to page 0, loads the cache into entities
 * through TimelineDao, and sends a request whose answer rewrites the cache and refills entities
 * from it. Pull-down restarts at page 0, pull-up moves one page on while refreshCnt is below Cnt,
 * and both reach the server through onLoad after a two-second delay posted on mHandler. The
 * adapter holds entities itself, so every change is made in that list followed by
 * notifyDataSetChanged.
 */
package me.solrelor.fragment.two;

import android.annotation.SuppressLint;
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
import com.example.treeaddwritedemo.util.Tree;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.adapter.TimeLineAdapter_other;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.TimelineDao;
import me.solrelor.db.TreeListDao;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.XListView;

import org.piwik.sdk.PiwikApplication;

/**
 * Its XListView calls back into onRefresh and onLoadMore because the fragment is set as the list's
 * listener.
 */
@SuppressLint({ "ValidFragment", "SdCardPath" })
public class OtherFragment extends BaseFragment implements XListView.IXListViewListener
{
	public static List<String> category_qinziNames = new ArrayList<String>();
	// Activity kept from onCreate and passed to the DAOs, the adapter and the preference reads.
	private Activity sContext;
	int position = 0;
	public String UserId;
	public String UserKey;
	private List<Tree> list;
	private TreeListDao dao;

	private XListView mListView;
	private TimeLineAdapter_other mAdapter;
	private Handler mHandler;
	private String time_update;
	private int start = 0;
	// Page number for the next request.
	private int refreshCnt = 0;
	// Last page load-more may ask for; 0 until onTimelineJson sets it from the server total, so an
	// early pull-up just shows the end label.
	private int Cnt = 0;
	// The adapter works on this exact list, so it is cleared and refilled in place, never swapped
	// for a new one.
	ArrayList<TimeLineFourEntity.TimelineEntity> entities = new ArrayList<TimeLineFourEntity.TimelineEntity>();
	private TimelineDao mTimelineDao;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = getActivity();
		dao = new TreeListDao(sContext);
		// Created before onResume can call onTimelineSqlite, which needs it.
		mTimelineDao = new TimelineDao(sContext);
	}

	@Override
	public void onResume()
	{
		Log.v("devlog", "Other onResume");
		((PiwikApplication) getActivity().getApplication()).getTracker()
				.trackEvent("进入页面", "进入杂记页面");
		// User key and id are taken fresh on each resume, so changes made elsewhere reach the next
		// request.
		super.onResume();
		UserKey = PreferenceUtil.getString("key", getActivity());
		UserId = PreferenceUtil.getString("id", getActivity());
		refreshCnt = 0;
		entities.clear();
		position = PreferenceUtil.getInt("tree_position", getActivity());
		// Cache first for a quick display, then the request whose answer overwrites it.
		onTimelineSqlite();
		getOtherTimelineList_sync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_other, container, false);
		mListView = (XListView) v.findViewById(R.id.xListView_other);
		// Pull-load on, so reaching the bottom triggers onLoadMore; the listener sends both
		// gestures to this fragment.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
				// Items 0 and 1 are treated as the top: the shared MyApplication layout is
				// transparent there and white once scrolled past them.
				if (firstVisibleItem == 1 || firstVisibleItem == 0)
				{
					if (MyApplication.getLayout() != null)
						MyApplication.getLayout().setBackgroundColor(Color.TRANSPARENT);
				}
				else
				{
					if (MyApplication.getLayout() != null)
						MyApplication.getLayout().setBackgroundColor(Color.WHITE);
				}
			}

		});
		// entities is wired to the adapter here; onResume comes after this, so
		// notifyDataSetChanged always has an adapter to reach.
		mAdapter = new TimeLineAdapter_other(sContext, entities);
		mListView.setAdapter(mAdapter);
		// Bound to the main looper, since onCreateView runs on the UI thread, so delayed loads can
		// update the list directly.
		mHandler = new Handler();
		return v;
	}

	@Override
	public void onDestroyView()
	{
		// A refresh or load-more still waiting goes with the list it was for.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void onLoad()
	{
		// Stops both indicators before asking again; the time label is not zero-padded, e.g.
		// 14:07:09 shows as 14:7:9.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time time = new Time();
		time.setToNow();
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		time_update = hour + ":" + minute + ":" + second;
		mListView.setRefreshTime(time_update);
		// Same request as on resume, now with whatever page refreshCnt was set to.
		getOtherTimelineList_sync();
	}

	@Override
	public void onRefresh()
	{
		// Page 0 asks for the newest posts again.
		refreshCnt = 0;
		mHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				onLoad();
			}
		}, 2000);

	}

	@Override
	public void onLoadMore()
	{
		// With Cnt 3, pull-up moves to pages 1, 2 and 3; once refreshCnt equals Cnt it only shows
		// the end label.
		if (refreshCnt < Cnt)
		{
			refreshCnt += 1;
			mHandler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					onLoad();
				}
			}, 2000);
		}
		else
		{
			// This branch schedules no onLoad, so it closes the indicators itself.
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("没有数据");
		}
	}

	private void onTimelineSqlite()
	{
		entities.clear();
		// Category 500 posts for the tree at the stored tree_position; that index has to exist in
		// the tree list.
		entities.addAll(mTimelineDao.showPostList(MyApplication.getTreeList()
				.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "500"));
		sort_by_date();
		mAdapter.notifyDataSetChanged();
	}

	private void onTimelineJson(String mJson)
	{
		TimeLineFourEntity mTimeline = new TimeLineFourEntity();
		String timeline = ParseUtil.onJsonData(mJson);
		// Nothing changes when ParseUtil returns errCode or an empty string.
		if (!timeline.equals("errCode") && !(timeline.equals("")))
		{
			mTimeline = ParseUtil.onJsonTimeLine(timeline);
			// f from the response is saved under other_f plus user key plus tree id and goes back
			// to the server as f in the next request.
			PreferenceUtil.putInt(
					"other_f"
							+ UserKey
							+ MyApplication.getTreeList().get(
									PreferenceUtil.getInt("tree_position", sContext)).getId(),
					sContext, mTimeline.getF());
			entities.clear();
			// Delete, then add, then read back: entities ends up matching the cache after this
			// response.
			mTimelineDao.deleteAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "500");
			mTimelineDao.addAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "500");
			entities.addAll(mTimelineDao.showPostList(
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "500"));
			sort_by_date();
			// The division is integer, so ceil sees a whole number: a total of 59 gives 59/20 = 2
			// and Cnt = 2.
			Cnt = (int) Math.ceil(Integer.parseInt(mTimeline.getTotal()) / 20);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void sort_by_date()
	{
		Collections.sort(entities, new TimelineEntityComparator());
	}

	// 获取杂记Timeline
	public void getOtherTimelineList_sync()
	{
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		int position = PreferenceUtil.getInt("tree_position", getActivity());
		// The header carries the user key; the URL asks for category 500 at page refreshCnt.
		mParams.put("X-EL-KEY", UserKey);
		NetRequestTask mTask = NetRequestTask.get(
				"https://appsrv.timeline-host.example/api/"
						+ "timeline?tree_id="
						+ MyApplication.getTreeList().get(
								PreferenceUtil.getInt("tree_position", sContext)).getId()
						+ "&cate_id=500&page=" + refreshCnt
						+ "&f="
						+ PreferenceUtil.getInt(
								"other_f"
										+ UserKey
										+ MyApplication.getTreeList()
												.get(PreferenceUtil.getInt("tree_position", sContext))
												.getId(), sContext), mParams);
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler()
		{
			@Override
			public void onComplete(String mJson)
			{
				// Every raw response is written to the devlog tag before parsing.
				Log.v("devlog", mJson);
				onTimelineJson(mJson);
			}
		});
	}

	// Sorts by date, newest first, and by descending numeric id when dates are equal; an id that
	// is not an int makes the sort throw.
	public class TimelineEntityComparator implements Comparator<TimeLineFourEntity.TimelineEntity>
	{
		@Override
		public int compare(TimeLineFourEntity.TimelineEntity o1, TimeLineFourEntity.TimelineEntity o2)
		{
			return o2.getDate() == o1.getDate() ? Integer.parseInt(o2.getId())
					- Integer.parseInt(o1.getId()) : o2.getDate() - o1.getDate();
		}
	}

}
