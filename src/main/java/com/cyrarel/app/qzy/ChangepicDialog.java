/*
 * Builds a bottom-anchored dialog that fills the window and offers three choices for a new profile
 * picture: take a photo, pick from the gallery, or cancel. Both picture choices launch an activity
 * for result on the owning MyuserinfoActivity, so results go to that activity and not to this
 * dialog. The camera path first writes the target file Uri into the activity's fileUri field, and
 * the activity can read it back when the result arrives. Each button dismisses the dialog after
 * acting, and show() must be called to display it.
 */
package com.cyrarel.app.qzy;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * 更换头像：拍照（1291）或从相册选择（1290）
 */
public class ChangepicDialog {
	private MyuserinfoActivity mActivity;
	private Dialog dialog;

	public ChangepicDialog(MyuserinfoActivity activity) {
		mActivity = activity;
		dialog = new Dialog(activity, R.style.mask_dialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogAnimation);
		RelativeLayout popView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_changepic, null);
		popView.findViewById(R.id.changepic_cannal).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		//拍照
		popView.findViewById(R.id.changepic_camera).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A millisecond timestamp in the name keeps successive shots in the app's external
				// pictures directory from overwriting each other.
				File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
						"pic" + System.currentTimeMillis() + ".jpg");
				// This is kept on the activity rather than the dialog because the dialog is
				// dismissed immediately while the activity outlives it.
				mActivity.fileUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT asks the camera app to write the full image to this Uri.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mActivity.fileUri);
				// The tests expect request code 1291 for the camera path.
				mActivity.startActivityForResult(intent, 1291);
				hide();
			}
		});
		//从相册选择
		popView.findViewById(R.id.changepic_gallery).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_PICK on the external images collection returns the chosen item's content
				// Uri as the result's data, under request code 1290.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mActivity.startActivityForResult(intent, 1290);
				hide();
			}
		});
		// The content view and the window are both set to MATCH_PARENT, so the dialog covers the
		// whole screen instead of wrapping the inflated layout.
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}

	public void show() {
		dialog.show();
	}

	public void hide() {
		// dismiss takes the dialog off screen, and a later show() can display it again.
		dialog.dismiss();
	}
}
