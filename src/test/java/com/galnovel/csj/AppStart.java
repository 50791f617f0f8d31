/*
 * Steps run in a fixed order: handle the permission request, answer the dialog, wait for the ad or
 * for the splash to finish, then open the screen the splash started. Each wait is real sleeping
 * mixed with main-looper idling, because replies come back from the request thread as main-looper
 * messages. The final config request shares the single request thread with the app's requests that
 * are already handed to it. Because of that, the server's counters are complete before it stops.
 */
package com.galnovel.csj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovel.csj.ad.activity.MainActivity;
import com.galnovel.csj.ad.activity.SplashActivity;
import com.galnovel.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The start, not a test: brings up the server replacement and launches the app as Android would,
 * here under Robolectric, then does only what the system and a user do (answers the permission
 * request, presses 确定, lets the clock run), printing what the app shows and where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Polls up to 500 times, about 5 s of wall time, sleeping 10 ms and then running the main
     * looper's due tasks so that posted replies get handled. It returns quietly if the condition
     * never holds.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(ConfigKeys.SERVER);
        System.out.println("start: server replacement at " + ConfigKeys.SERVER);
        // setup runs create through resume and makes the window visible, so anything the splash
        // asks for on launch is already recorded when it returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("app: asks for " + Arrays.toString(request.requestedPermissions) + "; granted");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A zero-filled result array marks every permission as granted, since
            // PERMISSION_GRANTED is 0.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Null when no dialog came up in this run, in which case nothing is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("app: shows the dialog \"" + shadowOf(dialog).getTitle().toString().trim() + "\"; 确定");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ViewGroup container = SplashActivity.getSplashContainer(splash);
        // Stops at whichever comes first: the ad view is attached, or the splash has already
        // decided to leave.
        runUntil(() -> container.getChildCount() > 0 || splash.isFinishing());
        if (container.getChildCount() > 0) {
            ViewGroup ad = (ViewGroup) container.getChildAt(0);
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ad.getChildCount(); i++)
                texts.append(" ").append(((TextView) ad.getChildAt(i)).getText());
            System.out.println("app: shows the splash ad:" + texts + "; the clock runs 5 s");
            // Advancing the looper's clock by five seconds lets the ad's countdown run out, which
            // makes the splash leave.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        runUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Builds the next screen from the very intent the splash started, so it shows what the app
        // would open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("app: ended on " + next.getComponent().getClassName() + ", showing \""
                + ((TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getText() + "\"");
        boolean[] answered = {false}; // the app's requests go in order: this one is answered after them
        HttpRequester.get(ConfigKeys.CONFIG_URL, new Handler(Looper.getMainLooper(), msg -> answered[0] = true), 0);
        runUntil(() -> answered[0]);
        // Stopped only after that last reply arrives, so the devices and reports printed next
        // include the app's requests.
        server.stop();
        System.out.println("server: devices " + server.devices + ", reports " + server.reports);
    }
}
