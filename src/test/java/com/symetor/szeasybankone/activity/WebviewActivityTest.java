/*
 * Checks that WebviewActivity, opened with NetConstants.UserServingURL as its "url" extra, leaves
 * no dialog showing once its WebViewClient has seen two page starts and one finish, as for a page
 * that redirects once.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivono.net.NetConstants;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebviewActivityTest extends ServerTest {

    @Test
    public void redirectLeavesNoLoadingDialogOpen() {
        String url = NetConstants.UserServingURL;
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the WebView's calls for a page that redirects once
        client.onPageStarted(web, url, null);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // Every dialog shown during the test is checked, not just the latest, so one opened by the
        // first start must be closed too.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
