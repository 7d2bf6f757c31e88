/*
 * Robolectric tests of the app's launch path. On a first start, InitActivity hands over to the
 * QidongActivity guide once the main looper has run one second of posted work, and the guide's
 * button then opens MainActivity on its first page. On a later start, InitActivity goes straight
 * to MainActivity. The same guide screen, opened as the about page from the me tab, only closes. A
 * WeChat refresh broadcast registers the app.
 */
package com.cyrarel.app.qzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunShowsTheGuideThenLaterRunsOpenMain() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Advances the paused main looper by one second so the delayed hand-off from InitActivity
        // runs before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        QidongActivity guide = follow(init, QidongActivity.class);
        assertTrue(init.isFinishing());
        guide.findViewById(R.id.qidong_btn).performClick();
        MainActivity main = follow(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_mainview_viewpager)).getCurrentItem());
        assertEquals(R.drawable.viewsel, shadowOf(((ImageView) main.findViewById(R.id.main_nav_view_img)).getDrawable()).getCreatedFromResId());

        // A second launch must skip the guide, so whatever the first run recorded has to outlast
        // both activity instances.
        InitActivity second = Robolectric.buildActivity(InitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        follow(second, MainActivity.class);
    }

    @Test
    public void aboutPageOpensFromMeAndItsButtonOnlyCloses() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.main_nav_me_btn).performClick();
        main.findViewById(R.id.me_about_btn).performClick();
        QidongActivity about = follow(main, QidongActivity.class);
        // The about page is the guide activity started with a bundle whose baseID is 1.
        assertEquals(1, about.getIntent().getBundleExtra("mBundle").getInt("baseID"));
        about.findViewById(R.id.qidong_btn).performClick();
        assertTrue(about.isFinishing());
        // Unlike the first-run guide, its button must not start MainActivity.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void weChatRegistrationBroadcastRegistersTheApp() {
        context().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Runs the queued receiver delivery before the registered app list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.registeredApps.get(0));
    }
}
