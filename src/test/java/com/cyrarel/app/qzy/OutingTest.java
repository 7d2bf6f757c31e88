/*
 * End-to-end Robolectric tests of the outing features: the nearby and popular home feeds, the city
 * picker, unread badges, the message box, and creating, liking, favouriting, commenting on,
 * signing up for and sharing outings. Each test seeds users and outings through the backend API,
 * fixes the device location, and drives the real activities by clicking their views. It then polls
 * with waitFor until the answers from the local HTTP backend have reached the views. Rows are read
 * by asking each list's adapter for fresh row views, so assertions do not depend on what is laid
 * out on screen. Activity results are passed back by hand with back, because each activity is
 * built separately.
 */
package com.cyrarel.app.qzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import fi.iki.elonen.NanoHTTPD;

public class OutingTest extends AppTest {
    /**
     * Message content the organiser receives for a new sign-up; it is compared both in the message
     * box and through visit/mymsglist.
     */
    private static final String BM_MSG = "您有一条新的“参加报名”信息";

    /**
     * Fifty-one outings are seeded, so a first page of fifty rows leaves exactly one row for the
     * first pull-up.
     */
    @Test
    public void nearbyFeedListsNearestFirstAndPagesToTheEnd() throws Exception {
        JSONObject org = newUser("13800000001", "Org");
        for (int i = 0; i < 49; i++) newVisit(org, "上海游" + i, "上海市", "121.47", "31.23", "0");
        newVisit(org, "天津之眼", "天津市", "117.20", "39.13", "0");
        newVisit(org, "近处公园", "北京市", "116.41", "39.90", "0");
        MainActivity m = main(116.40, 39.90);
        PullToRefreshListView lv = home(m).lv;
        assertEquals(50, count(lv));
        assertEquals("近处公园", text(row(lv, 0), R.id.list_home_message));
        // 116.41 against 116.40 at latitude 39.90 is about 0.01 × 111.3 × cos 39.9° ≈ 0.85 km,
        // shown with one decimal as 0.9km.
        assertEquals("0.9km", text(row(lv, 0), R.id.list_home_location));
        assertEquals("天津之眼", text(row(lv, 1), R.id.list_home_message));
        pull(lv).onPullUpToRefresh(lv);
        waitFor(() -> count(lv) == 51);
        // All 49 Shanghai outings are equally far away; the one pushed to page two is the first
        // one created.
        assertEquals("上海游0", text(row(lv, 50), R.id.list_home_message));
        pull(lv).onPullUpToRefresh(lv);
        // A third page comes back empty, so the list keeps its 51 rows and only the end-of-data
        // toast appears.
        waitForToast("没有更多数据了");
        assertEquals(51, count(lv));
        newVisit(org, "新的野餐", "北京市", "116.40", "39.90", "0");
        pull(lv).onPullDownToRefresh(lv);
        // Pull-down restarts from page one and replaces the list instead of appending to it: the
        // count drops back to 50, and the new outing at the device's own point leads at 0.0km.
        waitFor(() -> count(lv) == 50 && "新的野餐".equals(text(row(lv, 0), R.id.list_home_message)));
        assertEquals("0.0km", text(row(lv, 0), R.id.list_home_location));
    }

    @Test
    public void feedAnswerArrivingAfterTheHomeScreenClosedStillShowsItsMessage() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        NanoHTTPD held = new NanoHTTPD(0) { // the backend, answering once the screen has closed
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    // Blocks the server's request thread, not the test thread, until the test
                    // counts down after destroying the activity.
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return backend.serve(session);
            }
        };
        held.start();
        // Switches the app's static API host to the delaying server for the requests that follow.
        Common.apiHost = "127.0.0.1:" + held.getListeningPort();
        try {
            setDeviceLocation(116.40, 39.90);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            waitForToast("无法获取城市信息，请稍后再试..."); // then the feed is asked for
            // The activity is destroyed before the held answer is released, so the feed callback
            // runs against a closed screen.
            main.pause().stop().destroy();
            closed.countDown();
            // No outings were seeded, so the late answer is an empty feed, and its end-of-data
            // toast must still appear.
            waitForToast("没有更多数据了");
        } finally {
            // Stopped in finally so the server shuts down even when a wait fails.
            held.stop();
        }
    }

    /**
     * Amy's like makes the Beijing outing the popular one, so it ranks first once the feed falls
     * back to all cities.
     */
    @Test
    public void popularFeedOfACityWithNoOutingFallsBackToAll() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        String bj = newVisit(org, "北京动物园", "北京市", "116.40", "39.90", "0");
        newVisit(org, "天津之眼", "天津市", "117.20", "39.13", "0");
        api("visit/addmyzhang", "Uid", amy.getString("Uid"), "VisitID", bj);
        MainActivity m = main(117.20, 39.12);
        HomeFragment h = home(m);
        assertEquals("天津之眼", text(row(h.lv, 0), R.id.list_home_message));
        // Sets the fragment's city directly to one that has no outing, without going through the
        // picker.
        h.cityName = "上海市";
        h.getView().findViewById(R.id.home_remen_btn).performClick();
        // Right after the click, the chosen city is shown with its button visible. The switch to
        // 全国 only follows the empty answer, which is why the next check waits.
        assertEquals("上海市", text(h.getView(), R.id.home_city_text));
        assertEquals(View.VISIBLE, h.getView().findViewById(R.id.home_city_btn).getVisibility());
        waitFor(() -> "全国".equals(text(h.getView(), R.id.home_city_text)) && count(h.lv) == 2
                && "北京动物园".equals(text(row(h.lv, 0), R.id.list_home_message)));
    }

    @Test
    public void cityPickerFiltersByKeyAndReloadsThePopularFeed() throws Exception {
        JSONObject org = newUser("13800000001", "Org");
        newVisit(org, "北京动物园", "北京市", "116.40", "39.90", "0");
        newVisit(org, "外滩夜景", "上海市", "121.47", "31.23", "0");
        MainActivity m = main(116.40, 39.90);
        HomeFragment h = home(m);
        h.getView().findViewById(R.id.home_remen_btn).performClick();
        waitFor(() -> "外滩夜景".equals(text(row(h.lv, 0), R.id.list_home_message)));
        h.getView().findViewById(R.id.home_city_btn).performClick();
        // Reads the intent MainActivity started for a result and builds CitysearchActivity from
        // it, so the picker gets the same extras.
        Intent req = shadowOf(m).getNextStartedActivityForResult().intent;
        CitysearchActivity c = Robolectric.buildActivity(CitysearchActivity.class, req).setup().get();
        View cl = c.findViewById(R.id.home_list);
        // Waits for the city list to load; its first row, 全国, carries the visible
        // current-selection mark.
        waitFor(() -> count(cl) == 22);
        assertEquals("全国", text(row(cl, 0), R.id.list_home_name));
        assertEquals(View.VISIBLE, row(cl, 0).findViewById(R.id.list_home_isView).getVisibility());
        ((EditText) c.findViewById(R.id.citysearch_key)).setText("上海");
        // The key filters the already loaded list, so the count is checked at once, without
        // waiting.
        c.findViewById(R.id.citysearch_go).performClick();
        assertEquals(1, count(cl));
        row(cl, 0).performClick();
        assertTrue(c.isFinishing());
        // Hands the picker's result back by hand; the popular feed then reloads for 上海市 only.
        shadowOf(m).receiveResult(req, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        waitFor(() -> count(h.lv) == 1 && "外滩夜景".equals(text(row(h.lv, 0), R.id.list_home_message)));
        assertEquals("上海市", text(h.getView(), R.id.home_city_text));
    }

    @Test
    public void citySearchAfterTheCityListFailedToLoadListsNothing() throws Exception {
        // Stopping the shared backend makes the city-list request fail.
        backend.stop();
        CitysearchActivity c = start(CitysearchActivity.class, bundle("cityName", "全国"));
        waitForToast("网络连接异常，请重新再试");
        ((EditText) c.findViewById(R.id.citysearch_key)).setText("上海");
        c.findViewById(R.id.citysearch_go).performClick();
        // With no city list loaded, a key search yields an empty list instead of an error.
        assertEquals(0, count(c.findViewById(R.id.home_list)));
    }

    @Test
    public void pollShowsTheUnreadBadgeOnHomeAndMe() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "0");
        logIn(org);
        MainActivity m = main(116.40, 39.90);
        // Amy comments only after the home screen is up, so only a later unread check can reveal
        // it.
        comment(amy, v, "我也想去");
        assertEquals(View.GONE, m.findViewById(R.id.appTip).getVisibility());
        // The badge is still hidden; three seconds of main-looper time let the scheduled unread
        // check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> m.findViewById(R.id.appTip).getVisibility() == View.VISIBLE);
        // The same unread result also shows the dot on the me tab.
        assertEquals(View.VISIBLE, m.findViewById(R.id.me_msg_tip).getVisibility());
    }

    @Test
    public void messagesOpenTheOutingMarkReadAndIgnoreMarksAll() throws Exception {
        MainActivity m = organiserOfACommentedAndSignedUpOuting();
        m.findViewById(R.id.home_msg_btn).performClick();
        MymsgActivity box = follow(m, MymsgActivity.class);
        PullToRefreshListView lv = (PullToRefreshListView) box.findViewById(R.id.home_list);
        // Org has two unread messages. Bob's sign-up is listed first even though it was made after
        // Amy's comment.
        waitFor(() -> count(lv) == 2);
        assertEquals(BM_MSG, text(row(lv, 0), R.id.list_home_message));
        assertEquals("未读", text(row(lv, 0), R.id.list_home_read));
        assertEquals("未读", text(row(lv, 1), R.id.list_home_read));
        row(lv, 0).performClick();
        // Opened from a sign-up message, the detail page shows the sign-up list: Bob's 报名啦 instead
        // of Amy's comment.
        VisitinfoActivity a = follow(box, VisitinfoActivity.class);
        View l = a.findViewById(R.id.listview_visiinfo);
        waitFor(() -> count(l) == 1 && "周末去爬山".equals(text(a, R.id.visitinfo_message)));
        assertEquals("报名啦", text(row(l, 0), R.id.list_visitinfo_message));
        // Opening the message marks it read on the server; the box shows this only after it
        // reloads.
        pull(lv).onPullDownToRefresh(lv);
        waitFor(() -> "已读".equals(text(row(lv, 0), R.id.list_home_read)));
        assertEquals("未读", text(row(lv, 1), R.id.list_home_read));
        // The ignore button marks every remaining message read, here the comment message.
        box.findViewById(R.id.mymsg_hulie).performClick();
        waitFor(() -> "已读".equals(text(row(lv, 1), R.id.list_home_read)));
    }

    @Test
    public void createOutingNeedsLoginMobileAndAValidFormThenShowsIt() throws Exception {
        JSONObject org = newUser("13800000001", "Org");
        MainActivity m = main(116.40, 39.90);
        m.findViewById(R.id.main_nav_send_img).performClick();
        follow(m, LoginActivity.class);
        // A logged-in user whose mobile is empty is sent to phone binding instead of the form.
        logIn(new JSONObject().put("Uid", 7).put("Mobile", ""));
        m.findViewById(R.id.main_nav_send_img).performClick();
        follow(m, BinduserActivity.class);
        assertTrue(ShadowToast.showedToast("绑定手机才能发起活动"));
        logIn(org);
        m.findViewById(R.id.main_nav_send_img).performClick();
        FaqiActivity f = follow(m, FaqiActivity.class);
        EditText text = (EditText) f.findViewById(R.id.faqi_content);
        text.setText("去玩");
        // Validation runs in order: content of at least five characters, then a meeting time, then
        // an address. Each failing click only shows a toast.
        f.findViewById(R.id.faqi_submit).performClick();
        assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
        text.setText("周六一起去植物园");
        f.findViewById(R.id.faqi_submit).performClick();
        assertEquals("请选择集合时间", ShadowToast.getTextOfLatestToast());
        f.findViewById(R.id.faqi_sendTime_btn).performClick();
        // Confirms the time dialog as preset. Idling lets the posted result reach the text,
        // written as date, two spaces, hour and minute.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(f, R.id.faqi_sendTime_text).matches("\\d{4}-\\d\\d-\\d\\d  \\d+:12"));
        f.findViewById(R.id.faqi_submit).performClick();
        assertEquals("集合地点不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.faqi_address_text)).setText("植物园南门");
        f.findViewById(R.id.faqi_submit).performClick();
        // Waits until the success screen has really started, because the submit goes to the server
        // first.
        FaqicgActivity ok = next(f, FaqicgActivity.class);
        ok.findViewById(R.id.faqicg_seevisit).performClick();
        VisitinfoActivity a = follow(ok, VisitinfoActivity.class);
        assertTrue(ShadowToast.showedToast("活动发布成功"));
        // The detail page loads the saved outing from the server, and Org shows as its author.
        waitFor(() -> "周六一起去植物园".equals(text(a, R.id.visitinfo_message)));
        assertEquals("植物园南门", text(a, R.id.visitinfo_address));
        assertEquals("Org", text(a, R.id.visitinfo_name));
    }

    @Test
    public void detailShowsCommentsAndTheOrganiserSwitchesToSignUps() throws Exception {
        MainActivity m = organiserOfACommentedAndSignedUpOuting();
        row(home(m).lv, 0).performClick();
        VisitinfoActivity a = follow(m, VisitinfoActivity.class);
        View l = a.findViewById(R.id.listview_visiinfo);
        // The detail page opens on comments: one row, Amy's.
        waitFor(() -> count(l) == 1 && "周末去爬山".equals(text(a, R.id.visitinfo_message)));
        assertEquals("Amy", text(row(l, 0), R.id.list_visitinfo_name));
        assertEquals("我也想去", text(row(l, 0), R.id.list_visitinfo_message));
        assertEquals("评论(1)", text(a, R.id.visitinfo_msgcount_text));
        assertEquals("报名(1)", text(a, R.id.visitinfo_bmcount_text));
        // As the organiser, Org can switch to sign-ups. Bob's row shows changeStatus0, which
        // organiserApprovesAndRejectsSignUps hides once a sign-up is decided.
        a.findViewById(R.id.visitinfo_bm_btn).performClick();
        waitFor(() -> "报名啦".equals(text(row(l, 0), R.id.list_visitinfo_message)));
        assertEquals("Bob", text(row(l, 0), R.id.list_visitinfo_name));
        assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.list_home_changeStatus0).getVisibility());
    }

    @Test
    public void signUpsTabIsOnlyForTheOrganiser() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy"),
                bob = newUser("13800000003", "Bob");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "1");
        signUp(bob, v);
        logIn(amy);
        // Amy is not the organiser, so the tab click leaves isBM at 0 and the sign-up label keeps
        // the grey colour.
        VisitinfoActivity a = info(v);
        a.findViewById(R.id.visitinfo_bm_btn).performClick();
        assertEquals(0, a.isBM);
        assertEquals(Color.parseColor("#B8B8B8"), ((TextView) a.findViewById(R.id.visitinfo_bmcount_text)).getCurrentTextColor());
    }

    @Test
    public void likeOnTheDetailPageShowsTheNewCountAndOnlyOnce() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "0");
        logIn(amy);
        VisitinfoActivity a = info(v);
        assertEquals("0", text(a, R.id.visitinfo_zhangcount));
        // Org's like is added behind the page's back, so the count after Amy's click proves it
        // reloads from the server: 0 shown, plus Org and Amy, gives 2.
        api("visit/addmyzhang", "Uid", org.getString("Uid"), "VisitID", v);
        a.findViewById(R.id.visitinfo_zhang_btn).performClick();
        waitFor(() -> "2".equals(text(a, R.id.visitinfo_zhangcount)));
        assertTrue(ShadowToast.showedToast("点赞成功"));
        // A repeated like is refused, and the shown count stays at 2.
        a.findViewById(R.id.visitinfo_zhang_btn).performClick();
        waitForToast("您已经赞过了");
        assertEquals("2", text(a, R.id.visitinfo_zhangcount));
    }

    @Test
    public void likeOnARowOfHomeAndEachMyListShowsTheNewCount() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        // Distinct longitudes make 近处公园 the nearest outing and so the home feed's first row. Each
        // other outing is the only entry in its own list.
        String fav = newVisit(org, "去看展览", "北京市", "116.50", "39.90", "0");
        String join = newVisit(org, "周末去爬山", "北京市", "116.60", "39.90", "0");
        String mine = newVisit(amy, "游泳课", "北京市", "116.70", "39.90", "0");
        String near = newVisit(org, "近处公园", "北京市", "116.41", "39.90", "0");
        api("visit/addmyfav", "Uid", amy.getString("Uid"), "VisitID", fav);
        signUp(amy, join);
        logIn(amy);
        MainActivity m = main(116.40, 39.90);
        likeFirstRow(home(m).lv, org, near);
        m.findViewById(R.id.me_faqi_btn).performClick();
        likeFirstRow(follow(m, MyfaqiActivity.class).findViewById(R.id.home_list), org, mine);
        m.findViewById(R.id.me_fav_btn).performClick();
        likeFirstRow(follow(m, MyfavActivity.class).findViewById(R.id.home_list), org, fav);
        m.findViewById(R.id.me_injon_btn).performClick();
        likeFirstRow(follow(m, MyinjonActivity.class).findViewById(R.id.home_list), org, join);
    }

    @Test
    public void favouriteShowsUnderMyFavourites() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        newVisit(org, "游泳课", "北京市", "116.70", "39.90", "0");
        String v = newVisit(org, "去看展览", "北京市", "116.50", "39.90", "0");
        logIn(amy);
        // The favourite is made from the detail page; only that one of Org's two outings may
        // appear in the list.
        info(v).findViewById(R.id.visitinfo_addfav).performClick();
        waitForToast("收藏成功");
        MainActivity m = main(116.40, 39.90);
        m.findViewById(R.id.me_fav_btn).performClick();
        View lv = follow(m, MyfavActivity.class).findViewById(R.id.home_list);
        waitFor(() -> count(lv) == 1);
        assertEquals("去看展览", text(row(lv, 0), R.id.list_home_message));
    }

    @Test
    public void commentReloadsTheDetailAndTappingACommentRepliesToItsAuthor() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy"),
                bob = newUser("13800000003", "Bob");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "0");
        comment(amy, v, "我也想去");
        logIn(bob);
        VisitinfoActivity a = info(v);
        View l = a.findViewById(R.id.listview_visiinfo);
        waitFor(() -> count(l) == 1);
        a.findViewById(R.id.visitinfo_base_pl_btn).performClick();
        VisitpinglunActivity p = follow(a, VisitpinglunActivity.class);
        p.visitpinglun_content.setText("几点集合？");
        p.findViewById(R.id.visitpinglun_submit).performClick();
        // The comment screen finishes only after the server has accepted the comment.
        waitFor(p::isFinishing);
        // Handing the result back makes the detail page reload, adding the new comment after Amy's
        // and raising the count to 2.
        back(a, p);
        waitFor(() -> count(l) == 2 && "评论(2)".equals(text(a, R.id.visitinfo_msgcount_text)));
        assertEquals("几点集合？", text(row(l, 1), R.id.list_visitinfo_message));
        // Tapping a comment opens a reply to its author, named in the hint.
        row(l, 0).performClick();
        VisitpinglunActivity r = follow(a, VisitpinglunActivity.class);
        assertEquals("回复：Amy", r.visitpinglun_content.getHint().toString());
        r.visitpinglun_content.setText("九点");
        r.findViewById(R.id.visitpinglun_submit).performClick();
        waitFor(r::isFinishing);
        // The reply is checked through the API: Amy, the author replied to, has a new-reply
        // message at the top of her list.
        JSONObject msgs = api("visit/mymsglist", "Uid", amy.getString("Uid"), "PageIndex", "1", "PageSize", "9");
        assertEquals("您有一条新的回复", msgs.getJSONArray("messagelist").getJSONObject(0).getString("content"));
    }

    @Test
    public void signUpChecksTheFormAwaitsReviewAndTellsTheOrganiser() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        // Created with "1" as newVisit's last argument, unlike the next test's "0"; here the
        // sign-up ends up as 待审核.
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "1");
        logIn(amy);
        VisitinfoActivity a = info(v);
        assertEquals("我要报名", text(a, R.id.visitinfo_user_bm_btm));
        a.findViewById(R.id.visitinfo_user_bm_btm).performClick();
        VisitbmActivity b = next(a, VisitbmActivity.class);
        // The form starts with the logged-in user's mobile. The checks below go mobile, nickname,
        // content, and each step clears or fills just one field.
        assertEquals("13800000002", b.visitbm_mobile.getText().toString());
        b.visitbm_mobile.setText("");
        submitIs(b, "手机号不能为空");
        b.visitbm_mobile.setText("13800000002");
        b.visitbm_nickname.setText("");
        submitIs(b, "昵称不能为空");
        b.visitbm_nickname.setText("Amy妈妈");
        submitIs(b, "评论内容不能为空");
        ((EditText) b.findViewById(R.id.visitbm_content)).setText("大人1位孩子1位");
        b.findViewById(R.id.visitbm_submit).performClick();
        waitFor(b::isFinishing);
        back(a, b);
        // The toast read after handing back the result is the one for a sign-up that awaits
        // review.
        assertEquals("报名已提交，您可以在我的应约中查看邀约者审核状态", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "已报名".equals(text(a, R.id.visitinfo_user_bm_btm)));
        JSONObject msgs = api("visit/mymsglist", "Uid", org.getString("Uid"), "PageIndex", "1", "PageSize", "9");
        assertEquals(BM_MSG, msgs.getJSONArray("messagelist").getJSONObject(0).getString("content"));
        // BM "1" asks for the sign-up log instead of comments. The stored name is the nickname
        // typed in the form, not the account's.
        JSONObject signUps = api("visit/visitloglist", "VisitID", v, "BM", "1");
        assertEquals("Amy妈妈", signUps.getJSONArray("loglist").getJSONObject(0).getString("name"));
        MainActivity m = main(116.40, 39.90);
        m.findViewById(R.id.me_injon_btn).performClick();
        View lv = follow(m, MyinjonActivity.class).findViewById(R.id.home_list);
        waitFor(() -> count(lv) == 1);
        assertEquals("周末去爬山", text(row(lv, 0), R.id.list_home_message));
        assertEquals("待审核", text(row(lv, 0), R.id.list_home_status));
    }

    @Test
    public void signUpWithoutReviewSucceedsAndCannotBeRepeated() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "0");
        logIn(amy);
        // stale is opened before the sign-up and never reloaded, so its button still offers
        // sign-up and the server must refuse the repeat.
        VisitinfoActivity stale = info(v), a = info(v);
        a.findViewById(R.id.visitinfo_user_bm_btm).performClick();
        VisitbmActivity b = next(a, VisitbmActivity.class);
        ((EditText) b.findViewById(R.id.visitbm_content)).setText("我们来");
        b.findViewById(R.id.visitbm_submit).performClick();
        waitFor(b::isFinishing);
        back(a, b);
        assertEquals("报名成功，您可以在我的应约中查看邀约者联系方式", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "已报名".equals(text(a, R.id.visitinfo_user_bm_btm)));
        // Once signed up, the reloaded page's button starts nothing.
        a.findViewById(R.id.visitinfo_user_bm_btm).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        stale.findViewById(R.id.visitinfo_user_bm_btm).performClick();
        waitForToast("您已经报名过了");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void organiserApprovesAndRejectsSignUps() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy"),
                bob = newUser("13800000003", "Bob");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "1");
        signUp(amy, v);
        signUp(bob, v);
        logIn(org);
        VisitinfoActivity a = info(v);
        a.findViewById(R.id.visitinfo_bm_btn).performClick();
        View l = a.findViewById(R.id.listview_visiinfo);
        waitFor(() -> count(l) == 2);
        // tg approves the first row and jj rejects the second. Each row then shows changeStatus1
        // or changeStatus2 in place of changeStatus0.
        row(l, 0).findViewById(R.id.list_home_changeStatus_tg).performClick();
        waitFor(() -> row(l, 0).findViewById(R.id.list_home_changeStatus1).getVisibility() == View.VISIBLE);
        row(l, 1).findViewById(R.id.list_home_changeStatus_jj).performClick();
        waitFor(() -> row(l, 1).findViewById(R.id.list_home_changeStatus2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(l, 1).findViewById(R.id.list_home_changeStatus0).getVisibility());
        logIn(amy);
        // Each applicant sees the decision as the status in their own joined list.
        assertEquals("已通过", mySignUpStatus());
        logIn(bob);
        assertEquals("未通过", mySignUpStatus());
    }

    @Test
    public void myOutingsListsMineWithSignUpCounts() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy"),
                bob = newUser("13800000003", "Bob");
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "1");
        newVisit(amy, "游泳课", "北京市", "116.70", "39.90", "0");
        newVisit(org, "去看展览", "北京市", "116.50", "39.90", "0");
        signUp(amy, v);
        signUp(bob, v);
        logIn(org);
        MainActivity m = main(116.40, 39.90);
        m.findViewById(R.id.me_faqi_btn).performClick();
        View lv = follow(m, MyfaqiActivity.class).findViewById(R.id.home_list);
        // Only Org's two outings are listed, the newer one first; list_home_bhsl shows the two
        // sign-ups on the older one.
        waitFor(() -> count(lv) == 2);
        assertEquals("去看展览", text(row(lv, 0), R.id.list_home_message));
        assertEquals("0", text(row(lv, 0), R.id.list_home_bhsl));
        assertEquals("周末去爬山", text(row(lv, 1), R.id.list_home_message));
        assertEquals("2", text(row(lv, 1), R.id.list_home_bhsl));
    }

    @Test
    public void myListsEndTheirRefreshWhenTheAnswerIsNotJson() throws Exception {
        NanoHTTPD portal = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Every request gets the same HTML body, which is not JSON.
                return newFixedLengthResponse("<html>请先登录网络</html>");
            }
        };
        portal.start();
        Common.apiHost = "127.0.0.1:" + portal.getListeningPort();
        try {
            for (Class<? extends Activity> type : List.of(MyfaqiActivity.class, MyinjonActivity.class)) {
                PullToRefreshListView lv = (PullToRefreshListView) start(type, null).findViewById(R.id.home_list);
                lv.setRefreshing(false); // as a pull does
                pull(lv).onPullDownToRefresh(lv);
                // The test passes only if the failure path ends the refresh. The server-error
                // toast is then cleared before the next screen is tried.
                waitFor(() -> !lv.isRefreshing());
                assertTrue(ShadowToast.showedToast("服务器错误，请稍后再试..."));
                ShadowToast.reset();
            }
        } finally {
            portal.stop();
        }
    }

    @Test
    public void shareHandsWeChatTheOutingForAChatAndTheTimeline() throws Exception {
        JSONObject org = newUser("13800000001", "Org");
        String v = newVisit(org, "海边捡贝壳", "北京市", "116.41", "39.90", "0");
        VisitinfoActivity a = info(v);
        // Sharing uses the outing image, so the test waits until wxImg is loaded.
        waitFor(() -> a.wxImg != null);
        // n is the expected total of sent requests, so the second share reads the second entry.
        SendMessageToWX.Req chat = share(a, R.id.share_wxpy, 1);
        // For a chat, the title is the organiser's name and the description is the outing text;
        // for the timeline, both are the outing text.
        assertEquals("Org", chat.message.title);
        assertEquals("海边捡贝壳", chat.message.description);
        assertEquals(a.wxurl, chat.message.mediaObject.webpageUrl);
        assertTrue(a.wxurl.endsWith("Nid=" + v));
        assertTrue(chat.message.thumbData.length > 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        SendMessageToWX.Req timeline = share(a, R.id.share_pyq, 2);
        assertEquals("海边捡贝壳", timeline.message.title);
        assertEquals("海边捡贝壳", timeline.message.description);
        assertTrue(timeline.message.thumbData.length > 0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
    }

    /** Org's outing 周末去爬山 with Amy's comment and Bob's sign-up; Org logged in, on the home screen. */
    private MainActivity organiserOfACommentedAndSignedUpOuting() throws Exception {
        JSONObject org = newUser("13800000001", "Org"), amy = newUser("13800000002", "Amy"),
                bob = newUser("13800000003", "Bob");
        // Created with "1", so Bob's sign-up stays pending. The comment comes before the sign-up,
        // so the sign-up message is the newer one.
        String v = newVisit(org, "周末去爬山", "北京市", "116.41", "39.90", "1");
        comment(amy, v, "我也想去");
        signUp(bob, v);
        logIn(org);
        MainActivity m = main(116.40, 39.90);
        return m;
    }

    /**
     * Starts MainActivity at the given position and returns once the home feed has settled. That
     * means the city-lookup failure toast has appeared, and the feed either has rows or has
     * reported it has none.
     */
    private MainActivity main(double lon, double lat) throws Exception {
        setDeviceLocation(lon, lat);
        MainActivity m = start(MainActivity.class, null);
        PullToRefreshListView lv = home(m).lv;
        waitFor(() -> ShadowToast.showedToast("无法获取城市信息，请稍后再试...")
                && (count(lv) > 0 || ShadowToast.showedToast("没有更多数据了")));
        return m;
    }

    /**
     * Finds page 0's fragment by the tag FragmentPagerAdapter gives it, android:switcher:<pager
     * id>:<position>. It exists only after the pager has created that page.
     */
    private static HomeFragment home(MainActivity m) {
        return (HomeFragment) m.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_mainview_viewpager + ":0");
    }

    /**
     * Opens the detail page for an outing id and returns once the outing text has loaded and
     * settle has run.
     */
    private VisitinfoActivity info(String vid) throws Exception {
        VisitinfoActivity a = start(VisitinfoActivity.class, bundle("mid", vid));
        waitFor(() -> text(a, R.id.visitinfo_message).length() > 0);
        settle();
        return a;
    }

    /**
     * Polls with peek, which leaves the intent queued, until the expected activity has started. It
     * serves starts that wait on a server answer, then hands over to follow.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(type.getName());
        });
        return follow(from, type);
    }

    /**
     * Passes the child's result to the parent, with the child's own intent as the request it
     * answers.
     */
    private static void back(Activity parent, Activity child) {
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
    }

    /**
     * Meant for form checks that fail before any request, so the latest toast is read at once.
     */
    private static void submitIs(VisitbmActivity b, String toast) {
        b.findViewById(R.id.visitbm_submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The other user's like goes in through the API after the row is built. The like view's second
     * child therefore reaches 2 only if the click reloads the count from the server.
     */
    private void likeFirstRow(View lv, JSONObject other, String vid) throws Exception {
        waitFor(() -> count(lv) > 0);
        ViewGroup z = (ViewGroup) row(lv, 0).findViewById(R.id.listview_home_zhang);
        api("visit/addmyzhang", "Uid", other.getString("Uid"), "VisitID", vid);
        z.performClick();
        waitFor(() -> "2".equals(((TextView) z.getChildAt(1)).getText().toString()));
    }

    /**
     * Opens the joined list of whoever is logged in and expects exactly one outing.
     */
    private String mySignUpStatus() throws Exception {
        View lv = start(MyinjonActivity.class, null).findViewById(R.id.home_list);
        waitFor(() -> count(lv) == 1);
        return text(row(lv, 0), R.id.list_home_status);
    }

    /**
     * Opens the share dialog, taps the given target, and returns the n-th request sent to WeChat.
     */
    private SendMessageToWX.Req share(VisitinfoActivity a, int button, int n) throws Exception {
        a.findViewById(R.id.visitinfo_fx).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        waitFor(() -> WXAPIFactory.sentRequests.size() == n);
        return (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(n - 1);
    }

    /**
     * isInJon "0" makes replyvisit store a comment; signUp sends "1".
     */
    private void comment(JSONObject user, String vid, String text) throws Exception {
        api("visit/replyvisit", "Uid", user.getString("Uid"), "VisitID", vid, "Fid", "0", "Content", text,
                "isInJon", "0");
    }

    /**
     * Uses the account's nickname and mobile as the sign-up details, with 报名啦 as content, the text
     * that sign-up rows later show.
     */
    private void signUp(JSONObject user, String vid) throws Exception {
        api("visit/replyvisit", "Uid", user.getString("Uid"), "VisitID", vid, "Fid", "0", "content", "报名啦",
                "Name", user.getString("NickName"), "Mobile", user.getString("Mobile"), "isInJon", "1");
    }

    /**
     * Reads the listener from the private mOnRefreshListener2 field so tests can trigger pull-down
     * and pull-up without gestures.
     */
    private static PullToRefreshBase.OnRefreshListener2<ListView> pull(PullToRefreshListView lv) {
        return ReflectionHelpers.getField(lv, "mOnRefreshListener2");
    }

    /**
     * Accepts either a pull-to-refresh wrapper or a plain ListView.
     */
    private static ListView list(View lv) {
        return lv instanceof PullToRefreshListView ? ((PullToRefreshListView) lv).getRefreshableView() : (ListView) lv;
    }

    private static ListAdapter adapter(View lv) {
        ListAdapter a = list(lv).getAdapter();
        // Unwraps a header/footer adapter so counts and positions refer to data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int count(View lv) {
        return adapter(lv).getCount();
    }

    private static View row(View lv, int i) {
        // Builds a fresh row with no recycled view. Clicks on it reach only the listeners the
        // adapter sets, not the list's item-click handling.
        return adapter(lv).getView(i, null, list(lv));
    }
}
