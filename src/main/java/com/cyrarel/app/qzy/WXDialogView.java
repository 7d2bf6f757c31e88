/*
 * Shows a share sheet anchored to the bottom of the screen for VisitinfoActivity and sends that
 * activity's link, title, description and image to WeChat as a webpage message. The constructor
 * builds the dialog and wires its buttons. The two share buttons call SendMessage with 1 (chat
 * session) or 2 (timeline), which builds and sends the request on a background task and then
 * dismisses the dialog. The share fields are read from the activity when the task runs, so they
 * must be set before a button is tapped.
 */
package com.cyrarel.app.qzy;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXDialogView {
	private VisitinfoActivity mActivity;
	private Dialog dialog;
	private IWXAPI api;
	/**
	 * Side length in pixels of the square thumbnail; the image is stretched to 150x150 whatever
	 * its aspect ratio.
	 */
	private  static final int THUMB_SIZE = 150;
	/**
	 * Scene selector last passed to SendMessage: 1 means chat session and any other value means
	 * timeline.
	 */
	private int Type;

	public WXDialogView(VisitinfoActivity activity) {
		mActivity = activity;
		api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
		dialog = new Dialog(activity, R.style.mask_dialog);
		Window window = dialog.getWindow();
		// 设置显示动画
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogAnimation);
		RelativeLayout popView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.activity_share, null);
		TextView mTextView = (TextView) popView.findViewById(R.id.share_cannal);
		mTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//分享到微信朋友
		LinearLayout sharewxpy = (LinearLayout) popView.findViewById(R.id.share_wxpy);
		sharewxpy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendMessage(1);
			}
		});
		//分享到朋友圈
		LinearLayout sharepyq = (LinearLayout) popView.findViewById(R.id.share_pyq);
		sharepyq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendMessage(2);
			}
		});
		// Both the content view and the window are sized MATCH_PARENT, so the layout covers the
		// whole screen while the BOTTOM gravity set above keeps it at the lower edge.
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}
	//微信分享到微信朋友和朋友圈
	public void SendMessage(int type){
		// Held in a field; each background task keeps the value it was created with, so a second
		// call before the first task runs does not change the first one's scene.
		Type = type;
		new AsyncTask<String, String, String>(){
			private final int Type = WXDialogView.this.Type;

			@Override
			protected String doInBackground(String... params) {
					Bitmap  bmp = mActivity.wxImg;
				    WXWebpageObject webpage = new WXWebpageObject();
			        webpage.webpageUrl = mActivity.wxurl;
			        WXMediaMessage msg = new WXMediaMessage(webpage);
			        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				    msg.description = mActivity.wxcontent;
				    msg.title = mActivity.wxtitle;
				    // Timeline posts use the description as their title: type 2 gives title =
				    // wxcontent, while type 1 keeps wxtitle.
				    if(Type == 2){
				    	msg.title = mActivity.wxcontent;
				    }
				    SendMessageToWX.Req req = new SendMessageToWX.Req();
			        // The transaction is this fixed prefix plus the current time in milliseconds.
			        // WXEntryActivity matches replies on the prefix to tell share results apart
			        // from login results.
			        req.transaction = buildTransaction("webpageeesssssss");
			        req.message = msg;
			        // Only 1 maps to a chat session; every other value, including 2, maps to the
			        // timeline.
			        req.scene = Type==1?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
			        
			        api.sendReq(req);
			        System.out.println("下载完毕！");
			    	hide();
				return null;
			}
			@Override
			protected void onPostExecute(String result) {

			}
		}.execute();
	}
	private String buildTransaction(final String type) {
	  	// A null type yields just the timestamp, so the reply would carry no prefix to match on.
	  	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	  }
	public void show() {
		dialog.show();
	}
	public void hide() {
		dialog.dismiss();
	}
}
