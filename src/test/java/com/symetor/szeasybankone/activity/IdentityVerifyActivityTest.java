/*
 * Runs IdentityVerifyActivity end to end. verify logs in the seeded user, optionally grants the
 * camera permission and builds the screen. It then runs the SilentLivenessActivity the screen
 * starts, returns that activity's result and waits for a result text. The tests check the result
 * and status texts and which buttons show for five cases: a missing face record, a submitted card,
 * a person who doesn't match, a missing camera permission and an unreadable reply.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sensetime.liveness.silent.SilentLivenessActivity;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class IdentityVerifyActivityTest extends ServerTest {

    /** The extras UnLockActivity gives for 王芳's locked SIM card, whose owner has no face on file. */
    static Intent simOfOwnerWithoutFace() {
        // These SIM extras use type 1 with mobile and iccid, while the card case below uses type 2
        // with card number and bank.
        return new Intent().putExtra("idName", "王芳").putExtra("idNumber", "310104198511224568")
                .putExtra("type", 1).putExtra("mobile", "18912345678").putExtra("iccid", "4321");
    }

    /**
     * Logs in, opens the screen, runs the liveness check it starts (camera permission granted or
     * not), hands its answer back and waits for the result.
     */
    static IdentityVerifyActivity verify(Intent intent, boolean camera) {
        // The login only provides a session, and its returned intent is ignored.
        login("13912345678", "Abc12345");
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        IdentityVerifyActivity screen = Robolectric.buildActivity(IdentityVerifyActivity.class, intent).setup().get();
        // The screen must start the liveness check for a result as soon as it is set up, so the
        // started intent is read right away.
        Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SilentLivenessActivity.class.getName(), check.getComponent().getClassName());
        // The liveness activity is built with the exact intent the screen sent. Whatever result
        // code and data it set are passed back through receiveResult, as the system would do on
        // return.
        ShadowActivity liveness = shadowOf(Robolectric.buildActivity(SilentLivenessActivity.class, check).setup().get());
        shadowOf(screen).receiveResult(check, liveness.getResultCode(), liveness.getResultIntent());
        // The result text stays empty until the verification answer is handled, so a non-empty
        // text marks the end of the background work.
        waitUntil(() -> text(screen, R.id.result_textview).length() > 0);
        return screen;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void ownerWithoutFaceFailsWith4001AndOffersTicketUpload() {
        IdentityVerifyActivity screen = verify(simOfOwnerWithoutFace(), true);

        assertEquals("核验失败", text(screen, R.id.result_textview));
        assertEquals("未查询到您的人脸信息", text(screen, R.id.status_textview));
        assertEquals(View.VISIBLE, visibility(screen, R.id.ocr_btn));
        assertEquals(View.GONE, visibility(screen, R.id.retry_btn));

        screen.findViewById(R.id.ocr_btn).performClick();
        Intent upload = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectOCRImageActivity.class.getName(), upload.getComponent().getClassName());
        // The businessSN passed to the upload screen keys a record on the stub server, and that
        // record carries failure code 4001.
        assertEquals("4001", server.record(upload.getStringExtra("businessSN")).getString("failReasonCode"));
    }

    @Test
    public void ownerWithFaceOnFileIsSubmitted() {
        Intent card = new Intent().putExtra("idName", "李强").putExtra("idNumber", "440305197806157894")
                .putExtra("type", 2).putExtra("cardNumber", "6225881234567898").putExtra("cardBank", "招商银行");
        IdentityVerifyActivity screen = verify(card, true);

        assertEquals("已提交", text(screen, R.id.result_textview));
        assertEquals("6225881234567898", text(screen, R.id.textview_bankcard));
        assertEquals(View.VISIBLE, visibility(screen, R.id.return_main_btn));
        assertEquals(View.GONE, visibility(screen, R.id.ocr_btn));
        assertEquals(View.GONE, visibility(screen, R.id.retry_btn));
    }

    @Test
    public void notTheOwnerFailsWithReasonAndOffersRetry() {
        // Changing only the name and ID number on the same SIM extras gives a person who doesn't
        // match the record.
        Intent sim = simOfOwnerWithoutFace().putExtra("idName", "张伟").putExtra("idNumber", "110101199003071233");
        IdentityVerifyActivity screen = verify(sim, true);

        assertEquals("核验失败", text(screen, R.id.result_textview));
        assertEquals("身份信息与登记信息不符", text(screen, R.id.status_textview));
        assertEquals(View.VISIBLE, visibility(screen, R.id.retry_btn));
        assertEquals(View.GONE, visibility(screen, R.id.ocr_btn));
    }

    @Test
    public void missingCameraPermissionIsShown() {
        IdentityVerifyActivity screen = verify(simOfOwnerWithoutFace(), false);

        assertEquals(String.format(screen.getString(R.string.txt_lack_permission), "相机"),
                text(screen, R.id.result_textview));
        assertEquals(View.VISIBLE, visibility(screen, R.id.retry_btn));
    }

    @Test
    public void unreadableReplyShowsFailureAndOffersRetry() {
        // The next matching request gets an empty body instead of its normal answer.
        server.answerNext("unlockAuthRequestExt", "");
        IdentityVerifyActivity screen = verify(simOfOwnerWithoutFace(), true);

        assertEquals("核验失败", text(screen, R.id.result_textview));
        assertEquals("服务器异常，请稍后重试", text(screen, R.id.status_textview));
        assertEquals(View.VISIBLE, visibility(screen, R.id.retry_btn));
    }
}
