/*
 * Shows one screen in two modes, chosen by the baseID int in the launching intent's "mBundle"
 * bundle: 0 for the first-run guide and any other value for about-us. In guide mode the single
 * button opens MainActivity and then closes this screen; in other modes it only closes it.
 */
package com.cyrarel.app.qzy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 引导页（baseID 0）和关于我们（baseID 1）
 */
public class QidongActivity extends ActionBarActivity {

    private int baseID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qidong);

        // A launcher must always supply the "mBundle" extra.
        baseID = getIntent().getBundleExtra("mBundle").getInt("baseID", 0);
        TextView qidong_btn = (TextView) findViewById(R.id.qidong_btn);
        qidong_btn.setText(baseID == 0 ? "立即体验" : "返回");
        qidong_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (baseID == 0) {
                    startActivity(new Intent(QidongActivity.this, MainActivity.class));
                }
                // finish runs in both modes, so the guide does not stay on the back stack behind
                // MainActivity.
                finish();
            }
        });
    }
}
