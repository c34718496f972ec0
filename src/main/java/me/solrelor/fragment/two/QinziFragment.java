/*
 * Shows category 10 posts of the tree selected in preferences, first from the local cache and then
 * from the server. onResume and update do the same reset: reload key, id and position, go back to
 * page 0, fill entities from TimelineDao, and send a request. Its answer stores a per-user,
 * per-tree f value, rewrites the cache and refills entities from it, and sets Cnt from the total.
 * Pull gestures reach onRefresh and onLoadMore, which post onLoad on mHandler after two seconds,
 * and onLoad sends the request for the current refreshCnt.
 */
package me.solrelor.fragment.two;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.util.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.solrelor.R;
import me.solrelor.adapter.TimeLineAdapter_qinzi;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.TimelineDao;
import me.solrelor.db.TreeListDao;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.XListView;

import org.piwik.sdk.PiwikApplication;

/**
 * Set as its XListView's listener, so pull gestures land in onRefresh and onLoadMore.
 */
@SuppressLint("SdCardPath")
public class QinziFragment extends BaseFragment implements XListView.IXListViewListener
{
	public static List<String> category_qinziNames = new ArrayList<String>();
	/**
	 * Activity saved in onCreate for the DAOs, the adapter and preference reads.
	 */
	private Activity sContext;
	int position = 0;
	public String UserId;
	public String UserKey;
	private List<Tree> list;
	private TreeListDao dao;
	private TimelineDao mTimelineDao;

	private XListView mListView;
	private TimeLineAdapter_qinzi mAdapter;
	private Handler mHandler;
	private String time_update;
	/**
	 * Page number for the next request.
	 */
	private int refreshCnt = 0;
	/**
	 * Upper bound for refreshCnt during load-more; 0 until the first answer, so pull-up before
	 * then just ends with the no-data label.
	 */
	private int Cnt = 0;
	/**
	 * Shared with the adapter by reference, so it is emptied and refilled in place, never
	 * reassigned.
	 */
	ArrayList<TimeLineFourEntity.TimelineEntity> entities = new ArrayList<TimeLineFourEntity.TimelineEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = getActivity();
		dao = new TreeListDao(sContext);
		// Built here because onResume, which follows, reads the cache through it.
		mTimelineDao = new TimelineDao(sContext);
	}

	@Override
	public void onResume()
	{
		((PiwikApplication) getActivity().getApplication()).getTracker()
				.trackEvent("进入页面", "进入亲子页面");
		super.onResume();
		// Fresh key and id each resume, so a switch of user or tree shows when the page returns.
		UserKey = PreferenceUtil.getString("key", getActivity());
		UserId = PreferenceUtil.getString("id", getActivity());
		position = PreferenceUtil.getInt("tree_position", getActivity());
		refreshCnt = 0;
		entities.clear();
		// Cached posts appear at once; the request then brings the server's version.
		onTimelineSqlite();
		getQinziTimelineList_sync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_qinzi, container, false);
		mListView = (XListView) v.findViewById(R.id.xListView_qinzi);
		// Pull-load on makes the list call onLoadMore at the end; the listener sends both gestures
		// here.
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
				// The first two positions count as the top: the shared MyApplication layout is
				// transparent there and white below.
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
		// The adapter gets entities here, before onResume first refills it and notifies.
		mAdapter = new TimeLineAdapter_qinzi(sContext, entities);
		mListView.setAdapter(mAdapter);
		// Made on the UI thread, so the delayed onLoad runs there and can update the list.
		mHandler = new Handler();
		return v;
	}

	private void onLoad()
	{
		// Indicators are closed first; the label is unpadded, so 8:04:30 reads 8:4:30.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time time = new Time();
		time.setToNow();
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		time_update = hour + ":" + minute + ":" + second;
		mListView.setRefreshTime(time_update);
		getQinziTimelineList_sync();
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
		// Pages go from 0 to Cnt: with Cnt 1, one pull-up loads page 1 and the next shows the end
		// label.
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
			// No onLoad follows on this path, so both indicators are stopped here.
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("没有数据");
		}
	}

	private void onTimelineSqlite()
	{
		entities.clear();
		// Category 10 posts for the tree at the stored tree_position, which must be a valid index
		// into the tree list.
		entities.addAll(mTimelineDao.showPostList(MyApplication.getTreeList()
				.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "10"));
		sort_by_date();

		// Logs how many cached posts were loaded.
		Log.v("devlog", "entities" + entities.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Does the same reset and reload as onResume, without the page-view event, for callers that
	 * need a refresh while the page stays visible.
	 */
	public void update()
	{

		UserKey = PreferenceUtil.getString("key", getActivity());
		UserId = PreferenceUtil.getString("id", getActivity());
		position = PreferenceUtil.getInt("tree_position", getActivity());
		refreshCnt = 0;
		entities.clear();
		onTimelineSqlite();
		getQinziTimelineList_sync();
	}

	private void onTimelineJson(String mJson)
	{
		TimeLineFourEntity mTimeline = new TimeLineFourEntity();
		String timeline = ParseUtil.onJsonData(mJson);
		// If ParseUtil returns errCode or an empty string, list, cache and Cnt stay unchanged.
		if (!timeline.equals("errCode") && !(timeline.equals("")))
		{
			mTimeline = ParseUtil.onJsonTimeLine(timeline);
			// The response's f is kept per user key and tree id and returned as f in the next
			// request for that tree.
			PreferenceUtil.putInt(
					"qinzi_f"
							+ UserKey
							+ MyApplication.getTreeList().get(
									PreferenceUtil.getInt("tree_position", sContext)).getId(),
					sContext, mTimeline.getF());
			// The cache is rewritten first, then the list is refilled from the whole cache, which
			// holds every page loaded so far.
			mTimelineDao.deleteAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "10");
			mTimelineDao.addAllPost(
					mTimeline,
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "10");
			// Cleared only after the cache is written, so until then the list still shows the old
			// posts.
			entities.clear();
			entities.addAll(mTimelineDao.showPostList(
					MyApplication.getTreeList()
							.get(PreferenceUtil.getInt("tree_position", sContext)).getId(), "10"));
			sort_by_date();
			// Integer division happens first, so ceil has nothing to round: a total of 25 gives
			// 25/20 = 1 and Cnt = 1.
			Cnt = (int) Math.ceil(Integer.parseInt(mTimeline.getTotal()) / 20);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void sort_by_date()
	{
		Collections.sort(entities, new TimelineEntityComparator());
	}

	// 获取亲子Timeline
	public void getQinziTimelineList_sync()
	{
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		// User key goes in the header; the URL asks for category 10 at page refreshCnt.
		mParams.put("X-EL-KEY", UserKey);
		NetRequestTask mTask = NetRequestTask.get(
				"https://appsrv.timeline-host.example/api/"
						+ "timeline?tree_id="
						+ MyApplication.getTreeList().get(
								PreferenceUtil.getInt("tree_position", sContext)).getId()
						+ "&cate_id=10&page=" + refreshCnt
						+ "&f="
						+ PreferenceUtil.getInt(
								"qinzi_f"
										+ UserKey
										+ MyApplication.getTreeList()
												.get(PreferenceUtil.getInt("tree_position", sContext))
												.getId(), sContext), mParams);
		// The answer is processed in onTimelineJson once the task finishes; this method returns
		// before that.
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler()
		{
			@Override
			public void onComplete(String mJson)
			{
				onTimelineJson(mJson);
			}
		});
	}

	/**
	 * Newest date first, then descending numeric id for equal dates; ids that are not integers
	 * make the sort throw NumberFormatException.
	 */
	public class TimelineEntityComparator implements Comparator<TimeLineFourEntity.TimelineEntity> {
        @Override
        public int compare(TimeLineFourEntity.TimelineEntity o1, TimeLineFourEntity.TimelineEntity o2) {
            return o2.getDate()==o1.getDate()?Integer.parseInt(o2.getId())-Integer.parseInt(o1.getId()):o2.getDate()-o1.getDate();
        }
    }

}
