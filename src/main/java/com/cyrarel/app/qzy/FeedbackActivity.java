/*
 * Sends free-text feedback: submit rejects empty text, shows a progress dialog, and sends the user
 * id and text to the feedback endpoint. A successful reply shows thanks and closes the screen
 * without reading the body, while a network failure keeps the screen open so the text can be sent
 * again.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class FeedbackActivity extends ActionBarActivity {
	
	private ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				EditText feedback_content = (EditText) findViewById(R.id.feedback_content);
				
				// Only zero length is rejected, so text made only of spaces passes.
				if(feedback_content.getText().toString().length() == 0){
					Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				progressBar = new ProgressDialog(FeedbackActivity.this);
				progressBar.setMessage("正在提交反馈，请稍后...");
				progressBar.setCanceledOnTouchOutside(true);
				progressBar.show();
				
				RequestParams params = new RequestParams();
				// Uid is read as an int here, while FaqiActivity reads it as a string.
				params.put("Uid", Common.UserModel.GetUserInt(FeedbackActivity.this, "Uid"));
				params.put("Content", feedback_content.getText());
				
				HttpRestClient.get("http://"+Common.apiHost+"/qzy/member/addfeckbook.html", params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						
						// The response body is not read; reaching this callback is enough to thank
						// the user and close.
						progressBar.dismiss();
						Toast.makeText(getApplicationContext(), "提交成功，谢谢您的反馈", Toast.LENGTH_SHORT).show();
						
						finish();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						progressBar.dismiss();
						Toast.makeText(getApplication(), "网络异常，请稍后再试...",Toast.LENGTH_SHORT).show();
					}
					
				});
				
			}
		});
	}

}
