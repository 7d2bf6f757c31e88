/*
 * Holds process-wide static state that the screens share: the backend host, the current
 * coordinates, an unread-message count and two image-display presets. The logged-in user exists
 * only as a JSON string under key "User" in the "SP" shared preferences. UserModel parses that
 * string again on every read, so there is no cached copy to keep in step. A missing or unparseable
 * value reads as an empty object, which looks like a logged-out user with Uid 0. IsLogin and
 * OpenEdit build on those reads to send the user to the login or mobile-binding screen.
 */
package com.cyrarel.app.qzy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共设置与登录用户
 */
public class Common {
    // 后台地址 host:port，默认指向本机的后台（可用 -Dqzy.apiHost=host:port 改）
    public static String apiHost = System.getProperty("qzy.apiHost", "127.0.0.1:8090");
    // 当前经度、纬度
    public static String userX = "";
    /**
     * Empty strings mean no position has been recorded yet; the tests reset both coordinates to
     * empty before each run.
     */
    public static String userY = "";
    // 未读消息数
    public static int appmsgCount = 0;

    // 图片和头像的显示设置：加载中、地址为空、加载失败时显示占位图
    public static DisplayImageOptions nopicOptions = placeholderOptions(R.drawable.nopic);
    /**
     * These are the same settings as nopicOptions, differing only in the placeholder drawable.
     */
    public static DisplayImageOptions baseOptions = placeholderOptions(R.drawable.a400);

    private static DisplayImageOptions placeholderOptions(int drawable) {
        // One drawable covers the loading, empty-address and failed states, and decoded images are
        // kept in the memory cache.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(true)
                .build();
    }

    // 圆角图片（图片地址为空时图片加载器给null）
    public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 carries an alpha channel, so the corners outside the rounded rectangle can
        // stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Any opaque colour would work here, because only the rounded rectangle's coverage is used
        // as a mask.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn. For example, a
        // 100x100 bitmap with pixels 10 comes out with transparent 10-pixel-radius corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input bitmap is not recycled; the caller still owns it.
        return output;
    }

    // 已登录但没有手机号时打开绑定手机页面，返回false
    public static boolean OpenEdit(Context context) {
        // A missing Mobile key reads as "", so it also counts as unbound. A logged-out user (Uid
        // 0) gets true here, so callers have to check login separately.
        if (UserModel.GetUserInt(context, "Uid") != 0 && UserModel.GetUserString(context, "Mobile").length() == 0) {
            context.startActivity(new Intent(context, BinduserActivity.class));
            return false;
        }
        return true;
    }

    public static class UserModel {
        // 没有登录时打开登录页面
        public static boolean IsLogin(Context context) {
            return IsLogin(context, false);
        }

        // onlyCheck 为true时只判断是否登录
        public static boolean IsLogin(Context context, boolean onlyCheck) {
            // Login is judged only by a non-zero Uid in the stored JSON, with no request to the
            // server.
            if (GetUserInt(context, "Uid") != 0) {
                return true;
            }
            // The login screen is started before returning false, so callers only need to abandon
            // their own action.
            if (!onlyCheck) {
                context.startActivity(new Intent(context, LoginActivity.class));
            }
            return false;
        }

        public static int GetUserInt(Context context, String key) {
            // A missing key, or a value that cannot be read as a number, gives 0.
            return getUser(context).optInt(key, 0);
        }

        public static String GetUserString(Context context, String key) {
            return getUser(context).optString(key, "");
        }

        // 登录用户是SP中"User"保存的json串
        private static JSONObject getUser(Context context) {
            try {
                // An empty or missing "User" string makes the JSONObject constructor throw. After
                // logout stores "", the empty object returned here makes every lookup fall back to
                // its default.
                return new JSONObject(context.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("User", ""));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }
}
