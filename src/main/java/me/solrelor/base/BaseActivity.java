/*
 * Base activity that hides the window title bar in onCreate; subclasses must set their content
 * view only after super.onCreate.
 */
package me.solrelor.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class BaseActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//是否显示标题栏
	}
}
