/*
 * Drives one launch of the app under Robolectric, writing a screenshot after each step. It sets
 * the device location, builds InitActivity, then advances the main looper one second before
 * following it to QidongActivity. Clicking the guide button leads to MainActivity, and the test
 * waits until the home list has loaded. Native graphics mode makes each drawn screen hold real
 * pixels rather than blanks.
 */
package com.cyrarel.app.qzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The app's start (README): a first run from the launcher, a PNG of each screen under target/screens/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Set before the first activity is built, so the location is already in place when launch
        // code asks for it.
        setDeviceLocation(116.40, 39.90);
        Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        save(init, "1-init");
        // The main looper is paused, so delayed posts from InitActivity run only when its clock is
        // advanced; one second of queued work runs here before the next activity is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity guide = follow(init, QidongActivity.class);
        save(guide, "2-guide");
        guide.findViewById(R.id.qidong_btn).performClick();
        final MainActivity main = follow(guide, MainActivity.class);
        // Ties the screenshot to data rather than to time: the first fragment's pull-to-refresh
        // list must have stopped refreshing and have an adapter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
                return !home.lv.isRefreshing() && home.lv.getRefreshableView().getAdapter() != null;
            }
        });
        save(main, "3-home");
    }

    /**
     * Draws the decor view at its laid-out size, so a view of zero width or height makes
     * createBitmap throw. An existing PNG of the same name is overwritten.
     */
    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
