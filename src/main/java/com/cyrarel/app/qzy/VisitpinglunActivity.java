/*
 * Posts a text comment for a visit to the same replyvisit endpoint, sending the user's Uid,
 * VisitID, Fid, Content, isInJon and the coordinates, but no name or mobile. visitID and isBM come
 * from the mBundle bundle of the launching intent, while fid is optional and stays "0" when
 * absent. On success it hides the soft keyboard, returns result code 3002 and closes.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitpinglunActivity extends ActionBarActivity {

	private ProgressDialog progressBar;
	public String visitID = "0";
	public String fid = "0";
	/**
	 * Used only as the input hint, and only when fid is not "0"; the value here is never shown.
	 */
	public String content = "请输入您的评论";
	public String isBM = "0";
	public EditText visitpinglun_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitpinglun);
		visitpinglun_content = (EditText) findViewById(R.id.visitpinglun_content);
		// A bundle under mBundle is required, since it is read without a null check.
		Bundle mBundle = this.getIntent().getBundleExtra("mBundle");
		visitID = mBundle.getString("visitID");
		// get is checked first so that a missing fid keeps the default "0" instead of becoming
		// null.
		if (mBundle.get("fid") != null) {
			fid = mBundle.getString("fid");
		}
		// With fid "7", for example, the bundle's content string becomes the hint; with fid "0"
		// the layout's own hint stays.
		if (!"0".equals(fid)) {
			content = mBundle.getString("content");
			visitpinglun_content.setHint(content);
		}
		isBM = mBundle.getString("isBM");
		findViewById(R.id.page_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 点击提交
		findViewById(R.id.visitpinglun_submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is rejected; a comment of spaces is sent.
				if (visitpinglun_content.getText().length() == 0) {
					Toast.makeText(getApplication(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					progressBar = new ProgressDialog(VisitpinglunActivity.this);
					progressBar.setMessage("正在提交数据，请稍后");
					progressBar.setCanceledOnTouchOutside(true);
					progressBar.show();
					RequestParams params = new RequestParams();
					params.put("Uid", Common.UserModel.GetUserString(VisitpinglunActivity.this, "Uid"));
					params.put("VisitID", visitID);
					params.put("Fid", fid);
					// Takes the Editable directly rather than its toString as the other screens
					// do.
					params.put("Content", visitpinglun_content.getText());
					params.put("isInJon", isBM);
					params.put("X", Common.userX);
					params.put("Y", Common.userY);
					System.out.println(params);
					HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/replyvisit.html", params,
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
											Toast.makeText(getApplication(), "提交成功", Toast.LENGTH_SHORT).show();
											progressBar.dismiss();
											// The keyboard is hidden using the input's window
											// token before finish, so it does not remain over the
											// screen underneath.
											InputMethodManager imm = (InputMethodManager) getSystemService(
													INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(visitpinglun_content.getWindowToken(), 0);
											// 3002 reaches the caller only on a successful submit.
											setResult(3002);
											finish();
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
}
