/*
 * Opens InfoConfirmActivity with bank-card extras and checks that each value appears in its field
 * and that the phone row is hidden. It then clicks verify and checks that IdentityVerifyActivity
 * starts with the same string extras and type.
 */
package com.symetor.szeasybankone.activity;

import static com.symetor.szeasybankone.activity.IdentityVerifyActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoConfirmActivityTest extends ServerTest {

    @Test
    public void showsIdentityAndVerifyOpensFaceCheckWithSameExtras() {
        Intent intent = new Intent().putExtra("idName", "李强").putExtra("idNumber", "440305197806157894")
                .putExtra("type", 2).putExtra("cardNumber", "6225881234567898").putExtra("cardBank", "招商银行");
        InfoConfirmActivity screen = Robolectric.buildActivity(InfoConfirmActivity.class, intent).setup().get();

        assertEquals("李强", text(screen, R.id.textview_name));
        assertEquals("440305197806157894", text(screen, R.id.textview_idcard));
        assertEquals("6225881234567898", text(screen, R.id.textview_bankcard));
        assertEquals("招商银行", text(screen, R.id.textview_bank));
        // These extras carry no mobile, and the phone row is expected to stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.phone_layout).getVisibility());

        screen.findViewById(R.id.btn_verify).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IdentityVerifyActivity.class.getName(), next.getComponent().getClassName());
        // Each string extra must match the one put in. The int type is checked separately, read
        // with default 0, so a missing extra fails.
        for (String key : new String[]{"idName", "idNumber", "cardNumber", "cardBank"}) {
            assertEquals(intent.getStringExtra(key), next.getStringExtra(key));
        }
        assertEquals(2, next.getIntExtra("type", 0));
    }
}
