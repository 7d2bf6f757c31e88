/*
 * Lets the signed-in user load and edit their profile (nickname, address, remark, sex and age
 * group) against a remote user-center API. onCreate finds the views, builds the two spinners, then
 * initUserInfo fetches the current profile by Uid and fills the fields; a successful parse then
 * calls initCity, which puts a reverse-geocoded address into the address field if it is blank. The
 * submit button sends the edited text plus the sex and age codes that the spinner listeners keep
 * in fields, then broadcasts a refresh action, sets result 1292 and finishes. Loading and saving
 * share the progressBar field.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyeditinfoActivity extends ActionBarActivity {

    /**
     * Label order matters: the sex listener sends position+1, and initUserInfo maps server "1" to
     * index 0 and "2" to index 1.
     */
    private static final String[] sexM = { "我是妈妈","我是爸爸"};
    /**
     * Each label's index is the age code sent and received, so the first entry is "0" and the last
     * is "3".
     */
    private static final String[] ageM = { "不限", "0-2岁", "3-6岁","7-12岁"};
    /**
     * A new dialog is created for each load and each save, and the async handlers act on whichever
     * dialog the field holds when they run.
     */
    private ProgressDialog progressBar;
    private Spinner sexSpinner;
    private TextView nickNameTv;
    private TextView addressTv;
    private TextView remarkTv;
    private Spinner ageSpinner;
    private ArrayAdapter<String> sexAdapter;
    private ArrayAdapter<String> ageAdapter;
    /**
     * These are the default codes sent on save until a spinner listener reports a selection.
     */
    private String sex="0";
    private String age="0";
    /**
     * initCity overwrites this with province+city+district, and the value reaches the address
     * field only when that field is empty.
     */
    private String baseAddress="示例省示例市示例区示例大道1号";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myeditinfo);

        // During registration the back control is hidden, so this screen cannot be closed through
        // it.
        if (getIntent().getBooleanExtra("isRegist", false))
        {
            findViewById(R.id.page_back).setVisibility(View.GONE);
        }

        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The spinners and text views are set up before initUserInfo runs, so its response handler
        // can write into them.
        initSex();
        initAge();
        nickNameTv=(TextView)findViewById(R.id.myeditinfo_nickname);
        addressTv=(TextView)findViewById(R.id.myeditinfo_address);
        remarkTv =(TextView)findViewById(R.id.myeditinfo_remark);
        initUserInfo();
        findViewById(R.id.myeditinfo_sumit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname is the only required field, and an empty address or remark is sent
                // as it is.
                if(nickNameTv.getText().toString().length()==0)
                {
                    Toast.makeText(getApplicationContext(),"昵称不能为空",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    progressBar = new ProgressDialog(MyeditinfoActivity.this);
                    progressBar.setMessage("正在保存信息，请稍后...");
                    progressBar.setCanceledOnTouchOutside(true);
                    progressBar.show();
                    RequestParams params = new RequestParams();
                    // The sex and age values come from the fields the listeners update, not from
                    // reading the spinners here.
                    params.put("Uid", Common.UserModel.GetUserInt(MyeditinfoActivity.this, "Uid"));
                    params.put("NickName",nickNameTv.getText());
                    params.put("Address",addressTv.getText());
                    params.put("Age", age);
                    params.put("Sex", sex);
                    params.put("Remark",remarkTv.getText());
                    // The save is sent as a GET request with the fields as query parameters.
                    HttpRestClient.get("http://" + Common.apiHost + "/qzy/usercenter/edituserinfo.html", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            progressBar.dismiss();
                            Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                            // Receivers registered for action.InitUserActivity can reload user
                            // data, and result code 1292 tells the caller that the save succeeded.
                            Intent it = new Intent();
                            it.setAction("action.InitUserActivity");
                            sendBroadcast(it);
                            setResult(1292);
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            progressBar.dismiss();
                            Toast.makeText(
                                    getApplication(),
                                    "网络异常，请稍后再试...",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }
    // Reverse-geocodes the user's location to fill an empty address field.
    private void initCity()
    {
        RequestParams params = new RequestParams();

        // Common.userY comes before Common.userX in the location parameter, and the coordinates
        // are declared as WGS84.
        HttpRestClient.get("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location=" + Common.userY + "," + Common.userX + "&output=json&pois=0&coordtype=wgs84ll", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                String requestContent = new String(bytes);

                try {
                    JSONObject jb = new JSONObject(requestContent);
                    // Both nested objects are read as strings and parsed again; any missing key
                    // throws JSONException, which is swallowed and leaves the address field
                    // unchanged.
                    JSONObject jb1 = new JSONObject(jb.getString("result"));
                    jb1 = new JSONObject(jb1.getString("addressComponent"));
                    baseAddress=jb1.getString("province")+jb1.getString("city")+jb1.getString("district");
                    // An address from the server takes priority; for example, if the server
                    // returned "" the field becomes province+city+district.
                    if(addressTv.getText().length()==0)
                    {
                        addressTv.setText(baseAddress);
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressBar.hide();
                Toast.makeText(
                        getApplication(),
                        "网络异常，请稍后再试1...",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void initSex(){
        sexSpinner=(Spinner) findViewById(R.id.myeditinfo_sex);
        sexAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sexM);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(sexAdapter);
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 become codes "1" and "2", so picking the second label sets sex
                // to "2".
                sex=(position+1)+"";
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        sexSpinner.setVisibility(View.VISIBLE);
    }
    public void initAge(){
        ageSpinner=(Spinner) findViewById(R.id.myeditinfo_age);
        ageAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,ageM);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The age code is the position itself, so choosing the third label sets age to
                // "2".
                age=position+"";
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        ageSpinner.setVisibility(View.VISIBLE);
    }
    public void initUserInfo()
    {
                // Touching outside this loading dialog cancels it, but the request still runs and
                // its handler will still fill the fields.
                progressBar = new ProgressDialog(MyeditinfoActivity.this);
                progressBar.setMessage("正在加载信息，请稍后...");
                progressBar.setCanceledOnTouchOutside(true);
                progressBar.show();
                RequestParams params = new RequestParams();
                params.put("Uid", Common.UserModel.GetUserInt(MyeditinfoActivity.this, "Uid"));
                HttpRestClient.get("http://" + Common.apiHost + "/qzy/usercenter/getuserinfo.html", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        // The dialog is hidden rather than dismissed, and the next load or save
                        // replaces the field with a new one.
                        progressBar.hide();

                        String requestContent = new String(bytes);

                        System.out.println(requestContent);
                        try {
                            JSONObject jb = new JSONObject(requestContent);
                            // getString throws when a key is missing, so every later field is left
                            // unset and initCity is skipped.
                            remarkTv.setText(jb.getString("Remark"));
                            addressTv.setText(jb.getString("Address"));
                            nickNameTv.setText(jb.getString("NickName"));
                            // A sex value other than "1" or "2", or an age outside "0" to "3",
                            // leaves that spinner at its current selection.
                            if(jb.getString("Sex").equals("1"))
                                sexSpinner.setSelection(0);
                            if(jb.getString("Sex").equals("2"))
                                sexSpinner.setSelection(1);
                            if(jb.getString("Age").equals("0"))
                                ageSpinner.setSelection(0);
                            if(jb.getString("Age").equals("1"))
                                ageSpinner.setSelection(1);
                            if(jb.getString("Age").equals("2"))
                                ageSpinner.setSelection(2);
                            if(jb.getString("Age").equals("3"))
                                ageSpinner.setSelection(3);
                            // Geocoding starts only after the server values are written, so
                            // initCity's empty-field check sees the stored address.
                            initCity();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        // On failure the fields stay as they were and initCity is never called.
                        progressBar.hide();
                        Toast.makeText(
                                getApplication(),
                                "网络异常，请稍后再试...",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
