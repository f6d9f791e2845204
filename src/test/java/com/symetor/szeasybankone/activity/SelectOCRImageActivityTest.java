/*
 * Exercises the ticket-photo upload screen reached from a failed identity verification.
 * openUpload() runs a verification that fails, taps its OCR button and builds
 * SelectOCRImageActivity from the intent started for result. It keeps both the failed screen and
 * that intent in fields for later steps. takePhoto() plays the permission grant and the camera app
 * by writing a one-colour JPEG into the file behind the camera's output Uri. upload() presses
 * upload and waits for the ticket dialog, and confirm() hands the upload screen's result back to
 * the failed screen. Tests then check the dialog's visible texts and the server's record, OCR
 * count and fail reason.
 */
package com.symetor.szeasybankone.activity;

import static com.symetor.szeasybankone.activity.IdentityVerifyActivityTest.simOfOwnerWithoutFace;
import static com.symetor.szeasybankone.activity.IdentityVerifyActivityTest.text;
import static com.symetor.szeasybankone.activity.IdentityVerifyActivityTest.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivono.common.TicketInfoDialog;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class SelectOCRImageActivityTest extends ServerTest {
    /**
     * One external storage folder for the whole run: FileProvider keeps the roots it first read
     * per authority, so every test must show it the same folder.
     */
    private static final Path STORAGE = createStorage();

    private static Path createStorage() {
        try {
            // Runs once when the class loads; the IOException is wrapped because a static
            // initializer cannot throw a checked exception.
            return Files.createTempDirectory("ocr-storage");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void sharedStorage() {
        // Both the storage root and the public directory point at the one folder before each test,
        // so the camera file and FileProvider's roots agree.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
    }

    /**
     * Set by openUpload(); confirm() delivers the upload result to it, and tests read its result
     * texts.
     */
    private IdentityVerifyActivity failed;
    /**
     * The intent the failed screen started for result; it supplies businessSN and is passed again
     * in receiveResult to route the result back.
     */
    private Intent uploadIntent;

    /** From the screen of a verification that failed with 4001, opens the upload screen. */
    private SelectOCRImageActivity openUpload() {
        failed = verify(simOfOwnerWithoutFace(), true);
        failed.findViewById(R.id.ocr_btn).performClick();
        // getNextStartedActivityForResult keeps the request's intent, which confirm() later uses
        // to return the result to the same request.
        uploadIntent = shadowOf(failed).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectOCRImageActivity.class, uploadIntent).setup().get();
    }

    private String businessSN() {
        return uploadIntent.getStringExtra("businessSN");
    }

    /**
     * Taps the image area, grants what it asks for as the system would, then plays the camera app:
     * writes a square JPEG of one colour (the OCR stand-in picks the passenger by its gray level)
     * where the output Uri points and answers RESULT_OK.
     */
    private static void takePhoto(SelectOCRImageActivity upload, Color colour, int side) throws IOException {
        upload.findViewById(R.id.add_file_view).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(upload).getLastRequestedPermission();
        // The screen must ask for camera and storage permission together, in this order, before it
        // opens the camera.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // Grants in the shadow application as the system would, then calls the callback directly
        // with every entry granted, since Robolectric shows no permission prompt.
        shadowOf(upload.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        upload.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        ShadowActivity.IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri must come from the app's own FileProvider authority, the package name followed
        // by .fileprovider.
        assertEquals(upload.getPackageName() + ".fileprovider", output.getAuthority());
        // An RGB image without alpha, which the jpg writer of ImageIO accepts.
        BufferedImage photo = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, side, side);
        g.dispose();
        // the file behind the provider's Uri (its "dcim" root is DCIM/ of external storage)
        ImageIO.write(photo, "jpg", STORAGE.resolve("DCIM").resolve(output.getLastPathSegment()).toFile());
        // RESULT_OK with null data, so the screen has to load the photo from the Uri it passed,
        // not from the result intent.
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Presses upload and waits for the ticket dialog. */
    private static Dialog upload(SelectOCRImageActivity upload) {
        upload.findViewById(R.id.upload_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TicketInfoDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Collects, depth first in child order, the text of each visible TextView; a view that is GONE
     * or INVISIBLE drops itself and everything below it.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Confirms the ticket and hands the upload screen's result back to the verification screen. */
    private void confirm(SelectOCRImageActivity upload, Dialog ticket) {
        ticket.findViewById(R.id.positiveButton).performClick();
        // Waits for the screen to finish after confirming, then passes its result code and data to
        // the failed screen, as onActivityResult would receive them.
        waitUntil(upload::isFinishing);
        shadowOf(failed).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
    }

    @Test
    public void ticketOfOwnerUploadsFromFailedScreenBackToSubmitted() throws IOException {
        SelectOCRImageActivity upload = openUpload();
        // A 400-pixel black square is read as the owner's ticket; with the photo in, the preview
        // has a drawable and the upload button shows.
        takePhoto(upload, Color.BLACK, 400);
        assertNotNull(((ImageView) upload.findViewById(R.id.status_imageview)).getDrawable());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_btn).getVisibility());

        Dialog ticket = upload(upload);
        List<String> shown = texts(ticket.getWindow().getDecorView());
        // The expected strings keep the full-width spaces the dialog uses; the visible list is the
        // failure message, so a mismatch shows what was on screen.
        assertTrue(shown.toString(), shown.contains("乘坐人:　 王芳"));
        assertTrue(shown.toString(), shown.contains("车次:　　 G101"));
        assertTrue(shown.toString(), shown.contains("剩余识别次数:　2次"));
        // One upload counts one OCR use on the server: count 1, and the dialog shows 2 left.
        assertEquals(1, server.ocrTimes(businessSN()));

        confirm(upload, ticket);
        assertEquals("已提交", text(failed, R.id.result_textview));
        // The result text becomes the submitted status, and the server's record has businessStatus
        // 2.
        assertEquals(2, server.record(businessSN()).getIntValue("businessStatus"));
    }

    @Test
    public void usedLimitShowsLimitDialog() throws IOException {
        SelectOCRImageActivity upload = openUpload();
        // Sets the count to 3 before uploading; the limit dialog appears and the count stays at 3,
        // so no use was added.
        server.setOcrTimes(businessSN(), 3);
        takePhoto(upload, Color.BLACK, 400);

        List<String> shown = texts(upload(upload).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("今日识别已达上限\n每人每日识别3次\n请明日再试或拨打10000进行咨询"));
        assertEquals(3, server.ocrTimes(businessSN()));
    }

    @Test
    public void unreadableImageShowsEmptyDialogWithRemainingCount() throws IOException {
        SelectOCRImageActivity upload = openUpload();
        takePhoto(upload, Color.BLACK, 16); // too small for the OCR to read

        List<String> shown = texts(upload(upload).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("票据无法识别\n请重新上传"));
        assertTrue(shown.toString(), shown.contains("剩余识别次数:　2次"));
        // An unreadable image still uses one attempt: the count is 1 and the dialog shows 2 left.
        assertEquals(1, server.ocrTimes(businessSN()));
    }

    @Test
    public void passengerWhoIsNotOwnerFailsWithReasonAndOffersReupload() throws IOException {
        SelectOCRImageActivity upload = openUpload();
        takePhoto(upload, new Color(100, 100, 100), 400); // the stand-in reads 陈静 from this gray

        Dialog ticket = upload(upload);
        assertTrue(texts(ticket.getWindow().getDecorView()).contains("乘坐人:　 陈静"));
        confirm(upload, ticket);

        // After a mismatch the failed screen shows the failure and reason, its OCR button offers
        // another upload, and the record holds fail reason 4003.
        assertEquals("核验失败", text(failed, R.id.result_textview));
        assertEquals("票据乘车人与登记信息不符", text(failed, R.id.status_textview));
        assertEquals("重新上传", text(failed, R.id.ocr_btn));
        assertEquals("4003", server.record(businessSN()).getString("failReasonCode"));
    }

    @Test
    public void photoLeavesNoFileInSharedFolder() throws IOException {
        SelectOCRImageActivity upload = openUpload();
        takePhoto(upload, Color.BLACK, 400);
        assertNotNull(((ImageView) upload.findViewById(R.id.status_imageview)).getDrawable());
        // After the photo has been loaded, the DCIM folder under the shared storage is expected to
        // be empty.
        String[] left = STORAGE.resolve("DCIM").toFile().list();
        assertEquals(Arrays.toString(left), 0, left.length);
    }
}
