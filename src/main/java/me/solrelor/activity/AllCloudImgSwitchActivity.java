/*
 * Full-screen gallery over the shared image list held in MyApplication, opened at the index passed
 * in the intent. A counter shows the 1-based position out of the list size, and an indicator
 * mirrors the current item's select flag. Tapping the indicator area toggles that flag and adds or
 * removes the same item object in the shared selected list, so other screens that read that list
 * see the change. Tracker events are logged on resume, on back and on each toggle.
 */
package me.solrelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.treeaddwritedemo.adapter.AllCloudImgSwitchAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.view.DetailGallery;

import me.solrelor.R;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class AllCloudImgSwitchActivity extends Activity{
	private Gallery myGallery;
	private TextView imageview_count;
	private AllCloudImgSwitchAdapter adapter;
    private int position;
    private ImageView mSelect;
    private RelativeLayout mRelativeLayout;
    private PhotoItem currentPhotoItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allimgswitch);
        Intent intent = getIntent();
        // The intent must carry an Integer extra named position that indexes into
        // getmAllSharedImage(). A missing extra fails when the null is unboxed, and an index out
        // of range fails in get.
        position = (Integer) intent.getExtras().get("position");
        currentPhotoItem = MyApplication.getmAllSharedImage().get(position);
        init();
    }
   
    void init(){
    	
    	RelativeLayout RelativeLayout_back=(RelativeLayout) findViewById(R.id.RelativeLayout_back);
		RelativeLayout_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Tracker tracker = ((PiwikApplication)getApplication()).getTracker();
				tracker.trackEvent("动作", "本地大图页面/返回");
				finish();
			}
		});
		
		imageview_count=(TextView) findViewById(R.id.imageview_count);
		// The counter is 1-based: position 0 of a 12-item list shows 1/12.
		setTextCount(position+1);
		
    	myGallery = (DetailGallery) findViewById(R.id.myGallery);
    	adapter = new AllCloudImgSwitchAdapter(AllCloudImgSwitchActivity.this,MyApplication.getmAllSharedImage(),R.layout.allimgswitch_item);
    	myGallery.setAdapter(adapter);
		// Opens the gallery on the tapped item; later swipes report through onItemSelected below.
		myGallery.setSelection(position);
		myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The callback's own position parameter shadows the field. The field keeps the
				// starting index, while initStatusView works from the newly selected one.
				initStatusView(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		mSelect = (ImageView) findViewById(R.id.id_item_select);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.rlt_item_select);
		mRelativeLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker tracker = ((PiwikApplication)getApplication()).getTracker();
				tracker.trackEvent("动作", "本地大图页面/是否选择图片");
			
				// The item's select flag and its presence in getmSelectedImage_Shared() are changed
				// together, so both always agree.
				if(currentPhotoItem.isSelect())
				{
					currentPhotoItem.setSelect(false);
					MyApplication.getmSelectedImage_Shared().remove(currentPhotoItem);
					mSelect.setBackgroundResource(R.drawable.picture_unselected);
				}
				else
				{
					currentPhotoItem.setSelect(true);
					MyApplication.getmSelectedImage_Shared().add(currentPhotoItem);
					mSelect.setBackgroundResource(R.drawable.pictures_selected);
				}
			}
		});

    }
    /**
     * Refreshes the counter and the indicator for the selected index and repoints
     * currentPhotoItem, so the next toggle acts on the item now on screen.
     */
    private void initStatusView(int position) {
    	setTextCount(position+1);
    	currentPhotoItem = MyApplication.getmAllSharedImage().get(position);
    	if (!currentPhotoItem.isSelect()) {
    		mSelect.setBackgroundResource(R.drawable.picture_unselected);
    	} else {
    		mSelect.setBackgroundResource(R.drawable.pictures_selected);
    	}
    }
    private void setTextCount(int position){
    	// Receives the number already shifted by one. For example, index 4 arrives as 5, and with
    	// 9 items the text reads 5/9.
    	imageview_count.setText(position+"/"+MyApplication.getmAllSharedImage().size());
    }
	@Override
	protected void onResume() {
		Tracker tracker = ((PiwikApplication)getApplication()).getTracker();
		tracker.trackEvent("进入页面", "进入本地大图页面");
		super.onResume();
	}

	@Override
    //监听系统返回键    
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
     if ((keyCode == KeyEvent.KEYCODE_BACK )) {  
       event.getRepeatCount();
     }   
     return super.onKeyDown(keyCode, event);  
    }  
}
