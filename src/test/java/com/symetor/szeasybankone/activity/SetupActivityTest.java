/*
 * Checks the settings screen reached from MainActivity after a new registration and login.
 * openSetup() is static and package-visible and builds on the base class's register(), openMain()
 * and next(). Tests read the version and customer name and follow the agreement rows into
 * WebviewActivity, fetching each page. They also run logout both when the server answers and when
 * its reply cannot be read.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivono.common.Preferences;
import com.brivono.db.User;
import com.brivono.net.NetConstants;
import com.brivono.net.NetRequestByOkHttpClient;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupActivityTest extends ServerTest {

    /** Registers and logs in a user, then goes MainActivity → setup_view → SetupActivity. */
    static Activity openSetup(String name, String mobile, String password) {
        register(newIdNumber(), name, mobile, password);
        return next(openMain(mobile, password), R.id.setup_view);
    }

    @Test
    public void settingsShowVersionNameAndOpenAgreementPages() {
        // A name with a middle dot checks that the customer name is shown as registered.
        Activity setup = openSetup("欧阳·娜娜", newMobile(), "Passw0rd1");
        assertEquals(SetupActivity.class, setup.getClass());
        assertEquals("1.0.0", ((TextView) setup.findViewById(R.id.versionName)).getText().toString());
        assertEquals("欧阳·娜娜", ((TextView) setup.findViewById(R.id.customer_name)).getText().toString());

        // Rows and URLs are paired by index: the user-service row with its URL, then the privacy
        // row with its URL.
        int[] rows = {R.id.userServingLayout, R.id.privacy_layout};
        String[] urls = {NetConstants.UserServingURL, NetConstants.PrivacyURL};
        for (int i = 0; i < rows.length; i++) {
            Activity web = next(setup, rows[i]);
            assertEquals(WebviewActivity.class, web.getClass());
            WebView view = web.findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(view).getLastLoadedUrl());
            // Also fetches each URL through the app's HTTP client and expects an HTML page, so the
            // rows point at pages the server actually serves.
            assertTrue(new NetRequestByOkHttpClient().get(urls[i]).startsWith("<!DOCTYPE html>"));
        }
    }

    @Test
    public void logoutEndsSessionAndOpensLoginInNewTask() {
        Activity setup = openSetup("赵敏", newMobile(), "Passw0rd1");
        // Saved before logout so it can be restored afterwards to show the server no longer
        // accepts it.
        String token = Preferences.getRefreshToken();

        setup.findViewById(R.id.quit_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(setup::isFinishing);

        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen opens with exactly NEW_TASK and CLEAR_TASK, so no earlier screen stays
        // below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("", Preferences.getRefreshToken());
        assertNull(User.getUserLastLogin());
        // A request carrying the old token is then expected to get result code 2206.
        Preferences.setRefreshToken(token); // the server no longer knows the old token
        String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.FeedbackURL, "{\"content\":\"x\"}");
        assertEquals(2206, JSONObject.parseObject(rsp).getIntValue("resultCode"));
    }

    @Test
    public void unreadableLogoutReplyClosesSpinnerAndTellsUser() {
        Activity setup = openSetup("赵敏", newMobile(), "Passw0rd1");
        // Clears toasts left from login so the wait below sees only the logout's toast.
        ShadowToast.reset();
        server.answerNext("/users/logout", "oops");

        setup.findViewById(R.id.quit_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("退出失败", ShadowToast.getTextOfLatestToast());
        // After the failed logout the latest alert dialog must no longer show and the screen must
        // not finish.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(setup.isFinishing());
    }
}
