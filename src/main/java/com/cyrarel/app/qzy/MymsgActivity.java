/*
 * Shows the signed-in user's messages in a pull-to-refresh list that can refresh from the top and
 * load more pages from the bottom. initListView fetches one page of up to 50 messages for the
 * current PageIndex. It clears the list when that page is the first, appends the rows and advances
 * the page. MymsgAdapter reads the same list to draw each row with a read or unread marker. The
 * mymsg_hulie button sends a separate request and, once it succeeds, restarts loading from page 1.
 * Tapping a row opens its detail screen and marks the row read locally.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 消息中心
 *
 */
public class MymsgActivity extends ActionBarActivity {
	/**
	 * Row data shared with the adapter: each map holds string fields copied from one server
	 * message, and the adapter reads it by position, so changes must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Message array of the latest successful response, replaced on each load.
	 */
	private JSONArray contentArray;
	private PullToRefreshListView lv;
	private MymsgAdapter adapter;
	/**
	 * Page the next request asks for, starting at 1. It is reset to 1 for a fresh load and
	 * incremented after each page is accepted.
	 */
	private int PageIndex = 1;
	/**
	 * Server's cannext flag from the last accepted page: false when it sent "0", true for any
	 * other value.
	 */
	public boolean canNext = false;
	private ProgressDialog progressBar;
	/**
	 * Copies of Common.userX and Common.userY, taken at creation and again on each pull-down
	 * refresh.
	 */
	public String baseUserX = "";
	public String baseUserY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymsg);
		baseUserX = Common.userX;
		baseUserY = Common.userY;
		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.mymsg_hulie).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When IsLogin returns false the click does nothing more here.
				if (Common.UserModel.IsLogin(MymsgActivity.this)) {
					progressBar = new ProgressDialog(MymsgActivity.this);
					progressBar.setMessage("正在处理数据，请稍后...");
					progressBar.setCanceledOnTouchOutside(true);
					progressBar.show();
					RequestParams params = new RequestParams();
					params.put("Uid", Common.UserModel.GetUserInt(MymsgActivity.this, "Uid"));
					// Uid is sent as an int here, while initListView sends it as a string.
					HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/hulielist.html", params,
							new AsyncHttpResponseHandler() {
								// 本次请求的提示框
								private final ProgressDialog progressBar = MymsgActivity.this.progressBar;

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] rsp) {
									progressBar.dismiss();
									// PageIndex is reset before initListView so the response
									// clears the old rows instead of appending to them.
									PageIndex = 1;
									lv.scrollTo(0, 0);
									lv.setRefreshing(true);
									initListView();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
										Throwable throwable) {
									progressBar.dismiss();
									Toast.makeText(MymsgActivity.this, "网络异常，请稍后再试...", Toast.LENGTH_SHORT)
											.show();
								}
							});
				}
			}
		});
		list = new ArrayList<Map<String, Object>>();
		lv = (PullToRefreshListView) findViewById(R.id.home_list);
		adapter = new MymsgAdapter(MymsgActivity.this, list, R.layout.listview_mymsg);
		lv.setAdapter(adapter);
		// BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
		// page.
		lv.setMode(PullToRefreshBase.Mode.BOTH);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");// 刷新时
				refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");// 下来达到一定距离时，显示的提示
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");// 下拉到最大时的提示
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// Resetting to 1 makes the response handler empty the list before adding rows.
				PageIndex = 1;
				baseUserX = Common.userX;
				baseUserY = Common.userY;
				initListView();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");// 刷新时
				refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");// 上拉达到一定距离时，显示的提示
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");// 上拉到最大时的提示
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// Pull-up keeps PageIndex, which already points at the page after the last one
				// loaded.
				initListView();
			}

		});
		// First load at page 1 when the screen opens.
		initListView();
	}

	/**
	 * Requests page PageIndex of the user's messages and merges it into list. Each call shows its
	 * own progress dialog, and the handler keeps a reference to that dialog. A later call
	 * replacing the progressBar field therefore does not make this response dismiss the wrong one.
	 */
	public void initListView() {
		RequestParams params = new RequestParams();
		progressBar = new ProgressDialog(MymsgActivity.this);
		progressBar.setMessage("正在加载数据，请稍后...");
		progressBar.setCanceledOnTouchOutside(true);
		progressBar.show();
		params.put("PageIndex", PageIndex);
		params.put("PageSize", "50");
		params.put("Uid", Common.UserModel.GetUserString(MymsgActivity.this, "Uid"));
		String Url = "http://" + Common.apiHost + "/qzy/visit/mymsglist.html";
		HttpRestClient.get(Url, params, new AsyncHttpResponseHandler() {
			// 本次请求的提示框
			private final ProgressDialog progressBar = MymsgActivity.this.progressBar;

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] rsp) {
				progressBar.dismiss();
				String requestContent = new String(rsp);
				System.out.println(requestContent);
				try {
					JSONObject jb = new JSONObject(requestContent);
					contentArray = jb.getJSONArray("messagelist");
					// Page 1 means a fresh load, so earlier rows are dropped before new ones are
					// added.
					if (PageIndex == 1)
						list.removeAll(list);
					// An empty page while canNext is false ends paging with a notice and leaves
					// PageIndex unchanged. An empty page while canNext is true still takes the
					// else branch, advancing the page and re-reading cannext.
					if (contentArray.length() == 0 && !canNext) {
						Toast.makeText(MymsgActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
						lv.onRefreshComplete();
					} else {
						// Example: after page 1 is accepted PageIndex becomes 2, so the next
						// pull-up asks for page 2.
						PageIndex = PageIndex + 1;
						if (jb.getString("cannext").equals("0"))
							canNext = false;
						else
							canNext = true;
						// Every listed key must exist in each item. A missing key throws
						// JSONException partway through, and rows added before it stay in list.
						for (int hh = 0; hh < contentArray.length(); hh++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject item = contentArray.getJSONObject(hh);
							map.put("id", item.getString("id"));
							map.put("time", item.getString("time"));
							map.put("tablename", item.getString("tablename"));
							map.put("tableid", item.getString("tableid"));
							map.put("pid", item.getString("pid"));
							map.put("content", item.getString("content"));
							map.put("isview", item.getString("isview"));
							list.add(map);
						}
						adapter.notifyDataSetChanged();
						lv.onRefreshComplete();
					}
				} catch (JSONException e) {
					// A body that is not the expected JSON lands here, and the refreshing state is
					// ended so the list can be pulled again.
					e.printStackTrace();
					lv.onRefreshComplete();
					Toast.makeText(MymsgActivity.this, "服务器错误，请稍后再试...", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				progressBar.dismiss();
				lv.onRefreshComplete();
				Toast.makeText(MymsgActivity.this, "网络连接异常，请重新再试", Toast.LENGTH_SHORT).show();
				lv.onRefreshComplete();
			}
		});
	}

	/**
	 * Row adapter that draws each message from the shared list itself. The from/to mappings given
	 * to SimpleAdapter are null, so all binding happens in getView.
	 */
	public class MymsgAdapter extends SimpleAdapter {
		private View zhangView;
		private ProgressDialog progressBar;
		private Context mContext;
		/**
		 * Same list object as MymsgActivity.list, so rows added there appear after
		 * notifyDataSetChanged.
		 */
		private List<? extends Map<String, ?>> mData;
		private int mResource;

		@SuppressWarnings("unchecked")
		public MymsgAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
			super(context, data, resource, null, null);
			mContext = context;
			mResource = resource;
			mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View view = layoutInflater.inflate(mResource, null);
			// The position is stored as the tag so the click listener can find this row's map.
			view.setTag(position);
			TextView list_home_time = (TextView) view.findViewById(R.id.list_home_time);
			list_home_time.setText(mData.get(position).get("time").toString());
			TextView list_home_message = (TextView) view.findViewById(R.id.list_home_message);
			list_home_message.setText(mData.get(position).get("content").toString());
			// An isview of "1" shows the row as read in green; any other value shows it as unread
			// in red.
			if (mData.get(position).get("isview").toString().equals("1")) {
				((TextView) view.findViewById(R.id.list_home_read)).setText("已读");
				((TextView) view.findViewById(R.id.list_home_read)).setTextColor(Color.parseColor("#7BCB41"));
			} else {
				((TextView) view.findViewById(R.id.list_home_read)).setText("未读");
				((TextView) view.findViewById(R.id.list_home_read)).setTextColor(Color.parseColor("#FF0000"));

			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag is read back from the clicked row view to look up that row's pid, id
					// and content.
					String mid = mData.get(Integer.parseInt(view.getTag().toString())).get("pid").toString();
					String msgid = mData.get(Integer.parseInt(view.getTag().toString())).get("id").toString();
					String content = mData.get(Integer.parseInt(view.getTag().toString())).get("content")
							.toString();
					Intent mIntent = new Intent(MymsgActivity.this, VisitinfoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("mid", mid);
					// Only this exact content string adds the isBM flag to the detail screen's
					// bundle.
					if (content.equals("您有一条新的“参加报名”信息"))
						mBundle.putInt("isBM", 1);
					mBundle.putString("msgid", msgid);
					mIntent.putExtra("mBundle", mBundle);
					// After the detail screen starts, the row is marked read on screen and in its
					// map, so a later redraw keeps the read state.
					MymsgActivity.this.startActivity(mIntent);

					((TextView) view.findViewById(R.id.list_home_read)).setText("已读");
					((TextView) view.findViewById(R.id.list_home_read)).setTextColor(Color
							.parseColor("#7BCB41"));
					((Map<String, Object>) mData.get(Integer.parseInt(view.getTag().toString()))).put("isview", "1");
				}
			});
			return view;
		}
	}
}
