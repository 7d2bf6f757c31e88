/*
 * Receives WeChat's callbacks for the app. Replies to share requests just close the screen, while
 * login replies are turned into a stored user record. onCreate creates the SDK handle, and both
 * onCreate and onNewIntent pass the delivered intent to handleIntent, which calls back into
 * onResp. On a successful login the returned code is sent over HTTP, the response body is saved
 * under the key User in the private SP preferences, and an action.UserLoginActivity broadcast
 * tells listeners the login has ended. Denial and cancel send the same broadcast without storing
 * anything.
 */
package com.cyrarel.app.qzy.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler{

	private ProgressDialog progressBar;
	private IWXAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the activity instance is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
	}
	@Override
	public void onReq(BaseReq baseReq) {
	}
	@Override
	public void onResp(BaseResp resp) {
		// Share replies carry the transaction prefix set in WXDialogView, so they finish without
		// touching login state.
		if(resp.transaction != null && resp.transaction.indexOf("webpageeesssssss") != -1){
			finish();
		}else{
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Intent intent = new Intent();
			intent.setAction("action.UserLoginActivity");
			sendBroadcast(intent);
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Intent intent1 = new Intent();
			intent1.setAction("action.UserLoginActivity");
			sendBroadcast(intent1);
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:	
			// The cast treats every reply that is not a share reply as a SendAuth response.
			String code=((SendAuth.Resp) resp).code;	
			RequestParams params = new RequestParams();
			params.put("code",code);
			params.put("state","TTX");
			HttpRestClient.get("https://wx.example/mobile/OAuth2/UserInfoCallback.html",params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int status, Header[] headers, byte[] bytes) {
					  String requestContent = new String(bytes);
					  SharedPreferences sp =getApplication().getSharedPreferences("SP", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("User", requestContent);
						editor.commit();	
						Intent intent = new Intent();
						intent.setAction("action.UserLoginActivity");
						sendBroadcast(intent);
						finish();
				 }
				@Override
				public void onFailure(int status, Header[] headers, byte[] bytes, Throwable throwable) {
					  Toast.makeText(getApplication(),"网络异常，请稍后再试...",Toast.LENGTH_SHORT).show();
				 }	
			});
			break;
		}
		finish();
		}
	}
}
