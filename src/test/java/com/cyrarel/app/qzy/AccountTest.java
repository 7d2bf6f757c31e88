package com.cyrarel.app.qzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarel.app.qzy.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class AccountTest extends AppTest {

    @Test
    public void logInShowsTheNicknameOnMe() throws Exception {
        // newUser only registers on the backend and leaves shared preferences empty, so the me tab
        // still shows the logged-out label.
        newUser("13800000007", "小明妈妈");
        MainActivity main = meTab();
        assertEquals("点击登陆", text(main, R.id.me_moile));
        click(main, R.id.me_editinfo_btn);
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.login_userName, "13800000007");
        type(login, R.id.login_passWord, "wrong11");
        // A wrong password must produce an error toast and leave LoginActivity open.
        click(login, R.id.login_submit);
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        type(login, R.id.login_passWord, "secret1");
        click(login, R.id.login_submit);
        // Success is seen as the login screen finishing with the user stored. The main activity
        // created before login then shows the nickname without being rebuilt.
        waitFor(login::isFinishing);
        assertEquals("13800000007", stored().getString("Mobile"));
        assertEquals("小明妈妈", text(main, R.id.me_moile));
    }

    @Test
    public void weChatLoginRepliesReachTheLoginScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Both refusal codes go through the same click, reply and check sequence, so the login
        // screen is exercised twice before the success case.
        for (int err : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            click(login, R.id.wxlogo_submit);
            // Each click shows a progress dialog and sends an auth request, which WXAPIFactory
            // records in sentRequests.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // wxReply builds the entry activity with this error code, and it must finish by itself
            // after handling the reply.
            assertTrue(wxReply(err, null).isFinishing());
            // Idling the main looper runs whatever the reply posted, after which the progress
            // dialog must be gone while the login screen stays open.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            assertFalse(login.isFinishing());
        }
        // The first request recorded, from the first loop pass, carries the scope and state
        // checked below.
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("TTX", req.state);
        // The test expects this code exchange to end in the network-error toast, with no Uid
        // stored and the login screen still open.
        assertTrue(wxReply(BaseResp.ErrCode.ERR_OK, "wxcode1").isFinishing());
        waitForToast("网络异常，请稍后再试...");
        assertEquals(0, stored().optInt("Uid"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerWithTheSmsCodeThenFillTheProfile() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.login_regist_btn);
        RegistActivity reg = follow(login, RegistActivity.class);
        type(reg, R.id.regist_userName, "13800000009");
        // This asks the backend to send a code. The backend prints the code to stdout, and smsCode
        // reads it from the captured console.
        click(reg, R.id.regist_isMobile);
        waitForToast("验证码发送成功");
        type(reg, R.id.regist_yzm, smsCode("13800000009"));
        type(reg, R.id.regist_passWord, "12345");
        click(reg, R.id.regist_submit);
        // The five-character password is rejected locally: the toast is checked immediately, with
        // no wait for a network answer.
        assertEquals("密码不能小于6位数", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.regist_passWord, "secret9");
        click(reg, R.id.regist_submit);
        // Registration stores the new user in preferences before the screen finishes.
        waitFor(reg::isFinishing);
        assertEquals("13800000009", stored().getString("Mobile"));
        // Registration hands over to profile editing with isRegist set to true, and the back
        // control hidden on that screen.
        MyeditinfoActivity edit = follow(reg, MyeditinfoActivity.class);
        assertTrue(edit.getIntent().getBooleanExtra("isRegist", false));
        assertEquals(View.GONE, edit.findViewById(R.id.page_back).getVisibility());
    }

    @Test
    public void resetThePasswordThenLogInWithIt() throws Exception {
        JSONObject user = newUser("13800000010", "小红");
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.login_findpassword_btn);
        FindpasswordActivity find = follow(login, FindpasswordActivity.class);
        type(find, R.id.findpassword_userName, "13800000010");
        click(find, R.id.findpassword_isMobile);
        waitForToast("验证码发送成功");
        type(find, R.id.findpassword_yzm, smsCode("13800000010"));
        type(find, R.id.findpassword_passWord, "newpass1");
        click(find, R.id.findpassword_submit);
        // Finishing the reset screen marks success. A fresh LoginActivity then checks that the old
        // password fails and the new one logs in as the same Uid.
        waitFor(find::isFinishing);
        LoginActivity again = start(LoginActivity.class, null);
        type(again, R.id.login_userName, "13800000010");
        type(again, R.id.login_passWord, "secret1");
        click(again, R.id.login_submit);
        waitForToast("用户名或密码错误");
        type(again, R.id.login_passWord, "newpass1");
        click(again, R.id.login_submit);
        waitFor(again::isFinishing);
        assertEquals(user.getInt("Uid"), stored().getInt("Uid"));
    }

    @Test
    public void bindAMobileThenCreatingAnOutingOpens() throws Exception {
        JSONObject user = newUser("13800000011", "微信用户");
        // Clearing Mobile gives a logged-in user (non-zero Uid) with no bound mobile, the state
        // Common.OpenEdit treats as needing binding.
        user.put("Mobile", "");
        logIn(user);
        MainActivity main = start(MainActivity.class, null);
        // Creating an outing while unbound shows a toast and opens BinduserActivity instead of the
        // outing form.
        click(main, R.id.main_nav_send_img);
        assertEquals("绑定手机才能发起活动", ShadowToast.getTextOfLatestToast());
        BinduserActivity bind = follow(main, BinduserActivity.class);
        type(bind, R.id.regist_userName, "13800000111");
        click(bind, R.id.regist_isMobile);
        waitForToast("验证码发送成功");
        type(bind, R.id.regist_yzm, smsCode("13800000111"));
        type(bind, R.id.regist_passWord, "secret2");
        click(bind, R.id.regist_submit);
        waitFor(bind::isFinishing);
        assertEquals("13800000111", stored().getString("Mobile"));
        // Binding adds the mobile but keeps the same Uid, and afterwards the same button opens
        // FaqiActivity.
        assertEquals(user.getInt("Uid"), stored().getInt("Uid"));
        click(main, R.id.main_nav_send_img);
        follow(main, FaqiActivity.class);
    }

    @Test
    public void cardShowsTheMobileOnlyWhenAllowed() throws Exception {
        JSONObject org = newUser("13800000019", "发起人");
        JSONObject viewer = newUser("13800000119", "报名人");
        // newVisit passes "1" as both CanBM and SendType.
        String vid = newVisit(org, "周末去公园放风筝", "北京市", "116.4", "39.9", "1");
        // The viewer joins directly through the API with isInJon 1, so the sign-up exists but has
        // not yet been passed by the organiser.
        api("visit/replyvisit", "Uid", viewer.getString("Uid"), "VisitID", vid, "Fid", "0", "content", "想参加",
                "Name", "小李", "Mobile", "13800000119", "isInJon", "1", "X", "", "Y", "");
        logIn(viewer);
        VisitinfoActivity info = start(VisitinfoActivity.class, bundle("mid", vid, "msgid", "0"));
        waitFor(() -> text(info, R.id.visitinfo_name).equals("发起人"));
        VisituserinfoActivity card = organiserCard(info);
        // Before approval the organiser's number is replaced by a notice and the call button is
        // hidden.
        assertEquals("报名通过后可见", text(card, R.id.visituserinfo_mobile));
        assertEquals(View.GONE, card.findViewById(R.id.visituserinfo_telcall).getVisibility());
        // Approval is made through the API. organiserCard then opens a new card, which loads the
        // now-visible number.
        api("visit/passVisitLog", "Uid", org.getString("Uid"), "VisitID", vid, "PassUid", viewer.getString("Uid"),
                "ispass", "1");
        card = organiserCard(info);
        assertEquals("13800000019", text(card, R.id.visituserinfo_mobile));
        assertEquals(View.VISIBLE, card.findViewById(R.id.visituserinfo_telcall).getVisibility());

        // The same outing is now opened as the organiser, and isMe turning true shows that the
        // detail has loaded as the owner's.
        logIn(org);
        VisitinfoActivity mine = start(VisitinfoActivity.class, bundle("mid", vid, "msgid", "0"));
        waitFor(() -> mine.isMe);
        // Outstanding requests finish before the sign-up list button is clicked, so its load does
        // not race the detail load.
        settle();
        click(mine, R.id.visitinfo_bm_btn);
        ListView lv = (ListView) mine.findViewById(R.id.listview_visiinfo);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // getView builds row 0 directly so its user view can be clicked without laying out the
        // list.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.listview_home_user).performClick();
        VisituserinfoActivity signer = follow(mine, VisituserinfoActivity.class);
        waitFor(() -> text(signer, R.id.visituserinfo_mobile).equals("13800000119"));
        // For the organiser, the signer's number and call button are shown.
        assertEquals(View.VISIBLE, signer.findViewById(R.id.visituserinfo_telcall).getVisibility());
    }

    @Test
    public void profileShowsAndSavesTheEditedNickname() throws Exception {
        logIn(newUser("13800000020", "旧昵称"));
        MainActivity main = meTab();
        click(main, R.id.me_editinfo_btn);
        MyuserinfoActivity info = follow(main, MyuserinfoActivity.class);
        waitFor(() -> text(info, R.id.myuserinfo_nickname).equals("旧昵称"));
        // The Sex value "1" that newUser sets is shown with this label.
        assertEquals("我是妈妈", text(info, R.id.myuserinfo_sex));
        click(info, R.id.myuserinfo_edit);
        // Robolectric does not pass results between activities. The test builds the editor from
        // the recorded intent and later feeds its result back with receiveResult.
        IntentForResult toEdit = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(1292, toEdit.requestCode);
        MyeditinfoActivity edit = Robolectric.buildActivity(MyeditinfoActivity.class, toEdit.intent).setup().get();
        waitFor(() -> text(edit, R.id.myeditinfo_nickname).equals("旧昵称"));
        // An empty nickname is rejected locally with a toast before any request is sent.
        type(edit, R.id.myeditinfo_nickname, "");
        click(edit, R.id.myeditinfo_sumit);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.myeditinfo_nickname, "新昵称");
        click(edit, R.id.myeditinfo_sumit);
        waitFor(edit::isFinishing);
        // The profile updates only after this result is delivered, which shows it reacts to the
        // 1292 result.
        shadowOf(info).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> text(info, R.id.myuserinfo_nickname).equals("新昵称"));
    }

    @Test
    public void changeThePictureFromCameraAndGallery() throws Exception {
        logIn(newUser("13800000021", "换头像"));
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MyuserinfoActivity info = start(MyuserinfoActivity.class, null);
        // The Pic value before any change; each later wait watches for the stored Pic to differ
        // from the previous value.
        String none = stored().getString("Pic");
        click(info, R.id.myuserinfo_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.changepic_camera).performClick();
        IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(1291, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // No camera runs. The test writes an image at the path the dialog stored in fileUri, then
        // reports RESULT_OK with no data intent.
        File shot = new File(info.fileUri.getPath());
        writeImage(shot, "jpg");
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> !stored().getString("Pic").equals(none));
        String first = stored().getString("Pic");
        // The uploaded picture, fetched back from the stored Pic URL, must be byte-for-byte the
        // file that was written.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), new URL(first).openStream().readAllBytes());

        File picked = new File(context().getCacheDir(), "picked.png");
        writeImage(picked, "png");
        click(info, R.id.myuserinfo_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.changepic_gallery).performClick();
        IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(1290, gallery.requestCode);
        // A content Uri under another authority cannot be read, so the app shows a toast and keeps
        // the current picture.
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://other.app/picked/1")));
        assertEquals("无法读取图片，请重新选择", ShadowToast.getTextOfLatestToast());
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media" + picked.getAbsolutePath())));
        waitFor(() -> !stored().getString("Pic").equals(first));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), new URL(stored().getString("Pic")).openStream().readAllBytes());
    }

    @Test
    public void feedbackReachesTheBackend() throws Exception {
        JSONObject user = newUser("13800000025", "反馈人");
        logIn(user);
        MainActivity main = meTab();
        click(main, R.id.me_feadback_btn);
        FeedbackActivity fb = follow(main, FeedbackActivity.class);
        // Empty content is rejected with a toast before anything is sent.
        click(fb, R.id.feedback_submit);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        type(fb, R.id.feedback_content, "希望多些室内活动");
        click(fb, R.id.feedback_submit);
        waitForToast("提交成功，谢谢您的反馈");
        assertTrue(fb.isFinishing());
        // The backend prints each feedback line to stdout, which AppTest copies into console.
        assertTrue(console.toString().contains("Feedback from " + user.getString("Uid") + ": 希望多些室内活动"));
    }

    @Test
    public void logOutClearsTheUserAndOpensLogin() throws Exception {
        logIn(newUser("13800000027", "要退出"));
        MainActivity main = meTab();
        assertEquals("要退出", text(main, R.id.me_moile));
        click(main, R.id.me_logout_btn);
        // Confirming the alert stores "" under "User" instead of removing the key, then opens
        // login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("User", null));
        follow(main, LoginActivity.class);
        // The main activity falls back to the logged-out label without being restarted.
        assertEquals("点击登陆", text(main, R.id.me_moile));
    }

    @Test
    public void registerRefusesAWrongCodeAndATakenMobile() throws Exception {
        newUser("13800000030", "已注册");
        RegistActivity reg = start(RegistActivity.class, null);
        type(reg, R.id.regist_userName, "13800000030");
        click(reg, R.id.regist_isMobile);
        // A mobile that is already registered is refused at the code-request step.
        waitForToast("该手机号已注册");
        type(reg, R.id.regist_userName, "13800000031");
        click(reg, R.id.regist_isMobile);
        waitForToast("验证码发送成功");
        // This picks whichever of 000000 and 111111 differs from the real code, so the submitted
        // code is always wrong.
        type(reg, R.id.regist_yzm, smsCode("13800000031").equals("000000") ? "111111" : "000000");
        type(reg, R.id.regist_passWord, "secret1");
        click(reg, R.id.regist_submit);
        waitForToast("验证码错误");
        assertFalse(reg.isFinishing());
        assertEquals(0, stored().optInt("Uid"));
    }

    @Test
    public void meButtonsOpenLoginWhenNobodyIsLoggedIn() {
        MainActivity main = meTab();
        for (int id : new int[] {R.id.me_editinfo_btn, R.id.me_msg_btn, R.id.me_faqi_btn, R.id.me_injon_btn,
                R.id.me_fav_btn, R.id.me_feadback_btn, R.id.me_logout_btn}) {
            click(main, id);
            // Each button must start LoginActivity, and the following null shows that nothing else
            // was started by the same click.
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Logout while logged out opens login without showing the confirmation alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The media store: scans nothing (Robolectric has none), answers DATA with the path the Uri carries. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        /**
         * Projection contents, selection and sort order are ignored: one row holds the Uri's path.
         * The caller must ask for exactly one column, because addRow needs one value per column.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] {uri.getPath()});
            return c;
        }
        /**
         * Every Uri reports the PNG type, whatever it points at.
         */
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens the card from the detail screen's user area and waits until the organiser's nickname
     * has loaded. Calling it again opens a new card with fresh data.
     */
    private VisituserinfoActivity organiserCard(VisitinfoActivity info) throws Exception {
        click(info, R.id.visitinfo_user);
        VisituserinfoActivity card = follow(info, VisituserinfoActivity.class);
        waitFor(() -> text(card, R.id.visituserinfo_nickname).equals("发起人"));
        return card;
    }

    private WXEntryActivity wxReply(int errCode, String code) {
        // Puts the command, error code and auth code under the WXAPIFactory extra keys; a null
        // code is simply stored as null.
        Intent i = new Intent(context(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_COMMAND, 1)
                .putExtra(WXAPIFactory.EXTRA_ERRCODE, errCode).putExtra(WXAPIFactory.EXTRA_CODE, code);
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    /**
     * Writes an 8x8 image with one red pixel at (3,3). The assertion fails if ImageIO finds no
     * writer for the format, and missing parent directories are created first.
     */
    private static void writeImage(File f, String format) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        f.getParentFile().mkdirs();
        assertTrue(ImageIO.write(img, format, f));
    }

    private MainActivity meTab() {
        // Starts a new MainActivity and switches to the me tab, the entry point several tests
        // share.
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.main_nav_me_btn);
        return main;
    }

    private android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("SP", Context.MODE_PRIVATE);
    }

    /**
     * A missing or empty "User" gives an empty object, so optInt("Uid") reads 0 after logout.
     */
    private JSONObject stored() throws Exception {
        String s = prefs().getString("User", "");
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener synchronously on the test thread.
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }
}
