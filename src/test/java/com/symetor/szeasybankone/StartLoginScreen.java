/*
 * Builds the launcher LoginActivity against the stub server and prints the server origin. It then
 * prints every visible text of the screen and passes only if some text contains the expected login
 * label. print walks the view tree depth first, so the output follows layout order.
 */
package com.symetor.szeasybankone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symetor.szeasybankone.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: opens the launcher screen against the server replacement and prints
 * what the screen shows.
 */
public class StartLoginScreen extends ServerTest {

    @Test
    public void showsLoginScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("server: " + server.origin());
        StringBuilder texts = new StringBuilder();
        print(login.getWindow().getDecorView(), texts);
        System.out.print(texts);
        assertTrue(texts.toString().contains("登录"));
    }

    private static void print(View view, StringBuilder texts) {
        // Returning on a hidden view also skips its whole subtree, since its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            // EditText is tested before TextView because it is also a TextView; a fresh form has
            // no typed text, so its hint is printed in brackets instead.
            texts.append("[").append(((EditText) view).getHint()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
