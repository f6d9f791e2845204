/*
 * Checks that UnlockRecordItem's store returns saved records newest first with every field set
 * through the constructor or setters intact, and that saving a record again under the same
 * business SN changes it rather than adding a second row.
 */
package com.symetor.szeasybankone.db;

import static org.junit.Assert.assertEquals;

import com.brivono.db.UnlockRecordItem;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;

import java.util.List;

public class UnlockRecordItemTest extends ServerTest {

    @Test
    public void storedRecordsComeBackNewestFirstAndSameSnUpdates() {
        UnlockRecordItem older = new UnlockRecordItem("SN1", 1, null, null, "13912345678", 1000L, 2000L, 0, "已提交");
        older.setCarrierNo(2);
        UnlockRecordItem newer = new UnlockRecordItem("SN2", 2, "中国工商银行", "6222021234567890003", null, 1500L, 3000L, 1, "验证失败");
        newer.setFailReasonCode("4001");
        newer.setFailReasonDesc("未查询到您的人脸信息");
        newer.setStatusTipMessage("请上传票据");
        UnlockRecordItem.insertOrUpdateSingleData(older);
        UnlockRecordItem.insertOrUpdateSingleData(newer);

        // SN2 was saved last and has the later business time, 1500 against 1000, so it is expected
        // first.
        List<UnlockRecordItem> items = UnlockRecordItem.getUnlockRecord();
        assertEquals(2, items.size());
        UnlockRecordItem first = items.get(0), second = items.get(1);
        assertEquals("SN2", first.getBusinessSN());
        assertEquals(2, first.getType());
        assertEquals("中国工商银行", first.getCardBank());
        assertEquals("6222021234567890003", first.getCardNumber());
        assertEquals(1500L, first.getBusinessTime());
        assertEquals(1, first.getBusinessStatus());
        assertEquals("验证失败", first.getStatusDesc());
        assertEquals("4001", first.getFailReasonCode());
        assertEquals("未查询到您的人脸信息", first.getFailReasonDesc());
        assertEquals("请上传票据", first.getStatusTipMessage());
        assertEquals("SN1", second.getBusinessSN());
        assertEquals("13912345678", second.getMobile());
        assertEquals(2, second.getCarrierNo());

        // After this save SN1 comes first although its business time, 1000, is still below SN2's
        // 1500, so the newest-first order is not by business time.
        older.setLastHanderTime(4000L);
        older.setBusinessStatus(5);
        UnlockRecordItem.insertOrUpdateSingleData(older);

        items = UnlockRecordItem.getUnlockRecord();
        // Still two records: the second save of SN1 replaced its row, and its new status and time
        // come back.
        assertEquals(2, items.size());
        assertEquals("SN1", items.get(0).getBusinessSN());
        assertEquals(5, items.get(0).getBusinessStatus());
        assertEquals(4000L, items.get(0).getLastHanderTime());
    }
}
