/*
 * Builds the profile tab: a header with the stored nickname and picture or a login prompt, a
 * message badge, and buttons that open the user's own pages. MainActivity calls initView again on
 * each "action.InitUserActivity" broadcast and initTip after each message-count poll. Both methods
 * need baseView, which onCreateView sets first. Logout clears the stored user, opens LoginActivity
 * and sends the same broadcast so this header resets.
 */
package com.cyrarel.app.qzy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MeFragment extends Fragment {
    /**
     * The root view is kept from onCreateView so the refresh methods can find child views when
     * called from outside; it stays null until the view is created.
     */
    public View baseView;

    public void initTip(){
        // Common.appmsgCount comes from MainActivity's poll. A count above 0 shows the badge; 0 or
        // less hides it with GONE, so it takes no layout space.
        if(Common.appmsgCount>0){
            baseView.findViewById(R.id.me_msg_tip).setVisibility(View.VISIBLE);
        }else{
            baseView.findViewById(R.id.me_msg_tip).setVisibility(View.GONE);
        }
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        baseView = view;
        // Runs before the listeners are attached, so the header matches the stored user as soon as
        // the view appears.
        initView();

        view.findViewById(R.id.me_editinfo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These screens open only when IsLogin returns true; otherwise this listener does
                // nothing.
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), MyuserinfoActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), MymsgActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_faqi_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), MyfaqiActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_injon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), MyinjonActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_fav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), MyfavActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_feadback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    Intent mIntent = new Intent(MeFragment.this.getActivity(), FeedbackActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        view.findViewById(R.id.me_about_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about screen gets a nested Bundle under the extra "mBundle" holding baseID
                // 1, and it is the only button in this file with no login check.
                Intent mIntent = new Intent(MeFragment.this.getActivity(), QidongActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("baseID", 1);
                mIntent.putExtra("mBundle", mBundle);
                startActivity(mIntent);
            }
        });

        view.findViewById(R.id.me_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.UserModel.IsLogin(getActivity())) {
                    // Asks for confirmation first; the negative button's handler is empty, so the
                    // dialog just closes.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("确认退出登录吗？")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sp = getActivity().getSharedPreferences("SP", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // Overwrites the JSON that LoginActivity stored under the same
                                    // key; commit writes synchronously, so the broadcast below
                                    // sees the cleared value.
                                    editor.putString("User", ""); // 清空用户信息
                                    editor.commit(); // 提交修改

                                    Intent mIntent = new Intent(MeFragment.this.getActivity(), LoginActivity.class);
                                    startActivity(mIntent);

                                    Intent intent = new Intent();
                                    intent.setAction("action.InitUserActivity");
                                    // MainActivity receives this and calls initView, which then
                                    // shows the login prompt if the stored Uid reads as 0.
                                    getActivity().sendBroadcast(intent);
                                }
                            })
                            .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
        return view;
    }

    public void initView() {
        TextView me_mobile = (TextView) baseView.findViewById(R.id.me_moile);
        ImageView hd_img = (ImageView) baseView.findViewById(R.id.me_image);
        // A nonzero Uid is the logged-in test. The nickname replaces the prompt, and the picture
        // URL is loaded asynchronously through the shared ImageLoader with Common.baseOptions.
        if (Common.UserModel.GetUserInt(getActivity(), "Uid") != 0) {
            me_mobile.setText(Common.UserModel.GetUserString(getActivity(), "NickName"));
            ImageLoader.getInstance().displayImage(Common.UserModel.GetUserString(getActivity(), "Pic"), hd_img, Common.baseOptions);
        } else {
            // The logged-out branch resets both the text and the image, so the header is correct
            // after logout without recreating the view.
            me_mobile.setText("点击登陆");
            hd_img.setImageResource(R.drawable.a400);
        }
    }
}
