/*
 * Edits the intro the same way as the name editor: the field starts from the "intro" extra and the
 * OK button trims the text. Only a changed value is written to UserInfoDao and sets
 * PersonInfoActivity.isSign, so the profile is posted on return.
 */
package me.solrelor.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.UserInfoDao;

import org.piwik.sdk.PiwikApplication;

public class PersonInfoSignActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText edit_signname;
	private TextView all_right_ok, all_title_left;
	private UserInfoDao dao;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_personinfo_editsign);
		dao = new UserInfoDao(this);
		initView();
		Intent intent = getIntent();
		edit_signname.setText((String) intent.getExtras().get("intro"));
	}

	@Override
	protected void onResume() {
		((PiwikApplication) this.getApplication()).getTracker().trackEvent(
				"进入页面", "进入更改签名页面");
		super.onResume();
	}

	private void initView() {
		edit_signname = (EditText) findViewById(R.id.edit_signname);
		all_right_ok = (TextView) findViewById(R.id.all_right_ok);
		all_right_ok.setVisibility(View.VISIBLE);
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_right_ok.setOnClickListener(this);
		all_title_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "更改签名页面/返回");
			finish();
			break;
		case R.id.all_right_ok:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "更改签名页面/保存签名");
			String mSign = edit_signname.getText().toString().trim();
			// Trimmed comparison, so leading or trailing spaces alone are no change, e.g. " hi"
			// against "hi".
			if (mSign.equals(getIntent().getExtras().get("intro"))) {
				PersonInfoActivity.isSign = false;
			} else {
				dao.updatePersonIntro(mSign, FastLoginActivity.UserId);
				// PersonInfoActivity.onResume reads this flag after reloading the intro from the
				// dao into the view the post reads.
				PersonInfoActivity.isSign = true;
			}
			finish();
		}
	}
}
