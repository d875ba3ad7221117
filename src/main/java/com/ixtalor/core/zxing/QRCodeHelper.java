/*
 * Turns text into a QR code bitmap: ZXing encodes the content into a module matrix scaled to the
 * requested pixel size, and each matrix cell becomes one black or white ARGB pixel.
 */
package com.ixtalor.core.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeHelper {

    /**
     * Black-on-white QR code of the content.
     *
     * @param margin quiet zone in modules, e.g. "1"
     * @return null when the content cannot be encoded
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Content is encoded as UTF-8 bytes, so non-ASCII text such as Chinese can be carried.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            // The matrix may come out larger than width by height when the code needs more pixels
            // than were asked for.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // Row-major layout: with w of 200, cell (3, 2) lands at index 2 * 200 + 3 = 403.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
