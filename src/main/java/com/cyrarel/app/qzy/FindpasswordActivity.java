/*
 * Resets a password in two steps that share the SHA1 field: the first button asks the server to
 * send a code to the typed mobile number and keeps the token from its result, and submit posts the
 * number, new password, typed code and that token. On an accepted reset, the whole reply is saved
 * as the user record in the SP preferences, result code 110 is set, an action.InitUserActivity
 * broadcast is sent and the screen closes. Server-side errors arrive under an Error key and are
 * shown as toasts.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class FindpasswordActivity extends ActionBarActivity {

	private ProgressDialog progressBar;
	/**
	 * Token from the code request, which submit sends back as SHA1, so the code must be requested
	 * during this screen's lifetime for submit to carry it.
	 */
	private String SHA1 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);

		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// 发送手机验证码
		findViewById(R.id.findpassword_isMobile).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						EditText findpassword_userName = (EditText) findViewById(R.id.findpassword_userName);

						// Each tap creates a new dialog and reassigns progressBar, so the
						// callbacks dismiss whichever dialog was created last.
						progressBar = new ProgressDialog(FindpasswordActivity.this);
						progressBar.setMessage("正在发送验证码，请稍后");
						progressBar.setCanceledOnTouchOutside(true);
						progressBar.show();

						RequestParams params = new RequestParams();

						// The number is sent as typed, with no format or empty check here.
						params.put("mobile", findpassword_userName.getText().toString());

						HttpRestClient.get("http://" + Common.apiHost+ "/qzy/member/isfind.html", params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {

										progressBar.dismiss();

										String requestContent = new String(responseBody);

										// 数据解析
										try {

											JSONObject jb = new JSONObject(requestContent);

											if (jb.has("Error")) {
												Toast.makeText(getApplication(),jb.getString("Error"),Toast.LENGTH_SHORT).show();
											} else {
												// Overwritten by every successful code request, so
												// only the latest token is kept.
												SHA1 = jb.getString("result");
												Toast.makeText(getApplication(),"验证码发送成功",Toast.LENGTH_SHORT).show();
											}

										} catch (JSONException e) {
											Toast.makeText(getApplication(), "服务器错误，请稍后再试...",
													Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										progressBar.dismiss();
										Toast.makeText(getApplication(),
												"网络异常，请稍后再试...",
												Toast.LENGTH_SHORT).show();
									}

								});
					}
				});

		findViewById(R.id.findpassword_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						EditText findpassword_userName = (EditText) findViewById(R.id.findpassword_userName);
						EditText findpassword_yzm = (EditText) findViewById(R.id.findpassword_yzm);
						// Only the new password's length is checked below: fewer than six
						// characters is rejected and six passes, while the number and code go out
						// unchecked.
						EditText findpassword_passWord = (EditText) findViewById(R.id.findpassword_passWord);
						
						// 密码判断
						if (findpassword_passWord.getText().toString().length() < 6) {
							Toast.makeText(FindpasswordActivity.this, "密码不能小于6位数",
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						progressBar = new ProgressDialog(FindpasswordActivity.this);
						progressBar.setMessage("正在提交数据，请稍后...");
						progressBar.setCanceledOnTouchOutside(true);
						progressBar.show();

						RequestParams params = new RequestParams();

						// Unlike the code request, this one is sent as a POST.
						params.put("mobile", findpassword_userName.getText().toString());
						params.put("password", findpassword_passWord.getText().toString());
						params.put("Yzm", findpassword_yzm.getText().toString());
						params.put("SHA1", SHA1);

						// 提交新密码
						HttpRestClient.post("http://" + Common.apiHost+ "/qzy/member/editpassword.html", params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {

										progressBar.dismiss();

										String requestContent = new String(responseBody);

										// 数据解析
										try {

											JSONObject jb = new JSONObject(requestContent);

											if (jb.has("Error")) {
												Toast.makeText(getApplication(),jb.getString("Error"),Toast.LENGTH_SHORT).show();
											} else {
												// Stores the entire response text under User,
												// replacing the saved user record; commit writes
												// synchronously, so the data is saved before the
												// broadcast below.
												SharedPreferences sp = getApplication().getSharedPreferences("SP",Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = sp.edit();
												editor.putString("User", requestContent);
												editor.commit();
												
												// Returns code 110 with the launching intent to the
												// screen that started this one for a result.
												FindpasswordActivity.this.setResult(110,getIntent());
												// 发送广播
												Intent intent = new Intent();
												// Receivers registered for this action are notified
												// only after the new user data has been saved.
												intent.setAction("action.InitUserActivity");
												FindpasswordActivity.this.sendBroadcast(intent);
												finish();
											}

										} catch (JSONException e) {
											// Also reached when the body is not valid JSON, in
											// which case nothing is saved and the screen stays
											// open.
											Toast.makeText(getApplication(),
													"服务器错误，请稍后再试...",
													Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										progressBar.dismiss();
										Toast.makeText(getApplication(),
												"网络异常，请稍后再试...",
												Toast.LENGTH_SHORT).show();
									}

								});

					}
				});
		

	}

}
