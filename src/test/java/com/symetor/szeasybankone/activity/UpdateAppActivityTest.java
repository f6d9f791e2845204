/*
 * Drives the app-update flow under Robolectric against the test server: from the setup screen into
 * UpdateAppActivity, through a version check that shows either a download button or a no-update
 * view, and through a download whose progress the test feeds by hand into the shadowed
 * DownloadManager until the installer starts. Other tests call CustomBackgroundService directly
 * through its AIDL interface with fake callback clients. After each test the server's latest app
 * is put back and the bound service destroyed.
 */
package com.symetor.szeasybankone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bjxz.srhy.ICustomServiceAIDL;
import com.bjxz.srhy.ICustomServiceCallbackAIDL;
import com.brivono.common.Preferences;
import com.brivono.service.CustomBackgroundService;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs DownloadHost for every test here, so the download manager that both the activity and
 * the service reach answers queries through it.
 */
@Config(shadows = UpdateAppActivityTest.DownloadHost.class)
public class UpdateAppActivityTest extends ServerTest {
    static final String NOTES = "1. 优化人脸核验流程\n2. 修复已知问题";
    private ServiceController<CustomBackgroundService> service;

    /** The host's download manager, whose cursor reads the size columns with getInt too, as a real one. */
    @Implements(DownloadManager.class)
    public static class DownloadHost extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Copies every row of the shadow's own cursor into a four-column MatrixCursor, reading
            // status with getInt and both sizes with getLong, so each cell holds a plain number;
            // the local URI stays a string, and any other column is absent from the result.
            String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI};
            MatrixCursor rows = new MatrixCursor(columns);
            try (Cursor c = super.query(query)) {
                while (c.moveToNext()) {
                    rows.addRow(new Object[]{c.getInt(c.getColumnIndex(columns[0])), c.getLong(c.getColumnIndex(columns[1])),
                            c.getLong(c.getColumnIndex(columns[2])), c.getString(c.getColumnIndex(columns[3]))});
                }
            }
            return rows;
        }
    }

    @After
    public void restore() {
        // Some tests change what the server offers; this puts back version 1.1.0 with code 2 and
        // the shared notes that the newer-version test expects.
        server.setLatestApp("1.1.0", 2, 0, NOTES);
        if (service != null) service.destroy();
    }

    /**
     * Creates the update service before any screen, then opens SetupActivity, clicks its
     * version-update row and builds UpdateAppActivity from the very intent Setup started, extras
     * included.
     */
    private UpdateAppActivity openFromSetup() {
        service = bindUpdateService();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.versionUpdateLayout).performClick();
        return Robolectric.buildActivity(UpdateAppActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsVersionNotesAndDownloadButton() {
        UpdateAppActivity update = openFromSetup();
        View download = update.findViewById(R.id.btn_download);
        waitUntil(() -> download.getVisibility() == View.VISIBLE);

        View root = update.getWindow().getDecorView();
        assertEquals("1.1.0", text(root, R.id.newVersion));
        // The update text is expected as "<version>版上线啦", a line break, then the server's notes
        // unchanged.
        assertEquals("1.1.0版上线啦\n" + NOTES, text(root, R.id.updateContent));
        assertEquals(View.GONE, update.findViewById(R.id.noupdate_view).getVisibility());
    }

    @Test
    public void downloadEnqueuesCdnUrlShowsProgressAndStartsInstaller() throws Exception {
        UpdateAppActivity update = openFromSetup();
        View download = update.findViewById(R.id.btn_download);
        waitUntil(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Clicking download first asks for write storage; Robolectric only records the request, so
        // the test grants it in the shadow application and delivers the result itself with request
        // code 5.
        assertArrayEquals(storage, shadowOf(update).getLastRequestedPermission().requestedPermissions);
        shadowOf(update.getApplication()).grantPermissions(storage);
        update.onRequestPermissionsResult(5, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        // the system's download manager: the request, then the file from cdnUrl, half and whole
        DownloadManager manager = update.getSystemService(DownloadManager.class);
        long id = Preferences.getDownloadApkId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(server.origin() + "/cdn/app-release.apk", request.getUri().toString());
        byte[] apk;
        // Fetching the APK from the server gives real bytes and a real length, so the sizes
        // reported and the file written below match what was served.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            apk = in.readAllBytes();
        }
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length / 2);
        // Half the bytes, e.g. 500 of 1000, should show as 50 in the dialog's bar; progress() is
        // -1 with no dialog showing, so this wait also needs the dialog open.
        waitUntil(() -> progress() > 0 && progress() < 100);
        File file = new File(request.getDestination().getPath());
        // The test writes the whole file itself at the request's destination, creating its folder
        // first, before reporting all bytes and success.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        request.setBytesSoFar(apk.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // installApk ends the process after starting the installer: keep this JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The looper is idled inside the try so the completion receiver runs while the exit
            // guard is in place.
            update.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(null);
        }
        // The installer is expected as an ACTION_VIEW intent of the APK MIME type whose data is
        // the download manager's URI for this id.
        Intent installer = shadowOf(update.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(manager.getUriForDownloadedFile(id), installer.getData());
    }

    /** The progress bar of the download dialog, -1 while none is showing. */
    private static int progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return -1;
        ProgressBar bar = find((ViewGroup) dialog.getWindow().getDecorView());
        return bar == null ? -1 : bar.getProgress();
    }

    /**
     * Searches depth first in child order and returns the first ProgressBar met, or null when the
     * subtree has none.
     */
    private static ProgressBar find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ProgressBar) return (ProgressBar) child;
            ProgressBar bar = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (bar != null) return bar;
        }
        return null;
    }

    @Test
    public void sameVersionShowsNoUpdate() {
        // The server now offers 1.0.0 with code 1, which the test's name treats as the installed
        // version, so no download button should show.
        server.setLatestApp("1.0.0", 1, 0, "");
        UpdateAppActivity update = openFromSetup();
        View noUpdate = update.findViewById(R.id.noupdate_view);
        waitUntil(() -> noUpdate.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, update.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void failedCheckShowsServerErrorToast() {
        server.removeLatestApp();
        UpdateAppActivity update = openFromSetup();
        waitUntil(() -> "暂无版本信息".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> update.findViewById(R.id.noupdate_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unparsableCheckReplyShowsCheckFailed() {
        // The next queryLastestApp call gets the unparsable body "oops", which should give a
        // different toast from the missing-version case.
        server.answerNext("queryLastestApp", "oops");
        UpdateAppActivity update = openFromSetup();
        waitUntil(() -> "版本信息检测失败".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> update.findViewById(R.id.noupdate_view).getVisibility() == View.VISIBLE);
    }

    /** A client of the update service; once dead, its calls throw as a dead process's do. */
    static class Client implements ICustomServiceCallbackAIDL {
        final int hash;
        /**
         * Volatile and copy-on-write because the service calls back on its own threads while the
         * test thread sets dead and polls these.
         */
        volatile boolean dead;
        volatile int calls;
        final List<String> checks = new CopyOnWriteArrayList<>();
        final List<Float> progress = new CopyOnWriteArrayList<>();

        Client(int hash) {
            this.hash = hash;
        }

        @Override
        public void onCheckUpdated(String rsp) throws RemoteException {
            // Counted before the dead check, so a call to a dead client is still seen; the
            // dead-client test relies on this.
            calls++;
            if (dead) throw new DeadObjectException();
            checks.add(rsp);
        }

        @Override
        public void onProgress(float value) throws RemoteException {
            calls++;
            if (dead) throw new DeadObjectException();
            progress.add(value);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        /** The service keeps its clients in a HashSet: the lower hash is called first. */
        @Override
        public int hashCode() {
            return hash;
        }
    }

    private ICustomServiceAIDL bindClients(Client... clients) throws RemoteException {
        service = bindUpdateService();
        // The binder comes from the same process, so Stub.asInterface returns the local stub and
        // every call, Client objects included, runs directly without marshalling.
        ICustomServiceAIDL aidl = ICustomServiceAIDL.Stub.asInterface(service.get().onBind(new Intent()));
        for (Client client : clients) aidl.regCustomServiceCallback(client);
        return aidl;
    }

    private static Set<Thread> updateThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !"mUpdateAppHandlerThread".equals(t.getName()));
        return threads;
    }

    @Test
    public void checkingAgainEndsThreadOfUndecidedCheck() throws Exception {
        Client client = new Client(1);
        ICustomServiceAIDL aidl = bindClients(client);
        // Threads of that name already present are subtracted, leaving exactly the one the first
        // check started.
        Set<Thread> before = updateThreads();
        aidl.checkUpdate();
        waitUntil(() -> client.checks.size() == 1);
        Set<Thread> first = updateThreads();
        first.removeAll(before);
        assertEquals(1, first.size());
        aidl.checkUpdate();
        waitUntil(() -> client.checks.size() == 2);
        // The first check's thread is expected to end after the second check; the 5-second bound
        // makes a live thread fail the assertion instead of hanging the test.
        Thread thread = first.iterator().next();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void deadClientIsDroppedAndOthersStillGetResultAndProgress() throws Exception {
        // Hash 0 puts the dead client ahead of the live one, so the live one still getting results
        // shows the service carries on past the throw.
        Client gone = new Client(0), alive = new Client(1);
        gone.dead = true;
        ICustomServiceAIDL aidl = bindClients(gone, alive);
        aidl.checkUpdate();
        waitUntil(() -> alive.checks.size() == 1);
        aidl.checkUpdate();
        waitUntil(() -> alive.checks.size() == 2);
        // One call across two checks: after its first DeadObjectException the client was dropped,
        // so the second check skipped it.
        assertEquals(1, gone.calls);

        aidl.regCustomServiceCallback(gone);
        aidl.downloadUpdate(true);
        DownloadManager manager = service.get().getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(Preferences.getDownloadApkId()));
        // 50 of 100 bytes should reach the live client as progress 0.5, even with the dead client
        // registered again.
        request.setTotalSize(100);
        request.setBytesSoFar(50);
        waitUntil(() -> alive.progress.contains(0.5f));
    }
}
