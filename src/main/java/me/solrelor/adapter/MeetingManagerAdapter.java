/*
 * Shows the members of the current tree in a grid, each with an avatar loaded from the image host
 * and a display name, and lets the tree's owner remove members. A long press on any avatar
 * switches the whole adapter into delete mode when the current tree's is_owner is "1", and a plain
 * tap switches it back. refreshUI then rebinds every cell so that the delete badges follow mMode.
 * Tapping a badge sends a DELETE request on a background thread and removes the row locally. The
 * result reaches the caller's handler as message 8 with isMy, or as message 7 on failure.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.CloudAlbumUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.util.NetHelperUtil;
import me.solrelor.util.PreferenceUtil;

public class MeetingManagerAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater inflater;
	private List<CloudAlbumUser> mList = new ArrayList<CloudAlbumUser>();
	private String user_id;
	private String tree_id;
	private String isMy = "0";
	private String isMain;
	private String isOwner;
	private Handler handler;
	private enum Mode {
		DEL, NORMAL
	}

	/**
	 * A single mode for the whole grid: every bound cell shows or hides its delete badge from this
	 * field.
	 */
	private Mode mMode = Mode.NORMAL;
	private class ViewHolder {
		ImageView icon;
		ImageView del;
		TextView member_name;
	}

	public MeetingManagerAdapter(Context mContext, List<CloudAlbumUser> mList,
			Handler handler) {
		this.mContext = mContext;
		this.inflater = LayoutInflater.from(mContext);
		this.mList = mList;
		this.handler = handler;
		// Read once here, so the adapter keeps addressing the tree that was current when it was
		// built; the saved tree_position must be a valid index into the shared tree list.
		tree_id = MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", mContext)).getId();
		isMain = MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", mContext)).getIs_main();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.grid_item,
					null);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.del = (ImageView) convertView.findViewById(R.id.item_del);
			holder.member_name = (TextView) convertView
					.findViewById(R.id.member_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The default head is set as the background so that it shows behind the avatar while the
		// image loads or if loading fails.
		holder.icon.setBackgroundResource(R.drawable.icon_default_head_woman_square);
		ImageLoader.getInstance().displayImage("http://images.familytree.example/user/" + mList.get(position).getAvatar() + "@1e_1c_0o_0l_55Q_100h_100w_1o.jpg", holder.icon);
		holder.member_name.setText(mList.get(position).getDisplay_name());
		
		// Listeners are set again on every bind so that a recycled cell acts on its current
		// position.
		holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The owner flag is read again on each long press, while tree_id stays as it was
				// read in the constructor; for a non-owner the press just keeps or restores normal
				// mode.
				isOwner = MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", mContext)).getIs_owner();
				if (isOwner.equals("1")) {
					mMode = Mode.DEL;
					refreshUI();
				} else {
					mMode = Mode.NORMAL;
					refreshUI();
				}
				return true;
			}
		});

		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMode = Mode.NORMAL;
				refreshUI();
			}
		});

		if (mMode == Mode.NORMAL) {
			holder.del.setVisibility(View.GONE);
		} else {
			holder.del.setVisibility(View.VISIBLE);
		}

		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user_id = mList.get(position).getId();
				// A user may remove themselves only from a non-main tree. isMy = "1" tells the
				// handler that the removed member was the current user, "0" that it was another.
				if(user_id.equals(FastLoginActivity.UserId)){
					if(isMain.equals("0")){
						isMy = "1";
						deleteMember_sync();
						// The row is removed locally as soon as a network is present, before the
						// server replies. The request takes the user_id field, so it is set first.
						if(NetHelperUtil.IsHaveInternet(mContext)){
							mList.remove(position);
						}
					}else{
						isMy = "0";
						Toast.makeText(mContext, "主树不能删除自己", Toast.LENGTH_SHORT).show();
					}
				}else{
					isMy = "0";
					deleteMember_sync();
					if(NetHelperUtil.IsHaveInternet(mContext)){
						mList.remove(position);
					}
				}
				// After a removal, the refresh shifts later cells up by one, and their listeners
				// are rebound with the new indices.
				refreshUI();
			}
		});
		return convertView;
	}

	public void refreshUI() {
		notifyDataSetChanged();
	}

	private void deleteMember_sync() {
		// The thread takes the member and isMy of this tap, not those of a later one.
		final String user_id = this.user_id, isMy = this.isMy;
		new Thread() {
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				try {
					// The ids go into the query string of a DELETE request that has no body, and
					// tree_id is read from the field when the thread runs.
					URL getUrl = new URL("https://api.familytree.example/api/tree/user?tree_id=" + tree_id
							+ "&user_id=" + user_id);
					connection = (HttpsURLConnection) getUrl
							.openConnection();
					connection.setRequestMethod("DELETE");
					connection.setReadTimeout(5000);
					connection.setConnectTimeout(5000);
					connection.setRequestProperty("Connection", "keep-alive");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// Authenticates with the logged-in user's key in X-EL-KEY, the same header the
					// rename request sends.
					connection.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
					// On a 200 response, message 8 carries isMy. An exception or any other status
					// sends 7.
					if (connection.getResponseCode() == 200) {
						BufferedReader breader = new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
						String s;
						StringBuilder sb = new StringBuilder();
						while ((s = breader.readLine()) != null) {
							sb.append(s + "\n");
						}
						Message msg = handler.obtainMessage();
						msg.what = 8;
						msg.obj = isMy;
						handler.sendMessage(msg);
						breader.close();
					} else {
						handler.sendEmptyMessage(7);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(7);
				} finally {
					// Runs on every path once openConnection has succeeded.
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		}.start();
	}
}
