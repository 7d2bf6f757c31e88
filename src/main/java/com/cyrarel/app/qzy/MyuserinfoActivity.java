/*
 * Shows the user's profile and lets them change the avatar or open an edit screen. initView loads
 * the profile from the server and fills the text fields and avatar image. It runs when the screen
 * opens and again when a result with code 1292 comes back. Results for request codes 1290 (an
 * image chosen through a content URI) and 1291 (an image at fileUri) become a file path for
 * ChangePic to upload. A successful upload stores the returned user JSON, broadcasts
 * action.InitUserActivity and shows the new picture.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 个人资料
 *
 */
public class MyuserinfoActivity extends ActionBarActivity {
	/**
	 * Source of the 1291 result's path; if it is null when that result arrives, the result is
	 * ignored.
	 */
	public Uri fileUri;
	ImageView myuserinfo_image;
	/**
	 * Dialog for whichever request started last. initView and ChangePic both replace it, and their
	 * handlers hide whatever the field holds when the response arrives.
	 */
	private ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myuserinfo);
		initView();
		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.myuserinfo_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.UserModel.IsLogin(MyuserinfoActivity.this)) {
					Intent mIntent = new Intent(MyuserinfoActivity.this, MyeditinfoActivity.class);
					// Request code 1292. onActivityResult reloads the profile when the result
					// code, not the request code, equals 1292.
					startActivityForResult(mIntent, 1292);
				}
			}
		});
		myuserinfo_image = (ImageView) findViewById(R.id.myuserinfo_image);
		myuserinfo_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.UserModel.IsLogin(MyuserinfoActivity.this)) {
					new ChangepicDialog(MyuserinfoActivity.this).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1290: the returned content URI is resolved to a file path through the MediaStore DATA
		// column.
		if (requestCode == 1290 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			// The cursor may be null or empty, or the column may be absent (index -1). Each case
			// leaves picturePath null.
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
			}
			if (cursor != null)
				cursor.close();
			// 读不到路径时按空路径处理：ChangePic提示重新选择
			ChangePic(picturePath == null ? "" : picturePath);
		}
		// 1291: the image is at fileUri, so its path is uploaded directly.
		if (requestCode == 1291 && resultCode == RESULT_OK && null != fileUri) {
			ChangePic(fileUri.getPath());
		}
		// Only resultCode is checked, so any request whose result code is 1292 reloads the
		// profile.
		if (resultCode == 1292) {
			initView();
		}

	}

	/**
	 * Uploads the file at path as Pic together with the user's Uid. RequestParams.put throws
	 * FileNotFoundException for a file it cannot find, including the empty path passed for an
	 * unresolved pick. In that case the user is asked to choose again, and neither a dialog nor a
	 * request is started.
	 */
	public void ChangePic(String path) {
		RequestParams params = new RequestParams();
		params.add("Uid", Common.UserModel.GetUserString(MyuserinfoActivity.this, "Uid"));
		File myFile = new File(path);
		try {
			params.put("Pic", myFile);
		} catch (FileNotFoundException e1) {
			Toast.makeText(MyuserinfoActivity.this, "无法读取图片，请重新选择", Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown only after the file is accepted, so the early return never leaves a dialog open.
		progressBar = ProgressDialog.show(MyuserinfoActivity.this, null, "正在上传图片，请稍后.....");
		progressBar.setCanceledOnTouchOutside(true);
		HttpRestClient.post("http://" + Common.apiHost + "/qzy/usercenter/changepic.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] rsp) {
						String requestContent = new String(rsp);
						try {
							JSONObject jb = new JSONObject(requestContent);
							// A reply with an Error key carries a message for the user; any other
							// reply is taken as the updated user record.
							if (jb.has("Error"))
								Toast.makeText(MyuserinfoActivity.this, jb.getString("Error"),
										Toast.LENGTH_SHORT).show();
							else {
								SharedPreferences sp = MyuserinfoActivity.this.getApplication()
										.getSharedPreferences("SP", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								// The whole response is stored as the user record and committed
								// synchronously before the broadcast and the image lookup.
								editor.putString("User", requestContent);
								editor.commit();
								Intent intent = new Intent();
								// Receivers registered for this action are told the stored user
								// has changed.
								intent.setAction("action.InitUserActivity");
								MyuserinfoActivity.this.sendBroadcast(intent);
								ImageLoader.getInstance().displayImage(
										Common.UserModel.GetUserString(MyuserinfoActivity.this, "Pic"),
										myuserinfo_image, Common.baseOptions);
							}
						} catch (JSONException e) {
							Toast.makeText(MyuserinfoActivity.this, "服务器错误，请稍后再试...", Toast.LENGTH_SHORT)
									.show();
						}
						// Hidden after both the success path and the JSON-error path.
						progressBar.hide();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
						progressBar.hide();
						Toast.makeText(MyuserinfoActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	public void initView() {
		progressBar = new ProgressDialog(MyuserinfoActivity.this);
		progressBar.setMessage("正在加载数据，请稍后...");
		progressBar.setCanceledOnTouchOutside(true);
		progressBar.show();
		RequestParams params = new RequestParams();
		params.put("Uid", Common.UserModel.GetUserInt(MyuserinfoActivity.this, "Uid"));
		HttpRestClient.get("http://" + Common.apiHost + "/qzy/usercenter/getuserinfo.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] rsp) {
						// The dialog is hidden before parsing. A JSONException stops filling
						// fields partway and only prints a stack trace.
						progressBar.hide();
						String requestContent = new String(rsp);
						System.out.println(requestContent);
						try {
							JSONObject jb = new JSONObject(requestContent);
							TextView remark_view = (TextView) findViewById(R.id.myuserinfo_remark);
							remark_view.setText(jb.getString("Remark"));
							TextView address_view = (TextView) findViewById(R.id.myuserinfo_address);
							address_view.setText(jb.getString("Address"));
							TextView name_view = (TextView) findViewById(R.id.myuserinfo_nickname);
							name_view.setText(jb.getString("NickName"));
							ImageView pic_view = (ImageView) findViewById(R.id.myuserinfo_image);
							// Sex "1" and "2" map to the two labels; any other value leaves the
							// sex field unchanged.
							if (jb.getString("Sex").equals("1"))
								((TextView) findViewById(R.id.myuserinfo_sex)).setText("我是妈妈");
							if (jb.getString("Sex").equals("2"))
								((TextView) findViewById(R.id.myuserinfo_sex)).setText("我是爸爸");
							// Age codes 0 to 3 map to age ranges, and any other code leaves the
							// age field unchanged. Example: "2" shows 3-6岁.
							if (jb.getString("Age").equals("0"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("不限");
							if (jb.getString("Age").equals("1"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("0-2岁");
							if (jb.getString("Age").equals("2"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("3-6岁");
							if (jb.getString("Age").equals("3"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("7-12岁");
							ImageLoader.getInstance().displayImage(jb.getString("Pic"), pic_view,
									Common.baseOptions);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
						// Uses the application context for the toast.
						progressBar.hide();
						Toast.makeText(MyuserinfoActivity.this.getApplication(), "网络异常，请稍后再试...",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

}
