/*
 * Runs CustomPolicyDialog under Robolectric on a LoginActivity. The first test checks the positive
 * button's listener and checks that the first link in the text opens the user agreement page. The
 * second test checks that a given content message is shown.
 */
package com.brivono.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bjxz.srhy.R;
import com.brivono.net.NetConstants;
import com.symetor.szeasybankone.ServerTest;
import com.symetor.szeasybankone.activity.LoginActivity;
import com.symetor.szeasybankone.activity.WebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomPolicyDialogTest extends ServerTest {

    @Test
    public void firstLinkOpensUserAgreementAndButtonsCallListeners() {
        LoginActivity caller = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This starts at 0, and BUTTON_POSITIVE is -1, so the assertion fails if the listener
        // never ran.
        int[] clicked = {0};
        CustomPolicyDialog dialog = new CustomPolicyDialog.Builder(caller)
                .setPositiveBtn("同意", (d, which) -> clicked[0] = which)
                .setNegativeBtn("不同意", null)
                .create();
        dialog.show();

        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);

        TextView content = dialog.findViewById(R.id.content_message);
        Spanned text = (Spanned) content.getText();
        // The first ClickableSpan must cover exactly 《服务协议》. Clicking it starts an activity from
        // the caller.
        ClickableSpan first = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《服务协议》", text.subSequence(text.getSpanStart(first), text.getSpanEnd(first)).toString());
        first.onClick(content);

        // The intent that the span started is used to build the WebviewActivity. Its WebView must
        // then have loaded NetConstants.UserServingURL.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The dialog's ids come from com.bjxz.srhy.R, while this id comes from
        // com.symetor.szeasybankone.R.
        WebView web = page.findViewById(com.symetor.szeasybankone.R.id.webview);
        assertEquals(NetConstants.UserServingURL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void givenContentMessageIsShown() {
        LoginActivity caller = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CustomPolicyDialog dialog = new CustomPolicyDialog.Builder(caller).setContentMessage("请阅读并同意协议").create();
        dialog.show();

        TextView content = dialog.findViewById(R.id.content_message);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("请阅读并同意协议", content.getText().toString());
    }
}
