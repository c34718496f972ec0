/*
 * Lists the signed-in user's drafts from CaogaoDao and reopens one for editing. The list is
 * reloaded in onResume, so it reflects changes made while the screen was away. A tap stores the
 * draft's id in the static draft_id and the article in MyApplication, then starts RecordActivity
 * and closes this screen.
 */
package me.solrelor.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.SpinnerCommonAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.utils.GridViewHolder;

import java.util.List;

import me.solrelor.R;
import me.solrelor.activity.RecordActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.CaogaoDao;

import org.piwik.sdk.PiwikApplication;

/**
 * 草稿箱：列出当前用户的草稿，点击一篇继续编辑
 */
public class NormalSettingCaogaoActivity extends BaseActivity {
	/**
	 * 正在编辑的草稿id，存稿或发布成功后TeamActivity据此删除旧草稿；写新文章时为null
	 */
	public static String draft_id;

	private TextView all_title_left, all_title_ceter;
	private ListView caogao_list;
	private CaogaoDao dao;
	/**
	 * Replaced on every resume. The click handler indexes the same list the adapter shows, so
	 * positions match.
	 */
	private List<Article> drafts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_caogao);
		dao = new CaogaoDao(this);
		all_title_ceter = (TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("草稿箱");
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "草稿箱页面/返回");
				finish();
			}
		});
		caogao_list = (ListView) findViewById(R.id.caogao_list);
		caogao_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "草稿箱页面/编辑草稿");
				// 草稿的照片与分类都已在文章里，直接回到写文字的一步
				Article article = drafts.get(position);
				// Set before the next screen starts, so it is in place when that flow reads it.
				draft_id = article.getId();
				MyApplication.setmArticle(article);
				startActivity(new Intent(NormalSettingCaogaoActivity.this, RecordActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入草稿箱页面");
		super.onResume();
		// Loaded by FastLoginActivity.UserId, so only the current user's drafts appear.
		drafts = dao.showAllDraft(FastLoginActivity.UserId);
		caogao_list.setAdapter(new SpinnerCommonAdapter<Article>(this, drafts,
				R.layout.activity_caogao_setting_list_item) {
			@Override
			public void convert(int position, GridViewHolder helper, Article item) {
				// A null or empty title shows 无标题, and a null date shows an empty string.
				helper.setText(R.id.caogao_name, item.getTitle() == null || item.getTitle().equals("")
						? "无标题" : item.getTitle());
				helper.setText(R.id.caogao_date, item.getPublish_date() == null ? "" : item.getPublish_date());
			}
		});
	}
}
