/*
 * Displays another user's profile fetched from the getuserinfo endpoint using the Uid, Vid and
 * BaseUid passed in the mBundle bundle. The response fills remark, address, nickname, gender, age
 * range and avatar. The mobile number and a call button appear only when the response contains
 * ispass or the caller passed canSee as true. Any missing key stops filling at that point and
 * shows a server error, leaving the views already set in place.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VisituserinfoActivity extends ActionBarActivity {

	private ProgressDialog progressBar;
	/**
	 * Read from the bundle with false as its default; true shows the number even without ispass in
	 * the response.
	 */
	public boolean canSee = false;
	public String Uid = "0";
	public String Vid = "0";
	public String BaseUid = "0";
	public int Status = 0;
	/**
	 * Set only when the mobile is shown; the call button reads it when clicked.
	 */
	public String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visituserinfo);
		// A bundle under mBundle is required, since it is read without a null check.
		Bundle mBundle = this.getIntent().getBundleExtra("mBundle");
		canSee = mBundle.getBoolean("canSee", false);
		Uid = mBundle.getString("Uid");
		Vid = mBundle.getString("Vid");
		BaseUid = mBundle.getString("BaseUid");
		initView();
		findViewById(R.id.page_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs once from onCreate, showing a dialog that the response handler dismisses before it
	 * reads the body.
	 */
	public void initView() {
		progressBar = new ProgressDialog(this);
		progressBar.setMessage("正在加载数据，请稍后...");
		progressBar.setCanceledOnTouchOutside(true);
		progressBar.show();
		RequestParams params = new RequestParams();
		params.put("Uid", Uid);
		params.put("Vid", Vid);
		params.put("BaseUid", BaseUid);
		HttpRestClient.get("http://" + Common.apiHost + "/qzy/usercenter/getuserinfo.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] headers, byte[] bytes) {
						progressBar.dismiss();
						String requestContent = new String(bytes);
						System.out.println(requestContent);
						try {
							JSONObject jb = new JSONObject(requestContent);
							((TextView) findViewById(R.id.myuserinfo_remark)).setText(jb.getString("Remark"));
							((TextView) findViewById(R.id.myuserinfo_address)).setText(jb.getString("Address"));
							((TextView) findViewById(R.id.myuserinfo_nickname)).setText(jb.getString("NickName"));
							((TextView) findViewById(R.id.visituserinfo_nickname)).setText(jb.getString("NickName"));
							final ImageView picImageView = (ImageView) findViewById(R.id.myuserinfo_image);
							final TextView visituserinfo_mobile = (TextView) findViewById(R.id.visituserinfo_mobile);
							// Only the presence of ispass is checked, not its value; with neither
							// ispass nor canSee the number view and call button are left as the
							// layout has them.
							if (!jb.has("ispass") && canSee == false) {
							} else {
								visituserinfo_mobile.setText(jb.getString("Mobile"));
								number = jb.getString("Mobile");
								findViewById(R.id.visituserinfo_telcall).setVisibility(View.VISIBLE);
								findViewById(R.id.visituserinfo_telcall).setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// ACTION_CALL dials straight away rather than opening the
										// dialer, so the app needs the CALL_PHONE permission.
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
										startActivity(intent);
									}
								});
							}

							// Sex other than "1" or "2" leaves the view's text unchanged.
							if (jb.getString("Sex").equals("1"))
								((TextView) findViewById(R.id.myuserinfo_sex)).setText("我是妈妈");
							if (jb.getString("Sex").equals("2"))
								((TextView) findViewById(R.id.myuserinfo_sex)).setText("我是爸爸");
							// Age codes "0" to "3" each map to a label; any other code leaves the
							// view's text unchanged.
							if (jb.getString("Age").equals("0"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("不限");
							if (jb.getString("Age").equals("1"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("0-2岁");
							if (jb.getString("Age").equals("2"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("3-6岁");
							if (jb.getString("Age").equals("3"))
								((TextView) findViewById(R.id.myuserinfo_age)).setText("7-12岁");
							// The avatar loads asynchronously with the shared Common.baseOptions
							// settings.
							ImageLoader.getInstance().displayImage(jb.getString("Pic"), picImageView,
									Common.baseOptions);
						} catch (JSONException e) {
							// getString throws for any absent key, so fields read before it stay
							// filled while the rest keep their layout text.
							e.printStackTrace();
							Toast.makeText(getApplication(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
						progressBar.dismiss();
						Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
					}
				});
	}

}
