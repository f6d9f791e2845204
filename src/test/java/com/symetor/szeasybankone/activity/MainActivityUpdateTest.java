/*
 * Checks the app-update prompt that MainActivity shows once the update service is bound and ten
 * minutes of main-looper time have passed. A shared helper binds the service and opens
 * MainActivity after a login. It then remembers the latest alert dialog, advances the looper and
 * waits for a different dialog, which each test inspects. The service controller is kept in a
 * field so the @After method can destroy it. That method also puts back the server's latest-app
 * answer and clears the stored new-version name, so the next test starts from the same state.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivono.common.Preferences;
import com.brivono.service.CustomBackgroundService;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class MainActivityUpdateTest extends ServerTest {
    /**
     * Set by the helper; restore() calls destroy() on it, so every test must assign it before it
     * ends.
     */
    private ServiceController<CustomBackgroundService> service;

    @After
    public void restore() {
        // Puts back the latest-app values the first test relies on; decliningForcedUpdateExitsApp
        // replaces them with a forced release.
        server.setLatestApp("1.1.0", 2, 0, UpdateAppActivityTest.NOTES);
        service.destroy();
        // Clears the new-version name the check stored, so a later test does not find the settings
        // badge already filled.
        Preferences.setNewVersionName("");
    }

    /** MainActivity after login with the update service bound, ten minutes on: the update dialog. */
    private AlertDialog updateDialogTenMinutesAfterBinding(MainActivity[] main) {
        service = bindUpdateService();
        // The one-element array hands the built activity back to the caller alongside the returned
        // dialog.
        main[0] = Robolectric.buildActivity(MainActivity.class, login("13912345678", "Abc12345")).setup().get();
        // Kept so the wait below can tell a newly shown dialog from whatever an earlier step left
        // as the latest one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Advances main-looper time by ten minutes so a delayed update check posted on it falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkShowsUpdateDialogAndSetupShowsNewVersionBadge() {
        MainActivity[] main = new MainActivity[1];
        AlertDialog dialog = updateDialogTenMinutesAfterBinding(main);
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("1.1.0", Preferences.getNewVersionName());

        // The setup view starts SetupActivity; the recorded intent is replayed to build it, and
        // its badge must show the version name the check stored.
        main[0].findViewById(R.id.setup_view).performClick();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(main[0]).getNextStartedActivity()).setup().get();
        TextView badge = setup.findViewById(R.id.newVersion);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1.1.0", badge.getText().toString());
    }

    @Test
    public void decliningForcedUpdateExitsApp() {
        server.setLatestApp("2.0.0", 3, 1, "必须更新");
        MainActivity[] main = new MainActivity[1];
        AlertDialog dialog = updateDialogTenMinutesAfterBinding(main);
        assertEquals("强制更新", shadowOf(dialog).getTitle().toString());

        // Declining a forced update is expected to kill the process and finish the activity; the
        // wait polls Robolectric's record of killed pids.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(main[0].isFinishing());
    }
}
