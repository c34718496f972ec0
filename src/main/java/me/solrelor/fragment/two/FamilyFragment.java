/*
 * Shows the posts of category 30 for the tree picked in preferences as a pull-to-refresh list,
 * cached locally and refreshed from the server. Each onResume fills entities from TimelineDao,
 * sorts and shows them, then asks the server for page refreshCnt. The response rewrites the cache,
 * the list is refilled from the cache, and Cnt is set so load-more knows where to stop. Pull
 * gestures go through onRefresh or onLoadMore, which post onLoad on mHandler two seconds later,
 * and onLoad sends the same request again.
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
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.adapter.TimeLineAdapter_family;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.TimelineDao;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.XListView;

import org.piwik.sdk.PiwikApplication;

/**
 * Registers itself as the XListView listener, so the list's pull-down and pull-up gestures call
 * onRefresh and onLoadMore here.
 */
@SuppressLint({ "ValidFragment", "SdCardPath" })
public class FamilyFragment extends BaseFragment implements XListView.IXListViewListener
{
	public static List<String> category_qinziNames = new ArrayList<String>();
	// Activity taken in onCreate and used for the DAO, the adapter and every preference read in
	// the data methods.
	private Activity sContext;
	int position = 0;
	public String UserId;
	public String UserKey;

	private XListView mListView;
	private TimeLineAdapter_family mAdapter;
	private Handler mHandler;
	private String time_update;
	// Page number for the next request.
	private int refreshCnt = 0;
	// Highest page index load-more may reach; it stays 0 until a server response sets it, so
	// load-more before then only shows the end label.
	private int Cnt = 0;
	// Backing list handed to the adapter, which keeps this reference, so it is always cleared and
	// refilled in place, never replaced.
	ArrayList<TimeLineFourEntity.TimelineEntity> entities = new ArrayList<TimeLineFourEntity.TimelineEntity>();
	private TimelineDao mTimelineDao;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = getActivity();
		// Made here so onTimelineSqlite, which runs from onResume, already has a DAO.
		mTimelineDao = new TimelineDao(sContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.timeline_item_family, container, false);
		mListView = (XListView) v.findViewById(R.id.xListView_family);
		// Pull-load on makes the list call onLoadMore at its bottom; the listener routes both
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
				// Positions 0 and 1 count as the top of the list: there the shared layout from
				// MyApplication is see-through, further down it is white.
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
		// The adapter is built over entities here, and onResume runs after this, so its
		// notifyDataSetChanged calls always have an adapter.
		mAdapter = new TimeLineAdapter_family(sContext, entities);
		mListView.setAdapter(mAdapter);
		// Created on the main thread, so the delayed onLoad runs on the UI thread and can touch
		// the list.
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

	@Override
	public void onResume()
	{
		Log.v("devlog", "Family onResume");
		((PiwikApplication) getActivity().getApplication())
				.getTracker().trackEvent("进入页面",
						"进入全家福页面");
		super.onResume();
		// Key and id are read again on every resume, so a change of user or tree made elsewhere
		// shows when the page comes back.
		UserKey = PreferenceUtil.getString("key", getActivity());
		UserId = PreferenceUtil.getString("id", getActivity());
		// Back to page 0 with cached posts shown at once; the server answer then replaces them.
		refreshCnt = 0;
		entities.clear();
		position = PreferenceUtil.getInt("tree_position", getActivity());
		onTimelineSqlite();
		getFamilyTimelineList_sync();
	}

	private void onLoad()
	{
		// Both pull indicators are closed before the next request; the label is unpadded, so
		// 9:05:03 shows as 9:5:3.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time time = new Time();
		time.setToNow();
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		time_update = hour + ":" + minute + ":" + second;
		mListView.setRefreshTime(time_update);
		getFamilyTimelineList_sync();
	}

	@Override
	public void onRefresh()
	{
		// Go back to page 0, the newest posts.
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
		// Pages run from 0 up to Cnt: with Cnt 2, load-more goes to pages 1 and 2, and the third
		// try shows the end label.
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
			// No onLoad will run on this path, so the indicators must be stopped here.
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("没有数据");
		}
	}

	private void onTimelineSqlite()
	{
		entities.clear();
		// The tree id comes from the tree list at the index stored as tree_position, so that index
		// must be inside the list.
		entities.addAll(mTimelineDao.showPostList(MyApplication.getTreeList()
				.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "30"));
		sort_by_date();
		mAdapter.notifyDataSetChanged();
	}

	private void onTimelineJson(String mJson)
	{
		TimeLineFourEntity mTimeline = new TimeLineFourEntity();
		String timeline = ParseUtil.onJsonData(mJson);
		// A response that ParseUtil reduces to errCode or to nothing leaves the list, the cache
		// and Cnt as they were.
		if (!timeline.equals("errCode") && !(timeline.equals("")))
		{
			mTimeline = ParseUtil.onJsonTimeLine(timeline);
			// The response's f value is stored per user key and tree id, and the next request for
			// that tree sends it back as f.
			PreferenceUtil.putInt(
					"family_f"
							+ UserKey
							+ MyApplication.getTreeList().get(
									PreferenceUtil.getInt("tree_position", sContext)).getId(),
					sContext, mTimeline.getF());
			entities.clear();
			// Old cached posts are dropped and the parsed ones written before reading back, so the
			// list shows the cache as it is after this response.
			mTimelineDao.deleteAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "30");
			mTimelineDao.addAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "30");
			entities.addAll(mTimelineDao.showPostList(
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "30"));
			sort_by_date();
			// Integer division runs before ceil, so a total of 45 gives 45/20 = 2 and Cnt = 2.
			Cnt = (int) Math.ceil(Integer.parseInt(mTimeline.getTotal()) / 20);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void sort_by_date()
	{
		Collections.sort(entities, new TimelineEntityComparator());
	}

	// 获取全家福Timeline
	public void getFamilyTimelineList_sync()
	{
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		int position = PreferenceUtil.getInt("tree_position", getActivity());
		// The user key read in onResume goes in the X-EL-KEY header; the URL asks for category 30
		// at page refreshCnt.
		mParams.put("X-EL-KEY", UserKey);
		NetRequestTask mTask = NetRequestTask.get(
				"https://appsrv.timeline-host.example/api/"
						+ "timeline?tree_id="
						+ MyApplication.getTreeList().get(
								PreferenceUtil.getInt("tree_position", sContext)).getId()
						+ "&cate_id=30&page=" + refreshCnt
						+ "&f="
						+ PreferenceUtil.getInt(
								"family_f"
										+ UserKey
										+ MyApplication.getTreeList()
												.get(PreferenceUtil.getInt("tree_position", sContext))
												.getId(), sContext), mParams);
		// The answer is handled in onTimelineJson only once the task completes; this method
		// returns before that.
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler()
		{
			@Override
			public void onComplete(String mJson)
			{
				onTimelineJson(mJson);
			}
		});
	}

	// Newest date first; posts sharing a date go by descending numeric id, so ids must parse as
	// int or the sort throws NumberFormatException.
	public class TimelineEntityComparator implements Comparator<TimeLineFourEntity.TimelineEntity> {
        @Override
        public int compare(TimeLineFourEntity.TimelineEntity o1, TimeLineFourEntity.TimelineEntity o2) {
            return o2.getDate()==o1.getDate()?Integer.parseInt(o2.getId())-Integer.parseInt(o1.getId()):o2.getDate()-o1.getDate();
        }
    }
	

}
