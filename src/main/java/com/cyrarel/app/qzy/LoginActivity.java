/*
 * Lets a user log in either with a username and password or through WeChat authorization, then
 * closes itself. The password path posts both fields to the server's login endpoint, stores the
 * whole JSON reply in the "SP" preferences under "User", and broadcasts "action.InitUserActivity"
 * so MainActivity can rebuild MeFragment. The WeChat path only sends an authorization request and
 * shows a progress dialog. It ends when an "action.UserLoginActivity" broadcast arrives and
 * SetFinish finds a nonzero Uid. The receiver is registered in onCreate and unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {
    /**
     * Shared by both login paths: each tap replaces it with a new dialog, and later callbacks
     * close whichever dialog it holds at that moment.
     */
    private ProgressDialog progressBar; //定义全局变量ProgressDialog对象
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The API object is registered with the app id here, before the WeChat button calls
        // sendReq on it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.UserLoginActivity");
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);

        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        findViewById(R.id.login_regist_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(getApplication(), RegistActivity.class);
                // This activity defines no onActivityResult and finishes at once, so request code
                // 1983 returns nothing here; the registration screen replaces this one rather than
                // stacking above it.
                startActivityForResult(mIntent, 1983);
                finish();
            }

        });

        findViewById(R.id.login_findpassword_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(getApplication(), FindpasswordActivity.class);
                // Same pattern as registration: the password-recovery screen replaces this one.
                startActivityForResult(mIntent, 1983);
                finish();
            }

        });

        findViewById(R.id.wxlogo_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the user-info scope with a fixed state value. No reply arrives in this
                // listener, so the dialog stays up until SetFinish hides it after the login
                // broadcast.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "TTX";
                api.sendReq(req);

                progressBar = new ProgressDialog(LoginActivity.this);
                progressBar.setMessage("正在授权微信登陆，请稍后...");
                // 点击对话框外部可取消
                progressBar.setCanceledOnTouchOutside(true);
                progressBar.show();
            }

        });

        TextView login_submit = (TextView) findViewById(R.id.login_submit);

        login_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String userName = ((TextView) findViewById(R.id.login_userName)).getText().toString();
                String passWord = ((TextView) findViewById(R.id.login_passWord)).getText().toString();

                progressBar = new ProgressDialog(LoginActivity.this);
                progressBar.setMessage("正在验证用户名和密码，请稍后...");
                // 点击对话框外部可取消
                progressBar.setCanceledOnTouchOutside(true);
                progressBar.show();

                RequestParams params = new RequestParams();
                params.put("UserName", userName);
                params.put("PassWord", passWord);
                // Sends the raw fields as form parameters over plain HTTP to Common.apiHost. Both
                // callbacks below dismiss the dialog before doing anything else.
                HttpRestClient.post("http://" + Common.apiHost + "/qzy/member/login.html", params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                progressBar.dismiss();
                                String requestContent = new String(responseBody);
                                try {
                                    JSONObject jb = new JSONObject(requestContent);
                                    // A reply carrying an "Error" key is a rejected login: its
                                    // text is shown and the screen stays open for another try.
                                    if (jb.has("Error")) {
                                        Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        //保存用户信息
                                        SharedPreferences sp = getApplication().getSharedPreferences("SP", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        // The entire reply string is kept, not selected fields;
                                        // MeFragment's logout later overwrites this same key with
                                        // an empty string.
                                        editor.putString("User", requestContent); // 存入json串
                                        // commit writes synchronously, so the stored user is in
                                        // place before the broadcast below makes other screens
                                        // read it.
                                        editor.commit(); // 提交修改

                                        // Result code 110 reaches a caller only if this activity
                                        // was started for a result.
                                        LoginActivity.this.setResult(110, getIntent());

                                        Intent intent = new Intent();
                                        intent.setAction("action.InitUserActivity");
                                        // MainActivity listens for this action and calls
                                        // MeFragment.initView, which reads the user just stored.
                                        sendBroadcast(intent);

                                        finish();
                                    }
                                } catch (JSONException e) {
                                    // A body that does not parse as a JSON object lands here; the
                                    // dialog was already dismissed above.
                                    Toast.makeText(getApplication(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Covers both error status codes and transport errors, and shows
                                // only a generic network message.
                                progressBar.dismiss();
                                Toast.makeText(getApplication(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.UserLoginActivity")) {
                SetFinish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    public void SetFinish(){
        // The dialog is hidden whether or not login succeeded, so the spinner stops even when Uid
        // is still 0.
        progressBar.hide();
        // A nonzero Uid counts as logged in, as in MeFragment.initView; with 0 the activity stays
        // open.
        if (Common.UserModel.GetUserInt(LoginActivity.this, "Uid") != 0) {
            Common.OpenEdit(LoginActivity.this);

            Intent intent = new Intent();
            intent.setAction("action.InitUserActivity");
            sendBroadcast(intent);

            finish();
        }
    }
}
