/*
 * Shows one visit post with its comment or sign-up list, and lets the user comment, reply, share,
 * favourite, like, join, and (as the poster) approve or reject sign-ups. infoInit fetches the post
 * and fills the header views while also setting the state later clicks depend on: UserID, isMe,
 * canBM, cBM and the share fields. initListView fetches up to 100 log rows into the shared list,
 * which VisitinfoAdapter renders; isBM picks which tab is fetched and how rows are drawn. Child
 * screens are started for a result, and onActivityResult reloads both requests when they return
 * result code 3002 or 3005. Mid must be read from the launching bundle before any request, since
 * every endpoint is keyed by it.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitinfoActivity extends ActionBarActivity {
    /**
     * Static, so it is created when the class is first loaded and posts to that thread's looper;
     * onCreate uses it to queue addPL from a worker thread.
     */
    private static Handler handler = new Handler();
    /**
     * Read from the launching bundle and sent only with the detail request in infoInit.
     */
    public String MsgID = "0";
    /**
     * Set to true once the join request succeeds and the sign-up screen is launched.
     */
    public boolean bm = false;
    /**
     * Copied from the server's CanBM1 field by infoInit; when it is "1", returning with result
     * 3005 shows the "awaiting review" toast instead of the plain success toast.
     */
    public String cBM = "0";
    /**
     * Visit id from the launching bundle; sent as ID or VisitID with every request on this screen
     * and passed to each child screen.
     */
    public String Mid = "0";
    /**
     * Logged-in user id as a string, or "0" when nobody is logged in; sent with the detail and
     * list requests.
     */
    public String Uid = "0";
    /**
     * Becomes true only after infoInit finds that the visit's UserID equals the logged-in Uid;
     * before that response the sign-up tab cannot be opened, and profiles are not flagged canSee.
     */
    public boolean isMe = false;
    /**
     * Id of the user who posted the visit, taken from the detail response; stays "0" until then,
     * and that value is passed to the profile screen if tapped earlier.
     */
    public String UserID = "0";
    private int Type;
    private View baseView;
    /**
     * Last loglist array received; its length drives both the row loop and the height calculation
     * in initListView.
     */
    private JSONArray contentArray;
    /**
     * Backing list given to the adapter, which keeps this same reference, so initListView empties
     * and refills it in place rather than replacing it.
     */
    private List<Map<String, Object>> list;
    private ListView lv;
    private VisitinfoAdapter adapter;
    private int PageIndex = 1;
    /**
     * wxtitle, wxcontent and wxurl are filled by infoInit from NickName, Des and Mid; they stay
     * empty strings until that response arrives.
     */
    public String wxtitle = "";
    public String wxcontent = "";
    public String wxurl = "";
    private static final int THUMB_SIZE = 150;
    private IWXAPI api;

    /**
     * Unrounded bitmap of the visit picture, kept separately from the rounded copy shown on
     * screen; null until the image finishes loading.
     */
    public Bitmap wxImg;
    /**
     * Gate for the join button; starts true, so a tap before the detail response arrives still
     * sends the join request.
     */
    public boolean canBM=true;
    /**
     * Selected tab: 0 lists comments, 1 lists sign-ups. It is sent as the BM parameter and also
     * decides the tab colours and whether rows show approval controls.
     */
    public int isBM=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitinfo);
        findViewById(R.id.page_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry this bundle, or the calls below throw a
        // NullPointerException; Mid and MsgID are read here because every request made below
        // depends on them.
        Bundle mBundle = getIntent().getBundleExtra("mBundle");
        Mid = mBundle.getString("mid");
        MsgID = mBundle.getString("msgid");
        // Missing key defaults to 0, so the comments tab opens unless the caller asks for
        // sign-ups.
        isBM=mBundle.getInt("isBM",0);

        // Set by the publishing flow to confirm that the visit was just posted.
        if (mBundle.getBoolean("isSend")) {
            Toast.makeText(this, "活动发布成功", Toast.LENGTH_SHORT).show();
        }

        // When isPl is set, the comment editor opens straight away; the posted runnable queues on
        // the handler's looper, so addPL runs after onCreate has finished setting up the views.
        boolean isPL = mBundle.getBoolean("isPl", false);
        if (isPL) {
            new Thread(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            addPL("0","");
                        }
                    });
                }
            }).start();
        }


        // Uid is left at "0" unless the user is logged in, and both requests below are sent with
        // that value.
        if (Common.UserModel.IsLogin(this, true)) {
            Uid = Common.UserModel.GetUserString(this, "Uid");
        }

        // List, ListView and adapter must be wired up before initListView runs, because its
        // response writes into list and measures rows through adapter.
        list = new ArrayList<Map<String, Object>>();
        lv = (ListView)findViewById(R.id.listview_visiinfo);
        adapter = new VisitinfoAdapter(this, list, R.layout.listview_visitiinfo);
        lv.setAdapter(adapter);


        // infoInit and initListView are asynchronous, so their responses can arrive in either
        // order; initTag runs synchronously and colours the tabs from the isBM value read from the
        // bundle.
        infoInit();
        initListView();
        initTag();
        // Opens the poster's profile, passing UserID and the visit id; BaseUid is added only when
        // a non-zero user id is stored locally.
        findViewById(R.id.visitinfo_user).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(VisitinfoActivity.this, VisituserinfoActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("Uid",UserID);
                mBundle.putString("Vid",Mid);
                if( Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid")!=0){
                    mBundle.putString("BaseUid",Common.UserModel.GetUserString(VisitinfoActivity.this, "Uid"));
                }


                mIntent.putExtra("mBundle",mBundle);
                startActivity(mIntent);
            }
        });

        // Opens the share dialog for this visit.
        findViewById(R.id.visitinfo_fx).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){

                WXDialogView dialog=new WXDialogView(VisitinfoActivity.this);
                dialog.show();
            }
        });

        // Both comment buttons open the editor with fid "0" and no prefilled text, meaning a new
        // top-level comment rather than a reply.
        findViewById(R.id.visitinfo_base_pl_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addPL("0","");
            }
        });

        findViewById(R.id.visitinfo_user_pl_btm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addPL("0","");
            }
        });

        // Join flow: it stops silently when canBM is false, shows a toast when Common.OpenEdit
        // fails (binding a phone is needed to sign up), and does nothing more when not logged in.
        // Otherwise it asks the server to register the join and then opens the sign-up form.
        findViewById(R.id.visitinfo_user_bm_btm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!canBM){
                    return;
                }
                if(!Common.OpenEdit(VisitinfoActivity.this)) {

                    Toast.makeText(getApplicationContext(), "绑定手机才能报名", Toast.LENGTH_SHORT).show();

                    return;
                }
                if(Common.UserModel.IsLogin(VisitinfoActivity.this)) {
                    // Replaces the shared progressBar reference; the older dialog, if still
                    // showing, is no longer referenced from this field.
                    progressBar = new ProgressDialog(VisitinfoActivity.this);
                    progressBar.setMessage("正在提交数据，请稍后...");
                    progressBar.setCanceledOnTouchOutside(true);
                    progressBar.show();

                    RequestParams params = new RequestParams();
                    params.put("Uid", Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid"));
                    params.put("VisitID", Mid);

                    // The server signals failure with an Error key in its JSON body; a body
                    // without that key counts as success, whatever its other contents.
                    HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/addmyinjon.html", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            progressBar.dismiss();
                            String requestContent = new String(response);
                            try {
                                JSONObject jb = new JSONObject(requestContent);
                                if (jb.has("Error")) {
                                    Toast.makeText(VisitinfoActivity.this, jb.getString("Error"), Toast.LENGTH_SHORT).show();

                                } else {
                                    Intent mIntent = new Intent(VisitinfoActivity.this, VisitbmActivity.class);
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("isBM", "1");
                                    mBundle.putString("fid", "0");
                                    mBundle.putString("visitID", Mid);
                                    bm = true;
                                    mIntent.putExtra("mBundle", mBundle);
                                    // onActivityResult branches on the result code, not on this
                                    // request code, so the refresh only happens if the sign-up
                                    // screen finishes with result 3005.
                                    startActivityForResult(mIntent, 3005);

                                }
                            } catch (JSONException e) {
                                // Reached when the body is not valid JSON.
                                Toast.makeText(VisitinfoActivity.this, "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            progressBar.dismiss();
                            Toast.makeText(VisitinfoActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                        }

                    });

                }


            }
        });

        // Adds the visit to the user's favourites; it uses the same Error-key convention as the
        // join request and is ignored when not logged in.
        findViewById(R.id.visitinfo_addfav).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Common.UserModel.IsLogin(VisitinfoActivity.this)){
                    progressBar = new ProgressDialog(VisitinfoActivity.this);
                    progressBar.setMessage("正在提交数据，请稍后...");
                    progressBar.setCanceledOnTouchOutside(true);
                    progressBar.show();

                    RequestParams params = new RequestParams();
                    params.put("Uid", Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid"));
                    params.put("VisitID", Mid);

                    HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/addmyfav.html", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            progressBar.dismiss();
                            String requestContent = new String(response);
                            try {
                                JSONObject jb = new JSONObject(requestContent);
                                if (jb.has("Error")) {
                                    Toast.makeText(VisitinfoActivity.this, jb.getString("Error"), Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(VisitinfoActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(VisitinfoActivity.this, "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            progressBar.dismiss();
                            Toast.makeText(VisitinfoActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                        }

                    });

                }
            }
        });

        // Likes the visit; on success the like counter is replaced with the server's result value
        // rather than being incremented locally.
        findViewById(R.id.visitinfo_zhang_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.UserModel.IsLogin(VisitinfoActivity.this)){
                    progressBar = new ProgressDialog(VisitinfoActivity.this);
                    progressBar.setMessage("正在提交数据，请稍后...");
                    progressBar.setCanceledOnTouchOutside(true);
                    progressBar.show();

                    RequestParams params = new RequestParams();
                    params.put("Uid", Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid"));
                    params.put("VisitID", Mid);

                    HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/addmyzhang.html", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            progressBar.dismiss();
                            String requestContent = new String(response);
                            try {
                                JSONObject jb = new JSONObject(requestContent);
                                if (jb.has("Error")) {
                                    Toast.makeText(VisitinfoActivity.this, jb.getString("Error"), Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(VisitinfoActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();

                                    TextView zhangeCount=(TextView)findViewById(R.id.visitinfo_zhangcount);
                                    zhangeCount.setText(jb.getString("result"));
                                }
                            } catch (JSONException e) {
                                Toast.makeText(VisitinfoActivity.this, "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            progressBar.dismiss();
                            Toast.makeText(VisitinfoActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                        }

                    });

                }
            }
        });

        // Switching to the sign-up tab is allowed only for the poster (isMe); it sets isBM to 1
        // before reloading, so the request asks for BM=1 and the rows get status controls.
        findViewById(R.id.visitinfo_bm_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMe){
                    isBM=1;
                    progressBar = new ProgressDialog(VisitinfoActivity.this);
                    progressBar.setMessage("正在加载数据，请稍后...");
                    progressBar.setCanceledOnTouchOutside(true);
                    progressBar.show();
                    // The dialog shown above is dismissed by initListView's response handler,
                    // success or failure.
                    initListView();
                    initTag();
                }
            }
        });
        // Any user can return to the comments tab, which reloads the list with BM=0.
        findViewById(R.id.visitinfo_pinlun_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isBM=0;
                progressBar = new ProgressDialog(VisitinfoActivity.this);
                progressBar.setMessage("正在加载数据，请稍后...");
                progressBar.setCanceledOnTouchOutside(true);
                progressBar.show();
                initListView();
                initTag();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Result 3002 comes back from the comment editor; both requests are repeated so the
        // counters and the list reflect the new comment, and the list response closes the dialog.
        if(resultCode==3002){
            progressBar = new ProgressDialog(this);
            progressBar.setMessage("正在加载数据，请稍后...");
            progressBar.setCanceledOnTouchOutside(true);
            progressBar.show();
            infoInit();
            initListView();
        }

        // Result 3005 comes back from the sign-up form; the toast wording depends on cBM from the
        // last detail response, and no progress dialog is shown for this reload.
        if(resultCode==3005){
            if("1".equals(cBM)) {
                Toast.makeText(getApplicationContext(), "报名已提交，您可以在我的应约中查看邀约者审核状态", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"报名成功，您可以在我的应约中查看邀约者联系方式",Toast.LENGTH_SHORT).show();
            }

                infoInit();
                initListView();

        }
    }

    /**
     * Draws the active tab in black and the other in grey: with isBM 0 the comments label is
     * black; with any other value the sign-up label is black.
     */
    public void initTag(){
        if(isBM==0){
            TextView tag_bm=(TextView)findViewById(R.id.visitinfo_bmcount_text);
            tag_bm.setTextColor(Color.parseColor("#B8B8B8"));
            TextView tag_pl=(TextView)findViewById(R.id.visitinfo_msgcount_text);
            tag_pl.setTextColor(Color.parseColor("#000000"));
        }else{
            TextView tag_bm=(TextView)findViewById(R.id.visitinfo_bmcount_text);
            tag_bm.setTextColor(Color.parseColor("#000000"));
            TextView tag_pl=(TextView)findViewById(R.id.visitinfo_msgcount_text);
            tag_pl.setTextColor(Color.parseColor("#B8B8B8"));
        }

    }

    /**
     * Opens the comment editor with request code 3002. Fid "0" means a new comment; a row tap
     * passes that row's uid and a prefilled "回复：" plus the row's name, so the editor treats it as
     * a reply.
     */
    public void addPL(String Fid,String Content){
        Intent mIntent = new Intent(VisitinfoActivity.this, VisitpinglunActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("fid",Fid);
        mBundle.putString("isBM", "0");
        mBundle.putString("content",Content);
        mBundle.putString("visitID", Mid);
        mIntent.putExtra("mBundle", mBundle);
        startActivityForResult(mIntent, 3002);
    }

    /**
     * Fetches the visit details for Mid, sending the viewer's Uid, MsgID and stored coordinates,
     * and copies the fields into the header views and into the state used by later clicks.
     */
    public void infoInit(){
        RequestParams params = new RequestParams();
        params.put("ID", Mid);
        params.put("Uid", Uid);
        params.put("MsgID", MsgID);
        params.put("X", Common.userX);
        params.put("Y", Common.userY);
        String Url = "http://" + Common.apiHost + "/qzy/visit/getvisitinfo.html";

        HttpRestClient.get(Url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decodes the body with the platform default charset.
                String requestContent = new String(response);
                System.out.println(requestContent);
                try {
                    JSONObject jb = new JSONObject(requestContent);

                    ImageView hd_img=(ImageView)findViewById(R.id.visitinfo_image);
                    // The displayed copy gets rounded corners with radius 7, while wxImg keeps the
                    // original bitmap; a failed load leaves wxImg unchanged.
                    ImageLoader.getInstance().displayImage(jb.getString("Pic"),hd_img, Common.nopicOptions, new ImageLoadingListener() {
                        public void onLoadingStarted(String imageUri, View view){
                        }
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason){
                        }
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap){
                            ((ImageView)view).setImageBitmap(Common.toRoundCorner(bitmap, 7.0f));
                            wxImg=bitmap;
                        }
                        public void onLoadingCancelled(String imageUri, View view){
                        }
                    });

                    // The server sends line breaks in Des as literal backslash-n and backslash-r
                    // sequences, so the description view replaces them with real control
                    // characters; for example the text a\nb becomes two lines. wxcontent keeps the
                    // raw text.
                    wxtitle=jb.getString("NickName");
                    wxcontent=jb.getString("Des");
                    wxurl="http://share.example/mobile/qzy/info.html?Nid="+Mid;

                    ((TextView)findViewById(R.id.visitinfo_name)).setText( jb.getString("NickName"));
                    ((TextView)findViewById(R.id.visitinfo_message)).setText(jb.getString("Des").replace("\\n","\n").replace("\\r","\r"));
                    ((TextView)findViewById(R.id.visitinfo_time)).setText(jb.getString("SendTime"));
                    ((TextView)findViewById(R.id.visitinfo_address)).setText(jb.getString("Address"));
                    ((TextView)findViewById(R.id.visitinfo_location)).setText(jb.getString("Location"));
                    ((TextView)findViewById(R.id.visitinfo_viewcount)).setText(jb.getString("ViewCount"));
                    ((TextView)findViewById(R.id.visitinfo_zhangcount)).setText(jb.getString("ZhangCount"));
                    ((TextView)findViewById(R.id.visitinfo_msgcount)).setText(jb.getString("MsgCount"));
                    ((TextView)findViewById(R.id.visitinfo_msgcount_text)).setText("评论("+jb.getString("MsgCount")+")");
                    ((TextView)findViewById(R.id.visitinfo_bmcount_text)).setText("报名("+jb.getString("BMCount")+")");
                    ((TextView)findViewById(R.id.visitinfo_allmsgcount)).setText("共"+jb.getString("MsgCount")+"条评论：");

                    // Age codes 0 to 3 map to "不限" or an age range; any other value leaves
                    // whatever text the view already had.
                    TextView age=(TextView)findViewById(R.id.visitinfo_age);
                    UserID=jb.getString("UserID");
                    if(jb.getString("Age").equals("0")){
                        age.setText("不限");
                    }
                    if(jb.getString("Age").equals("1")){
                        age.setText("0-2岁");
                    }
                    if(jb.getString("Age").equals("2")){
                        age.setText("3-6岁");
                    }
                    if(jb.getString("Age").equals("3")){
                        age.setText("7-12岁");
                    }

                    // CanBM "0" only greys the join button here; the click gate itself is canBM,
                    // set further down.
                    if(jb.getString("CanBM").equals("0")){
                        findViewById(R.id.visitinfo_user_bm_btm).setBackgroundColor(Color.parseColor("#BBBBBB"));
                    }

                    // isMe is only ever set to true here; it is never reset to false, even if a
                    // later response shows another owner.
                    if(Common.UserModel.IsLogin(VisitinfoActivity.this,true)) {
                        if(jb.getString("UserID").equals(Common.UserModel.GetUserString(VisitinfoActivity.this,"Uid"))){
                            isMe=true;
                        }
                    }
                    ((TextView)findViewById(R.id.visitinfo_user_bm_btm)).setText(jb.getString("BMMsg"));

                    // Any CanBM value other than "1", including "0", disables joining.
                    cBM=jb.getString("CanBM1");
                    if(jb.getString("CanBM").equals("1")){
                        canBM=true;
                    }else{
                        canBM=false;
                    }


                } catch(JSONException e) {
                    e.printStackTrace();

                }

            }

            // Failures leave all views and state as they were before the call.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                Toast.makeText(getApplicationContext(), "网络连接异常，请重新再试", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Shared by the activity's handlers; list responses dismiss it only when it is non-null, so
     * onCreate's first load, which shows no dialog, cannot fail here.
     */
    private ProgressDialog progressBar;
    /**
     * Reloads the whole current tab as one page of up to 100 rows for Mid; isBM selects comments
     * (0) or sign-ups (1).
     */
    public void initListView(){


        RequestParams params=new RequestParams();
        params.put("PageIndex",1);
        params.put("PageSize","100");
        params.put("X",Common.userX);
        params.put("Y",Common.userY);
        params.put("VisitID",Mid);
        params.put("BM",isBM);

        params.put("Uid",Uid);
        // A fresh random value gives every request a different query string, so a cache keyed on
        // the URL cannot hand back an older list.
        params.put("t", UUID.randomUUID().toString());
        String Url="http://" + Common.apiHost + "/qzy/visit/visitloglist.html";
        HttpRestClient.get(Url,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressBar!=null) {
                    progressBar.dismiss();
                }
                String requestContent = new String(response);
                System.out.println(requestContent);
                try {
                    int otherTip=0;
                    JSONObject jb = new JSONObject(requestContent);
                    contentArray = jb.getJSONArray("loglist");
                    // Removing the list's own elements empties it in place, keeping the instance
                    // the adapter holds.
                    list.removeAll(list);
                    for(int hh=0; hh<contentArray.length(); hh++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        JSONObject item = contentArray.getJSONObject(hh);
                        map.put("name", item.getString("name"));
                        map.put("message", item.getString("message").replace("\\n","\n").replace("\\r","\r"));
                        map.put("image", item.getString("image"));
                        map.put("time", item.getString("time"));
                        map.put("location", item.getString("location"));
                        map.put("uid", item.getString("uid"));
                        map.put("bm", item.getString("bm"));
                        map.put("ispass", item.getString("ispass"));
                        list.add(map);

                        // Each sign-up row in the sign-up tab shows an extra status row, so 30
                        // pixels are added to the estimated height for each one.
                        if(item.getString("bm").equals("1")&&isBM==1){
                            otherTip+=30;
                        }
                    }

                    // All rows are assumed to be as tall as the first, measured unconstrained.
                    // Example: first row 80 px, divider 1 px, 5 rows, 2 of them sign-ups gives
                    // (80+1)*5+60 = 465, and the view is set to 475. An empty response leaves the
                    // previous height in place.
                    if(contentArray.length() > 0) {
                        // 手动测量一行的高度，使ListView完全显示
                        View listItem = adapter.getView(0, null, lv);
                        listItem.measure(0, 0);
                        int totalHeight = (listItem.getMeasuredHeight() + lv.getDividerHeight()) * contentArray.length()+otherTip;
                        lv.getLayoutParams().height =totalHeight+10 ;
                        lv.setFocusable(false);
                    }

                    // Runs after the height is set, so the adapter redraws into the resized view.
                    adapter.notifyDataSetChanged();

                }catch(JSONException e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                if(progressBar!=null) {
                    progressBar.dismiss();
                }
                Toast.makeText(getApplicationContext(),"网络连接异常，请重新再试",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Renders log rows by hand: the base class is given null from and to arrays, so its own
     * binding is not used, and getView does all the work from mData.
     */
    public class VisitinfoAdapter extends SimpleAdapter {
        private Context mContext;
        /**
         * Same list object as the activity's list, so clearing and refilling it in initListView is
         * visible here.
         */
        private List<? extends  Map<String,?>> mData;
        private int mResource;

        /**
         * This adapter's own dialog field, separate from the activity's; it is dismissed only by
         * the approve and reject handlers below.
         */
        private ProgressDialog progressBar;
        private View zhangView;

        public VisitinfoAdapter(Context context,List<? extends Map<String ,?>> data,int resource){
            super(context,data,resource,null,null);
            mContext=context;
            mResource=resource;
            mData=data;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView; the row's tag holds its
         * position, and the click handlers read that tag to look up the row data when they run.
         */
        @Override
        public View getView(final int position,View convertView, ViewGroup parent) {
            LayoutInflater mInflater=LayoutInflater.from(mContext);
            View v=mInflater.inflate(mResource,null);
            v.setTag(position);

            ImageView hd_img=(ImageView)v.findViewById(R.id.list_visitinfo_image);
            ImageLoader.getInstance().displayImage(mData.get(position).get("image").toString(),hd_img, Common.nopicOptions, new ImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view){
                }
                public void onLoadingFailed(String imageUri, View view, FailReason failReason){
                }
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap){
                    ((ImageView)view).setImageBitmap(Common.toRoundCorner(bitmap, 7.0f));
                }
                public void onLoadingCancelled(String imageUri, View view){
                }
            });

            ((TextView)v.findViewById(R.id.list_visitinfo_name)).setText(mData.get(position).get("name").toString());
            ((TextView)v.findViewById(R.id.list_visitinfo_message)).setText(mData.get(position).get("message").toString());
            ((TextView)v.findViewById(R.id.list_visitinfo_time)).setText(mData.get(position).get("time").toString());

            // Tapping a row opens a reply to that row's author: the row's uid becomes fid and its
            // name follows the reply prefix.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPL(mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString(),"回复："+mData.get(Integer.parseInt(v.getTag().toString())).get("name").toString());

                }
            });


            View h_user=v.findViewById(R.id.listview_home_user);

            // Approval controls appear only for sign-up rows (bm "1") in the sign-up tab. An
            // ispass of 0 is pending and shows the approve and reject buttons; 1 and 2 show their
            // respective status views, with the pending group hidden.
            if(mData.get(position).get("bm").toString().equals("1")&&isBM==1){
                if(mData.get(position).get("ispass").toString().equals("0")){
                    v.findViewById(R.id.list_home_changeStatus0).setVisibility(View.VISIBLE);
                    View tg=v.findViewById(R.id.list_home_changeStatus_tg);
                    tg.setTag(position);
                    View jj=v.findViewById(R.id.list_home_changeStatus_jj);
                    jj.setTag(position);
                    // Approve sends ispass 1 for the tapped row's uid; it runs only when logged
                    // in.
                    tg.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Common.UserModel.IsLogin(VisitinfoActivity.this)) {
                                progressBar = new ProgressDialog(VisitinfoActivity.this);
                                progressBar.setMessage("正在提交数据，请稍后...");
                                progressBar.setCanceledOnTouchOutside(true);
                                progressBar.show();

                                RequestParams params = new RequestParams();
                                params.put("Uid", Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid"));
                                params.put("VisitID", Mid);
                                params.put("PassUid", mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString());
                                params.put("ispass", 1);

                                // Any successful HTTP response reloads the list, whatever its body
                                // contains, and the reloaded row then shows its new ispass state.
                                HttpRestClient.post("http://" + Common.apiHost + "/qzy/visit/passVisitLog.html", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        progressBar.dismiss();
                                        initListView();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                                        progressBar.dismiss();
                                        Toast.makeText(VisitinfoActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                                    }

                                });

                            }
                        }
                    });
                    // Reject follows the same path as approve but sends ispass 2.
                    jj.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Common.UserModel.IsLogin(VisitinfoActivity.this)) {
                                progressBar = new ProgressDialog(VisitinfoActivity.this);
                                progressBar.setMessage("正在提交数据，请稍后...");
                                progressBar.setCanceledOnTouchOutside(true);
                                progressBar.show();

                                RequestParams params = new RequestParams();
                                params.put("Uid", Common.UserModel.GetUserInt(VisitinfoActivity.this, "Uid"));
                                params.put("VisitID", Mid);
                                params.put("PassUid", mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString());
                                params.put("ispass", 2);

                                HttpRestClient.post("http://" + Common.apiHost + "/qzy/visit/passVisitLog.html", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        progressBar.dismiss();
                                        initListView();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                                        progressBar.dismiss();
                                        Toast.makeText(VisitinfoActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                                    }

                                });

                            }

                        }
                    });
                }else if(mData.get(position).get("ispass").toString().equals("1")){
                    v.findViewById(R.id.list_home_changeStatus0).setVisibility(View.GONE);
                    v.findViewById(R.id.list_home_changeStatus1).setVisibility(View.VISIBLE);
                }else if(mData.get(position).get("ispass").toString().equals("2")){
                    v.findViewById(R.id.list_home_changeStatus0).setVisibility(View.GONE);
                    v.findViewById(R.id.list_home_changeStatus2).setVisibility(View.VISIBLE);
                }
            }else{
                // Comment rows, and every row in the comments tab, hide the pending controls.
                v.findViewById(R.id.list_home_changeStatus0).setVisibility(View.GONE);
            }
            // Opens the tapped user's profile; canSee is added only when that row is a sign-up and
            // the viewer owns the visit.
            h_user.setTag(position);
            v.findViewById(R.id.listview_home_user).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(VisitinfoActivity.this, VisituserinfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Uid",mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString());
                    if(mData.get(Integer.parseInt(v.getTag().toString())).get("bm").toString().equals("1")&&isMe) {
                        mBundle.putBoolean("canSee",true);
                    }

                    mIntent.putExtra("mBundle",mBundle);
                    startActivity(mIntent);
                }
            });

            return v;
        }
    }
}
