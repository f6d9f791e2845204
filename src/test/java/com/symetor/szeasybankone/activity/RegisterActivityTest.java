/*
 * Drives the registration screen against the test server. The screen is opened from the login
 * screen's link and filled in. The code sent through the send button is then read back from the
 * server to complete the form. Tests cover a successful registration followed by login with the
 * new mobile, a wrong code and an ID number already registered. They also cover form checks that
 * refuse input before anything is sent, and an unreadable reply to the code request. Each test
 * takes its mobiles and ID numbers from newMobile() and newIdNumber().
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.common.AutoDismissDialog;
import com.brivono.common.Preferences;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RegisterActivityTest extends ServerTest {

    /** LoginActivity → RegisterActivity, as the login screen's register link opens it. */
    private static Activity openRegister() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_view).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Checks the link really targets RegisterActivity before building it from the same intent,
        // so a wrong link fails here rather than in a later step.
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the form but the code, ticks the agreement, asks for a code through the send button. */
    private static Activity fillForm(String name, String idNumber, String mobile) {
        Activity a = openRegister();
        type(a, R.id.et_name, name);
        type(a, R.id.et_idcard, idNumber);
        type(a, R.id.et_phone, mobile);
        type(a, R.id.et_password1, "Passw0rd1");
        type(a, R.id.et_password2, "Passw0rd1");
        // The assert below expects the send button enabled once the fields are filled and the
        // agreement is ticked.
        a.findViewById(R.id.privacy_checkbox).performClick();
        TextView send = a.findViewById(R.id.send_verifycode_btn);
        assertTrue(send.isEnabled());
        send.performClick();
        // Returns only once the server holds a code for this mobile, so callers can read it with
        // server.smsCode(mobile).
        waitUntil(() -> server.smsCode(mobile) != null);
        return a;
    }

    @Test
    public void registersWithSmsCodeAndLogsInWithMobile() {
        String mobile = newMobile();
        Activity a = fillForm("赵敏", newIdNumber(), mobile);
        TextView send = a.findViewById(R.id.send_verifycode_btn);
        waitUntil(() -> { // a second passes per poll until the answer has started the countdown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return send.getText().toString().startsWith("剩余");
        });
        assertEquals("剩余(59秒)", send.getText().toString());
        // The send button stays disabled while the countdown runs, so a second code cannot be
        // requested.
        assertFalse(send.isEnabled());
        type(a, R.id.et_verify_code, server.smsCode(mobile));

        a.findViewById(R.id.btn_regeister).performClick();
        // Success shows an AutoDismissDialog; the wait checks the type because another kind of
        // dialog may already be the latest one.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AutoDismissDialog);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the dialog closes itself
        assertFalse(success.isShowing());
        // Once the dialog has closed, the screen finishes and the mobile is stored as login name,
        // which LoginActivity prefills below.
        assertTrue(a.isFinishing());
        assertEquals(mobile, Preferences.getLoginName());

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(mobile, ((TextView) login.findViewById(R.id.et_login_name)).getText().toString());
        // login() returns the intent it led to, or null as the refusal tests expect; MainActivity
        // as target means the new account and password work.
        assertEquals(MainActivity.class.getName(), login(mobile, "Passw0rd1").getComponent().getClassName());
    }

    @Test
    public void wrongSmsCodeClearsAndFocusesCodeField() {
        String mobile = newMobile();
        Activity a = fillForm("赵敏", newIdNumber(), mobile);
        EditText code = a.findViewById(R.id.et_verify_code);
        // Picks a six-digit value that surely differs from the real code: 000000 unless that is
        // the code, in which case 111111.
        code.setText("000000".equals(server.smsCode(mobile)) ? "111111" : "000000");

        a.findViewById(R.id.btn_regeister).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // On a wrong code the field is emptied and focused, and no account exists afterwards, so
        // login yields null.
        assertEquals("", code.getText().toString());
        assertTrue(code.hasFocus());
        assertNull(login(mobile, "Passw0rd1"));
    }

    @Test
    public void idNumberAlreadyRegisteredIsRefused() {
        String idNumber = newIdNumber();
        // Registers the ID number first under another mobile, so the form's later attempt with the
        // same number is refused by the server.
        register(idNumber, "赵敏", newMobile(), "Passw0rd1");
        String mobile = newMobile();
        Activity a = fillForm("赵敏", idNumber, mobile);
        type(a, R.id.et_verify_code, server.smsCode(mobile));

        a.findViewById(R.id.btn_regeister).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("该身份证号已注册", ShadowToast.getTextOfLatestToast());
        // The refusal moves focus to the ID number field, and again no account is created for the
        // new mobile.
        assertTrue(a.findViewById(R.id.et_idcard).hasFocus());
        assertNull(login(mobile, "Passw0rd1"));
    }

    @Test
    public void invalidFormIsRefusedBeforeSending() {
        // Each row breaks exactly one rule and keeps the other fields valid, so only the expected
        // toast can appear: a Latin name, a rejected ID number, a ten-digit mobile, a password
        // without digits, and two different passwords.
        String[][] cases = {
                // name, ID number, mobile, password, repeated password, toast
                {"Zhao", newIdNumber(), newMobile(), "Passw0rd1", "Passw0rd1", "请输入合法的姓名"},
                {"赵敏", "110101199001011230", newMobile(), "Passw0rd1", "Passw0rd1", "请输入正确的身份证号"},
                {"赵敏", newIdNumber(), "1371234567", "Passw0rd1", "Passw0rd1", "请输入有效的手机号码"},
                {"赵敏", newIdNumber(), newMobile(), "Password", "Password", "密码应为8-16位字母和数字组合"},
                {"赵敏", newIdNumber(), newMobile(), "Passw0rd1", "Passw0rd2", "两次输入密码不一致"},
        };
        String mobile = newMobile();
        // One real code is requested first, so the last assertion can show it was not used up by
        // any refused attempt.
        Activity a = fillForm("赵敏", newIdNumber(), mobile);
        String code = server.smsCode(mobile);
        type(a, R.id.et_verify_code, code);
        // All five fields are retyped each round so no row's values carry into the next; the toast
        // is read without waiting, as these checks answer before any request.
        for (String[] c : cases) {
            type(a, R.id.et_name, c[0]);
            type(a, R.id.et_idcard, c[1]);
            type(a, R.id.et_phone, c[2]);
            type(a, R.id.et_password1, c[3]);
            type(a, R.id.et_password2, c[4]);
            a.findViewById(R.id.btn_regeister).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // Restores a valid mobile and matching passwords, since the last row left password2
        // different; the unticked agreement is then the only broken rule.
        type(a, R.id.et_phone, mobile);
        type(a, R.id.et_password2, "Passw0rd1");
        a.findViewById(R.id.privacy_checkbox).performClick(); // untick
        a.findViewById(R.id.btn_regeister).performClick();
        assertEquals("请勾选同意协议", ShadowToast.getTextOfLatestToast());
        assertEquals(code, server.smsCode(mobile)); // nothing was sent: the code is still unused
    }

    @Test
    public void unreadableSendCodeReplyShowsFailureAndAllowsRetry() {
        Activity a = openRegister();
        type(a, R.id.et_phone, newMobile());
        // The server answers the next code request with text that cannot be parsed.
        server.answerNext("/authCode/smsYzm", "oops");
        a.findViewById(R.id.send_verifycode_btn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // After the failure the send button is enabled again, so the user can retry.
        assertTrue(a.findViewById(R.id.send_verifycode_btn).isEnabled());
    }
}
