/*
 * Confirmation screen shown after a post succeeds: it reads the new id from the mBundle extra and
 * offers two ways out, to the user's own list or to the post's details, and each one closes this
 * screen.
 */
package com.cyrarel.app.qzy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class FaqicgActivity extends ActionBarActivity {

	public String Mid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqicg);

		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Bundle mBundle = getIntent().getBundleExtra("mBundle");
		// Requires an mBundle extra containing mid, as FaqiActivity supplies; the details button
		// reuses Mid.
		Mid = mBundle.getString("mid");

		//我的聚会
		findViewById(R.id.faqicg_me).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent mIntent = new Intent(FaqicgActivity.this, MyfaqiActivity.class);

				startActivity(mIntent);
				finish();
			}
		});
			
		//查看聚会详情
		findViewById(R.id.faqicg_seevisit).setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				
				Intent mIntent = new Intent(getApplicationContext(), VisitinfoActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("mid", Mid);
				// The id is passed under the same mid key, together with isSend set to true, and
				// wrapped in an mBundle extra just as this screen received it.
				mBundle.putBoolean("isSend", true);
				
				mIntent.putExtra("mBundle", mBundle);

				startActivity(mIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_faqicg, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action; other items go to the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
