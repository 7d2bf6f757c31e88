/*
 * Hosts a two-page pager, home and profile, with a bottom bar kept in step through onCustomClick.
 * It also feeds shared state in Common that the fragments read. A location client writes longitude
 * and latitude into Common.userX and Common.userY. A Handler loop polls the message-count endpoint
 * every three seconds while a user is stored and tells both fragments to refresh their badge. An
 * "action.InitUserActivity" broadcast, sent after login and logout, makes the profile fragment
 * rebuild its view. Fragments are found by the tag FragmentPagerAdapter gives them,
 * "android:switcher:<pager id>:<position>", so position 0 must stay home and position 1 must stay
 * profile.
 */
package com.cyrarel.app.qzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private List<View> viewList;
	/**
	 * Index of the tab last applied by onCustomClick. It starts equal to CurrentItem (0), so the
	 * call in onCreate returns at once and the first icons come from the layout.
	 */
	private int b_custom_id = 0;
	private int CurrentItem = 0;
	public Class openActivity;
	private int bmpW;
	private FragAdapter adapter;
	private ArrayAdapter<String> adapter1;
	private List<String> arr;
	public Uri filepath = null;
	public LocationClient mLocationClient = null;
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.InitUserActivity")) {
				MeFragment meFragment = (MeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_mainview_viewpager + ":" + 1);
				meFragment.initView();
			}
		}
	};
	public BDLocationListener myListener = new MyLocationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.InitUserActivity");
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);

		mViewPager = (ViewPager) findViewById(R.id.main_mainview_viewpager);
		List<Fragment> fragments = new ArrayList<Fragment>();

		fragments.add(new HomeFragment());
		fragments.add(new MeFragment());

		adapter = new FragAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(CurrentItem);
		// With only two pages this keeps both fragments alive after a tab switch, so the tag
		// lookups can still reach them.
		mViewPager.setOffscreenPageLimit(2);
		this.onCustomClick(CurrentItem);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		findViewById(R.id.main_nav_view_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCustomClick(0);
			}
		});

		findViewById(R.id.main_nav_me_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCustomClick(1);
			}
		});

		findViewById(R.id.main_nav_send_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FaqiActivity opens only when IsLogin is true and OpenEdit returns true; when
				// IsLogin is false the tap does nothing here.
				if (Common.UserModel.IsLogin(MainActivity.this)) {
					if (Common.OpenEdit(MainActivity.this)) {
						Intent mIntent = new Intent(MainActivity.this, FaqiActivity.class);
						startActivity(mIntent);
					} else {
						Toast.makeText(getApplicationContext(), "绑定手机才能发起活动", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		// Fixes arrive every 10 seconds as WGS84 latitude and longitude and are handed to
		// MyLocationListener, which copies them into Common.
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption locOption = new LocationClientOption();
		//椭球WGS84坐标
		locOption.setCoorType("wgs84ll");
		//每10秒更新位置
		locOption.setScanSpan(10 * 1000);
		mLocationClient.setLocOption(locOption);
		//注册位置监听器
		mLocationClient.registerLocationListener(myListener);
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();

		} else
			Log.e("LocSDK3", "locClient is null or not started");

		// Starts the polling loop: the first check runs after 3 seconds, and runnable re-posts
		// itself each time until onDestroy removes it.
		handler.postDelayed(runnable, 3000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 5002 carries a chosen city in "cityName". The home list is reset to page 1
		// of the hot list, takes its base position from the last fix in Common, and is scrolled up
		// and reloaded.
		if (resultCode == 5002 && data != null) {
			System.out.println(data.getStringExtra("cityName"));
			HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_mainview_viewpager + ":" + 0);
			homeFragment.cityName = data.getStringExtra("cityName");
			homeFragment.isHot=true;
			homeFragment.PageIndex = 1;
			homeFragment.baseUserX = Common.userX;
			homeFragment.baseUserY = Common.userY;
			homeFragment.lv.scrollTo(0, 0);
			homeFragment.lv.setRefreshing(true);
			homeFragment.initListView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback ends the self-reposting loop; without it the Handler would keep
		// polling after this activity is destroyed.
		handler.removeCallbacks(runnable);
		unregisterReceiver(mRefreshBroadcastReceiver);
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.stop();
		else
			Log.d("LocSDK5", "locClient is null or not started");
	}

	private Handler handler = new Handler();
	/**
	 * Stops requests from overlapping. It is cleared when a request starts and set again on
	 * success and on failure, so a reply slower than 3 seconds does not stack a second poll.
	 */
	private Boolean canGetAppMsg = true;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			initAppmessagelist();
			handler.postDelayed(this, 3000);
		}
	};

	public void initAppmessagelist() {
		// The poll is skipped when no user is stored (Uid 0) or an earlier request is still
		// pending.
		if (Common.UserModel.GetUserInt(this, "Uid") != 0 && canGetAppMsg) {
			canGetAppMsg = false;
			RequestParams params = new RequestParams();
			params.put("Uid", Common.UserModel.GetUserInt(this, "Uid"));
			HttpRestClient.get("http://" + Common.apiHost + "/qzy/visit/appmessagelist.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String requestContent = new String(responseBody);
					canGetAppMsg = true;
					try {
						JSONObject jb = new JSONObject(requestContent);
						// allcount arrives as a string and is parsed; for example "3" sets
						// appmsgCount to 3, which makes initTip show the badge in both fragments.
						Common.appmsgCount = Integer.parseInt(jb.getString("allcount"));

						HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_mainview_viewpager + ":" + 0);
						MeFragment meFragment = (MeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_mainview_viewpager + ":" + 1);

						// A fragment may not be created yet, so each refresh is skipped when its
						// lookup returns null.
						if (homeFragment != null) {
							homeFragment.initTip();
						}

						if (meFragment != null) {
							meFragment.initTip();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					canGetAppMsg = true;
				}
			});
		}
	}

	private int offset = 0;
	private int currIndex = 0;


	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude goes to userX and latitude to userY, both as decimal strings;
				// onActivityResult copies them into HomeFragment as its base position.
				Common.userX = location.getLongitude() + "";
				Common.userY = location.getLatitude() + "";
			}
		}
	}

	private void updateWithNewLocation(Location location) {
		String latLongString;
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			latLongString = "纬度:" + lat + "\n经度:" + lng;
		} else {
			latLongString = "无法获取地理信息";
		}


		System.out.println("您当前的位置是:\n" + latLongString);
	}

	/**
	 * Divides by screen density and rounds to nearest; with density 2.0, 45 px gives 22.5 + 0.5 =
	 * 23.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * getItem and getCount read the list passed to the two-argument constructor; the one-argument
	 * constructor sets no list.
	 */
	public class FragAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public FragAdapter(FragmentManager fm) {
			super(fm);
		}

		public FragAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			onCustomClick(mViewPager.getCurrentItem());
		}
	}

	private ViewPager mViewPager;

	public void onCustomClick(int custom_id) {
		// setCurrentItem below can fire onPageSelected, which calls back here with the same index.
		// It stops here because b_custom_id is updated first.
		if (b_custom_id == custom_id) {
			return;
		} else {
			b_custom_id = custom_id;
			ImageView main_nav_view_img = (ImageView) findViewById(R.id.main_nav_view_img);
			ImageView main_nav_me_img = (ImageView) findViewById(R.id.main_nav_me_img);

			// Both icons are reset to unselected first, then the switch marks only the chosen one.
			main_nav_view_img.setImageResource(R.drawable.view);
			main_nav_me_img.setImageResource(R.drawable.me);

			mViewPager.setCurrentItem(custom_id);
			switch (custom_id) {
				case 0:
					main_nav_view_img.setImageResource(R.drawable.viewsel);
					// Selecting the home tab also asks the location client for a fresh fix.
					mLocationClient.requestLocation();
					break;

				case 1:
					main_nav_me_img.setImageResource(R.drawable.mesel);
					break;

			}
		}
	}

	public class MainView extends ViewPager {
		private boolean isScrollable = true;

		public MainView(Context context) {
			super(context);
		}

		public MainView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// With scrolling off, both touch hooks return false, so the pager neither swipes nor
			// takes touches meant for its children.
			if (!isScrollable)
				return false;
			else
				return super.onTouchEvent(ev);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (!isScrollable)
				return false;
			else
				return super.onInterceptTouchEvent(ev);
		}

		public boolean isScrollable() {
			return isScrollable;
		}

		public void setScrollable(boolean isScrollable) {
			this.isScrollable = isScrollable;
		}
	}
}
