/*
 * Checks, under Robolectric, that SimUnlockDetailActivity shows the UnlockRecordItem passed as its
 * "data" extra: the mobile number grouped 3-4-4 in two places, carrier number 2 as its carrier
 * name, and progress lines built from the record's multi-line fail reason and tip.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brivono.db.UnlockRecordItem;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UnlockDetailActivityTest extends ServerTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void simDetailShowsPhoneCarrierAndTrackerOfTheRecordPassedAsData() {
        UnlockRecordItem item = new UnlockRecordItem("SN9", 1, null, null, "13912345678", 1000L, 2000L, 4, "已拒绝");
        item.setCarrierNo(2);
        item.setStatusTipMessage("请联系营业厅\n或重新申请");
        item.setFailReasonDesc("最终审核\n机主信息不符");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimUnlockDetailActivity.class).putExtra("data", item);

        Activity detail = Robolectric.buildActivity(SimUnlockDetailActivity.class, intent).setup().get();

        assertEquals("139 1234 5678", text(detail, R.id.phone_textview));
        assertEquals("139 1234 5678", text(detail, R.id.phone_textview2));
        assertEquals("中国移动", text(detail, R.id.company_textview));
        assertEquals("通过", text(detail, R.id.verify_second_result_textview));
        assertEquals("解封失败", text(detail, R.id.verify_last_result_textview));
        // The expected texts split the fail reason at its line break: its first line, "最终审核",
        // heads this progress line, and its second line follows the tip, whose own line break is
        // expected as a full-width comma.
        assertEquals("最终审核━━解封失败", text(detail, R.id.apply_progress_textview));
        assertEquals("请联系营业厅，或重新申请\n机主信息不符", text(detail, R.id.apply_progress_detail_textview));
    }
}
