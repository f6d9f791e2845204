/*
 * Tests the record list screen in both its modes. Mode 0 is opened from MainActivity's record row,
 * and mode 1 from the personal row as pending items. records() registers a user and has the server
 * add one record with status 2 per given type. It keeps their business SNs in newestFirst, each
 * new one at the front, so list order can be compared. Helpers find a page's RecyclerView through
 * the fragment manager by fragment class, read its adapter's data, wait for a count and click a
 * row once it is laid out. Tests cover switching pages, paging in steps of ten, failed refreshes,
 * the empty view and the pending flow into UnLockActivity.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ajguan.library.EasyRefreshLayout;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationQualityReport;
import com.brivono.db.UnlockRecordItem;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;
import com.symetor.szeasybankone.adapter.CustomUnlockRecordAdapter;
import com.symetor.szeasybankone.fragment.BankItemFagment;
import com.symetor.szeasybankone.fragment.PhoneItemFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnLockRecordActivityTest extends ServerTest {

    /**
     * Filled by records() in reverse creation order: for types 1 then 2, the type-2 record's SN is
     * at index 0.
     */
    private final List<String> newestFirst = new ArrayList<>();

    /** A new user with records of these types (status 2) opens the records list from MainActivity. */
    private Activity records(int... types) {
        String mobile = newMobile();
        register(newIdNumber(), "赵敏", mobile, "Passw0rd1");
        for (int type : types) {
            newestFirst.add(0, server.addRecord(mobile, type, 2));
        }
        MainActivity main = openMain(mobile, "Passw0rd1");
        main.findViewById(R.id.unlock_record).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The record row opens the screen in mode 0; the pending test expects mode 1 from the
        // personal row.
        assertEquals(0, intent.getIntExtra("mode", 0));
        return Robolectric.buildActivity(UnLockRecordActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity, Class<?> page) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Matches the exact class, not subclasses, and skips a fragment whose view is not yet
            // created; null means the page is not ready.
            if (f.getClass() == page && f.getView() != null) {
                return f.getView().findViewById(R.id.recyclerview);
            }
        }
        return null;
    }

    private static List<UnlockRecordItem> data(Activity activity, Class<?> page) {
        RecyclerView rv = list(activity, page);
        // A page that is not ready reads as empty, so the waits below keep polling instead of
        // failing on null.
        return rv == null ? new ArrayList<>() : ((CustomUnlockRecordAdapter) rv.getAdapter()).getData();
    }

    /** The records a page shows, once it has loaded this many. */
    private static List<UnlockRecordItem> shown(Activity activity, Class<?> page, int count) {
        waitUntil(() -> data(activity, page).size() == count);
        return data(activity, page);
    }

    private static void clickRow(Activity activity, Class<?> page, int position) {
        RecyclerView rv = list(activity, page);
        // A holder exists only once the row is laid out, so the click waits for it.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsOnTwoPagesSwitchByTabAndSwipeAndRowOpensDetail() {
        Activity records = records(1, 2);
        assertEquals("解封冻记录", text(records, R.id.title_text_view));
        // The phone page shows only the type-1 record; the type-2 record belongs to the bank page.
        assertEquals(1, shown(records, PhoneItemFragment.class, 1).get(0).getType());

        ViewPager pager = records.findViewById(R.id.data_viewPager);
        // The bank tab moves the pager to page 1, and the bottom button's text follows the page.
        records.findViewById(R.id.bankcard_item).performClick();
        assertEquals(1, pager.getCurrentItem());
        UnlockRecordItem card = shown(records, BankItemFagment.class, 1).get(0);
        assertEquals(2, card.getType());
        assertEquals("解冻其他号码", text(records, R.id.unlock_other));

        // A fake drag of 80% of the width to the right brings back page 0.
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("解封其他号码", text(records, R.id.unlock_other)); // the swipe clicked the phone tab
        // Back to the bank page, so the row click below targets its list.
        records.findViewById(R.id.bankcard_item).performClick();

        clickRow(records, BankItemFagment.class, 0);
        Intent intent = shadowOf(records).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(UnlockDetailActivity.class, intent).setup().get();
        assertEquals("解冻银行卡记录详情", text(detail, R.id.title_text_view));
        // The detail screen shows the record's card number in its phone field, with the
        // in-progress status.
        assertEquals("6222020000000000000", text(detail, R.id.phone_textview));
        assertEquals("处理中", text(detail, R.id.apply_progress_textview));
        // The parcelled item passed to the detail screen has the same businessSN as the row that
        // was clicked.
        assertEquals(card.getBusinessSN(), ((UnlockRecordItem) intent.getParcelableExtra("data")).getBusinessSN());
    }

    @Test
    public void twentyThreeRecordsComeAsTenTenAndThreeThenNothingMore() {
        // 23 records load in pages of ten: 10 rows, then 20 after the first scroll to the end,
        // then 23 after the second.
        int[] phoneCards = new int[23];
        Arrays.fill(phoneCards, 1);
        Activity records = records(phoneCards);
        RecyclerView rv = list(records, PhoneItemFragment.class);
        for (int count : new int[]{10, 20, 23}) {
            List<UnlockRecordItem> items = shown(records, PhoneItemFragment.class, count);
            // Every loaded row must match newestFirst at the same index, so order and duplicates
            // are checked at each step.
            for (int i = 0; i < count; i++) {
                assertEquals(newestFirst.get(i), items.get(i).getBusinessSN());
            }
            rv.scrollBy(0, 100000); // the user scrolls to the end of the list
        }
        ViewGroup layout = records.findViewById(R.id.easylayout);
        // The last child of the refresh layout is taken as the load-more footer; after the third
        // page its text becomes the no-more-data message.
        TextView loadMore = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        waitUntil(() -> "没有更多数据了".equals(loadMore.getText().toString()));
        // The scroll after the last page adds nothing, so the count stays at 23.
        assertEquals(23, data(records, PhoneItemFragment.class).size());
    }

    @Test
    public void failedRefreshIsToldAndEndsAndPagingGoesOnFromTheList() {
        int[] phoneCards = new int[12];
        Arrays.fill(phoneCards, 1);
        Activity records = records(phoneCards);
        shown(records, PhoneItemFragment.class, 10);
        EasyRefreshLayout layout = records.findViewById(R.id.easylayout);
        // Both an empty and an unparsable reply must each give the failure toast; each round
        // resets the toast record so it waits for its own toast.
        for (String reply : new String[]{"", "oops"}) { // an empty and an unreadable reply
            ShadowToast.reset();
            server.answerNext("/unlockAuth/userUnlockRecords", reply);
            layout.autoRefresh(0); // as the user's pull does
            waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The failed refreshes leave the 10 loaded rows, and scrolling loads the next page from
        // there, giving all 12 in order.
        list(records, PhoneItemFragment.class).scrollBy(0, 100000);
        List<UnlockRecordItem> items = shown(records, PhoneItemFragment.class, 12);
        for (int i = 0; i < 12; i++) {
            assertEquals(newestFirst.get(i), items.get(i).getBusinessSN());
        }
    }

    @Test
    public void emptyListShowsNoData() {
        Activity records = records();
        RecyclerView rv = list(records, PhoneItemFragment.class);
        // An empty list has one adapter item, the empty view, and one child view, while its data
        // list holds no records.
        waitUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals(0, ((CustomUnlockRecordAdapter) rv.getAdapter()).getData().size());
        TextView empty = (TextView) ((CustomUnlockRecordAdapter) rv.getAdapter()).getEmptyLayout().getChildAt(0);
        assertEquals("暂无记录", empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void pendingItemsRowFillsUnlockAndUnlockOtherOpensThePagesType() {
        MainActivity main = openMain("13912345678", "Abc12345");
        // MainActivity's location listener gets a fix with a city, an address and a non-null
        // quality report before the personal row is pressed.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLocationQualityReport(new AMapLocationQualityReport());
        fix.setCity("深圳市");
        fix.setAddress("广东省深圳市福田区深南大道1号");
        main.locationListener.onLocationChanged(fix);
        main.findViewById(R.id.personal_central).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("mode", 0));
        Activity pending = Robolectric.buildActivity(UnLockRecordActivity.class, intent).setup().get();
        assertEquals("待核事项", text(pending, R.id.title_text_view));

        waitUntil(() -> !data(pending, PhoneItemFragment.class).isEmpty());
        // The first pending item's mobile is read before the click, so the unlock form can be
        // checked against it.
        String simMobile = data(pending, PhoneItemFragment.class).get(0).getMobile();
        clickRow(pending, PhoneItemFragment.class, 0);
        Activity unlock = Robolectric.buildActivity(UnLockActivity.class, shadowOf(pending).getNextStartedActivity()).setup().get();
        assertEquals("解封手机卡", text(unlock, R.id.title_text_view));
        // The form opens with the item's mobile and with the name and ID number filled in.
        assertEquals(simMobile, text(unlock, R.id.et_phone));
        assertEquals("张伟", text(unlock, R.id.et_name));
        assertEquals("110101199003071233", text(unlock, R.id.et_idcard));

        // On the bank page the unlock-other button opens the form of that page's type, the
        // bank-card form.
        pending.findViewById(R.id.bankcard_item).performClick();
        pending.findViewById(R.id.unlock_other).performClick();
        Activity other = Robolectric.buildActivity(UnLockActivity.class, shadowOf(pending).getNextStartedActivity()).setup().get();
        assertEquals("解冻银行卡", text(other, R.id.title_text_view));
    }
}
