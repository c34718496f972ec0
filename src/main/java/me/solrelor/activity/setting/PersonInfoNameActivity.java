/*
 * Edits the display name: the field starts from the "name" extra, the clear button empties it, and
 * save trims the text. A changed name is written to UserInfoDao and raises
 * PersonInfoActivity.isSign. That activity's onResume then reloads the name and posts the profile,
 * while an unchanged name clears the flag. Back and save both finish.
 */
package me.solrelor.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.UserInfoDao;

import org.piwik.sdk.PiwikApplication;

public class PersonInfoNameActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView clear_person_name;
	private EditText edit_personname;
	private TextView all_right_save, all_title_left;
	private UserInfoDao dao;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_personinfo_editname);
		dao = new UserInfoDao(this);
		initView();
		Intent intent = getIntent();
		// Save compares against this same extra, so the launching intent must carry it.
		edit_personname.setText((String) intent.getExtras().get("name"));
	}

	@Override
	protected void onResume() {
		((PiwikApplication) this.getApplication()).getTracker().trackEvent(
				"进入页面", "进入编辑个人姓名页面");
		super.onResume();
	}

	private void initView() {
		edit_personname = (EditText) findViewById(R.id.edit_personname);

		clear_person_name = (ImageView) findViewById(R.id.clear_person_name);
		all_right_save = (TextView) findViewById(R.id.all_right_save);
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_right_save.setVisibility(View.VISIBLE);
		clear_person_name.setOnClickListener(this);
		all_right_save.setOnClickListener(this);
		all_title_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "编辑个人姓名页面/返回");
			finish();
			break;
		case R.id.clear_person_name:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "编辑个人姓名页面/清空姓名");
			edit_personname.setText("");
			break;
		case R.id.all_right_save:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "编辑个人姓名页面/保存修改");
			String name = edit_personname.getText().toString().trim();
			// Compared after trimming, so "ab " against an original "ab" counts as unchanged,
			// while an emptied field counts as a change and is saved.
			if (name.equals(getIntent().getExtras().get("name"))) {
				PersonInfoActivity.isSign = false;
			} else {
				// Written locally before finishing; the server post happens later from
				// PersonInfoActivity.
				dao.updatePersonName(name, FastLoginActivity.UserId);
				PersonInfoActivity.isSign = true;
			}
			finish();
		}
	}
}
