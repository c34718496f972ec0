/*
 * Full-screen gallery over the local image list from MyApplication.getmAllImage(), started at the
 * position index in the intent. It keeps currentPhotoItem pointing at the item on screen, with a
 * 1-based counter and a select indicator. When the gallery moves, the item is swapped for its
 * matching entry in the local selected list if one exists, so the indicator and later toggles act
 * on the object that list holds. Toggling flips the flag and adds or removes that object in
 * getmSelectedImage_Local().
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

import com.example.treeaddwritedemo.adapter.AllLocalImgSwitchAdapter;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.view.DetailGallery;

import me.solrelor.R;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class AllLocalImgSwitchActivity extends Activity {
	private Gallery myGallery;
	private TextView imageview_count;
	private AllLocalImgSwitchAdapter adapter;
    private int position;
    private ImageView mSelect;
    private RelativeLayout mRelativeLayout;
    private PhotoItem currentPhotoItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allimgswitch);
        Intent intent = getIntent();
        // Requires an Integer extra named position within the bounds of getmAllImage(); a missing
        // extra fails when the null is unboxed.
        position = (Integer) intent.getExtras().get("position");
        // The starting item is used as it is, without the localcontains lookup that initStatusView
        // applies after a swipe.
        currentPhotoItem = MyApplication.getmAllImage().get(position);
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
		setTextCount(position+1);
		
    	myGallery = (DetailGallery) findViewById(R.id.myGallery);
    	adapter = new AllLocalImgSwitchAdapter(AllLocalImgSwitchActivity.this,MyApplication.getmAllImage(),R.layout.allimgswitch_item);
    	myGallery.setAdapter(adapter);
		myGallery.setSelection(position);
		myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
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
			
				// The flag and the list membership change together. Removal works on the object
				// held here, which after a swipe is the one localcontains returned.
				if(currentPhotoItem.isSelect())
				{
					currentPhotoItem.setSelect(false);
					MyApplication.getmSelectedImage_Local().remove(currentPhotoItem);
					mSelect.setBackgroundResource(R.drawable.picture_unselected);
				}
				else
				{
					currentPhotoItem.setSelect(true);
					MyApplication.getmSelectedImage_Local().add(currentPhotoItem);
					mSelect.setBackgroundResource(R.drawable.pictures_selected);
				}
			}
		});

    }
    private void initStatusView(int position) {
    	setTextCount(position+1);
    	currentPhotoItem = MyApplication.getmAllImage().get(position);
    	// Replaces the list item with its matching selected entry, so isSelect below reads the
    	// state recorded in the selected list.
    	currentPhotoItem = localcontains(currentPhotoItem);
    	if (!currentPhotoItem.isSelect()) {
    		mSelect.setBackgroundResource(R.drawable.picture_unselected);
    	} else {
    		mSelect.setBackgroundResource(R.drawable.pictures_selected);
    	}
    }
    private void setTextCount(int position){
    	// For example, index 2 arrives as 3, and with 20 local images the text reads 3/20.
    	imageview_count.setText(position+"/"+MyApplication.getmAllImage().size());
    }
	@Override
	protected void onResume() {
		Tracker tracker = ((PiwikApplication)getApplication()).getTracker();
		tracker.trackEvent("进入页面", "进入本地大图页面");
		super.onResume();
	}
	
	/**
	 * Scans the local selected list in order using PhotoItem.contains, and the first match wins.
	 * An empty list or no match returns the argument unchanged.
	 */
	private PhotoItem localcontains(PhotoItem pItem)
	{
		 for (PhotoItem photoItemTemp : MyApplication.getmSelectedImage_Local())
		 {			 
			 if(photoItemTemp.contains(pItem))
			 {
				 return photoItemTemp;
			 }
		 }
		 return pItem;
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
