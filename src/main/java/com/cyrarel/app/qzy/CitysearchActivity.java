/*
 * Lets the user pick a city and returns the chosen name to the caller. onCreate reads the current
 * cityName from the "mBundle" extra, binds the adapter to a shared list, and initListView fetches
 * the city list once. It keeps the raw response in requestContent. initCity rebuilds the list from
 * that cached JSON for every search, so searching never hits the network. Tapping a row ends the
 * activity with result code 5002 and a cityName extra.
 */
package com.cyrarel.app.qzy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class CitysearchActivity extends ActionBarActivity {
	private List<Map<String, Object>> list;   
	private CitysearchAdapter adapter;
	private PullToRefreshListView lv;
	private JSONArray contentArray;
	private  ProgressDialog progressBar;
	/**
	 * Raw city-list JSON, null until the fetch succeeds; the search button checks it so initCity
	 * never parses null.
	 */
	private  String requestContent;
	private String cityName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citysearch);
		// The caller must supply the "mBundle" extra; without it b is null and reading cityName
		// throws.
		Bundle b = getIntent().getBundleExtra("mBundle");
		cityName = b.getString("cityName");
		
		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.citysearch_go).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText citysearch_key = (EditText) findViewById(R.id.citysearch_key);
				// An empty search box does nothing, so the full list comes back only through a
				// non-empty key that matches every name.
				if(citysearch_key.getText().length()!=0 && requestContent!=null){
					initCity(citysearch_key.getText().toString());
				}
			}
		});
		list = new ArrayList<Map<String, Object>>();

        lv = (PullToRefreshListView)findViewById(R.id.home_list);
		this.adapter = new CitysearchAdapter(this,list,R.layout.listview_citysearch);
		lv.setAdapter(adapter);		
		// Pull-to-refresh is off; the onRefreshComplete calls elsewhere only reset the view's
		// state.
		lv.setMode(PullToRefreshBase.Mode.DISABLED); 
		
		initListView();
	}

	public void initListView(){
		
        RequestParams params = new RequestParams();
		String Url = "http://"+Common.apiHost+"/qzy/common/getcitylist.html";
		

        progressBar = new ProgressDialog(this);
		progressBar.setMessage("正在加载数据，请稍后...");  
		progressBar.setCanceledOnTouchOutside(true);	
		progressBar.show();  
		
		HttpRestClient.get(Url, params, new AsyncHttpResponseHandler(){                     
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
		    	progressBar.hide();
		    	requestContent = new String(responseBody);
		    	// An empty key adds every city.
		    	initCity("");

		    }
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
				progressBar.hide();
				lv.onRefreshComplete();
				Toast.makeText(CitysearchActivity.this, "网络连接异常，请重新再试", Toast.LENGTH_SHORT).show(); 
		    	lv.onRefreshComplete();
			}	
		});
	
	}
	private void initCity(String key){
        try {
        	// The list is emptied in place because the adapter holds this same instance.
        	list.removeAll(list);
            contentArray = new JSONObject(requestContent).getJSONArray("citylist");
			for(int hh=0;hh<contentArray.length();hh++){
			     Map<String, Object> map = new HashMap<String, Object>();
			     JSONObject item = contentArray.getJSONObject(hh);
			     map.put("name",item.getString("Name"));
			     map.put("id",item.getString("ID"));
			     // The current selection is copied into every row so getView can compare it with
			     // that row's name.
			     map.put("selectName",cityName);
			     if(key.length()==0){
			    	 list.add(map);  
			     }else{
			    	 // A case-sensitive substring match: key "an" keeps any name containing "an".
			    	 if(item.getString("Name").indexOf(key)!=-1){
			    		 list.add(map); 
			    	 }
			     }
			}
			adapter.notifyDataSetChanged();  
        	lv.onRefreshComplete();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Passes null from/to arrays, so SimpleAdapter binds nothing itself; getView does all binding
	 * from the "name" and "selectName" keys.
	 */
	public class CitysearchAdapter extends SimpleAdapter {
		private ProgressDialog progressBar;
		private Context mContext;  
		private List<? extends Map<String, ?>> mData;  
		private int mResource;  
		private View zhangView;
		public CitysearchAdapter(Context context,List<? extends Map<String, ?>> data,  
		                int resource) {  
		       super(context, data, resource, null, null);  
		       mContext = context;  
		       mResource = resource;  
		       mData = data;
		}
	
		public View getView(int position, View convertView, ViewGroup group){  
			LayoutInflater mInflater = LayoutInflater.from(mContext);  
			// A new row is inflated on every call and convertView is never reused, so the marker's
			// visibility never needs resetting.
			convertView = mInflater.inflate(mResource, null);
			// The position stored in the tag lets the shared click handler find the row's data.
			convertView.setTag(position);
			((TextView) convertView.findViewById(R.id.list_home_name)).setText(mData.get(position).get("name").toString());
			
			// The marker appears only when the name equals the selected city exactly.
			if(mData.get(position).get("name").toString().equals(mData.get(position).get("selectName").toString())){
				convertView.findViewById(R.id.list_home_isView).setVisibility(View.VISIBLE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("cityName",mData.get(Integer.parseInt(v.getTag().toString())).get("name").toString());
					// setResult and finish belong to the enclosing activity, so a tap ends the
					// whole screen with code 5002.
					setResult(5002,mIntent);
					finish();
				}
			});
						
			return convertView;  
		} 

	}
}
