/*
 * Full-screen gallery over the family photos held in MyApplication, opened at the "position"
 * extra. The gallery adapter and the "n/total" counter both read the same shared list. Each
 * selection moves the counter and currentPhotoItem to the new index.
 */
package me.solrelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.FamilyImgSwitchAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.view.DetailGallery;

import me.solrelor.R;
import me.solrelor.entity.MineJiayuEntity;

import org.piwik.sdk.PiwikApplication;

public class FamilyImgSwitchActivity extends Activity {
	private Gallery myGallery;
	private FamilyImgSwitchAdapter adapter;
	private MineJiayuEntity.FileImageEntity currentPhotoItem;
	private TextView imageview_count;
	private int position;
	private RelativeLayout mRelativeLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.familyimgswitch);
	
	
		// "position" is a zero-based index into the shared list. It must be present and in range,
		// since the unboxing and get both fail otherwise.
		position=(Integer)getIntent().getExtras().get("position");
		currentPhotoItem =
				MyApplication.getmFamilyImage().get(position);
		init();
	}	
	
	void init() {
		RelativeLayout RelativeLayout_back = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_back);
		RelativeLayout_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		imageview_count = (TextView) findViewById(R.id.imageview_count);
		// The counter is one-based: position 0 in a list of 5 photos shows "1/5".
		setTextCount(position+1);

		myGallery = (DetailGallery) findViewById(R.id.myGallery);
		adapter = new FamilyImgSwitchAdapter(this, MyApplication.getmFamilyImage(),
				R.layout.allsharedimgswitch_item);

		myGallery.setAdapter(adapter);
		// Opens the gallery on the chosen photo; later swipes arrive in onItemSelected with the
		// new index.
		myGallery.setSelection(position);
		myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int i, long l) {
			
				initStatusView(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	private void initStatusView(int index) {
		setTextCount(index+1);
		currentPhotoItem =
				MyApplication.getmFamilyImage().get(index);

	}
	private void setTextCount(int index) {
		// The total is read from the shared list on each call, so it tracks the list's current
		// size.
		imageview_count.setText(index + "/"
				+ MyApplication.getmFamilyImage().size());
	}
	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入全家福大图页面");
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int repeatCount = event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}
}
