/*
 * Shows the signed-in user's family tree pages in a WebView and lets the user switch between trees
 * and share an invitation to the current tree on WeChat. onCreateView loads the user's trees from
 * TreeListDao and filters them in getData into three index-aligned lists of names, ids and invite
 * codes. The first entry picks the tree to load and to describe in the share content. The same
 * lists back the tree picker, the title and the page URL. The page's file inputs reach
 * openFileChooserCallBack, and each chooser callback is answered once, with a picked image from
 * onActivityResult or with null on cancel or failure.
 */
package me.solrelor.fragment.one;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.util.Tree;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.adapter.JiaPuListAdapter;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.TreeListDao;
import me.solrelor.db.UserInfoDao;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.util.webphoto.ImageUtil;
import me.solrelor.util.webphoto.ReWebChomeClient;
import me.solrelor.util.webphoto.ReWebViewClient;

import org.piwik.sdk.PiwikApplication;

/**
 * Implements the chooser callback so ReWebChomeClient can hand file requests from the page back to
 * this fragment.
 */
public class JiapuFragment extends BaseFragment implements ReWebChomeClient.OpenFileChooserCallBack {
	// 请求码：从相册选图 / 拍照
	private static final int CHOOSE_PICTURE = 0;
	private static final int TAKE_BIG_PICTURE = 1;

	private WebView webView;
	private TextView all_right_jiapu, jiapu_left, jiapu_title_ceter;
	private TreeListDao dao;
	private UserInfoDao dao_user;
	/**
	 * Every tree row stored for the user, of any type; getData reads only the rows of type "1"
	 * from it.
	 */
	private List<Tree> entity;
	/**
	 * The tree currently shown; these stay null until a tree of type "1" is found or picked from
	 * the list.
	 */
	private String userName,treeName, treeId,inviteCode;
	/**
	 * The file chooser callback the page is waiting on; it is set by openFileChooserCallBack and
	 * set back to null each time it is answered.
	 */
	private ValueCallback<Uri> mUploadMsg = null;
	/**
	 * These three lists are filled together by getData, so one index gives one tree's name, id and
	 * invite code.
	 */
	private ArrayList<String> treeNames = new ArrayList<String>();
	private ArrayList<String> treeIds = new ArrayList<String>();
	private ArrayList<String> inviteCodes = new ArrayList<String>();
	/**
	 * The intent that started the camera or gallery, kept so onActivityResult can pass it to
	 * ImageUtil.retrievePath.
	 */
	private Intent mSourceIntent;	

	UMSocialService mController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new TreeListDao(getActivity());
		dao_user = new UserInfoDao(getActivity());
		// One share controller is kept for the fragment's life: setShareContent configures it and
		// the share popup posts through it.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}
	
	@Override
	public void onResume() {
		((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
				"进入页面", "进入家谱页面");
		super.onResume();
		// The name is only read here; the share text keeps the old name until setShareContent runs
		// again.
		userName = PreferenceUtil.getString("username", getActivity());
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_jiapu, container, false);
		// The trees here are loaded with the id from preferences, while the tree picker reloads
		// them with FastLoginActivity.UserId.
		entity = dao.showAllTree(PreferenceUtil.getString("id", getActivity()));
		userName = PreferenceUtil.getString("username", getActivity());
		getData();
		// The first tree of type "1" is shown; with none, there is no tree to name.
		if (!treeNames.isEmpty()) {
			treeName = treeNames.get(0);
			treeId = treeIds.get(0);
			inviteCode = inviteCodes.get(0);
		}
		// This must run after the first tree is chosen, because the share text and link are built
		// from treeName, userName and inviteCode.
		setShareContent();
		webView = (WebView) v.findViewById(R.id.jiapu_webview);
		all_right_jiapu = (TextView) v.findViewById(R.id.all_right_jiapu);// 右上标题
		all_right_jiapu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
						"动作", "家谱页面/邀请共同种树");
				// 显示分享列表
				showSharePopupWindow(v);				
			}
		});
		
		jiapu_left = (TextView) v.findViewById(R.id.jiapu_left);
		jiapu_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
						"动作", "家谱页面/选树");
				// The lists are rebuilt on each tap, so the picker shows the trees as they are now
				// in the database.
				entity = dao.showAllTree(FastLoginActivity.UserId);
				getData();
				//显示树列表弹框
				showTreePopupWindow(v);
			}
		});
		jiapu_title_ceter = (TextView) v.findViewById(R.id.jiapu_title_ceter);
		jiapu_title_ceter.setText(treeName);
		webView.setWebChromeClient(new ReWebChomeClient(this));
		webView.setWebViewClient(new ReWebViewClient());
		// The image directory is created before the page loads, so it exists before any file
		// request can open the camera.
		fixDirPath();
		webView.getSettings().setJavaScriptEnabled(true);
		// The user id and token go in the query string together with the tree id; the same URL is
		// built again when another tree is picked.
		webView.loadUrl("https://appsrv.familytree.example/html/family.php?tree_id=" + treeId+"&user_id="+FastLoginActivity.UserId+"&token="+FastLoginActivity.UserKey);
		// Any callback still pending is answered with null and cleared, since a chooser callback
		// is answered only once.
		if (mUploadMsg != null) {
			mUploadMsg.onReceiveValue(null);
			mUploadMsg = null;
		}
		return v;
	}
	
	private void showSharePopupWindow(View v) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_sharewindow, null);
		// The last argument makes the popup focusable, so it takes key and touch focus while it is
		// shown.
		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves each touch unhandled here, so the popup's own views still
				// receive it.
				return false;
			}
		});
		
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fenxiang));
		// The popup opens below the tapped view, moved 50 px right and 10 px down.
		popupWindow.showAsDropDown(v, 50, 10);
		TextView weixin = (TextView) contentView.findViewById(R.id.weixin);
		weixin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The WeChat content set by setShareContent is what gets posted; the result only
				// comes back through onComplete.
				mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN, new SnsPostListener() {
									@Override
									public void onStart() {
					
									}
							
				
									@Override
									public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity socializeEntity) {
										// A code of 200 shows success. A code of -101 adds the "no
										// authorization" text to the failure toast, and any other
										// code shows the failure alone.
										if (stCode == 200) {
											Toast.makeText(getActivity(), "分享成功.", Toast.LENGTH_SHORT).show();
										} else {
											String eMsg = "";
											if (stCode == -101) {
												eMsg = "没有授权";
											}
											Toast.makeText(getActivity(), "分享失败"+ eMsg, Toast.LENGTH_SHORT).show();
										}
				
									}
				
								});
					
				
				
				// The popup closes at once, without waiting for the share result.
				popupWindow.dismiss();
			}
		});
		TextView weixin_circle = (TextView) contentView.findViewById(R.id.weixin_circle);
		weixin_circle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the friend share, but it posts the WeChat Moments content.
				mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, new SnsPostListener() {
				    @Override
				    public void onStart() {
				        				        
				    }



				    @Override
				    public void onComplete(SHARE_MEDIA platform, int stCode,
				           SocializeEntity entity) {
				        if(stCode == 200){
				            Toast.makeText(getActivity(), "分享成功.", Toast.LENGTH_SHORT).show();
				        }else{
				            String eMsg = "";
				            if(stCode == -101){
				                eMsg = "没有授权";
				            }
				            Toast.makeText(getActivity(),"分享失败 "+eMsg,
				                    Toast.LENGTH_SHORT).show();
				        }

				    }

				});
				
				popupWindow.dismiss();
			}
		});
	}

	private void showTreePopupWindow(View view) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_window, null);
		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		
		// 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_treelist));
		// 设置好参数之后再show
		popupWindow.showAsDropDown(view);
		ListView list = (ListView) contentView.findViewById(R.id.jiapu_treelist);
		//设置树列表
		JiaPuListAdapter adapter = new JiaPuListAdapter(getActivity(), treeNames);
		// The adapter shows treeNames, so the position of a row is also an index into treeIds and
		// inviteCodes.
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
						"动作", "家谱页面/加载不同树的家谱");
				// Title, page and share content all switch to the picked tree. For example,
				// position 1 loads the second tree of type "1" found by getData.
				treeId = treeIds.get(position);
				inviteCode = inviteCodes.get(position);
				treeName = treeNames.get(position);
				jiapu_title_ceter.setText(treeName);
				webView.loadUrl("https://appsrv.familytree.example/html/family.php?tree_id=" + treeId+"&user_id="+FastLoginActivity.UserId+"&token="+FastLoginActivity.UserKey);
				// The share content is rebuilt so the invitation carries the new tree's name and
				// invite code.
				setShareContent();
				popupWindow.dismiss();
			}
		});
	}
	/**
	 * 将树种列表信息设置给Share
	 */
	private void setShareContent(){
		// 分享给微信好友内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// Example: user "Li" and tree "Home" give the text "Li"邀请你加入【Home】, and the title is the
		// app name.
		weixinContent.setShareContent("\""+userName+"\"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
		weixinContent.setTitle("家语");
		// The invite code of the current tree sits in the link, so a share before any tree is
		// chosen carries no real code.
		weixinContent.setTargetUrl("http://appsrv.familytree.example/wx/user/invite?invite_code="+inviteCode);
		weixinContent.setShareImage(new UMImage(getActivity(),
				R.drawable.icon_logo_app));
		mController.setShareMedia(weixinContent);
		 // 朋友圈分享设置
	    CircleShareContent circleMedia = new CircleShareContent();
	    circleMedia.setShareContent("\""+userName+"\"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
	    // For Moments the title is the full invitation sentence, not the app name.
	    circleMedia.setTitle("\""+userName+"\"" +"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
	    circleMedia.setShareImage(new UMImage(getActivity(), 
	             R.drawable.icon_logo_app));
		circleMedia.setTargetUrl("http://appsrv.familytree.example/wx/user/invite?invite_code="+inviteCode);
		// Both contents are set on the controller, so each platform gets its own version of the
		// text.
		mController.setShareMedia(circleMedia);
	}
	/**
	 * The three lists are cleared and then filled from entity. Only rows of type "1" are kept,
	 * each adding its id, code and name at the same index.
	 */
	private void getData() {
		treeIds.clear();
		treeNames.clear();
		inviteCodes.clear();
		for (int i = 0; i < entity.size(); i++) {
			if (entity.get(i).getType().equals("1")) {
				treeIds.add(entity.get(i).getId());
				inviteCodes.add(entity.get(i).getCode());
				// A tree with an empty label is named by its display name. For example, label ""
				// with display name "Wang" gives "Wang", and label "Home" gives "Home".
				if (entity.get(i).getLabel().equals("")) {
					treeNames.add(entity.get(i).getDisplay_name());
				} else {
					treeNames.add(entity.get(i).getLabel());
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first moves back through the WebView history; returning true stops it
		// there, and only with no history does it go on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed camera or gallery activity still answers the page, with null, so
		// the page is not left waiting.
		if (Activity.RESULT_OK != resultCode) {
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
			return;
		}
		switch (requestCode) {
		// Both request codes are handled the same way, because the path is found from the
		// launching intent and the returned data.
		case CHOOSE_PICTURE:
		case TAKE_BIG_PICTURE:
			try {
				if (mUploadMsg != null) {
					// Both the stored launching intent and the returned data are passed, so
					// ImageUtil can find the path either way.
					String sourcePath = ImageUtil.retrievePath(getActivity(), mSourceIntent, data);
					if (!TextUtils.isEmpty(sourcePath)) {
						File file = new File(sourcePath);
						file.exists();
					}

					// The page receives a file URI for the image path, and the callback is then
					// cleared so it is not answered twice.
					Uri uri = Uri.fromFile(new File(sourcePath));
					mUploadMsg.onReceiveValue(uri);
					mUploadMsg = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A pick whose file cannot be found is answered with null, as a cancelled one is.
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
			break;
		default:
			break;
		}

	}

	/***
	 * 选择文件
	 */
	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		// The callback is kept until onActivityResult or the cancel listener answers it.
		mUploadMsg = uploadMsg;
		show();
	}

	/**
	 * 上传图片
	 */

	public void show() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		// Closing the dialog without a choice goes to ReOnCancelListener, which answers the page
		// with null.
		alertDialog.setOnCancelListener(new ReOnCancelListener());
		alertDialog.setItems(R.array.options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 of R.array.options opens the camera, and every other item opens
						// the gallery. The request code tells onActivityResult which one returned.
						if (which == 0) {
							mSourceIntent = ImageUtil
									.takeBigPicture();

							startActivityForResult(
									mSourceIntent,
									TAKE_BIG_PICTURE);

						} else {
							mSourceIntent = ImageUtil
									.choosePicture();
							startActivityForResult(
									mSourceIntent,
									CHOOSE_PICTURE);
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * It answers a pending callback with null when the source dialog is cancelled, in the same way
	 * as a result that is not OK.
	 */
	private class ReOnCancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
		}
	}

	/**
	 * mkdirs also creates any missing parent folders of ImageUtil's directory.
	 */
	private void fixDirPath() {
		String path = ImageUtil.getDirPath();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}



}
