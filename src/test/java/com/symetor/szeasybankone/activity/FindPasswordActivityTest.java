/*
 * Drives FindPasswordActivity in two forms. The lost-password form, opened from LoginActivity,
 * needs the SMS code that the stub server hands out. The change form, opened from the setup
 * screen, needs the old password. A success is proven by logging in: the old password must fail
 * and the new one must reach MainActivity. Other cases end the session first, or script unreadable
 * replies through answerNext, and then check the messages and the state of the form.
 */
package com.symetor.szeasybankone.activity;

import static com.symetor.szeasybankone.activity.SetupActivityTest.openSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import com.brivono.common.AutoDismissDialog;
import com.brivono.net.NetConstants;
import com.brivono.net.NetRequestByOkHttpClient;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FindPasswordActivityTest extends ServerTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** SetupActivity → pwdLayout → FindPasswordActivity mode 1, with the old and new passwords typed. */
    private static Activity changePassword(Activity setup, String oldPassword, String newPassword) {
        Activity a = next(setup, R.id.pwdLayout);
        // A visible old-password row shows that the screen opened in change mode and not as the
        // lost-password form.
        assertEquals(View.VISIBLE, a.findViewById(R.id.old_password_layout).getVisibility());
        type(a, R.id.et_old_password, oldPassword);
        type(a, R.id.et_password1, newPassword);
        type(a, R.id.et_password2, newPassword);
        return a;
    }

    @Test
    public void lostPasswordIsResetWithSmsCodeFromLoginScreen() {
        String idNumber = newIdNumber();
        String mobile = newMobile();
        register(idNumber, "赵敏", mobile, "Passw0rd1");
        Activity a = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.find_password_view);
        assertEquals(View.VISIBLE, a.findViewById(R.id.find_password_layout).getVisibility());
        type(a, R.id.et_name, "赵敏");
        type(a, R.id.et_idcard, idNumber);
        type(a, R.id.et_phone, mobile);
        type(a, R.id.et_password1, "NewPassw0rd2");
        type(a, R.id.et_password2, "NewPassw0rd2");
        a.findViewById(R.id.send_verifycode_btn).performClick();
        // The code exists on the server only once the app's background request has arrived, so the
        // test waits before reading it.
        waitUntil(() -> server.smsCode(mobile) != null);
        type(a, R.id.et_verify_code, server.smsCode(mobile));

        a.findViewById(R.id.btn_confirm).performClick();
        // Success appears as an AutoDismissDialog, not as a toast. Waiting on that type skips the
        // progress dialog shown while the request runs.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AutoDismissDialog);
        // Advancing five seconds of looper time lets the dialog's timer run, and the screen
        // finishing proves that the dismissal path ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the dialog closes itself
        assertTrue(a.isFinishing());
        assertNull(login(mobile, "Passw0rd1"));
        assertEquals(MainActivity.class.getName(), login(mobile, "NewPassw0rd2").getComponent().getClassName());
    }

    @Test
    public void passwordIsChangedFromSettings() {
        String mobile = newMobile();
        Activity a = changePassword(openSetup("赵敏", mobile, "Passw0rd1"), "Passw0rd1", "NewPassw0rd2");

        a.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Right after the toast the screen is still open. It finishes only after 2.5 seconds of
        // looper time, so the close is delayed.
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(a.isFinishing());
        assertNull(login(mobile, "Passw0rd1"));
        assertEquals(MainActivity.class.getName(), login(mobile, "NewPassw0rd2").getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordIsRefused() {
        String mobile = newMobile();
        Activity a = changePassword(openSetup("赵敏", mobile, "Passw0rd1"), "Wrong0000", "NewPassw0rd2");

        a.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        // Focus goes back to the old-password field. The later login with the unchanged password
        // shows that nothing was saved.
        assertTrue(a.findViewById(R.id.et_old_password).hasFocus());
        assertEquals(MainActivity.class.getName(), login(mobile, "Passw0rd1").getComponent().getClassName());
    }

    @Test
    public void callWithoutValidTokenEndsTheApp() {
        Activity setup = openSetup("赵敏", newMobile(), "Passw0rd1");
        Activity a = changePassword(setup, "Passw0rd1", "NewPassw0rd2");
        // The session ends on the server before the change is submitted, without any screen being
        // told.
        new NetRequestByOkHttpClient().postRequest(NetConstants.logoutURL, "{}"); // the session ends elsewhere

        a.findViewById(R.id.btn_confirm).performClick();
        // ProgressDialog is itself an AlertDialog, so the test waits until the latest one is of
        // another kind, which is the expiry dialog.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录已失效，请重新登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the expiry dialog must kill the process and finish both the setup screen and
        // the form, so no screen of the old session is left.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(setup.isFinishing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void unreadableRepliesShowFailureAndLeaveFormUsable() {
        Activity a = changePassword(openSetup("赵敏", newMobile(), "Passw0rd1"), "Passw0rd1", "NewPassw0rd2");
        // A non-JSON body and an empty body must both give the same failure toast. The toast is
        // reset each round so the wait sees only that round's toast.
        for (String reply : new String[]{"oops", ""}) {
            ShadowToast.reset();
            server.answerNext("/users/modifyPwd", reply);
            a.findViewById(R.id.btn_confirm).performClick();
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
            // The loading indicator must be hidden again, or the form would stay blocked after a
            // failure.
            assertEquals(View.GONE, a.findViewById(R.id.loading_process).getVisibility());
        }

        Activity f = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.find_password_view);
        type(f, R.id.et_phone, newMobile());
        ShadowToast.reset();
        server.answerNext("/authCode/smsYzm", "oops");
        f.findViewById(R.id.send_verifycode_btn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // The send button must be enabled again after the failure, so that a new code can be
        // requested.
        assertTrue(f.findViewById(R.id.send_verifycode_btn).isEnabled());
    }
}
