/*
 * Draws a fresh captcha into a 240 by 80 bitmap and keeps its code on one shared instance, so
 * getVerifyCode answers for the most recently drawn image and each createBitmap call replaces the
 * earlier code.
 */
package com.ixtalor.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws captcha images: four random letters or digits, each tilted and coloured at random, over
 * noise lines and dots.
 */
public class BitmapCodeHelper {
    private static final BitmapCodeHelper instance = new BitmapCodeHelper();
    private static final int WIDTH = 240, HEIGHT = 80, CODE_LENGTH = 4;
    private final Random random = new Random();
    private String verifyCode;

    public static BitmapCodeHelper with() {
        return instance;
    }

    /**
     * A new image with a new code; getVerifyCode returns that code afterwards.
     */
    public Bitmap createBitmap() {
        verifyCode = TextHelper.getRandomCode(CODE_LENGTH);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text is 48 pixels high, 60% of the image height.
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            // Each character takes a 60-pixel slot starting 15 pixels in (x = 15, 75, 135, 195);
            // the baseline sits at 56 plus 0 to 9 pixels, and the skew lies between -0.5 and 0.5.
            canvas.drawText(String.valueOf(verifyCode.charAt(i)), WIDTH / (float) CODE_LENGTH * i + 15, HEIGHT * 0.7f + random.nextInt(10), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 5; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        for (int i = 0; i < 100; i++) {
            paint.setColor(randomColor());
            canvas.drawPoint(random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    private int randomColor() {
        // Channels stay below 160, so every colour is darker than the light grey background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
