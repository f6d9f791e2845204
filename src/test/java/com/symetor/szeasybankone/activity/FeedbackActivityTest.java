/*
 * Opens the feedback screen from the setup screen that openSetup returns for a fresh user.
 * Submitting empty text must only show a toast and leave the screen open. Submitting real text
 * must close the screen and reach the stub server under that user's mobile.
 */
package com.symetor.szeasybankone.activity;

import static com.symetor.szeasybankone.activity.SetupActivityTest.openSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

public class FeedbackActivityTest extends ServerTest {

    private static List<String> feedbackOf(String mobile) {
        // Keeps only the suggestions sent with this mobile. Feedback left by other tests therefore
        // does not count, and a random mobile means the list holds only this test's entry.
        return server.suggestions().stream().filter(s -> mobile.equals(s.getString("mobile")))
                .map(s -> s.getString("content")).collect(Collectors.toList());
    }

    @Test
    public void feedbackIsStoredWithTheUserAndEmptyTextRefused() {
        String mobile = newMobile();
        Activity a = next(openSetup("赵敏", mobile, "Passw0rd1"), R.id.feedbackLayout);
        assertEquals(FeedbackActivity.class, a.getClass());

        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.et_feedback)).setText("人脸核验很方便");
        a.findViewById(R.id.btn_submit).performClick();
        waitUntil(a::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("人脸核验很方便"), feedbackOf(mobile));
    }
}
