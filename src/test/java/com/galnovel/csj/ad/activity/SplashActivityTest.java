/*
 * Tests the splash screen under Robolectric against a local test server, whose per-app config each
 * test edits before launching. Each test begins with a new server and resets the app key, the
 * target class and the served ad type. Afterwards, drainRequests waits out whatever is still on
 * the single request thread before the server stops. waitFor alternates short sleeps with
 * main-looper idling until the splash finishes, the ad view appears or the server has counted the
 * expected calls.
 */
package com.galnovel.csj.ad.activity;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.galnovel.csj.AdSdkHelper;
import com.galnovel.csj.ConfigKeys;
import com.galnovel.csj.HttpRequester;
import com.galnovel.csj.SplashView;
import com.galnovel.csjsdk.Entity.SDK;
import com.galnovel.server.AppServer;
import com.galnovel2.config.config;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The permissions the splash is expected to request, in order. The result arrays below follow
     * this order, so -1 at index 0 denies READ_PHONE_STATE.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file name and mode as PrefsStore, so what the tests write here is what the app
     * reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("galnovel", Context.MODE_PRIVATE);
    private AppServer server;
    /**
     * Tests edit this object in place before launching to change what the app receives for app key
     * galnovel.
     */
    private JSONObject appConfig;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(ConfigKeys.SERVER);
        appConfig = server.apps.getJSONObject("galnovel");
        // Several tests change these statics, so they are set back here before each test.
        config.appkey = "galnovel";
        config.pkg = MainActivity.class.getName();
        // 3 is the page-opening interaction type; the download test switches to 4.
        TTAdNative.servedInteractionType = 3;
    }

    @After
    public void stopServer() {
        // Runs before stop so that requests still queued find the server listening.
        drainRequests();
        server.stop();
    }

    /** Lets every request still in flight reach its handler, so that none spills into the next test. */
    private static void drainRequests() {
        boolean[] answered = {false};
        // This get runs on the same single request thread as the app's requests, so it is answered
        // only after every request handed to that thread earlier; its main-looper handler just
        // sets the flag.
        HttpRequester.get(ConfigKeys.CONFIG_URL, new Handler(Looper.getMainLooper(), msg -> answered[0] = true), 0);
        waitFor(() -> answered[0]);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows at most 400 rounds of a 10 ms sleep plus a main-looper idle, roughly 4 s, then
        // fails through the final assert if the condition still does not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so the helper needs no checked
                // exception.
                throw new AssertionError(e);
            }
            // Idling runs the messages posted by the request thread and the ad loader; sleeping
            // alone would never deliver them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches the splash with every permission granted and the privacy dialog seen before. */
    private ActivityController<SplashActivity> launch() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // commit rather than apply, so the value is on disk before the activity reads it.
        prefs.edit().putBoolean("showPop", false).commit();
        // Returns the controller so callers can also drive pause, stop, restart and resume.
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private static String leftFor(SplashActivity activity) {
        // The intent is read only once the splash is finishing. getNextStartedActivity consumes
        // it, so a second call gives the following start or null.
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static ViewGroup adView(SplashActivity activity) {
        ViewGroup container = SplashActivity.getSplashContainer(activity);
        // The ad view is the container's first child once the ad has loaded; if the container is
        // still empty after the wait, the test fails.
        waitFor(() -> container.getChildCount() > 0);
        return (ViewGroup) container.getChildAt(0);
    }

    @Test
    public void launchShowsFullScreenSplashAndRestoresStoredSettings() throws Exception {
        // Token and both rates are stored as an earlier launch would leave them. The server is
        // told the token belongs to galnovel so that the launch report is counted under it.
        prefs.edit().putString("token", "t-old").putInt("spreaddlRate", 42).putInt("tablescrdlRate", 7).commit();
        server.tokens.put("t-old", "galnovel");
        // Without switches in the reply, the asserts below see only the restored rates 42 and 7.
        appConfig.remove("switches");
        SplashActivity activity = launch().get();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof SplashView);
        // All permissions were granted beforehand, so no request is recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Counting one launch under t-old shows the stored token was restored and sent with the
        // request.
        waitFor(() -> server.count("t-old", "launch") == 1);
        assertEquals(42, config.spreaddlRate);
        assertEquals(7, config.tablescrdlRate);
    }

    @Test
    public void deniedPermissionShowsToastOpensSettingsOnlyWhenNotAskedAgainAndLoadingGoesOn() {
        // Runs the denial twice. With no rationale to show, the splash opens the app's details
        // settings page; with a rationale, it opens nothing.
        for (boolean askAgain : new boolean[] {false, true}) {
            // Reset each round so that the final dialog check sees this round's dialog.
            ShadowAlertDialog.reset();
            prefs.edit().putBoolean("showPop", true).commit();
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, askAgain);
            SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            shadowOf(activity).getNextStartedActivity(); // the system's permission prompt

            // -1 denies READ_PHONE_STATE, the first entry of PERMISSIONS; 0 grants the other
            // three.
            activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, 0, 0, 0});
            assertEquals("部分权限未开启\n可能部分功能暂时无法工作。", ShadowToast.getTextOfLatestToast());
            Intent settings = shadowOf(activity).getNextStartedActivity();
            if (askAgain) {
                assertNull(settings);
            } else {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                assertEquals("package:com.galnovel.csj", settings.getDataString());
            }
            // In both rounds, the latest dialog is still showing after the denial.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    @Test
    public void returnFromSettingsWhileConfigIsPendingLeavesOnlyOnce() throws Exception {
        // The usual server is replaced by one that holds every request until the latch opens, so
        // the config reply stays pending while the user is in settings.
        server.stop();
        CountDownLatch reply = new CountDownLatch(1);
        URI address = URI.create(ConfigKeys.SERVER);
        HttpServer slow = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        slow.createContext("/", exchange -> {
            try {
                reply.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Once released, it answers 503, which HttpRequester turns into what -1.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        slow.start();
        try {
            prefs.edit().putBoolean("showPop", false).commit();
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity activity = controller.get();
            shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
            activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, 0, 0, 0});
            shadowOf(activity).getNextStartedActivity(); // the app's settings screen
            // Coming back from settings runs the restart and resume path; with the config still
            // pending, this return alone makes the splash leave.
            controller.pause().stop().restart().resume();
            assertEquals(MainActivity.class.getName(), leftFor(activity));

            // Releasing the held reply now makes the config failure arrive after the splash has
            // already left.
            reply.countDown();
            // Waits until that 503 has reached its handler, since the drain request is queued
            // behind it on the request thread.
            drainRequests();
            // No second start: the late failure does not open the next screen again.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Stops without waiting for open exchanges, freeing the port for the next test's
            // server.
            slow.stop(0);
        }
    }

    @Test
    public void privacyDialogNamesAppOnFirstLaunchOnlyAndBothButtonsGoOnLoading() throws Exception {
        // With isOpen false no ad is shown, so leaving follows directly from the dialog answer.
        appConfig.getJSONObject("splash").put("isOpen", false);
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            prefs.edit().putBoolean("showPop", true).commit();
            Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy(); // closed unanswered
            ShadowAlertDialog.reset();
            // The dialog closed without an answer left showPop set, so this launch shows it again.
            SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getTitle().toString().contains("用户隐私保护"));
            // The app name from config appears inside the message's full-width brackets.
            assertTrue(shadowOf(dialog).getMessage().toString().contains("（" + config.appname + "）"));
            // Nothing leaves while the dialog waits for an answer.
            assertFalse(activity.isFinishing());
            // Either button must go on to MainActivity; the loop tries the positive one, then the
            // negative one.
            dialog.getButton(button).performClick();
            assertEquals(MainActivity.class.getName(), leftFor(activity));
        }
        ShadowAlertDialog.reset();
        // After an answered dialog, a new launch shows none.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void remoteConfigSetsTokenSwitchesAndRatesMovedByTheTolerance() throws Exception {
        // The asserts below expect this flag to clear SDK.coopen.
        appConfig.put("coopenOff", true);
        launch();
        // Waits until the ad SDK was started and a token has arrived.
        waitFor(() -> AdSdkHelper.get() != null && !config.token.isEmpty());

        // The token must be one the server issued, and it must be stored under token so the next
        // launch restores it.
        assertEquals(server.tokens.keySet().iterator().next(), config.token);
        assertEquals(config.token, prefs.getString("token", null));
        assertFalse(SDK.coopen);
        // The expected numbers here are the values in the server's config for galnovel.
        assertArrayEquals(new boolean[] {true, false, true}, config.tableAdjust);
        assertEquals(60, config.adsInterval);
        assertEquals(5, config.adsPoptime);
        assertEquals(5, config.rateTolerance);
        assertEquals(3, config.tablescrTimes);
        // Two values 10 apart are accepted, which is the tolerance of 5 applied in either
        // direction; which one comes out is not fixed.
        assertTrue(config.spreaddlRate == 55 || config.spreaddlRate == 65);
        assertEquals(100, config.tablescrdlRate);
        // The stored rates must match config, so config.init on the next launch restores the same
        // values.
        assertEquals(config.spreaddlRate, prefs.getInt("spreaddlRate", 0));
        assertEquals(100, prefs.getInt("tablescrdlRate", 0));
        // The code id comes from the adInfo object's splashId.
        assertEquals("887000001", AdSdkHelper.SPLASH_CODE_ID);
    }

    @Test
    public void firstOpenIsUploadedOnceAndEveryLaunchIsReported() throws Exception {
        appConfig.getJSONObject("splash").put("isOpen", false);
        launch();
        // The flag turns false after the first-open step, and the device record is checked only
        // after that.
        waitFor(() -> !prefs.getBoolean("isFirstOpen", true));
        String token = config.token;
        // The model in the device record is the Build.MODEL that DeviceInfo collects.
        assertEquals(android.os.Build.MODEL, server.devices.get(token).getString("model"));

        launch();
        // Two launches give two launch reports under the same token, but only one first-open
        // upload.
        waitFor(() -> server.count(token, "launch") == 2);
        assertEquals(1, server.count(token, "firstOpen"));
    }

    @Test
    public void splashAdFillsContainerReportsLoadAndFirstClickOnceAndLeavesAtTimeOver() {
        // With a download ad, the first TTSplashAd log line must be the download listener being
        // set.
        TTAdNative.servedInteractionType = 4;
        SplashActivity activity = launch().get();
        ViewGroup ad = adView(activity);
        String token = config.token;
        assertEquals("download listener set", ShadowLog.getLogsForTag("TTSplashAd").get(0).msg);

        // Two clicks produce only one splash_clicked report, as the count below checks.
        ad.performClick();
        ad.performClick();
        // Five seconds of looper time run the ad's countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The reports are sent in order by one thread, so once time over is counted the load and
        // click reports are counted too.
        waitFor(() -> server.count(token, "splash_time_over") == 1);
        assertEquals(1, server.count(token, "splash_loaded"));
        assertEquals(1, server.count(token, "splash_clicked"));
        assertEquals(MainActivity.class.getName(), leftFor(activity));
    }

    @Test
    public void skipLeavesButTimeOverWhileStoppedLeavesOnlyOnReturn() {
        SplashActivity skipped = launch().get();
        // Child 1 of the ad view is the skip control; clicking it makes the splash leave at once.
        adView(skipped).getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), leftFor(skipped));

        ActivityController<SplashActivity> controller = launch();
        adView(controller.get());
        // Stopped before the countdown ends, the splash still reports time over but does not
        // leave.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> server.count(config.token, "splash_time_over") == 1);
        assertFalse(controller.get().isFinishing());
        // Only the return to the foreground makes it leave.
        controller.restart().resume();
        assertEquals(MainActivity.class.getName(), leftFor(controller.get()));
    }

    @Test
    public void leavesForConfigPkgOrMainActivityWhenPkgNamesNoClass() throws Exception {
        appConfig.getJSONObject("splash").put("isOpen", false);
        // Pointing pkg at the splash's own class shows the target comes from pkg whenever that
        // class exists.
        config.pkg = SplashActivity.class.getName();
        SplashActivity activity = launch().get();
        assertEquals(SplashActivity.class.getName(), leftFor(activity));
        // With isOpen false, no ad is added before leaving.
        assertEquals(0, SplashActivity.getSplashContainer(activity).getChildCount());
        // A name with no class behind it falls back to MainActivity.
        config.pkg = "com.galnovel.NoSuchScreen";
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
    }

    @Test
    public void leavesOnEveryServerOrAdFailure() throws Exception {
        // Each case removes or empties one part of the reply and expects the splash to leave for
        // MainActivity rather than wait: no splash object, an empty splashId, no adInfo, then an
        // unknown app key.
        Object splash = appConfig.remove("splash");
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
        appConfig.put("splash", splash);
        // An empty code id makes the ad load report an error instead of an ad.
        appConfig.getJSONObject("adInfo").put("splashId", "");
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
        appConfig.remove("adInfo");
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
        config.appkey = "unknown";
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));

        // Then come transport failures: first nothing listening on the port, then a 200 reply
        // whose body is not JSON.
        server.stop();
        assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
        URI address = URI.create(ConfigKeys.SERVER);
        HttpServer notJson = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        notJson.createContext("/", exchange -> {
            // The declared length is 4, matching the four-byte body written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        notJson.start();
        try {
            assertEquals(MainActivity.class.getName(), leftFor(launch().get()));
        } finally {
            notJson.stop(0);
        }
    }
}
