package com.symetor.szeasybankone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivono.common.Preferences;
import com.brivono.common.Utils;
import com.brivono.net.NetConstants;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.service.CustomBackgroundService;
import com.symetor.szeasybankone.activity.LoginActivity;
import com.symetor.szeasybankone.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the server replacement on this machine once and points the app at it through the
 * srhy.server setting, before NetConstants is first read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final StubServer server = startServer();
    private static final Random random = new Random();

    private static StubServer startServer() {
        StubServer stubServer = StubServer.start(0);
        System.setProperty("srhy.server", stubServer.origin());
        return stubServer;
    }

    @Before
    public void noSession() {
        Preferences.setRefreshToken("");
        Preferences.setLoginName("");
    }

    /** Runs the main looper, where background work posts its results, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A resident ID number that nobody has registered, with its check digit. */
    public static String newIdNumber() {
        String body = "110101" + (1960 + random.nextInt(40)) + "0101" + (100 + random.nextInt(900));
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }

    public static String newMobile() {
        return "137" + (10000000 + random.nextInt(90000000));
    }

    /** Registers a user with the server replacement, through the app's own request class. */
    public static void register(String idNumber, String name, String mobile, String password) {
        NetRequestByOkHttpClient client = new NetRequestByOkHttpClient();
        client.get(NetConstants.GetVerifyCodeURL + mobile);
        String request = String.format("{\"idNumber\":\"%s\",\"idName\":\"%s\",\"password\":\"%s\","
                        + "\"mobile\":\"%s\",\"securityCode\":\"%s\",\"agreeFlag\":true}", idNumber, name,
                Utils.stringToDigest("SHA-256", password), mobile, server.smsCode(mobile));
        client.postRequest(NetConstants.RegisterURL, request);
    }

    /** Logs in through LoginActivity and returns the started screen's intent (MainActivity's), or null. */
    public static Intent login(String mobile, String password) {
        // started screens and toasts are recorded for the whole app: drop those of earlier screens
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowToast.reset();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_login_name)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Plays the system's part: binding the update action gives this service's binder. */
    public static ServiceController<CustomBackgroundService> bindUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.brivono.service.custom.update").setPackage(app.getPackageName());
        ServiceController<CustomBackgroundService> controller = Robolectric.buildService(CustomBackgroundService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CustomBackgroundService.class), controller.get().onBind(bind));
        return controller;
    }

    /** Logs in and opens MainActivity with the login screen's intent, its update service bound. */
    public static MainActivity openMain(String mobile, String password) {
        bindUpdateService();
        return Robolectric.buildActivity(MainActivity.class, login(mobile, password)).setup().get();
    }

    /** Clicks the view and builds the screen that the click starts. */
    public static Activity next(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
