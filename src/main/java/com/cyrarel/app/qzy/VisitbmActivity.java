/*
 * Submits a user's name, mobile and text for a visit entry to the replyvisit endpoint. The mobile
 * and nickname fields are filled in advance from the stored user through Common.UserModel.
 * visitID, fid and isBM come from the mBundle bundle of the launching intent, and isBM is sent as
 * isInJon. On a response without an Error key the screen returns result code 3005 and closes.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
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

public class VisitbmActivity extends ActionBarActivity {

	private ProgressDialog progressBar;
	/**
	 * Initial "0" is overwritten in onCreate by getString, which yields null when the bundle lacks
	 * the key.
	 */
	public String visitID = "0";
	public String fid = "0";
	public String isBM = "0";
	public EditText visitbm_mobile;
	public EditText visitbm_nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitbm);
		visitbm_mobile = (EditText) findViewById(R.id.visitbm_mobile);
		visitbm_nickname = (EditText) findViewById(R.id.visitbm_nickname);
		// The user can still edit both prefilled values; what is in the fields at submit time is
		// sent.
		visitbm_mobile.setText(Common.UserModel.GetUserString(this, "Mobile"));
		visitbm_nickname.setText(Common.UserModel.GetUserString(this, "NickName"));
		// The launching intent must carry a bundle under mBundle, because the lines below read it
		// without a null check.
		Bundle mBundle = this.getIntent().getBundleExtra("mBundle");
		visitID = mBundle.getString("visitID");
		fid = mBundle.getString("fid");
		isBM = mBundle.getString("isBM");
		findViewById(R.id.page_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 点击提交
		findViewById(R.id.visitbm_submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText visitbm_content = (EditText) findViewById(R.id.visitbm_content);
				// Checks run in the order mobile, nickname, content and only the first empty field
				// is reported; whitespace counts as content.
				if (visitbm_mobile.getText().length() == 0) {
					Toast.makeText(getApplication(), "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else if (visitbm_nickname.getText().length() == 0) {
					Toast.makeText(getApplication(), "昵称不能为空", Toast.LENGTH_SHORT).show();
				} else if (visitbm_content.getText().length() == 0) {
					Toast.makeText(getApplication(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					progressBar = new ProgressDialog(VisitbmActivity.this);
					progressBar.setMessage("正在提交数据，请稍后");
					progressBar.setCanceledOnTouchOutside(true);
					progressBar.show();
					RequestParams params = new RequestParams();
					// Uid is read from stored user data at submit time, not from the intent.
					params.put("Uid", Common.UserModel.GetUserString(getApplication(), "Uid"));
					params.put("VisitID", visitID);
					params.put("Fid", fid);
					params.put("Name", visitbm_nickname.getText().toString());
					params.put("Mobile", visitbm_mobile.getText().toString());
					params.put("content", visitbm_content.getText().toString());
					// The server parameter name is isInJon while the value comes from the isBM
					// extra.
					params.put("isInJon", isBM);
					// The current coordinates from Common go with every submission.
					params.put("X", Common.userX);
					params.put("Y", Common.userY);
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
											// 3005 is the code the caller sees only on success;
											// the back button finishes with no result set.
											setResult(3005);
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
