/*
 * Registers a phone-number account in two server round trips and, once registered, stores the
 * returned user record and moves on to profile editing. On creation it asks a map geocoder to turn
 * Common.userY and Common.userX into a province, city and district string kept in address. The
 * code button sends the typed mobile to the ismobile endpoint and keeps the returned result in
 * SHA1. The submit button posts mobile, password, typed code, SHA1 and address to the regist
 * endpoint. Both values are read when submit is pressed, so they are still empty if the code
 * request or the geocode has not succeeded by then.
 */
package com.cyrarel.app.qzy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends ActionBarActivity {

	/**
	 * Shared by both buttons: each press builds a new dialog and stores it here, and a response
	 * handler dismisses whichever dialog the field holds when that response arrives.
	 */
	private ProgressDialog progressBar;
	/**
	 * Filled from the ismobile response's result key and sent back unchanged as the SHA1 parameter
	 * of the register request.
	 */
	private String SHA1 = "";
	/**
	 * Written only by the geocode callback in initCity; it stays empty if that call fails or its
	 * JSON lacks a key.
	 */
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		// Started before the listeners are set, so the geocode request can run while the user
		// fills in the form.
		initCity();
		findViewById(R.id.page_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 点击获取验证码
		findViewById(R.id.regist_isMobile).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText regist_userName = (EditText) findViewById(R.id.regist_userName);
				progressBar = new ProgressDialog(RegistActivity.this);
				progressBar.setMessage("正在发送验证码，请稍后");
				progressBar.setCanceledOnTouchOutside(true);
				progressBar.show();
				RequestParams params = new RequestParams();
				params.put("mobile", regist_userName.getText().toString());
				// The body is parsed as JSON; an Error key means the server refused, and its text
				// is shown to the user as is.
				HttpRestClient.get("http://" + Common.apiHost + "/qzy/member/ismobile.html", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int status, Header[] headers, byte[] bytes) {
								progressBar.dismiss();
								// Decodes with the platform default charset because no charset is
								// passed.
								String requestContent = new String(bytes);
								try {
									JSONObject jb = new JSONObject(requestContent);
									if (jb.has("Error")) {
										Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT)
												.show();
									} else {
										// Overwritten on each successful request, so only the most
										// recent result is sent with the registration.
										SHA1 = jb.getString("result");
										Toast.makeText(getApplication(), "验证码发送成功", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// Also reached when the body is not JSON or lacks both Error
									// and result.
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
		});
		// 点击注册
		findViewById(R.id.regist_submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText regist_userName = (EditText) findViewById(R.id.regist_userName);
				final EditText regist_yzm = (EditText) findViewById(R.id.regist_yzm);
				EditText regist_passWord = (EditText) findViewById(R.id.regist_passWord);
				// Counts characters only, so "12345" (5) is rejected here without any request,
				// while any 6-character string, spaces included, passes.
				if (regist_passWord.getText().toString().length() < 6) {
					Toast.makeText(RegistActivity.this, "密码不能小于6位数", Toast.LENGTH_SHORT).show();
				} else {
					progressBar = new ProgressDialog(RegistActivity.this);
					progressBar.setMessage("正在验证用户名和密码，请稍后...");
					progressBar.setCanceledOnTouchOutside(true);
					progressBar.show();
					RequestParams params = new RequestParams();
					params.put("mobile", regist_userName.getText().toString());
					params.put("password", regist_passWord.getText().toString());
					params.put("Yzm", regist_yzm.getText().toString());
					params.put("SHA1", SHA1);
					params.put("Address", address);
					// Sent as POST, unlike the GET used for the code request.
					HttpRestClient.post("http://" + Common.apiHost + "/qzy/member/regist.html", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int status, Header[] headers, byte[] bytes) {
									progressBar.dismiss();
									String requestContent = new String(bytes);
									try {
										JSONObject jb = new JSONObject(requestContent);
										if (jb.has("Error")) {
											Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT)
													.show();
										} else {
											SharedPreferences sp = getApplication().getSharedPreferences("SP",
													Activity.MODE_PRIVATE);
											SharedPreferences.Editor editor = sp.edit();
											// Keeps the whole response body, not one field, under
											// User in the private SP preferences file.
											editor.putString("User", requestContent);
											// commit writes synchronously, so the stored user is
											// on disk before the broadcast below lets other
											// screens reload it.
											editor.commit();
											// Result code 110 tells the activity that launched
											// this screen that registration succeeded.
											setResult(110, getIntent());
											Intent intent = new Intent();
											intent.setAction("action.InitUserActivity");
											sendBroadcast(intent);
											// finish only schedules closing; the lines below still
											// run, so the profile editor opens in this screen's
											// place.
											finish();
											Intent mIntent = new Intent(RegistActivity.this, MyeditinfoActivity.class);
											// isRegist set to true lets the editor tell that it
											// was opened straight after sign-up.
											mIntent.putExtra("isRegist", true);
											startActivity(mIntent);
										}
									} catch (JSONException e) {
										Toast.makeText(getApplication(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] bytes,
										Throwable throwable) {
									progressBar.dismiss();
									Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
								}
							});
				}
			}
		});
	}

	private void initCity() {
		RequestParams params = new RequestParams();
		// The location parameter is built as userY, then userX, and the reply is asked for as JSON
		// without points of interest.
		HttpRestClient.get("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location=" + Common.userY + ","
				+ Common.userX + "&output=json&pois=0&coordtype=wgs84ll", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] bytes) {
				String requestContent = new String(bytes);
				try {
					JSONObject jb = new JSONObject(requestContent);
					// result and addressComponent are each read as strings and parsed again; a
					// missing key throws and lands in the empty catch.
					JSONObject jb1 = new JSONObject(new JSONObject(jb.getString("result")).getString("addressComponent"));
					// Pieces are joined with no separator, so province "A", city "B" and district
					// "C" give "ABC".
					address = jb1.getString("province") + jb1.getString("city") + jb1.getString("district");
					System.out.println(address);
				} catch (JSONException e) {

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// Only a network failure is reported; a parse failure above leaves address empty
				// without any message.
				Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
