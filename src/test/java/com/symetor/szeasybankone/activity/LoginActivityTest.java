/*
 * Registers a fresh user through the stub server and logs in through LoginActivity. Correct
 * credentials must start MainActivity, record that user as the last login and store a refresh
 * token. A wrong password must start nothing and show the server's message as a toast.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.brivono.common.Preferences;
import com.brivono.db.User;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {

    @Test
    public void registeredUserLogsInAndMainOpens() {
        String idNumber = newIdNumber();
        String mobile = newMobile();
        register(idNumber, "赵敏", mobile, "Passw0rd1");

        Intent next = login(mobile, "Passw0rd1");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(idNumber, User.getUserLastLogin().getIDNumber());
        assertEquals(false, Preferences.getRefreshToken().isEmpty());
    }

    @Test
    public void wrongPasswordStaysAndShowsServerMessage() {
        String mobile = newMobile();
        register(newIdNumber(), "赵敏", mobile, "Passw0rd1");

        // A null intent means the login screen started no other screen.
        assertNull(login(mobile, "Wrong0000"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
