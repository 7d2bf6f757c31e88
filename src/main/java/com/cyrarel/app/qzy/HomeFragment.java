/*
 * Shows a paged, pull-to-refresh feed of posts, switchable between a nearby feed and a hot feed
 * filtered by city. When the view is created, the stored user coordinates are reverse-geocoded to
 * a city name, and then the first page is loaded. initListView is the single loader. The tab
 * buttons, pull-down and pull-up all set the shared paging state (PageIndex, isHot, the
 * coordinates) and then call it. Its response fills the list that the inner HomeAdapter renders.
 * Each row opens detail, user or comment screens, or sends a like and updates the row's count in
 * place.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class HomeFragment extends Fragment {
    private View baseView;
    public PullToRefreshListView lv;
    private List<Map<String, Object>> list;
    private JSONArray contentArray;
    private HomeAdapter adapter;
    /**
     * Next page number to request. It is reset to 1 by tab switches and pull-down, and incremented
     * after each response that is appended.
     */
    public int PageIndex = 1;
    /**
     * Sent as the Age and SendType filters on every feed request. No code here changes them from
     * "0".
     */
    private String ageID = "0";
    private String sendTypeID = "0";

    /**
     * Selects the endpoint and parameter set in initListView. Its default of false means the first
     * load uses the nearby feed.
     */
    public boolean isHot = false;//true 热门，false 附近
    /**
     * Forwarded unchanged as the datetime parameter.
     */
    public String datetime = "";

    /**
     * Starts as the nationwide label. It is replaced by the geocoded city, and it is set back to
     * the label when a city's hot feed comes back empty on page 1.
     */
    public String cityName = "全国";

    /**
     * Holds the last response's cannext flag. initListView reads it before overwriting it, to
     * decide whether an empty page means the end of the feed.
     */
    public boolean canNext = false;

    //获取城市名称
    private void initCity() {
        RequestParams params = new RequestParams();
        // The location is sent as Y then X, that is latitude,longitude, with WGS84 coordinates. A
        // success, a JSON parse failure and a network failure all call initListView, so the first
        // feed load waits for this lookup but never depends on it succeeding.
        HttpRestClient.get("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location="+baseUserY+","+baseUserX+"&output=json&pois=0&coordtype=wgs84ll",
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        String requestContent = new String(bytes);
                        try {
                            JSONObject jb = new JSONObject(requestContent);

                            // The city sits two levels deep: result → addressComponent → city. A
                            // missing level throws JSONException, which leaves cityName unchanged.
                            JSONObject jb1 = new JSONObject(jb.getString("result"));
                            JSONObject jb2 = new JSONObject(jb1.getString("addressComponent"));
                            cityName = jb2.getString("city");
                            initListView();
                        } catch (JSONException e) {
                            initListView();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        Toast.makeText(baseView.getContext(), "无法获取城市信息，请稍后再试...", Toast.LENGTH_SHORT).show();
                        initListView();
                    }
                });
    }

    /**
     * Snapshot of the shared coordinates used in feed requests. It is re-read from Common on each
     * tab switch and pull-down, but not on pull-up, so later pages of a listing use the same
     * position as its first page.
     */
    public String baseUserX = "";
    public String baseUserY = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        baseView = inflater.inflate(R.layout.fragment_home, container, false);
        // Copied before initCity runs, because the geocoding URL is built from these fields.
        baseUserX = Common.userX;
        baseUserY = Common.userY;
        initCity();
        list = new ArrayList<Map<String, Object>>();
        lv = (PullToRefreshListView) baseView.findViewById(R.id.home_list);

        // The adapter keeps a reference to this same list. initListView mutates it in place and
        // then calls notifyDataSetChanged.
        adapter = new HomeAdapter(baseView.getContext(), list, R.layout.listview_home);

        baseView.findViewById(R.id.home_msg_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(getActivity(), MymsgActivity.class);
                startActivity(mIntent);
            }
        });

        baseView.findViewById(R.id.home_city_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(getActivity(), CitysearchActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("cityName", cityName);
                mIntent.putExtra("mBundle", mBundle);
                // Opens the city picker with the current name and request code 5002.
                startActivityForResult(mIntent, 5002);
            }
        });

        baseView.findViewById(R.id.home_remen_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hot tab shows the city button because its requests carry CityName. The
                // nearby tab hides it.
                baseView.findViewById(R.id.home_city_btn).setVisibility(View.VISIBLE);
                ViewGroup fujinBtn = (ViewGroup) baseView.findViewById(R.id.home_fujin_btn);
                ((TextView) fujinBtn.getChildAt(0)).setTextColor(Color.parseColor("#2DAA3E"));
                ((TextView) ((ViewGroup) v).getChildAt(0)).setTextColor(Color.parseColor("#FFFFFF"));
                // Switching to hot restarts at page 1 with fresh coordinates, then shows the
                // refresh indicator while initListView reloads.
                isHot = true;
                PageIndex = 1;
                baseUserX = Common.userX;
                baseUserY = Common.userY;
                lv.scrollTo(0,0);
                lv.setRefreshing(true);
                initListView();
            }
        });


        baseView.findViewById(R.id.home_fujin_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                baseView.findViewById(R.id.home_city_btn).setVisibility(View.GONE);
                ViewGroup remenBtn = (ViewGroup) baseView.findViewById(R.id.home_remen_btn);
                ((TextView) remenBtn.getChildAt(0)).setTextColor(Color.parseColor("#2DAA3E"));
                ((TextView) ((ViewGroup) v).getChildAt(0)).setTextColor(Color.parseColor("#FFFFFF"));
                // Same reset as the hot tab, but with isHot false, so the nearby endpoint is used
                // without CityName.
                isHot = false;
                PageIndex = 1;
                baseUserX = Common.userX;
                baseUserY = Common.userY;
                lv.scrollTo(0,0);
                lv.setRefreshing(true);
                initListView();
            }
        });

        //上拉加载
        lv.setAdapter(adapter);
        // BOTH enables pull-down to reload and pull-up to fetch the next page.
        lv.setMode(PullToRefreshBase.Mode.BOTH);
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");
                refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
                refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // A pull-down reload starts again at page 1, and page 1 clears the list when the
                // response arrives.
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
                // PageIndex is left as the previous response set it, so this request fetches the
                // next page and appends it.
                initListView();
            }
        });

        return baseView;
    }

    /**
     * Shows the tip badge only while the shared message count is positive; zero or a negative
     * count hides it.
     */
    public void initTip() {
        System.out.println(Common.appmsgCount);
        if (Common.appmsgCount > 0) {
            baseView.findViewById(R.id.appTip).setVisibility(View.VISIBLE);
        } else {
            baseView.findViewById(R.id.appTip).setVisibility(View.GONE);
        }
    }

    //加载内容
    public void initListView() {
        ((TextView) baseView.findViewById(R.id.home_city_text)).setText(cityName);
        // Nearby request: page, a fixed page size of 50, coordinates, filters and datetime.
        RequestParams params = new RequestParams();
        params.put("PageIndex", PageIndex);
        params.put("PageSize", "50");
        params.put("X", baseUserX);
        params.put("Y", baseUserY);
        params.put("Age", ageID);
        params.put("SendType", sendTypeID);
        params.put("datetime", datetime);
        String Url = "http://" + Common.apiHost + "/qzy/visit/fujin.html";
        // The hot feed rebuilds the parameters so it can add CityName, and it switches to the
        // remen endpoint.
        if (isHot) {
            params = new RequestParams();
            params.put("PageIndex", PageIndex);
            params.put("PageSize", "50");
            params.put("X", baseUserX);
            params.put("Y", baseUserY);
            params.put("CityName", cityName);
            params.put("Age", ageID);
            params.put("SendType", sendTypeID);
            params.put("datetime", datetime);
            Url = "http://" + Common.apiHost + "/qzy/visit/remen.html";
        }

        HttpRestClient.get(Url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String requestContent = new String(bytes);

                System.out.println(requestContent);
                try {
                    JSONObject jb = new JSONObject(requestContent);
                    contentArray = jb.getJSONArray("messagelist");
                    // The list is cleared only when the first page's response arrives, so the old
                    // rows stay visible during a reload.
                    if (PageIndex == 1) {
                        list.removeAll(list);
                        // An empty first page of a city's hot feed retries once with the
                        // nationwide label. The return skips the handling below for the empty
                        // page, and the retry ends the refresh.
                        if (contentArray.length() == 0 && isHot && cityName != "全国") {
                            cityName = "全国";
                            lv.scrollTo(0,0);
                            lv.setRefreshing(true);
                            initListView();
                            return;
                        }
                    }

                    // The canNext tested here comes from the previous response. For example, page
                    // 2 arrives with 50 rows and cannext "1", so PageIndex becomes 3 and canNext
                    // becomes true. If page 3 is then empty, the else branch still runs and
                    // advances to page 4, taking canNext from page 3's flag. Only an empty page
                    // after a cannext "0" response shows the no-more-data toast and keeps
                    // PageIndex.
                    if (contentArray.length() == 0 && !canNext) {
                        Toast.makeText(baseView.getContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                        lv.onRefreshComplete();
                    } else {
                        PageIndex++;
                        // Any cannext value other than "0" counts as more pages available. A
                        // missing key throws and is handled as a server error.
                        if (jb.getString("cannext").equals("0")) {
                            canNext = false;
                        } else {
                            canNext = true;
                        }
                        for (int hh = 0; hh < contentArray.length(); hh++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject item = contentArray.getJSONObject(hh);
                            map.put("name", item.getString("name"));
                            // Converts literal backslash-n and backslash-r pairs in the message
                            // text into real line breaks for the TextView.
                            map.put("message", item.getString("message").replace("\\n", "\n").replace("\\r", "\r"));
                            map.put("image", item.getString("image"));
                            map.put("mid", item.getString("mid"));
                            map.put("time", item.getString("time"));
                            map.put("address", item.getString("address"));
                            map.put("location", item.getString("location"));
                            map.put("uid", item.getString("uid"));
                            map.put("viewCount", item.getString("viewCount"));
                            map.put("zhangCount", item.getString("zhangCount"));
                            map.put("msgCount", item.getString("msgCount"));
                            list.add(map);

                        }
                        adapter.notifyDataSetChanged();
                        lv.onRefreshComplete();
                    }


                } catch (JSONException e) {
                    // Any missing field aborts the whole page, and rows added before the failure
                    // stay in the list. The refresh indicator is still closed.
                    e.printStackTrace();
                    lv.onRefreshComplete();
                    Toast.makeText(baseView.getContext(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                lv.onRefreshComplete();
                Toast.makeText(baseView.getContext(), "网络连接异常，请重新再试", Toast.LENGTH_SHORT).show();
                lv.onRefreshComplete();
            }
        });
    }



    /**
     * Binds each map in the fragment's list to a listview_home row by hand. Click targets find
     * their row's data through a position stored in the view tag.
     */
    public class HomeAdapter extends SimpleAdapter {
        private Context mContext;
        private int mResource;
        private List<? extends Map<String, ?>> mData;

        public HomeAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource) {
            // 只是为了绕过它的构造函数而已，我们重写的当然不是它的！
            super(context, data, resource, null, null);
            mContext = context;
            mResource = resource;
            mData = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // A new row is inflated on every call, so no state carries over from a recycled
            // convertView.
            View view = layoutInflater.inflate(mResource, null);
            // The position is stored as a tag on the row and on each clickable child. Handlers
            // read it back with parseInt instead of capturing the loop value.
            view.setTag(Integer.valueOf(position));

            ImageView hd_img = (ImageView) view.findViewById(R.id.list_home_image);
            // Loads the avatar with the shared options. On completion it replaces the image with a
            // copy rounded at radius 7; the other callbacks do nothing.
            ImageLoader.getInstance().displayImage(mData.get(position).get("image").toString(), hd_img, Common.nopicOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    ((ImageView) view).setImageBitmap(Common.toRoundCorner(bitmap, 7));

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });



            ((TextView) view.findViewById(R.id.list_home_name)).setText(mData.get(position).get("name").toString());
            ((TextView) view.findViewById(R.id.list_home_message)).setText(mData.get(position).get("message").toString());
            ((TextView) view.findViewById(R.id.list_home_time)).setText(mData.get(position).get("time").toString());
            ((TextView) view.findViewById(R.id.list_home_address)).setText(mData.get(position).get("address").toString());
            ((TextView) view.findViewById(R.id.list_home_location)).setText(mData.get(position).get("location").toString());
            ((TextView) view.findViewById(R.id.list_home_viewcount)).setText(mData.get(position).get("viewCount").toString());
            ((TextView) view.findViewById(R.id.list_home_zhangcount)).setText(mData.get(position).get("zhangCount").toString());
            ((TextView) view.findViewById(R.id.list_home_msgcount)).setText(mData.get(position).get("msgCount").toString());

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the post detail screen for this row's mid.
                    String mid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();
                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), VisitinfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("mid", mid);
                    mIntent.putExtra("mBundle", mBundle);
                    startActivity(mIntent);
                }
            });


            View list_user = view.findViewById(R.id.listview_home_user);
            list_user.setTag(Integer.valueOf(position));
            list_user.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user screen receives both the poster's uid and the post's mid, as Uid
                    // and Vid.
                    String uid = mData.get(Integer.parseInt(v.getTag().toString())).get("uid").toString();
                    String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();

                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), VisituserinfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Uid", uid);
                    mBundle.putString("Vid", vid);
                    mIntent.putExtra("mBundle", mBundle);
                    startActivity(mIntent);
                }
            });


            View listview_home_pinlun = view.findViewById(R.id.listview_home_pinlun);
            listview_home_pinlun.setTag(Integer.valueOf(position));
            listview_home_pinlun.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comment screen with the post's mid passed as visitID.
                    String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();

                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), VisitpinglunActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("visitID", vid);
                    mIntent.putExtra("mBundle", mBundle);
                    startActivity(mIntent);
                }
            });

            // Like button. Clicking it does nothing unless the user is logged in. Otherwise it
            // shows a blocking dialog and sends the user's Uid and the post's mid.
            final View list_zhange = view.findViewById(R.id.listview_home_zhang);
            list_zhange.setTag(Integer.valueOf(position));
            list_zhange.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("1111111");
                    // Stored in the adapter-wide field so that the response handler, built just
                    // below, can copy it.
                    zhangView = v;
                    if (Common.UserModel.IsLogin(getActivity())) {
                        String vid = mData.get(Integer.parseInt(v.getTag().toString())).get("mid").toString();


                        progressBar = new ProgressDialog(getActivity());
                        progressBar.setMessage("正在提交数据，请稍后...");
                        progressBar.setCanceledOnTouchOutside(true);
                        progressBar.show();


                        RequestParams params = new RequestParams();
                        params.put("Uid", Common.UserModel.GetUserInt(getActivity(), "Uid"));
                        params.put("VisitID", vid);
                        HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/addmyzhang.html", params, new AsyncHttpResponseHandler() {
                            // 本次点赞的按钮和提示框
                            private final View zhangView = HomeAdapter.this.zhangView;
                            // Field initializers run when the handler is constructed inside this
                            // click. A later click reassigning the adapter fields therefore cannot
                            // redirect this response's dialog or count update.
                            private final ProgressDialog progressBar = HomeAdapter.this.progressBar;

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                progressBar.dismiss();
                                String requestContent = new String(bytes);
                                JSONObject jb;
                                try {
                                    jb = new JSONObject(requestContent);
                                    // A response with an Error key shows that text and leaves the
                                    // count unchanged.
                                    if (jb.has("Error")) {
                                        Toast.makeText(baseView.getContext(), jb.getString("Error"), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(baseView.getContext(), "点赞成功", Toast.LENGTH_SHORT).show();

                                    // Child 1 of the like button is expected to be its count
                                    // TextView. It is set to the server's result value rather than
                                    // being incremented locally.
                                    TextView zhangeCount = (TextView) ((ViewGroup) zhangView).getChildAt(1);
                                    zhangeCount.setText(jb.getString("result"));
                                } catch (JSONException e) {
                                    Toast.makeText(baseView.getContext(), "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                progressBar.dismiss();
                                Toast.makeText(baseView.getContext(), "网络异常，请稍后再试...", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                }
            });

            return view;
        }

        /**
         * Shared across all rows and only written by like clicks. Each response reads its own
         * copy, not these fields.
         */
        private ProgressDialog progressBar;
        private View zhangView;
    }

}
