/*
 * Binds a mobile-number account to the current user in three network steps. onCreate first
 * reverse-geocodes the stored coordinates through the Baidu geocoder to fill address. The
 * send-code button asks the server for a verification code and keeps the returned token in SHA1.
 * Submit posts the mobile number, password, code, that token, the address and the stored Uid. On
 * success it saves the response as the user record, returns result code 110, broadcasts
 * action.InitUserActivity and closes. The callbacks write SHA1 and address, so a submit sent
 * before they finish carries empty strings.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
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

public class BinduserActivity extends ActionBarActivity {
	/**
	 * One field shared by both buttons; each click replaces it, and each callback dismisses
	 * whatever dialog it holds when the response arrives.
	 */
	private  ProgressDialog progressBar;
	/**
	 * Stays empty until a send-code request succeeds; it is then sent back unchanged with the bind
	 * request.
	 */
	private String SHA1 ="";
	/**
	 * Filled only when geocoding succeeds; if the lookup fails or returns malformed JSON, it stays
	 * empty for the bind request.
	 */
	private String address = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binduser);
		// Geocoding starts at once so the address has time to arrive before the user submits.
		initCity();
		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.findViewById(R.id.regist_isMobile).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText regist_userName = (EditText) findViewById(R.id.regist_userName);
				progressBar = new ProgressDialog(BinduserActivity.this);
				progressBar.setMessage("正在发送验证码，请稍后");  
				progressBar.setCanceledOnTouchOutside(true);
				progressBar.show();
		        RequestParams params = new RequestParams();
		        params.put("mobile",regist_userName.getText().toString());
				

				String Url = "http://"+Common.apiHost+"/qzy/member/ismobile.html";

				HttpRestClient.get(Url, params, new AsyncHttpResponseHandler(){                     
				    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				        progressBar.dismiss();
				    	String requestContent = new String(responseBody);
				    	JSONObject jb;
						try {
							jb = new JSONObject(requestContent);
			      		  	// The server reports failure through an "Error" key, whose text is
			      		  	// shown as is; otherwise "result" holds the token kept in SHA1.
			      		  	if(jb.has("Error")){
									Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT).show();
			      		  	}else{
			      		  		SHA1 = jb.getString("result");
			      		  		Toast.makeText(getApplication(), "验证码发送成功", Toast.LENGTH_SHORT).show();
			      		  	}
						} catch (JSONException e) {
							// Covers a body that is not JSON or that lacks "result".
							Toast.makeText(getApplication(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
						}	
				    }
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
						progressBar.dismiss();
						Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
					}	
				});
			}
		});
		
		this.findViewById(R.id.regist_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText regist_userName = (EditText) findViewById(R.id.regist_userName);
				EditText regist_yzm = (EditText) findViewById(R.id.regist_yzm);
				EditText regist_passWord = (EditText) findViewById(R.id.regist_passWord);
				
				progressBar = new ProgressDialog(BinduserActivity.this);
				progressBar.setMessage("正在验证用户名和密码，请稍后...");  
				progressBar.setCanceledOnTouchOutside(true);
				progressBar.show();
		        RequestParams params = new RequestParams();
		        params.put("mobile",regist_userName.getText().toString());
		        params.put("password",regist_passWord.getText().toString());
		        params.put("Yzm",regist_yzm.getText().toString());
		        params.put("SHA1",SHA1);
		        params.put("Address",address);
		        // Uid comes from the locally stored user model, so this binds to whoever is
		        // currently signed in.
		        params.put("Uid",Common.UserModel.GetUserInt(BinduserActivity.this, "Uid"));

				String Url = "http://"+Common.apiHost+"/qzy/member/binduser.html";

				HttpRestClient.post(Url, params, new AsyncHttpResponseHandler(){                     
				    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				        progressBar.dismiss();
				    	String requestContent = new String(responseBody);
				    	
				    	JSONObject jb;
						try {
							jb = new JSONObject(requestContent);
			      		  	if(jb.has("Error")){
									Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT).show();
			      		  	}else{ 
		        				// The whole response body becomes the user record under key "User"
		        				// in the private prefs file "SP"; commit writes it synchronously
		        				// before the screen closes.
		        				SharedPreferences sp = getApplication().getSharedPreferences("SP", MODE_PRIVATE); 
		        			
		        				SharedPreferences.Editor editor = sp.edit();  
		        			    editor.putString("User", requestContent);
		        			    editor.commit();
		        			    // Code 110 tells the opening screen that binding succeeded; the
		        			    // broadcast lets any receiver for action.InitUserActivity reload
		        			    // the user.
		        			    setResult(110,getIntent());
				        		Intent intent = new Intent();  
				        		intent.setAction("action.InitUserActivity");  
				        		sendBroadcast(intent);  
		 
		        			    finish();
			      		  	}
						
						} catch (JSONException e) {
							Toast.makeText(getApplication(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
						}
						
				    }
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
						progressBar.dismiss();
						Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
					}	
				});
			}
		});
	}

	private void initCity(){
        RequestParams params = new RequestParams();
       

		// Common.userY is placed before Common.userX in location, and coordtype declares them as
		// WGS84 latitude/longitude.
		String Url = "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location="+Common.userY+","+Common.userX+"&output=json&pois=0&coordtype=wgs84ll";

		HttpRestClient.get(Url, params, new AsyncHttpResponseHandler(){                     
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
		    	String requestContent = new String(responseBody);
		    	JSONObject jb;
		    	JSONObject jb1;
				try {
					jb = new JSONObject(requestContent);
					// "result" and then "addressComponent" are parsed as nested objects; for
					// province "P", city "C" and district "D", address becomes "PCD".
					jb1 = new JSONObject(new JSONObject(jb.getString("result")).getString("addressComponent"));
					address = jb1.getString("province")+jb1.getString("city")+jb1.getString("district");
					System.out.println(address);
				} catch (JSONException e) {
				}

		    }
			// Only the user is told here; address keeps its previous value.
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
				Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
			}	
		});	
	}
}
