/*
 * Shows the members of the tree saved as the current selection and keeps a local copy of them.
 * onCreate reads the selection and starts getMemberInfo_sync, whose worker thread downloads the
 * list and posts message 1 with the reply or message 2 on failure. The handler stores a good reply
 * in MemberInfoDao and rebuilds the grid from the database, so the cached list is shown when
 * offline. The same handler goes to each new adapter, and cases 7 and 8 handle replies that this
 * class's own thread never sends.
 */
package me.solrelor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.CloudAlbumUser;
import com.example.treeaddwritedemo.util.Tree;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.adapter.MeetingManagerAdapter;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.MemberInfoDao;
import me.solrelor.db.TreeListDao;
import me.solrelor.fragment.one.HomeFragment;
import me.solrelor.util.PreferenceUtil;

import org.piwik.sdk.PiwikApplication;

/**
 * @class MemberManagerActivity 成员编辑 
 * 
 */
public class MemberManagerActivity extends BaseActivity
{
	private GridView memberListGV;
	private TextView member_title_left,all_title_ceter,member_text;
	private MeetingManagerAdapter managerAdapter;

	private TreeListDao dao;
	private MemberInfoDao dao_info;
	/**
	 * Index of the current tree in MyApplication's tree list, kept so the selection can be moved
	 * after this tree is deleted.
	 */
	private int position;
	private String treeId;
	private String treeName;
	
	/**
	 * Replaced with a fresh list read from the database on each message 1 or 2.
	 */
	List<CloudAlbumUser> entities = new ArrayList<CloudAlbumUser>();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		memberListGV = (GridView) findViewById(R.id.memberListGV);

		position=PreferenceUtil.getInt("tree_position", MemberManagerActivity.this);	
		// The saved position must index the in-memory tree list, or get throws.
		treeId=MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", MemberManagerActivity.this)).getId();
		// An empty label falls back to the display name: a tree with label "" and display name "A"
		// shows "A" as the title.
		if(MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", MemberManagerActivity.this)).getLabel().equals(""))
		{
			treeName=MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", MemberManagerActivity.this)).getDisplay_name();
		}else
		{
			treeName=MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", MemberManagerActivity.this)).getLabel();
		}
		
		dao=new TreeListDao(MemberManagerActivity.this);
		dao_info=new MemberInfoDao(MemberManagerActivity.this);

		member_title_left = (TextView) findViewById(R.id.member_title_left);
		member_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PiwikApplication)getApplication()).getTracker().trackEvent("动作", "成员编辑页面/返回");
				finish();
			}
		});
		
		all_title_ceter=(TextView)findViewById(R.id.all_title_ceter);
		all_title_ceter.setText(treeName);
		
		member_text = (TextView) findViewById(R.id.member_text);
		// The count comes from HomeFragment's static field, not from the list shown below.
		member_text.setText("成员列表(" + HomeFragment.num_member + ")");
		getMemberInfo_sync();
	}
	
	@Override
	protected void onResume() 
	{
		((PiwikApplication)getApplication()).getTracker().trackEvent("进入页面", "进入成员编辑页面");
		super.onResume();
	}

	/**
	 * Created as a field while the activity is constructed, so it runs on the main thread and may
	 * touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String member_string;
			switch (msg.what) 
			{			
			case 1:
				// 更新成员信息
				member_string = (String) msg.obj;
				// The parsed result is stored only when it is not the literal "errCode"; otherwise
				// the list already in the database is shown.
				String userString= ParseUtil.onJsonData(member_string);

				if(!userString.equals("errCode"))
				{
					// Old rows for this tree are removed first so the tree's members are not
					// stored twice.
					if(dao_info.isExist(treeId))
					{
						dao_info.deleteMemberData(treeId);
					}
					dao_info.addMemberInfo(userString, treeId);
				}
				
				entities =dao_info.showMemberList(treeId);
				managerAdapter = new MeetingManagerAdapter(MemberManagerActivity.this,
						entities,handler);
				memberListGV.setAdapter(managerAdapter);
				
				break;
				
			case 2:			
				//如果联网取失败，就读取本地数据库成员列表
				entities =dao_info.showMemberList(treeId);
				managerAdapter = new MeetingManagerAdapter(MemberManagerActivity.this,
						entities,handler);
				memberListGV.setAdapter(managerAdapter);
				
				break;
				
			case 7:
				Toast.makeText(MemberManagerActivity.this, "没有网络，删除失败",
						Toast.LENGTH_SHORT).show();
				// The adapter dropped the member's row before the reply: the list is shown anew.
				getMemberInfo_sync();
				break;
			case 8:
				// Only the payload "1" counts as the tree being deleted; any other value reloads
				// the member list.
				if (((String) msg.obj).equals("1")) 
				{
					dao.deleteTreeName(treeId);
					// The tree list is rebuilt from the database only when a user id is saved.
					if (PreferenceUtil.getString("id", MemberManagerActivity.this)!=null) 
					{
						MyApplication.setTreeList(dao.showAllTree(PreferenceUtil.getString("id", MemberManagerActivity.this)));
					}
					// finish only schedules closing, so the preference update and refresh below
					// still run.
					finish();
					
					// Moves the saved selection to a neighbour of the deleted tree: deleting
					// position 0 selects the tree that moved up to 0, deleting position 3 selects 2.
					if (position==0) 
					{
						PreferenceUtil.putInt("tree_position", MemberManagerActivity.this,position);
					}else
					{
						PreferenceUtil.putInt("tree_position", MemberManagerActivity.this,position-1);
					}
					// Lets MainActivity redraw with the shortened tree list.
					MainActivity.customNotifyDataSetChanged();
					// The user left this tree, so its members are not fetched again.
					break;
				}
				//重新获取成员列表
				getMemberInfo_sync();
				break;
			default:
				break;
			}
		}
	};

	// 下载数据
	public void getMemberInfo_sync()
	{
		// The download runs off the main thread, as Android forbids network calls there, and
		// reports back only through the handler.
		new Thread() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				try 
				{
					URL getUrl = new URL("https://appsrv.familytree.example/api/tree/users?tree_id="+treeId);
					
					conn = (HttpsURLConnection) getUrl.openConnection();
					conn.setRequestMethod("GET");
					// Connecting and reading each give up after 5000 ms, which ends in the catch
					// block and message 2.
					conn.setReadTimeout(5000);
			        conn.setConnectTimeout(5000);
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					conn.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// The key saved at login authenticates the request.
					conn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);

					// On any other status message 2 shows the cached members.
					if (conn.getResponseCode() == 200) 
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(
								conn.getInputStream()));
						StringBuilder builder = new StringBuilder();
						String s;
						while ((s = br.readLine()) != null) 
						{
							// readLine strips line ends, so a newline is added back after each
							// line.
							builder.append(s + "\n");
						}

						Message msg = handler.obtainMessage(1);
						msg.obj = builder.toString();
						handler.sendMessage(msg);
						br.close();
					} else
					{
						handler.sendEmptyMessage(2);
					}

				} catch (Exception e) 
				{
					// Any failure, such as a timeout or bad URL, falls back to the cached list.
					handler.sendEmptyMessage(2);
				} finally
				{
					// The connection is released whether the request worked or not.
					if (conn != null)
					{
						conn.disconnect();
					}
				}
			}
		}.start();
	}

}
