/*
 * Tests the form that starts a SIM unlock (type 1) or a bank-card unfreeze (type 2) ahead of the
 * face check. form() builds UnLockActivity either from the intent MainActivity starts or, after a
 * login, from an intent holding only the type extra. fillSim() and type() set fields. verify()
 * presses the verify button and returns the toast text, or null when a next screen started
 * instead. Passing cases follow the started intent into IdentityVerifyActivity and check it starts
 * SilentLivenessActivity. Failing cases cover each form check and each refusal based on server
 * data.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sensetime.liveness.silent.SilentLivenessActivity;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UnLockActivityTest extends ServerTest {

    private static UnLockActivity form(Intent intent) {
        return Robolectric.buildActivity(UnLockActivity.class, intent).setup().get();
    }

    private static UnLockActivity form(int type) {
        // Logs in before building the form; the value login() returns is not used here.
        login("13912345678", "Abc12345");
        return form(new Intent().putExtra("type", type));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void fillSim(UnLockActivity form, String name, String idNumber, String mobile, String iccid) {
        type(form, R.id.et_name, name);
        type(form, R.id.et_idcard, idNumber);
        type(form, R.id.et_phone, mobile);
        type(form, R.id.et_iccid, iccid);
    }

    private static String bank(UnLockActivity form) {
        return ((TextView) form.findViewById(R.id.et_bank)).getText().toString();
    }

    /** Presses verify and waits for the next screen or a toast; returns the toast's text or null. */
    private static String verify(Activity form) {
        // Clears the toast record first, so a toast from an earlier verify call in the same test
        // can neither end the wait nor be returned.
        ShadowToast.reset();
        form.findViewById(R.id.btn_verify).performClick();
        // Either outcome ends the wait; peek leaves the started intent in place for the test to
        // take afterwards.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the face check screen with the intent and returns the liveness check it starts. */
    private static Intent livenessStartedBy(Intent verifyIntent) {
        IdentityVerifyActivity verify = Robolectric.buildActivity(IdentityVerifyActivity.class, verifyIntent).setup().get();
        // Building IdentityVerifyActivity is enough for it to start the liveness screen for
        // result, which is returned here.
        return shadowOf(verify).getNextStartedActivityForResult().intent;
    }

    @Test
    public void simUnlockFromMainChecksIccidAndStartsFaceCheck() {
        // The MainActivity row must open the form with type 1 and the SIM title.
        Intent formIntent = MainActivityTest.clickRowWithFix(R.id.unlock_sim);
        assertEquals(1, formIntent.getIntExtra("type", 0));
        UnLockActivity form = form(formIntent);
        assertEquals("解封手机卡", ((TextView) form.findViewById(R.id.title_text_view)).getText().toString());

        // The ICCID field gets 43219, while the next screen's iccid extra is expected to be 4321,
        // its first four characters.
        fillSim(form, "王芳", "310104198511224568", "18912345678", "43219");
        assertNull(verify(form));

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(IdentityVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4321", next.getStringExtra("iccid"));
        assertEquals("18912345678", next.getStringExtra("mobile"));
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals(SilentLivenessActivity.class.getName(), livenessStartedBy(next).getComponent().getClassName());
    }

    @Test
    public void formRefusesBadNameIdNumberMobileAndIccidLength() {
        UnLockActivity form = form(1);
        // Each call changes one field from the valid set, so each toast belongs to one check: a
        // Latin name, an ID number with a different last digit, a ten-digit mobile and a
        // four-character ICCID.
        fillSim(form, "Zhang", "310104198511224568", "18912345678", "43219");
        assertEquals("请输入合法的姓名", verify(form));
        fillSim(form, "王芳", "310104198511224569", "18912345678", "43219");
        assertEquals("请输入正确的身份证号", verify(form));
        fillSim(form, "王芳", "310104198511224568", "1891234567", "43219");
        assertEquals("请输入有效的手机号码", verify(form));
        fillSim(form, "王芳", "310104198511224568", "18912345678", "4321");
        assertEquals("ICCID后5位不能为空", verify(form));
        // No refused attempt may have started a screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void serverDataRefusesCompanyAccountIccidMismatchAndUnknownNumber() {
        UnLockActivity form = form(1);
        // These rows pass the form checks but are refused by server data: a company account's
        // mobile, a wrong ICCID for a known mobile, and a mobile with no record.
        fillSim(form, "李强", "440305197806157894", "13012345678", "87651");
        assertEquals("该手机号为企业用户，暂不支持此操作", verify(form));
        fillSim(form, "王芳", "310104198511224568", "18912345678", "12341");
        assertEquals("ICCID验证失败", verify(form));
        fillSim(form, "王芳", "310104198511224568", "13700000000", "43219");
        assertEquals("未查询到该号码的封停信息", verify(form));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void bankCardUnfreezeFromMainFillsBankAndStartsFaceCheck() {
        Intent formIntent = MainActivityTest.clickRowWithFix(R.id.unlock_bankcard);
        assertEquals(2, formIntent.getIntExtra("type", 0));
        UnLockActivity form = form(formIntent);
        assertEquals("解冻银行卡", ((TextView) form.findViewById(R.id.title_text_view)).getText().toString());

        type(form, R.id.et_name, "李强");
        type(form, R.id.et_idcard, "440305197806157894");
        // Typing the card number makes the form fill in the bank name later, so the test waits for
        // it before pressing verify.
        type(form, R.id.et_bankcard, "6225881234567898");
        waitUntil(() -> "招商银行".equals(bank(form)));
        assertNull(verify(form));

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(IdentityVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", 0));
        assertEquals("6225881234567898", next.getStringExtra("cardNumber"));
        assertEquals("招商银行", next.getStringExtra("cardBank"));
        assertEquals(SilentLivenessActivity.class.getName(), livenessStartedBy(next).getComponent().getClassName());
    }

    @Test
    public void invalidCardNumberEmptiesBankAndIsRefused() {
        UnLockActivity form = form(2);
        type(form, R.id.et_name, "李强");
        type(form, R.id.et_idcard, "440305197806157894");
        type(form, R.id.et_bankcard, "6225881234567898");
        waitUntil(() -> !bank(form).isEmpty());

        type(form, R.id.et_bankcard, "6225881234567890"); // fails the Luhn check
        // The bank field empties for the invalid number, and verify is then refused with the
        // card-number toast.
        waitUntil(() -> bank(form).isEmpty());
        assertEquals("请输入有效的银行卡号", verify(form));
    }

    @Test
    public void unreadableIccidCheckReplyIsShown() {
        UnLockActivity form = form(1);
        fillSim(form, "王芳", "310104198511224568", "18912345678", "43219");
        // The server's next answer on this path cannot be parsed; the form shows a general server
        // error and starts no next screen.
        server.answerNext("getFtData", "oops");
        assertEquals("服务器异常，请稍后重试", verify(form));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
