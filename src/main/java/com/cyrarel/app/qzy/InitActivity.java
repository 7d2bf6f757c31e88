/*
 * Splash screen that waits one second and then routes on a first-run flag in the "SP" preferences:
 * to QidongActivity with baseID 0 the first time, otherwise to MainActivity with Pid 1 on item 0.
 * It finishes itself in both cases.
 */
package com.cyrarel.app.qzy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

public class InitActivity extends ActionBarActivity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);




        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isFinishing check skips navigation if the splash was closed during the
                // delay.
                if (!isFinishing()) InitView();
            }
        }, 1000);
    }

    private void InitView(){
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
        Intent mIntent;
        // A missing key defaults to true, so a fresh install counts as a first run. The flag is
        // then committed as false, so the next launch goes to MainActivity.
        if(sp.getBoolean("FirstRun", true)) {
            mIntent = new Intent(this, QidongActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("baseID",0);
            mIntent.putExtra("mBundle",mBundle);
            startActivity(mIntent);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("FirstRun", false);
            editor.commit();
            finish();

        }else{
            mIntent = new Intent(this, MainActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("Pid",1);
            mBundle.putInt("CurrentItem", 0);
            mIntent.putExtra("mBundle", mBundle);
            startActivity(mIntent);
            finish();
        }
    }
}
