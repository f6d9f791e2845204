/*
 * Builds synthetic 64x64 bitmaps and checks that FaceCompareUtil.faceCompareOnline accepts two
 * pixel-identical pictures and rejects one with an unrelated pattern.
 */
package com.brivono.face;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;

public class FaceCompareUtilTest extends ServerTest {

    /** A 64x64 picture whose colour at (x, y) is pixel(x, y). */
    private static Bitmap picture(java.util.function.IntBinaryOperator pixel) {
        // Row-major packing puts pixel (x, y) at index y * 64 + x, which matches createBitmap with
        // a stride equal to the width.
        int[] colors = new int[64 * 64];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) colors[y * 64 + x] = pixel.applyAsInt(x, y);
        }
        return Bitmap.createBitmap(colors, 64, 64, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void equalPicturesCompareTrueDifferentOnesFalse() {
        // Red grows with x and green with y in steps of 4, so the largest value, 63 * 4 = 252,
        // still fits in one byte.
        Bitmap face = picture((x, y) -> 0xff000000 | (x * 4) << 16 | (y * 4) << 8 | 0x40);
        Bitmap same = picture((x, y) -> 0xff000000 | (x * 4) << 16 | (y * 4) << 8 | 0x40);
        Bitmap other = picture((x, y) -> (x / 8 + y / 8) % 2 == 0 ? 0xff2020c0 : 0xfff0f0f0);

        assertTrue(FaceCompareUtil.faceCompareOnline(face, same));
        assertFalse(FaceCompareUtil.faceCompareOnline(face, other));
    }
}
