/*
 * Runs the app's main screen: a bottom bar that switches between four fragments, a camera button,
 * and a left sliding menu listing the trees held by MyApplication. onCreate builds the menu, binds
 * the views and clicks, and adds the home fragment. Later tab clicks go through changeShow, which
 * hides the current fragment and adds or shows the chosen one, tracking it in mContent. The menu,
 * its list view and its adapter sit in static fields, so the static close() and
 * customNotifyDataSetChanged() act on the latest instance. The first window focus starts a
 * three-step guided tour that toggles the menu around its last step.
 */
package me.solrelor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.Article;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import me.solrelor.R;
import me.solrelor.activity.tree.AddTreeActivity;
import me.solrelor.adapter.LeftMenuSwaplistAdapter;
import me.solrelor.base.BaseActivity;
import me.solrelor.base.BaseApplication;
import me.solrelor.base.BaseFragment;
import me.solrelor.fragment.one.FindFragment;
import me.solrelor.fragment.one.HomeFragment;
import me.solrelor.fragment.one.JiapuFragment;
import me.solrelor.fragment.one.MineFragment;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.util.ScreenUtils;
import me.solrelor.view.SwapListView;

import org.piwik.sdk.PiwikApplication;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * 主界面，底部标签切换与左侧菜单
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate to the most recently created instance; refresh() replaces it with the new
     * screen.
     */
    public static MainActivity instance = null;

    /**
     * Becomes true on the first window focus, so the tour is started at most once per instance.
     */
    boolean flag = false;

    /**
     * Each fragment is created once with the activity. After changeShow adds a fragment the first
     * time, it is only hidden or shown, so its view and state survive tab switches.
     */
    HomeFragment homeFragment = new HomeFragment();
    FindFragment findFragment = new FindFragment();
    JiapuFragment jiapuFragment = new JiapuFragment();
    MineFragment mineFragment = new MineFragment();
    BaseFragment[] allFrags = {homeFragment, findFragment, jiapuFragment,
            mineFragment};
    /**
     * The fragment now displayed. It starts as homeFragment and is the target of hide() on the
     * next switch and of routed key events.
     */
    public Fragment mContent;

    /**
     * 显示showcase
     */
    private static final String SHOWCASE_ID = "sequence example";
    /**
     * 底部按钮
     */
    private FrameLayout home, jiapu, camera, find, mine;
    private TextView homeTxt, findTxt, mineTxt, jiapuTxt;
    private ImageView homeImg, findImg, mineImg, img_add_tree, jiapuImg;
    /**
     * 左侧菜单
     */
    public static LeftMenuSwaplistAdapter adapter;
    /**
     * These statics point at the latest instance's views, so static callers need onCreate to have
     * run first; mListView stays null until initViews.
     */
    public static Context context;
    public static SwapListView mListView;
    public static SlidingMenu slidingMenu;



    // 标注网络状态
    ConnectivityManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        context = this;
        initSlidMenu();
        initViews();
        // mContent is set to homeFragment before the call, so changeShow takes its same-fragment
        // branch and only adds it, with nothing to hide.
        mContent = homeFragment;
        changeShow(homeFragment);
        initViews();
        BaseApplication.getInstance().addActivity(this);
        homeFragment.getTreeList_sync();
    }

    /**
     * 刷新activity
     */
    public void refresh() {
        // A new main screen replaces this one, as the article screen's back does.
        finish();
        // The new instance's onCreate reassigns instance, context and the static menu fields.
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Every resume logs a page-entry event through the Piwik tracker, which needs the application
     * object to be a PiwikApplication, and then notifies JPush.
     */
    @Override
    protected void onResume() {
        ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("进入页面","进入主页面");
        super.onResume();
        JPushInterface.onResume(this);
    }

    /**
     * Builds a fresh left-menu adapter from the current MyApplication tree list and attaches it.
     * It is static so it can be called without a reference to the activity, but it needs mListView
     * from initViews.
     */
    public static void customNotifyDataSetChanged() {
        adapter = new LeftMenuSwaplistAdapter<>(MyApplication.getTreeList(),
                R.layout.left_menu_listview_item);
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化swap列表数据
     */
    public void initLeftMenuSwaplistAdapter() {
        // Does the same as customNotifyDataSetChanged but without the explicit notify; it is
        // called on an instance.
        adapter = new LeftMenuSwaplistAdapter<>(MyApplication.getTreeList(),
                R.layout.left_menu_listview_item);
        mListView.setAdapter(adapter);
    }

    /**
     * 初始化侧滑菜单
     */
    private void initSlidMenu() {
        // The menu takes two fifths of the screen width. Multiplying before dividing keeps
        // precision: 1084 px gives 2168/5 = 433, whereas 1084/5*2 gives 432.
        int width = 2 * ScreenUtils.getScreenWidth(getApplicationContext())
                / 5;
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setBehindWidth(width);
        // With TOUCHMODE_NONE the content cannot be swiped to reveal the menu, so it opens and
        // closes only through toggle(), that is, through close().
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.left_menu);
    }


    /**
     * 显示
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus loads the tree image; the tour is built and started once (flag).
        if (hasFocus) {
            homeFragment.getTreeImage_sync();
            if (!flag) {
                flag = true;
                // 显示材料引导
                presentShowcaseSequence();
            }
        }
    }

    // 运行材料asset引导
    private void presentShowcaseSequence() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(5000); // delay between each showcase view

        // The ID names this sequence for the showcase library; items appear 5000 ms apart per the
        // config.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this,
                SHOWCASE_ID);

        // When the third item (position 2, the add-tree button) appears, the menu is toggled, and
        // it is toggled again when that item is dismissed. The two toggles leave the menu as it
        // was before the item.
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                if (position == 2) {
                    close();
                }
            }
        });
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                if (position == 2) {
                    close();
                }
            }
        });

        sequence.setConfig(config);

        // This target is looked up in the home fragment's view, so that view must exist by the
        // first focus; the fragment was added in onCreate.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(
                        homeFragment.getView().findViewById(R.id.all_title_right))
                .setDrawble(R.drawable.arrow_1)
                .setContentText("邀请家人一起加入你们家的树")
                .setDismissOnTouch(true)
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.dark)).build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.main_tab_camera))
                .setDismissOnTouch(true)
                .setVisibility()
                .setDrawble(R.drawable.arrow_2)
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.dark))
                .setContentText("点击即可上传照片，只有在同一棵树上的人才能看到彼此的内容哦").build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.btn_menu_add_new_tree))
                .setDismissOnTouch(true).setDrawble(R.drawable.arrow_4)
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.dark))
                .setContentText("还可以种上其他的树，每棵树就像一个群，只有群里人可以看见彼此在群里的记录").withRectangleShape()
                .build());

        // Items are shown in the order they were added: invite, camera, then add-tree.
        sequence.start();
    }

    /**
     * 切换侧滑菜单的开关状态
     */
    public static void close() {
        // toggle() opens a closed menu and closes an open one, whatever the method's name. Both
        // the list click and the tour rely on this.
        slidingMenu.toggle();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        home = (FrameLayout) findViewById(R.id.main_tab_home);
        jiapu = (FrameLayout) findViewById(R.id.main_tab_jiapu);
        camera = (FrameLayout) findViewById(R.id.main_tab_camera);
        find = (FrameLayout) findViewById(R.id.main_tab_find);
        mine = (FrameLayout) findViewById(R.id.main_tab_mine);
        // 初始化图片
        jiapuImg = (ImageView) findViewById(R.id.img_jiapu);
        jiapuTxt = (TextView) findViewById(R.id.text_jiapu);
        homeImg = (ImageView) findViewById(R.id.img_home);
        homeTxt = (TextView) findViewById(R.id.text_home);
        findImg = (ImageView) findViewById(R.id.img_find);
        findTxt = (TextView) findViewById(R.id.text_find);
        mineImg = (ImageView) findViewById(R.id.img_mine);
        mineTxt = (TextView) findViewById(R.id.text_mine);

        img_add_tree = (ImageView) findViewById(R.id.btn_menu_add_new_tree);
        mListView = (SwapListView) findViewById(R.id.id_swap_list_view);
        // The add-tree button and the five bottom frames share onClick, which dispatches on the
        // view id.
        img_add_tree.setOnClickListener(this);

        // Set up click listeners for all the buttons
        home.setOnClickListener(this);
        jiapu.setOnClickListener(this);
        camera.setOnClickListener(this);
        find.setOnClickListener(this);
        mine.setOnClickListener(this);

        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The chosen row index is saved as "tree_position" before the menu is
                        // toggled and homeFragment.update() is called.
                        PreferenceUtil.putInt("tree_position", context, position);
                        close();
                        homeFragment.update();
                    }
                });
    }

    /**
     * 切换界面
     *
     * @param showFrag 要显示的fragment
     */
    public void changeShow(BaseFragment showFrag) {
        // A transaction is begun on every call but committed only when something changes; commit()
        // applies it asynchronously.
        FragmentTransaction allTransaction = this.getSupportFragmentManager()
                .beginTransaction();
        // When the fragment differs, the current one is hidden and the target is added to
        // R.id.allfrags the first time, or simply shown after that.
        if (mContent != showFrag) {
            if (!showFrag.isAdded()) { // 先判断是否被add过
                allTransaction.hide(mContent).add(R.id.allfrags, showFrag)
                        .commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {

                allTransaction.hide(mContent).show(showFrag).commit(); // 隐藏当前的fragment，显示下一个
            }
        } else {
            // This covers the first call from onCreate, where mContent already equals homeFragment
            // but nothing is added yet. Clicking the active tab again commits nothing.
            if (!showFrag.isAdded()) {
                allTransaction.add(R.id.allfrags, showFrag).commit();
            }
        }
        // Updated in every branch, so the next hide() targets the fragment now visible.
        mContent = showFrag;
    }

    /**
     * 底部图标统一点击事件处理
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // Each of the four tabs logs an event, shows its fragment, marks its own icon and text as
        // pressed and resets the other three. The add-tree and camera buttons open activities and
        // leave the tab highlight unchanged.
        switch (v.getId()) {
            case R.id.btn_menu_add_new_tree:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/添加新树跳转");
                Intent intent = new Intent(this, AddTreeActivity.class);
                startActivity(intent);
                break;
            case R.id.main_tab_home:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/首页显示");
                changeShow(homeFragment);
                changeIconPressed(homeImg, homeTxt, R.drawable.tab_btn_home_selected);
                changeIconNormal(findImg, findTxt, R.drawable.tab_btn_discovery_normal);
                changeIconNormal(jiapuImg, jiapuTxt, R.drawable.tab_btn_familybook_normal);
                changeIconNormal(mineImg, mineTxt, R.drawable.tab_btn_mine_normal);
                break;
            case R.id.main_tab_jiapu:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/家谱");
                changeShow(jiapuFragment);
                changeIconPressed(jiapuImg, jiapuTxt, R.drawable.tab_btn_familybook_selected);
                changeIconNormal(homeImg, homeTxt, R.drawable.tab_btn_home_normal);
                changeIconNormal(findImg, findTxt, R.drawable.tab_btn_discovery_normal);
                changeIconNormal(mineImg, mineTxt, R.drawable.tab_btn_mine_normal);
                break;
            case R.id.main_tab_find:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/发现");
                changeShow(findFragment);
                changeIconPressed(findImg, findTxt, R.drawable.tab_btn_discovery_sellected);
                changeIconNormal(homeImg, homeTxt, R.drawable.tab_btn_home_normal);
                changeIconNormal(jiapuImg, jiapuTxt, R.drawable.tab_btn_familybook_normal);
                changeIconNormal(mineImg, mineTxt, R.drawable.tab_btn_mine_normal);
                break;
            case R.id.main_tab_mine:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/我的界面");
                changeShow(mineFragment);
                changeIconPressed(mineImg, mineTxt, R.drawable.tab_btn_mine_selected);
                changeIconNormal(homeImg, homeTxt, R.drawable.tab_btn_home_normal);
                changeIconNormal(findImg, findTxt, R.drawable.tab_btn_discovery_normal);
                changeIconNormal(jiapuImg, jiapuTxt, R.drawable.tab_btn_familybook_normal);
                break;
            case R.id.main_tab_camera:
                ( (PiwikApplication) this.getApplication()).getTracker().trackEvent("动作","主页面/首页编辑文章");
                // 开始编辑一篇新文章
                MyApplication.setmArticle(new Article());
                // A fresh Article replaces any earlier one in MyApplication before the picker
                // opens. "status" is set to "2" only when no value is stored, so an existing value
                // is kept.
                if (PreferenceUtil.getString("status", this) == null) {
                    PreferenceUtil.putString("status", this, "2");
                }
                Intent intent2 = new Intent(this, SelectedImgActivity.class);
                startActivity(intent2);
                break;
        }
    }

    /**
     * The displayed fragment sees the key first; if it returns true, the activity's default
     * handling, such as finishing on back, is skipped. The cast relies on changeShow assigning
     * only BaseFragment values to mContent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按键先交给当前显示的页面（网页页面先后退）
        return ((BaseFragment) mContent).onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    /**
     * Tab icons are set as background resources. The pressed and normal states differ only in the
     * drawable and in the text colour (submenu_normal here, submenu_pressed below).
     */
    private void changeIconNormal(ImageView img, TextView txt, int id) {
        img.setBackgroundResource(id);
        txt.setTextColor(getResources().getColor(R.color.submenu_normal));
    }

    private void changeIconPressed(ImageView img, TextView txt, int id) {
        img.setBackgroundResource(id);
        txt.setTextColor(getResources().getColor(R.color.submenu_pressed));
    }

}
