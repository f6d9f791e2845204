/*
 * Opens MainActivity for the seeded user with location permission granted and passes it a location
 * fix through the screen's listener. A fix must update the city label and store the place and
 * coordinates in Preferences. It must also fetch the pending unlock count into a badge and open
 * the pending list once; a later fix counts again but opens nothing. Without a fix, the unlock
 * rows must show a location-permission dialog and start no screen.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.brivono.common.Preferences;
import com.brivono.net.NetConstants;
import com.brivono.net.NetRequestByOkHttpClient;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ServerTest {

    /** Logs the seeded user 张伟 in and opens MainActivity from the login screen's intent. */
    static MainActivity openMain() {
        // Clears the stored address so the screen starts without a place left by an earlier test.
        Preferences.setAddress("");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return openMain("13912345678", "Abc12345");
    }

    /** Delivers a fix as the location host would, through the screen's AMapLocationListener. */
    static void deliverFix(MainActivity main) {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setErrorCode(0);
        fix.setCity("深圳市");
        fix.setCityCode("0755");
        fix.setAdCode("440304");
        fix.setAddress("广东省深圳市福田区深南大道1号");
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        // Calling the listener field directly delivers the fix without any location client
        // running.
        main.locationListener.onLocationChanged(fix);
    }

    /** Opens MainActivity with a fix and clicks the row; returns the screen it starts. */
    static Intent clickRowWithFix(int rowId) {
        MainActivity main = openMain();
        deliverFix(main);
        // the pending list opens by itself once the count is back (张伟 has pending items)
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // This first automatic start is consumed, so the next read returns only the screen the row
        // click starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void fixShowsCityKeepsPlaceAndOpensPendingListOnce() {
        MainActivity main = openMain();
        deliverFix(main);

        assertEquals("深圳市", ((TextView) main.findViewById(R.id.location_view)).getText().toString());
        assertEquals("广东省深圳市福田区深南大道1号", Preferences.getAddress());
        assertEquals("深圳市", Preferences.getCity());
        assertEquals("0755", Preferences.getCityCode());
        assertEquals("440304", Preferences.getAdCode());
        // The coordinates are compared as floats within a small tolerance, since the stored value
        // need not equal the double exactly.
        assertEquals(22.54f, Preferences.getLatitude(), 1e-4);
        assertEquals(114.05f, Preferences.getLongitude(), 1e-4);

        TextView badge = main.findViewById(R.id.new_msg_textview);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // The expected badge text comes from the server's own total for the seeded ID number; size
        // 1 is enough because only totalCounter is read.
        JSONObject pending = JSONObject.parseObject(new NetRequestByOkHttpClient().postRequest(
                NetConstants.GetUnlockDatasURL, "{\"idNumber\":\"110101199003071233\",\"type\":0,\"size\":1}"));
        assertEquals(String.valueOf(pending.getJSONObject("respdata").getIntValue("totalCounter")),
                badge.getText().toString());
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(UnLockRecordActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("mode", 0));

        // Clearing the badge lets the wait detect the second count, and the null check then shows
        // that the list was not opened again.
        badge.setText("");
        deliverFix(main); // a second fix counts again but opens nothing
        waitUntil(() -> badge.getText().length() > 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutFixUnlockRowsShowLocationDialog() {
        MainActivity main = openMain();

        String expected = String.format(main.getString(R.string.txt_error_permission), "定位");
        for (int row : new int[]{R.id.unlock_sim, R.id.unlock_bankcard}) {
            // Dialogs are reset before each row, so each check reads the dialog that this row
            // opened.
            ShadowAlertDialog.reset();
            main.findViewById(row).performClick();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(expected, shadowOf(dialog).getMessage().toString());
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
