/*
 * Shows a pull-to-refresh list whose rows come page by page from the server's myinjonlist
 * endpoint, and turns each row into links to other screens plus a like request. initListView sends
 * the current page number, a page size of 50, the stored X/Y coordinates and the user's Uid. Its
 * handler parses the "messagelist" array into maps inside the shared `list`, which the adapter
 * reads directly. Pull-down resets the page to 1 and re-reads the coordinates, so the list is
 * replaced. Pull-up reuses the current page counter, so rows are appended. `PageIndex` and
 * `canNext` carry paging state from one response to the next request.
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

public class MyinjonActivity extends ActionBarActivity {

	private PullToRefreshListView lv;
	private MyinjonAdapter adapter;
	private JSONArray contentArray;
	/**
	 * 1-based page number for the next request. It rises by one after each applied response and is
	 * reset to 1 only by pull-down, so after the first load it holds 2 and a pull-up asks for page
	 * 2.
	 */
	private int PageIndex = 1;
	private List<Map<String, Object>> list;
	/**
	 * Mirrors the "cannext" flag of the last applied response: "0" gives false and any other value
	 * gives true. onSuccess uses it together with an empty array to decide that there is no more
	 * data.
	 */
	public boolean canNext = false;
	private ProgressDialog progressBar;
	/**
	 * Coordinates copied from Common at creation and on each pull-down; pull-up keeps them, so
	 * every page of one listing is requested for the same position.
	 */
	public String baseUserX = "";
	public String baseUserY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinjon);

		// Set before the first initListView call at the end of onCreate, because the request reads
		// these fields rather than Common.
		baseUserX = Common.userX;
		baseUserY = Common.userY;

		findViewById(R.id.page_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		list = new ArrayList<Map<String, Object>>();

		lv = (PullToRefreshListView) this.findViewById(R.id.home_list);
		// The adapter holds this same list instance, so rows added or removed in initListView only
		// show after notifyDataSetChanged.
		adapter = new MyinjonAdapter(this, list, R.layout.listview_myinjon);
		lv.setAdapter(adapter);
		// BOTH enables the pull-down and pull-up callbacks below.
		lv.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置拉动监听器
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");
				refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");

				// 加载最新数据
				PageIndex = 1;
				baseUserX = Common.userX;
				baseUserY = Common.userY;
				initListView();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
				refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// No reset here, so the request uses the page number left by the last successful
				// response.
				initListView();
			}
		});

		initListView();
	}

	/**
	 * Sends one asynchronous page request; the list is only changed later, in the handler, and
	 * each outcome ends the pull-to-refresh animation.
	 */
	public void initListView() {
		RequestParams params = new RequestParams();
		params.put("PageIndex", PageIndex);
		// Page size is sent as a string, while PageIndex is sent as an int.
		params.put("PageSize", "50");
		params.put("X", baseUserX);
		params.put("Y", baseUserY);
		params.put("Uid", Common.UserModel.GetUserString(this, "Uid"));
		String Url = "http://" + Common.apiHost + "/qzy/visit/myinjonlist.html";
		HttpRestClient.get(Url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes the body with the platform default charset.
						String requestContent = new String(responseBody);
						System.out.println(requestContent);
						try {
							JSONObject jb = new JSONObject(requestContent);
							// A missing or non-array "messagelist" throws JSONException, which the
							// catch below turns into a toast.
							contentArray = jb.getJSONArray("messagelist");
							// Clearing happens only for page 1, so later pages append to the rows
							// already shown.
							if (PageIndex == 1) {
								list.removeAll(list);
							}
							// Example: if page 3 returns [] after page 2 reported cannext "0", the
							// toast "no more data" shows and PageIndex stays 3. If page 2 had
							// reported "1", the else branch runs instead, PageIndex becomes 4 and
							// canNext is re-read.
							if (contentArray.length() == 0 && canNext == false) {
								Toast.makeText(MyinjonActivity.this, "没有更多数据了",
										Toast.LENGTH_SHORT).show();
								adapter.notifyDataSetChanged();
								lv.onRefreshComplete();
							} else {
								PageIndex++;
								// PageIndex has already advanced at this point, so a missing
								// "cannext" key throws with the page moved on and no rows added.
								if (jb.getString("cannext").equals("0")) {
									canNext = false;
								} else {
									canNext = true;
								}
								// Every key read below must be present in each item; the first
								// missing key raises JSONException, which stops the loop and goes
								// to the catch.
								for (int hh = 0; hh < contentArray.length(); hh++) {
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject item = contentArray
											.getJSONObject(hh);
									map.put("name", item.getString("name"));
									// Turns the two-character text sequences backslash-n and
									// backslash-r into real line breaks. For example, the text
									// a\nb is shown on two lines.
									map.put("message",
											item.getString("message")
													.replace("\\n", "\n")
													.replace("\\r", "\r"));
									map.put("image", item.getString("image"));
									map.put("mid", item.getString("mid"));
									map.put("time", item.getString("time"));
									map.put("address",
											item.getString("address"));
									map.put("location",
											item.getString("location"));
									map.put("uid", item.getString("uid"));
									map.put("viewCount",
											item.getString("viewCount"));
									map.put("zhangCount",
											item.getString("zhangCount"));
									map.put("msgCount",
											item.getString("msgCount"));
									map.put("bmstatus",
											item.getString("bmstatus"));
									list.add(map);
								}
								adapter.notifyDataSetChanged();
								lv.onRefreshComplete();
							}

						} catch (JSONException e) {
							// Ends the refresh animation so the list can be pulled again after bad
							// JSON.
							e.printStackTrace();
							lv.onRefreshComplete();
							Toast.makeText(MyinjonActivity.this, "服务器错误，请稍后再试...",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Without ending the refresh here, the list would stay in its refreshing
						// state after a network failure.
						lv.onRefreshComplete();
						Toast.makeText(MyinjonActivity.this, "网络连接异常，请重新再试",
								Toast.LENGTH_SHORT).show();
						lv.onRefreshComplete();
					}
				});
	}

	// ///////////////////////////////////////listview data/////////////////////////////////////////////
	public class MyinjonAdapter extends SimpleAdapter {

		/**
		 * Dialog of the most recent like click; each click overwrites it.
		 */
		private ProgressDialog progressBar;
		/**
		 * Like view from the most recent click; the response handler takes its own copy.
		 */
		private View zhangView;
		private Context mContext;
		private int mResource;
		private List<? extends Map<String, ?>> mData;

		public MyinjonAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource) {
			// Null from/to arrays are passed because getView below binds every field itself.
			super(context, data, resource, null, null);
			this.mContext = context;
			this.mResource = resource;
			this.mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused.
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View v = layoutInflater.inflate(mResource, null);
			// The position is stored as the tag so the click listeners can find their row in mData
			// with Integer.parseInt(getTag().toString()).
			v.setTag(position);

			ImageView hd_img = (ImageView) v.findViewById(R.id.list_home_image);

			// Loads the image asynchronously; when loading completes the bitmap is replaced by a
			// rounded-corner copy with radius 7.
			ImageLoader.getInstance().displayImage(
					mData.get(position).get("image").toString(), hd_img,
					Common.nopicOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							((ImageView) view).setImageBitmap(Common.toRoundCorner(
									loadedImage, 7.0F));
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
			((TextView) v.findViewById(R.id.list_home_name))
					.setText(mData.get(position).get("name").toString());
			((TextView) v.findViewById(R.id.list_home_message))
					.setText(mData.get(position).get("message").toString());
			((TextView) v.findViewById(R.id.list_home_time)).setText(mData
					.get(position).get("time").toString());
			((TextView) v.findViewById(R.id.list_home_address)).setText(mData
					.get(position).get("address").toString());
			((TextView) v.findViewById(R.id.list_home_location)).setText(mData
					.get(position).get("location").toString());
			((TextView) v.findViewById(R.id.list_home_viewcount)).setText(mData
					.get(position).get("viewCount").toString());
			((TextView) v.findViewById(R.id.list_home_zhangcount)).setText(mData
					.get(position).get("zhangCount").toString());
			((TextView) v.findViewById(R.id.list_home_msgcount)).setText(mData
					.get(position).get("msgCount").toString());
			((TextView) v.findViewById(R.id.list_home_status)).setText(mData
					.get(position).get("bmstatus").toString());

			// A click on the whole row opens VisitinfoActivity with the row's "mid", placed in a
			// Bundle stored under the extra key "mBundle".
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String mid = mData.get(
							Integer.parseInt(v.getTag().toString())).get("mid")
							.toString();
					Intent mIntent = new Intent(MyinjonActivity.this,
							VisitinfoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("mid", mid);
					mIntent.putExtra("mBundle", mBundle);
					startActivity(mIntent);
				}
			});

			// The user area opens VisituserinfoActivity with the row's uid as "Uid" and its mid as
			// "Vid".
			View list_user = v.findViewById(R.id.listview_home_user);
			list_user.setTag(position);
			list_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String uid = mData.get(
							Integer.parseInt(v.getTag().toString())).get("uid")
							.toString();

					final String vid = mData.get(
							Integer.parseInt(v.getTag().toString())).get("mid")
							.toString();

					Intent mIntent = new Intent(MyinjonActivity.this,
							VisituserinfoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("Uid", uid);
					mBundle.putString("Vid", vid);
					mIntent.putExtra("mBundle", mBundle);
					startActivity(mIntent);
				}
			});

			// Opens VisitpinglunActivity with the row's mid passed as "visitID".
			View listview_home_pinlun = v
					.findViewById(R.id.listview_home_pinlun);
			listview_home_pinlun.setTag(position);
			listview_home_pinlun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String vid = mData.get(
							Integer.parseInt(v.getTag().toString())).get("mid")
							.toString();

					Intent mIntent = new Intent(MyinjonActivity.this,
							VisitpinglunActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("visitID", vid);
					mIntent.putExtra("mBundle", mBundle);
					startActivity(mIntent);
				}
			});
			// The like view sends a like request for this row and shows the result in its own
			// count text.
			View list_zhange = v.findViewById(R.id.listview_home_zhang);
			list_zhange.setTag(position);
			list_zhange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zhangView = v;
					// The request runs only when IsLogin returns true; otherwise the click does
					// nothing.
					if (Common.UserModel.IsLogin(MyinjonActivity.this)) {
						final String vid = mData
								.get(Integer.parseInt(v.getTag().toString()))
								.get("mid").toString();
						// A new dialog is created for each click and stored in the adapter field,
						// which the handler below copies.
						progressBar = new ProgressDialog(MyinjonActivity.this);
						progressBar.setMessage("正在提交数据，请稍后...");
						progressBar.setCanceledOnTouchOutside(true);
						progressBar.show();

						RequestParams params = new RequestParams();
						// Here Uid is read with GetUserInt, while the list request reads it with
						// GetUserString.
						params.put("Uid",
								Common.UserModel.GetUserInt(MyinjonActivity.this,
										"Uid"));
						params.put("VisitID", vid);
						HttpRestClient.get("http://" + Common.apiHost
								+ "/qzy/visit/addmyzhang.html", params,
								new AsyncHttpResponseHandler() {
									// 本次点赞的按钮和提示框
									private final View zhangView = MyinjonAdapter.this.zhangView;
									// Copying both fields when the handler is built means a later
									// like click, which overwrites the adapter fields, cannot
									// redirect this response to another row or dialog.
									private final ProgressDialog progressBar = MyinjonAdapter.this.progressBar;

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										// The dialog is dismissed before parsing, so it closes
										// whether the JSON is valid or not.
										progressBar.dismiss();
										String requestContent = new String(
												responseBody);
										try {
											JSONObject jb = new JSONObject(
													requestContent);
											// The server reports a rejected like through an
											// "Error" key, and its text is shown unchanged.
											if (jb.has("Error")) {
												Toast.makeText(
														MyinjonActivity.this,
														jb.getString("Error"),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														MyinjonActivity.this,
														"点赞成功",
														Toast.LENGTH_SHORT)
														.show();
												// the second child of the like button shows its count
												ViewGroup zg = (ViewGroup) zhangView;
												// The view must be a ViewGroup whose child at index
												// 1 is a TextView; the "result" string replaces that
												// child's text.
												TextView zhangeCount = (TextView) zg
														.getChildAt(1);
												zhangeCount.setText(jb
														.getString("result"));
											}
										} catch (JSONException e) {
											Toast.makeText(
													MyinjonActivity.this,
													"服务器错误，请稍后再试...",
													Toast.LENGTH_SHORT).show();
										}

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] error_body,
											Throwable error) {
										// Dismissing here closes the dialog after a network
										// failure as well as after a response.
										progressBar.dismiss();
										Toast.makeText(MyinjonActivity.this,
												"网络异常，请稍后再试...",
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				}
			});

			return v;
		}

	}/*************************************** 填充listview ************************************/

}
