/*
 * Builds the form for posting a new outing: two spinners store the chosen age band and review mode
 * as position indexes in public string fields, a dialog writes the chosen start time into a text
 * view, and a reverse-geocoding request fills the base location. Submit checks the content, time
 * and address fields in that order, then sends them with the stored indexes, user id and
 * coordinates to the add-visit endpoint. A reply without an Error key carries the new id, which is
 * passed to FaqicgActivity before this screen closes.
 */
package com.cyrarel.app.qzy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发起邀请
 *
 */
public class FaqiActivity extends ActionBarActivity {

	/**
	 * 时间选择
	 */
	private TextView etStartTime;

	/**
	 * 年龄选择
	 */
	private Spinner faqi_age;
	private ArrayAdapter<String> ageAdapter;
	/**
	 * Labels shown in the age spinner; only the selected index leaves this screen, never the
	 * label.
	 */
	private static final String[] ageM = { "不限", "0-2岁", "3-6岁", "7-12岁" };

	/**
	 * 审核方式
	 */
	private Spinner faqi_sendTye;
	private ArrayAdapter<String> sendTypeAdapter;
	/**
	 * Index 0 means no review and index 1 means review required, and that index is what sendType
	 * holds.
	 */
	private static final String[] sendTypeM = { "不需要审核", "需要审核" };

	/**
	 * Created again on each submit and dismissed by whichever response callback runs.
	 */
	private ProgressDialog progressBar;

	public String visitID = "0";
	public String fid = "0";
	public String content = "请输入您的评论";
	public String isBM = "0";

	/**
	 * Both hold spinner positions as strings, e.g. picking "3-6岁" sets age to "2"; the initial "0"
	 * matches each spinner's first entry.
	 */
	public String age = "0";
	public String sendType = "0";
	/**
	 * Fallback base location sent as BaseLocaion until initCity's reply replaces it with province,
	 * city and district; a submit made before that reply sends this value.
	 */
	public String address = "示例省示例市示例区示例路1号";

	public void initAge() {

		faqi_age = (Spinner) findViewById(R.id.faqi_age);

		// 将可选内容与ArrayAdapter连接起来
		ageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ageM);

		// 设置下拉列表的风格
		ageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		faqi_age.setAdapter(ageAdapter);

		// 添加事件Spinner事件监听
		faqi_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is stored as its decimal string, so the server gets "0" to "3".
				age = position + "";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		faqi_age.setVisibility(View.VISIBLE);

	}

	/**
	 * 审核方式
	 */
	public void initSendtype() {
		
		faqi_sendTye = (Spinner) findViewById(R.id.faqi_sendTye);
		
		// 将可选内容与ArrayAdapter连接起来
		sendTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sendTypeM);

		// 设置下拉列表的风格
		sendTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		faqi_sendTye.setAdapter(sendTypeAdapter);

		// 添加事件Spinner事件监听
		faqi_sendTye.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Becomes "0" or "1", the index into sendTypeM.
				sendType = position + "";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		faqi_sendTye.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqi);

		// 初始化年龄选择
		this.initAge();
		
		//初始化地址
		this.initCity();
		
		//初始化审核方式
		this.initSendtype();

		etStartTime = (TextView) findViewById(R.id.faqi_sendTime_text);

		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 选取首次开始时间
		findViewById(R.id.faqi_sendTime_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								FaqiActivity.this);
						final View dialog = View.inflate(FaqiActivity.this,
								R.layout.date_time_dialog, null);
						final DatePicker datePicker = (DatePicker) dialog
								.findViewById(R.id.date_picker);
						final TimePicker timePicker = (TimePicker) dialog
								.findViewById(R.id.time_picker);
						builder.setView(dialog);

						// Date and hour start from the current moment, but the minute is preset to
						// 12 rather than taken from the clock.
						Calendar cal = Calendar.getInstance();
						datePicker.init(cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH),
								cal.get(Calendar.DAY_OF_MONTH), null);
						timePicker.setIs24HourView(true);
						timePicker.setCurrentHour(cal
								.get(Calendar.HOUR_OF_DAY));
						timePicker.setCurrentMinute(12);

						int inType = etStartTime.getInputType();
						etStartTime.setInputType(InputType.TYPE_NULL);
						etStartTime.setInputType(inType);
						builder.setTitle("选取起始时间");
						builder.setPositiveButton("确  定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Builds text like "YYYY-MM-DD  H:MM": DatePicker months
										// are zero-based, hence the +1, so a March pick gives
										// "03"; the hour is not padded while the minute is, so 9
										// and 5 give "9:05".
										StringBuffer sb = new StringBuffer();
										sb.append(String
												.format("%d-%02d-%02d",
														datePicker.getYear(),
														datePicker.getMonth() + 1,
														datePicker.getDayOfMonth()));
										sb.append("  ");
										sb.append(timePicker.getCurrentHour())
												.append(":")
												.append(String.format("%02d", timePicker
														.getCurrentMinute()));

										etStartTime.setText(sb);
										dialog.cancel();
									}
								});

						Dialog d = builder.create();
						d.show();

					}
				});

		// 提交
		findViewById(R.id.faqi_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						TextView faqi_sendTime_text = (TextView) findViewById(R.id.faqi_sendTime_text);
						EditText faqi_address_text = (EditText) findViewById(R.id.faqi_address_text);
						EditText faqi_content = (EditText) findViewById(R.id.faqi_content);

						// Checks run in this order and stop at the first failure with a toast;
						// content needs at least five characters, while time and address only need
						// to be non-empty.
						if (faqi_content.getText().length() < 5) {
							Toast.makeText(getApplication(), "内容不能少于5个字",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (faqi_sendTime_text.getText().length() == 0) {
							Toast.makeText(getApplication(), "请选择集合时间",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (faqi_address_text.getText().length() == 0) {
							Toast.makeText(getApplication(), "集合地点不能为空",
									Toast.LENGTH_SHORT).show();
							return;
						}

						progressBar = new ProgressDialog(FaqiActivity.this);
						progressBar.setMessage("正在提交数据，请稍后");
						// Touching outside hides the dialog but does not stop the request; its
						// callbacks still call dismiss.
						progressBar.setCanceledOnTouchOutside(true);
						progressBar.show();

						RequestParams params = new RequestParams();

						// Age and SendType carry spinner indexes, X and Y the stored user
						// coordinates, and BaseLocaion the geocoded or fallback address.
						params.put("Uid",
								Common.UserModel.GetUserString(FaqiActivity.this,"Uid"));
						params.put("Age", age);
						params.put("sendTime", faqi_sendTime_text.getText());
						params.put("Address", faqi_address_text.getText());
						params.put("BaseLocaion", address);
						params.put("X", Common.userX);
						params.put("Y", Common.userY);
						params.put("CanBM", sendType);
						params.put("SendType", sendType);
						params.put("Dec", faqi_content.getText());

						System.out.println(params);
						// The form fields go out as query parameters of a GET request.
						HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/addvisit.html", params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

								progressBar.dismiss();

								String requestContent = new String(responseBody);

								// 数据解析
								try {

									JSONObject jb = new JSONObject(requestContent);

									// An Error key means the server refused the post, and its text
									// is shown as is; otherwise result must hold the new visit id.
									if (jb.has("Error")) {
										Toast.makeText(getApplication(), jb.getString("Error"), Toast.LENGTH_SHORT).show();
									} else {
										
										Intent mIntent = new Intent(getApplicationContext(), FaqicgActivity.class);
										Bundle mBundle = new Bundle();
										mBundle.putString("mid", jb.getString("result"));
										mIntent.putExtra("mBundle", mBundle);

										// Calling finish after starting the confirmation screen
										// removes this form from the back stack.
										startActivity(mIntent);

										finish();
									}

								} catch (JSONException e) {
									// Also reached when the body is not JSON or has no result, in
									// which case the screen stays open and nothing is passed on.
									Toast.makeText(getApplication(), "服务器错误，请稍后再试...",
											Toast.LENGTH_SHORT).show();
								}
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


	private void initCity(){
		
		RequestParams params = new RequestParams();
		
		// Reverse-geocodes the stored coordinates, putting userY before userX in the location
		// parameter; the empty params object adds nothing because every value is already in the
		// URL.
		HttpRestClient.get("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location="+Common.userY+","+Common.userX+"&output=json&pois=0&coordtype=wgs84ll", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				String requestContent = new String(responseBody);

				// 数据解析
				try {

					JSONObject jb = new JSONObject(requestContent);
					// result and addressComponent are read as strings and parsed again, so each
					// must be a nested JSON object in the reply.
					JSONObject jb1 = new JSONObject(new JSONObject(jb.getString("result")).getString("addressComponent"));
					
					// Joins the three parts with no separator; if any part is missing, the
					// JSONException is swallowed and address keeps its previous value.
					address = jb1.getString("province")+jb1.getString("city")+jb1.getString("district");
					System.out.println(address);

				} catch (JSONException e) {
					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A failed lookup only shows a toast, and address stays at its default.
				Toast.makeText(getApplication(), "网络异常，请稍后再试...",
						Toast.LENGTH_SHORT).show();
			}
			
		});

	}
}
