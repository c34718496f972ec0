/*
 * Shows and edits the signed-in user's profile: display name, intro and avatar, loaded from
 * UserInfoDao for FastLoginActivity.UserId. A new avatar comes from the camera or the gallery and
 * passes through the system crop screen. saveImage then writes it to external storage on a worker
 * thread, and it is uploaded through InitOssService. After the upload the profile is posted to the
 * server on another worker thread, and a reply that is not "errCode" shows the saved image. The
 * handler's message codes 1, 2 and 3 chain these steps on the UI thread, while the editor
 * activities set the static isSign flag so that onResume posts a changed name or intro.
 */
package me.solrelor.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.oss.ImageUploadListener;
import com.example.treeaddwritedemo.oss.InitOssService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.UserInfoDao;
import me.solrelor.entity.PersonInfoEntity;
import me.solrelor.util.MD5Util;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.ActionSheetDialog;
import me.solrelor.view.CircleImageView;

import org.piwik.sdk.PiwikApplication;

public class PersonInfoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Display name last loaded from the dao in onCreate or onResume; sent as display_name in the
	 * post.
	 */
	private String name;

	private RelativeLayout head_img_select;
	private RelativeLayout person_name, person_sign;
	private TextView all_title_left, person_name_txt, person_intro_txt; // 返回按钮

	private CircleImageView circleImageView_headshow; // 头像显示
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
	private static final int PHOTO_REQUEST_CUT = 3;// 裁剪

	/**
	 * File name under the external storage root that the camera writes to and onActivityResult
	 * reads back for cropping.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";// 图片名称，
	private File tempFile;

	/**
	 * onResume fills it from the "img" extra only while it is still null; a new crop overwrites it.
	 */
	private String headImage;

	private PersonInfoEntity entity;
	private UserInfoDao dao;
	/**
	 * Shared across activities: an editor sets it true after a changed save, onResume then posts,
	 * and only a reply that is not an error (case 2) clears it. If the post fails it stays true,
	 * so the next onResume posts again.
	 */
	public static boolean isSign = false;
	private InitOssService ossService;

	/**
	 * Cropped image taken from the crop result and written out by saveImage's thread.
	 */
	private Bitmap bitmap;

	/**
	 * Created with the activity on the main thread, so each message is handled on the UI thread
	 * where views can be touched. Code 1 follows the avatar file write, code 3 the upload
	 * completion, and code 2 carries the server reply body.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// Object key from getImageName; the local path below uses the same headImage, so
				// headImage must not change between saveImage and this message.
				String file_name = getImageName();
				String img = Environment.getExternalStorageDirectory() + "/"
						+ headImage;
				ossService.UploadHead(new ImageUploadListener() {

					@Override
					public void CompeleteUpLoad() {
						// The profile is posted only once the upload completes, so the avatar name
						// sent refers to an uploaded file.
						handler.sendEmptyMessage(3);
					}
				}, file_name, img);
				break;
			}
			case 2: {
				String result = (String) msg.obj;
				// Only the exact string "errCode" counts as failure; any other value from
				// ParseUtil.onJsonData is taken as success.
				String changNameString = ParseUtil.onJsonData(result);
				System.out.println(changNameString);
				if (!changNameString.equals("errCode")) {
					String img = Environment.getExternalStorageDirectory() + "/"
							+ headImage;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height, so a 250 by 250 crop becomes 125 by 125
					// pixels in memory.
					options.inSampleSize = 2;
					circleImageView_headshow.setScaleType(ImageView.ScaleType.CENTER_CROP);
					Bitmap bm = BitmapFactory.decodeFile(img, options);
					// No local file (the avatar was not cropped here) leaves the avatar shown.
					if (bm != null) {
						circleImageView_headshow.setImageBitmap(bm);
					}
					// The posted name is stored under the "username" preference only after a
					// non-error reply.
					PreferenceUtil.putString("username", PersonInfoActivity.this, name);
					isSign = false;
				}
				break;
			}
			case 3:{
				// After an avatar upload the whole profile is posted, including the current name
				// and the intro shown on screen.
				postPersonInfo_sync();
				break;
			}
			default:
				break;
			}
		}

	};

	/**
	 * Returns the text after the last "/", e.g. "a/b/c.jpg" gives "c.jpg". A string without "/"
	 * comes back whole. Because split drops trailing empty pieces, "a/b/" gives "b" and "" gives
	 * "".
	 */
	private String headSpite(String str){
		System.out.println(str);
		String [] sourceStrArray = str.split("/");
		for (int i = 0; i < sourceStrArray.length; i++) {
			System.out.println(sourceStrArray[i]);
		}
		return sourceStrArray[sourceStrArray.length - 1];
	 }
	protected void onResume() {
		((PiwikApplication) this.getApplication()).getTracker().trackEvent(
				"进入页面", "进入个人信息页面");
		super.onResume();

		// Reloads on every resume so a name or intro saved by an editor shows on return. The
		// launching intent must carry an "img" extra.
		entity = dao.showPersonInfo(FastLoginActivity.UserId);
		name = entity.getDisplay_name();
		intro = entity.getIntro();
		person_name_txt.setText(name);
		person_intro_txt.setText(intro);
		if(headImage==null){
			// Keeps only the file name of the "img" extra, the same form a cropped avatar name
			// takes, so it can be sent as avatar.
			headImage = headSpite(getIntent().getExtras().getString("img"));
			System.out.println(headImage);
		}
		// Set by an editor after a changed save; posting here sends the updated name or intro.
		if (isSign) {
			System.out.println("0000000");
			postPersonInfo_sync();
		}
		
		// An empty "img", or an avatar cropped here since, leaves whatever the view already shows.
		if(!getIntent().getExtras().getString("img").equals("")
				&& headImage.equals(headSpite(getIntent().getExtras().getString("img")))){
			ImageLoader.getInstance().displayImage(getIntent().getExtras().getString("img"), circleImageView_headshow);
		}
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_personinfo);
		dao = new UserInfoDao(this);
		initView();
		PersonInfoEntity entity = dao.showPersonInfo(FastLoginActivity.UserId);
		name = entity.getDisplay_name();
		intro = entity.getIntro();
		person_name_txt.setText(name);
		person_intro_txt.setText(intro);
		ossService = new InitOssService(this);
		
	}

	private void initView() {
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		head_img_select = (RelativeLayout) findViewById(R.id.head_img_select);
		person_name = (RelativeLayout) findViewById(R.id.person_name);
		person_sign = (RelativeLayout) findViewById(R.id.person_sign);

		circleImageView_headshow = (CircleImageView) findViewById(R.id.circleImageView_headshow);
		person_name_txt = (TextView) findViewById(R.id.person_name_txt);
		person_intro_txt = (TextView) findViewById(R.id.person_intro);

		all_title_left.setOnClickListener(this);
		head_img_select.setOnClickListener(this);
		person_name.setOnClickListener(this);
		person_sign.setOnClickListener(this);
	}

	/**
	 * Intro last loaded from the dao and handed to the sign editor; the post reads the intro from
	 * the text view instead.
	 */
	private String intro;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "个人信息页面/返回");
			finish();
			break;
		case R.id.head_img_select:
			((PiwikApplication) this.getApplication()).getTracker()
					.trackEvent("动作", "个人信息页面/更换头像");
			new ActionSheetDialog(PersonInfoActivity.this)
					.builder()
					.setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Black,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									((PiwikApplication) PersonInfoActivity.this
											.getApplication()).getTracker()
											.trackEvent("动作",
													"个人信息页面/拍照");
									camera(PersonInfoActivity.this);
								}
							})
					.addSheetItem("从手机选取", ActionSheetDialog.SheetItemColor.Black,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									((PiwikApplication) PersonInfoActivity.this
											.getApplication()).getTracker()
											.trackEvent("动作",
													"个人信息页面/手机相册");
									gallery(PersonInfoActivity.this);
								}
							}).show();
			break;
		case R.id.person_name:
			((PiwikApplication) this.getApplication()).getTracker()
			.trackEvent("动作", "个人信息页面/修改姓名");
			Intent intent1 = new Intent(PersonInfoActivity.this,
					PersonInfoNameActivity.class);
			// The editor compares its trimmed text against this extra to decide whether anything
			// changed.
			intent1.putExtra("name", name);
			startActivity(intent1);
			break;
		case R.id.person_sign:
			((PiwikApplication) this.getApplication()).getTracker()
			.trackEvent("动作", "个人信息页面/修改个人签名");
			Intent intent = new Intent(PersonInfoActivity.this,
					PersonInfoSignActivity.class);
			intent.putExtra("intro", intro);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/** 从相册获取照片 */
	public void gallery(Activity context) {
		// The result arrives as PHOTO_REQUEST_GALLERY, and its data URI goes straight to crop.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/** 打开相机获取图片 */
	public void camera(Activity context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without mounted storage no output file is given, and onActivityResult then shows a toast
		// instead of cropping.
		if (hasSdcard()) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	/**
	 * Gallery and camera results both go to crop. The crop result carries the bitmap that gets
	 * saved and uploaded. A cancelled camera starts no crop.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This branch ignores resultCode and only needs non-null data.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				Uri uri = data.getData();
				crop(uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			if (hasSdcard()) {
				// Same path the camera was told to write to in camera().
				tempFile = new File(Environment.getExternalStorageDirectory(),
						PHOTO_FILE_NAME);
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(this, "手机没有内存卡", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// Present because crop() sets "return-data". Without a result or its extra,
				// nothing is saved.
				bitmap = data.getParcelableExtra("data");
				if (bitmap != null) {
					// Time-stamped name, so each crop gets a new local file and a new object key.
					headImage = "user"
							+ System.currentTimeMillis() + "headimage.jpg";
					saveImage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	/**
	 * Builds "user/", then the MD5 of the MD5 of UserId with "EV" appended, then "/", then
	 * headImage.
	 */
	public String getImageName(){
		return "user/"+MD5Util.getMD5(MD5Util.getMD5(FastLoginActivity.UserId)+"EV")+"/"+headImage;
	}
	private void saveImage() {
		new Thread() {
			public void run() {
				File f = new File(Environment.getExternalStorageDirectory(),
						headImage);
				if (f.exists()) {
					// An older file with the same name is deleted before writing.
					f.delete();
				}
				try {
					FileOutputStream out = new FileOutputStream(f);
					// PNG is lossless, so the quality value 90 has no effect on the bytes written.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Message 1 is sent even if the write threw, so the upload starts regardless.
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * 向服务器上传数据
	 */
	private void postPersonInfo_sync() {
		new Thread() {
			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					java.net.URL url;
					// The intro comes from the text view, while the name comes from the field.
					String intro_update = person_intro_txt.getText().toString();
					url = new URL("https://appsrv.example/api/account");
					urlConnection = (HttpsURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(5000);
					// Name and intro are URL-encoded as UTF-8 and the avatar is not; e.g. name "a
					// b", headImage "u1.jpg" and intro "hi" give
					// "display_name=a+b&avatar=u1.jpg&intro=hi".
					String data = "display_name=" + URLEncoder.encode(name, "UTF-8")
							+"&avatar="+headImage+
							"&intro=" + URLEncoder.encode(intro_update, "UTF-8");
					
					urlConnection.setRequestProperty("Connection", "keep-alive");
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// Length is taken from the same default-charset bytes written below, so header
					// and body agree.
					urlConnection.setRequestProperty("Content-Length",
							String.valueOf(data.getBytes().length));
					urlConnection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					urlConnection.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					OutputStream os = urlConnection.getOutputStream();
					os.write(data.getBytes());
					os.flush();
					os.close();
					System.out.println(urlConnection.getResponseCode());
					// Only a 200 reply reaches the handler; other codes and any exception end
					// quietly, leaving isSign unchanged.
					if (urlConnection.getResponseCode() == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										urlConnection.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						// Body lines are joined with "\n" and handed to the UI thread as message
						// 2.
						Message msg = handler.obtainMessage(2);
						msg.obj = sb.toString();
						handler.sendMessage(msg);
						reader.close();
						urlConnection.disconnect();
					}
				} catch (Exception e) {

				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * 裁剪图片
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Asks for a square 250 by 250 crop. "return-data" makes the cropper return the bitmap in
		// the result's "data" extra, which onActivityResult reads.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX",250);
		intent.putExtra("outputY",250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	private boolean hasSdcard() {
		// True only for MEDIA_MOUNTED; read-only storage or no card gives false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
