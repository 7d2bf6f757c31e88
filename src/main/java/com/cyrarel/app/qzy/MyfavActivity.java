/*
 * Shows a paged, pull-to-refresh list of the user's favourite visit posts fetched from the API
 * host, and sends row taps to detail, user, comment and like actions. onCreate builds one shared
 * List that both the adapter and initListView's callback use; the callback clears or appends to it
 * and then notifies the adapter. PageIndex, canNext and the saved X/Y coordinates carry over
 * between pulls: pull-down resets the page and re-reads the coordinates, while pull-up reuses
 * them. The adapter stores each row's position in view tags so the click listeners can find that
 * row's map.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyfavActivity extends ActionBarActivity {
    // 列表对象
    private PullToRefreshListView lv;
    // 适配器对象
    private MyfavAdapter adapter;
    // 列表数据列表
    private List<Map<String,Object>> list;
    // 请求的分页数
    private int PageIndex = 1;
    // 是否有更多数据
    public boolean canNext = false;
    /**
     * Copied from Common.userX/userY only at create time and on pull-down, so every pull-up page
     * is requested with the same coordinates as the first page.
     */
    public String baseUserX = "";
    public String baseUserY = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfav);

        // Take the first snapshot of the coordinates before the first request at the end of
        // onCreate.
        baseUserX = Common.userX;
        baseUserY = Common.userY;
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 列表初始化
        list = new ArrayList<Map<String,Object>>();
        lv = (PullToRefreshListView) findViewById(R.id.home_list);
        // The adapter keeps this same list object, so the callback has to change the list in place
        // rather than assign a new one.
        adapter = new MyfavAdapter(this,list,R.layout.listview_myfav);
        lv.setAdapter(adapter);
        // BOTH turns on pull-down (refresh) and pull-up (next page).
        lv.setMode(PullToRefreshBase.Mode.BOTH);
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");
                refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
                refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // Page 1 makes the response handler clear the list before it adds rows.
                PageIndex = 1;
                baseUserX = Common.userX;
                baseUserY = Common.userY;
                initListView();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
                refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
                refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // No reset here: it asks for the PageIndex that the last successful response moved
                // forward.
                initListView();
            }
        });

        // Loads the first page without any pull gesture.
        initListView();
    }

    // 列表数据加载
    private JSONArray contentArray;
    /**
     * Builds a GET request from the current PageIndex and coordinates, then fills the shared list
     * in the async callback; PageIndex only moves forward after a non-empty or still-continuing
     * response.
     */
    public void initListView(){
        RequestParams params = new RequestParams();
        params.put("PageIndex",PageIndex);
        // The page size is sent as the string "50", while PageIndex is sent as an int.
        params.put("PageSize","50");
        params.put("X",baseUserX);
        params.put("Y",baseUserY);
        params.put("Uid",Common.UserModel.GetUserString(MyfavActivity.this, "Uid"));
        String Url = "http://"+ Common.apiHost +"/qzy/visit/myfavlist.html";
        HttpRestClient.get(Url,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String requestContent = new String(bytes);
                System.out.println(requestContent);
                JSONObject jb = null;
                try {
                    jb = new JSONObject(requestContent);
                    contentArray = jb.getJSONArray("messagelist");
                    // Only a page-1 response replaces the list; later pages append to it.
                    if(PageIndex == 1){
                        // removeAll(list) empties the list in place, so the adapter's reference
                        // stays valid.
                        list.removeAll(list);
                    }
                    // The "no more" case needs both an empty array and canNext still false from
                    // the earlier response. Example: page 3 comes back empty while canNext is
                    // true, so the else branch runs, PageIndex becomes 4 and canNext is set again
                    // from "cannext".
                    if(contentArray.length() == 0 && !canNext){
                        Toast.makeText(MyfavActivity.this, "没有更多数据了",Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                        lv.onRefreshComplete();
                    }else{
                        PageIndex++;
                        // Any "cannext" value other than "0" counts as more data.
                        if(jb.getString("cannext").equals("0")){
                            canNext = false;
                        }else{
                            canNext = true;
                        }
                        for(int hh = 0; hh < contentArray.length(); hh++){
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject item = contentArray.getJSONObject(hh);
                            map.put("name",item.getString("name"));
                            // Turns the two-character sequences backslash-n and backslash-r into
                            // real newline and carriage-return characters.
                            map.put("message",item.getString("message").replace("\\n","\n").replace("\\r","\r"));
                            map.put("image",item.getString("image"));
                            map.put("mid",item.getString("mid"));
                            map.put("time",item.getString("time"));
                            map.put("address",item.getString("address"));
                            map.put("location",item.getString("location"));
                            map.put("uid",item.getString("uid"));
                            map.put("viewCount",item.getString("viewCount"));
                            map.put("zhangCount",item.getString("zhangCount"));
                            map.put("msgCount",item.getString("msgCount"));
                            list.add(map);
                        }
                        adapter.notifyDataSetChanged();
                        lv.onRefreshComplete();
                    }
                } catch (JSONException e) {
                    // getString throws when any field is missing, so one bad item ends the loop
                    // here. Rows added before it stay in the list, but notifyDataSetChanged is not
                    // called.
                    e.printStackTrace();
                    lv.onRefreshComplete();
                    Toast.makeText(MyfavActivity.this, "服务器错误，请稍后再试...",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // PageIndex is left unchanged, so the next pull-up asks for the same page again.
                lv.onRefreshComplete();
                Toast.makeText(MyfavActivity.this, "网络连接异常，请重新再试",Toast.LENGTH_SHORT).show();
                lv.onRefreshComplete();
            }
        });
    }

    // 自定义列表适配器
    public class MyfavAdapter extends SimpleAdapter {

        private Context mContext;
        private int mResource;
        private List<? extends Map<String, ?>> mData;
        /**
         * These hold the like button tapped most recently and its progress dialog;
         * ZhangResponseHandler copies them when it is constructed.
         */
        private View zhangView;
        private ProgressDialog progressBar;
        @SuppressWarnings("unchecked")
        public MyfavAdapter(Context context,
                           List<? extends Map<String, ?>> data, int resource) {
            // from/to are null because getView below binds every field itself.
            super(context, data, resource, null, null);
            this.mContext = context;
            this.mResource = resource;
            this.mData = data;
        }
        /**
         * Inflates a fresh row on every call instead of reusing convertView, and tags the row and
         * its sub-views with the position so each listener finds its own map.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view = layoutInflater.inflate(mResource,null);
            view.setTag(position);

            ImageView hd_img =(ImageView) view.findViewById(R.id.list_home_image);
            // The image loads asynchronously; when it finishes, the bitmap is replaced by a copy
            // with rounded corners of radius 7.
            ImageLoader.getInstance().displayImage(mData.get(position).get("image").toString(), hd_img, Common.nopicOptions, new ImageLoadingListener(){
                @Override
                public void onLoadingStarted(String uri, View view) {

                }
                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(Common.toRoundCorner(loadedImage, 7));
                }
                @Override
                public void onLoadingCancelled(String uri, View view) {
                }
            });

            ((TextView)view.findViewById(R.id.list_home_name)).setText(mData.get(position).get("name").toString());
            ((TextView)view.findViewById(R.id.list_home_message)).setText(mData.get(position).get("message").toString());
            ((TextView)view.findViewById(R.id.list_home_time)).setText(mData.get(position).get("time").toString());
            ((TextView)view.findViewById(R.id.list_home_address)).setText(mData.get(position).get("address").toString());
            ((TextView)view.findViewById(R.id.list_home_location)).setText(mData.get(position).get("location").toString());
            ((TextView)view.findViewById(R.id.list_home_viewcount)).setText(mData.get(position).get("viewCount").toString());
            ((TextView)view.findViewById(R.id.list_home_zhangcount)).setText(mData.get(position).get("zhangCount").toString());
            ((TextView)view.findViewById(R.id.list_home_msgcount)).setText(mData.get(position).get("msgCount").toString());

            // A tap anywhere on the row reads the position back from the tag and opens
            // VisitinfoActivity with that post's mid.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();

                    Intent mIntent = new Intent(MyfavActivity.this,VisitinfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("mid",mid);
                    mIntent.putExtra("mBundle", mBundle);
                    startActivity(mIntent);
                }
            });

            // The user area opens the poster's profile and passes both the poster uid (Uid) and
            // the post mid (Vid).
            View list_user = view.findViewById(R.id.listview_home_user);
            list_user.setTag(position);
            list_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String uid = mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString();
                    String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();
                    Intent mainIntent = new Intent(MyfavActivity.this,VisituserinfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Uid",uid);
                    mBundle.putString("Vid",vid);
                    mainIntent.putExtra("mBundle", mBundle);
                    startActivity(mainIntent);
                }
            });

            // The comment area opens the comment screen for this post under the key visitID.
            View listview_home_pinlun = view.findViewById(R.id.listview_home_pinlun);
            listview_home_pinlun.setTag(position);
            listview_home_pinlun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();

                    Intent mIntent = new Intent(MyfavActivity.this,VisitpinglunActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("visitID",vid);
                    mIntent.putExtra("mBundle", mBundle);
                    startActivity(mIntent);
                }
            });

            // The like button sends a like request for this post, but only when the user is logged
            // in.
            View list_zhange = view.findViewById(R.id.listview_home_zhang);
            list_zhange.setTag(position);
            list_zhange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the login check, so this field changes even on a tap that
                    // sends no request.
                    zhangView = v;
                    // When the user is not logged in, the tap does nothing and shows no message.
                    if(Common.UserModel.IsLogin(MyfavActivity.this)){
                        String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();
                        progressBar = new ProgressDialog(MyfavActivity.this);
                        progressBar.setMessage("正在提交数据，请稍后...");
                        // A touch outside closes only the dialog; the request keeps running, and
                        // its handler still calls dismiss later.
                        progressBar.setCanceledOnTouchOutside(true);
                        progressBar.show();

                        RequestParams params = new RequestParams();
                        params.put("Uid",Common.UserModel.GetUserInt(MyfavActivity.this,"Uid"));
                        params.put("VisitID",vid);
                        // The handler is built after zhangView and progressBar are set, so it
                        // keeps this tap's button and dialog.
                        HttpRestClient.get("http://"+ Common.apiHost +"/qzy/visit/addmyzhang.html",params,new ZhangResponseHandler());
                    }
                }
            });

            return view;
        }

        class ZhangResponseHandler extends AsyncHttpResponseHandler{
            // 本次点赞的按钮和提示框
            private final View zhangView = MyfavAdapter.this.zhangView;
            /**
             * Field initializers run at construction, so a later tap that overwrites the adapter's
             * fields does not change which dialog this handler closes or which count it updates.
             */
            private final ProgressDialog progressBar = MyfavAdapter.this.progressBar;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Dismissed first, so the dialog closes whether the response turns out to be an
                // error, a success or bad JSON.
                progressBar.dismiss();
                String requestContent = new String(bytes);
                try {
                    JSONObject jb = new JSONObject(requestContent);
                    // The server reports a rejected like through an "Error" key instead of an HTTP
                    // failure.
                    if(jb.has("Error")){
                        Toast.makeText(MyfavActivity.this, jb.getString("Error"),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(MyfavActivity.this, "点赞成功",Toast.LENGTH_SHORT).show();
                        // Expects the like button to be a ViewGroup whose second child is the
                        // count TextView, and sets its text to the server's "result" value.
                        TextView zhangeCount = (TextView)((ViewGroup)zhangView).getChildAt(1);
                        zhangeCount.setText(jb.getString("result"));
                    }
                } catch (JSONException e) {
                    // Bad JSON or a missing "result" key ends up here after the dialog has already
                    // been dismissed.
                    Toast.makeText(MyfavActivity.this, "服务器错误，请稍后再试...",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure: close this tap's dialog and leave the count as it was.
                progressBar.dismiss();
                Toast.makeText(MyfavActivity.this, "网络异常，请稍后再试...",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
