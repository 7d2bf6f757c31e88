/*
 * Gives each Robolectric test a fresh local Backend, points Common.apiHost at its port and resets
 * static state that would otherwise carry over between tests. Standard output is copied into
 * console so tests can read what the backend printed, such as SMS codes and feedback lines.
 * Helpers start activities as the system would and wait for HTTP callbacks by idling the main
 * looper. They also call the backend directly to set up users and outings. After each test, settle
 * drains outstanding requests before the backend stops and stdout is restored.
 */
package com.cyrarel.app.qzy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrarel.app.qzy.Tools.HttpRestClient;
import com.loopj.android.http.AsyncHttpClient;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.Backend;

/** Starts the backend replacement for each test and holds the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    /**
     * This is kept so the copy can still echo to the terminal and stdout can be put back after the
     * test.
     */
    private PrintStream realOut;
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void startBackend() throws Exception {
        realOut = System.out;
        final PrintStream tee = new PrintStream(console, true, "UTF-8");
        // Every byte goes to both console and the real stdout, so output stays visible while it is
        // captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                tee.write(b);
                realOut.write(b);
            }
        }, true, "UTF-8"));
        backend = new Backend(0);
        // The port is read back after start rather than fixed, so the app and api() both reach
        // this test's backend.
        backend.start();
        Common.apiHost = "127.0.0.1:" + backend.getListeningPort();
        // Static fields persist across tests in the same JVM, so they are reset here.
        Common.userX = "";
        Common.userY = "";
        Common.appmsgCount = 0;
        // WXAPIFactory keeps sent requests and registered apps in static lists that the tests
        // inspect.
        WXAPIFactory.sentRequests.clear();
        WXAPIFactory.registeredApps.clear();
    }

    @After
    public void stopBackend() throws Exception {
        try {
            // Draining first keeps an HTTP callback from running after this test ends. finally
            // still stops the backend and restores stdout if settle times out.
            settle();
        } finally {
            backend.stop();
            System.setOut(realOut);
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive there). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The overall limit is 15 seconds. Each pass idles the main looper, then sleeps 20 ms so
        // HTTP worker threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's HTTP requests have answered and their callbacks have run, so none outlives its test. */
    protected void settle() throws Exception {
        // The private static client is found by name, so renaming that field in HttpRestClient
        // breaks settle.
        Field field = HttpRestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) field.get(null)).getThreadPool();
        // The wait ends only when no worker is active, none is queued and the main looper has
        // nothing pending. A response whose callback is still posted therefore keeps it waiting.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // showedToast matches any toast shown so far in the test, not only the latest one.
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's location, handed on by the location stand-in. */
    protected void setDeviceLocation(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the LocationManager shadow, which hands it to the app's registered
        // listeners.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Calls the backend directly (setting up data as another user of the app would). */
    protected JSONObject api(String path, String... keyValues) throws Exception {
        StringBuilder query = new StringBuilder();
        // Arguments alternate key and value, and only values are URL-encoded. For example,
        // ("a","1","b","x y") gives a=1&b=x+y.
        for (int i = 0; i < keyValues.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        URL url = new URL("http://" + Common.apiHost + "/qzy/" + path + ".html?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // For status 400 and above the body is read from the error stream, so failing calls still
        // return their JSON.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The SMS code the backend printed on its console for this mobile. */
    protected String smsCode(String mobile) {
        Matcher m = Pattern.compile("SMS to " + mobile + ": (\\d{6})").matcher(console.toString());
        String code = null;
        // The loop keeps the last match, so the newest of several codes sent to one mobile wins;
        // the result is null if none was printed.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A registered user with a nickname, as the backend answers it. */
    protected JSONObject newUser(String mobile, String nickName) throws Exception {
        // The result of ismobile is passed as SHA1 to regist, and the code printed after that call
        // becomes Yzm.
        String sha1 = api("member/ismobile", "mobile", mobile).getString("result");
        JSONObject user = api("member/regist", "mobile", mobile, "password", "secret1", "Yzm", smsCode(mobile),
                "SHA1", sha1, "Address", "");
        // Every user gets password secret1 and Sex "1", and the nickname is also written into the
        // returned JSON so a stored copy carries it.
        api("usercenter/edituserinfo", "Uid", user.getString("Uid"), "NickName", nickName, "Address", "",
                "Age", "0", "Sex", "1", "Remark", "");
        user.put("NickName", nickName);
        return user;
    }

    protected void logIn(JSONObject user) {
        // commit writes synchronously, so the app reads the user on its next lookup.
        context().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putString("User", user.toString()).commit();
    }

    /** A new outing by this organiser; answers its id. */
    protected String newVisit(JSONObject organiser, String des, String city, String x, String y, String canBM)
            throws Exception {
        // The outing id is the result field of addvisit, and canBM fills both CanBM and SendType.
        return api("visit/addvisit", "Uid", organiser.getString("Uid"), "Age", "0", "sendTime", "2027-01-02  9:12",
                "Address", "公园东门", "BaseLocaion", "示例省" + city + "示例区", "X", x, "Y", y, "CanBM", canBM,
                "SendType", canBM, "Dec", des).getString("result");
    }

    protected <T extends Activity> T start(Class<T> type, Bundle mBundle) {
        Intent intent = new Intent(context(), type);
        // mBundle is attached only when one is given. Activities that read it, such as
        // QidongActivity, need a non-null bundle.
        if (mBundle != null) {
            intent.putExtra("mBundle", mBundle);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // This takes the next intent from the activity's queue, so two follow calls on one
        // activity expect two starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text shown by a TextView in an activity or a view. */
    protected static String text(Object in, int id) {
        // Accepts an Activity or a View; anything else throws ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    protected static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        // Same alternating key and value order as api, stored as strings only.
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }
}
