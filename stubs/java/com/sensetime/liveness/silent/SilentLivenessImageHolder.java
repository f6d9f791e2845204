/*
 * Stand-in for the SenseTime liveness SDK's SilentLivenessImageHolder (the SDK is not served by
 * any registry): it keeps the frame that the liveness check took and the face found in it, for
 * the screen that started the check.
 */
package com.sensetime.liveness.silent;

import android.graphics.Rect;

public class SilentLivenessImageHolder {
    private static byte[] sImageData;
    private static Rect sFaceRect;

    /**
     * The frame, as encoded image bytes (JPEG).
     */
    public static byte[] getImageData() {
        return sImageData;
    }

    public static void setImageData(byte[] imageData) {
        sImageData = imageData;
    }

    /**
     * The face's rectangle in the frame's pixels.
     */
    public static Rect getFaceRect() {
        return sFaceRect;
    }

    public static void setFaceRect(Rect faceRect) {
        sFaceRect = faceRect;
    }
}
