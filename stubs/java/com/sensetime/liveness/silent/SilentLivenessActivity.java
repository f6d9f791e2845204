/*
 * Stand-in for the SenseTime liveness SDK's SilentLivenessActivity, a camera liveness check that
 * no registry serves. Like the real check it answers result code 3 when the camera permission is
 * missing. Otherwise, with no camera to read, it draws a plain frame (a solid background with a
 * face-coloured oval), puts it and the face rectangle into SilentLivenessImageHolder and answers
 * RESULT_OK at once.
 */
package com.sensetime.liveness.silent;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class SilentLivenessActivity extends Activity {
    /**
     * The result code of a check that cannot use the camera.
     */
    public static final int RESULT_CAMERA_PERMISSION_DENIED = 3;

    private static final int FRAME_WIDTH = 480;
    private static final int FRAME_HEIGHT = 640;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CAMERA_PERMISSION_DENIED);
            finish();
            return;
        }

        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xFF8090A0);
        Rect face = new Rect(120, 160, 360, 460);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFE0B090);
        canvas.drawOval(new RectF(face), paint);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, os);
        frame.recycle();
        SilentLivenessImageHolder.setImageData(os.toByteArray());
        SilentLivenessImageHolder.setFaceRect(face);
        setResult(RESULT_OK);
        finish();
    }
}
