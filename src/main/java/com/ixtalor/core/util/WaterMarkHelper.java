/*
 * Builds a repeating diagonal watermark from caller text and applies it as a view background.
 * executeGenerateTask measures the text and sizes a transparent tile. The tile holds two staggered
 * rows of rotated text, each alternating the caller's text with a fixed default text. It then
 * wraps the tile in a drawable that repeats in both directions. The work runs inside
 * TaskControllerImpl's run, and the drawable, or null on any failure, goes to the callback;
 * setWaterMarkBackground then posts it to the view.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.task.TaskControllerImpl;

public class WaterMarkHelper {
    /**
     * These offsets are in raw pixels, not dp; the rotation below is in degrees.
     */
    private static final int WATER_MARK_DEFAULT_TOP = 75;//水印距离顶部偏移
    private static final int WATER_MARK_DEFAULT_RIGHT = 75;//水印右侧偏移
    private static final int WATER_MARK_DEFAULT_OFFSET = 30;//水印间距
    private static final float WATER_MARK_DEFAULT_ROTATE = 33; //水印旋转角度
    /**
     * Drawn beside the caller's text in every tile, so each row alternates the two strings.
     */
    private static final String WATER_MARK_DEFAULT_TEXT = "示例水印";//默认的水印文本

    /**
     * 执行水印生成处理
     *
     * @param context           应用上下文
     * @param waterMarkText     水印文本
     * @param onGenerateCompleted 水印生成完毕回调
     */
    private static void executeGenerateTask(Context context, String waterMarkText, Callback.Callable<Drawable> onGenerateCompleted) {
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //水印轮廓信息
                            TextPaint tpWaterMarkContent = new TextPaint(Paint.ANTI_ALIAS_FLAG); // 水印文本画笔
                            // This paint only measures text; its size must match wmPaint so that
                            // measured widths equal drawn widths.
                            tpWaterMarkContent.density = context.getResources().getDisplayMetrics().density; // 设置画笔密度
                            float wmTextSize = DisplayHelper.dp2px(context, 10.0F); // 将水印文字大小从 10dp 转换为 px
                            tpWaterMarkContent.setTextSize(wmTextSize); // 将水印文字大小设置
                            // The text's drawn width in px, used as the hypotenuse of the rotated text.
                            int textWidth = (int) tpWaterMarkContent.measureText(waterMarkText); // 计算一下水印的宽度
                            int rootTextWidth = (int) tpWaterMarkContent.measureText(WATER_MARK_DEFAULT_TEXT);

                            // Example with wmTextSize 30, caller text 100 px wide and default text
                            // 120 px wide: the widths are 95 and 114 and waterHeight is 32 + 30 =
                            // 62. The bitmap is then 60 + 114 + 95 + 30 + 75 = 374 wide and 124 +
                            // 150 = 274 high.
                            int rootWaterMarkWidth = measurementWidth(rootTextWidth);
                            int waterMarkWidth = measurementWidth(textWidth);
                            float waterHeight = measurementHeight(textWidth) + wmTextSize;
                            int bitmapWidth = (int) (wmTextSize * 2.0f + rootWaterMarkWidth + waterMarkWidth + WATER_MARK_DEFAULT_OFFSET + WATER_MARK_DEFAULT_RIGHT);
                            int bitmapHeight = (int) ((waterHeight * 2) + (WATER_MARK_DEFAULT_TOP * 2));

                            // ARGB_4444 keeps an alpha channel, which the translucent text needs,
                            // at half the memory of ARGB_8888.
                            Bitmap wmBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
                            Canvas wmCanvas = new Canvas(wmBitmap);
                            wmCanvas.drawColor(0x00FFFFFF); // 是否填充根据业务需要

                            TextPaint wmPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); // 水印文本画笔
                            wmPaint.density = context.getResources().getDisplayMetrics().density; // 设置画笔密度
                            wmPaint.setColor(0xB3DEDEDE); // 水印颜色
                            // setAlpha replaces the alpha byte from setColor, so the text draws at
                            // alpha 105 of 255.
                            wmPaint.setAlpha(105);
                            wmPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            wmPaint.setAntiAlias(true);//抗锯齿
                            wmPaint.setTextAlign(Paint.Align.LEFT);
                            wmPaint.setFakeBoldText(false);
                            wmPaint.setTextSkewX(0f);
                            wmPaint.setTextSize(wmTextSize); // 水印字体大小
                            // 水印文本画笔准备 结束

                            wmCanvas.translate(wmTextSize, waterHeight + WATER_MARK_DEFAULT_TOP);// 画布 矩阵 平移
                            wmCanvas.rotate(-WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            wmCanvas.drawText(waterMarkText, 0, 0, wmPaint); // 绘制 水印文本
                            wmCanvas.rotate(WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            // The second item of the first row starts after the caller text's
                            // horizontal span plus the gap.
                            wmCanvas.translate(wmTextSize + waterMarkWidth + WATER_MARK_DEFAULT_OFFSET, 0);// 区域 矩阵 平移
                            wmCanvas.rotate(-WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            wmCanvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, wmPaint); // 绘制 水印文本
                            wmCanvas.rotate(WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转

                            // Moves back to the left column and down one row. This row swaps the
                            // order, so the default text sits under the caller text and the
                            // columns stagger when tiled.
                            wmCanvas.translate(-(wmTextSize + waterMarkWidth + WATER_MARK_DEFAULT_OFFSET), waterHeight + WATER_MARK_DEFAULT_TOP);// 画布 矩阵 平移
                            wmCanvas.rotate(-WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            wmCanvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, wmPaint); // 绘制 水印文本
                            wmCanvas.rotate(WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            wmCanvas.translate(wmTextSize + rootWaterMarkWidth + WATER_MARK_DEFAULT_OFFSET, 0);// 区域 矩阵 平移
                            wmCanvas.rotate(-WATER_MARK_DEFAULT_ROTATE); // 画布 矩阵 旋转
                            wmCanvas.drawText(waterMarkText, 0, 0, wmPaint); // 绘制 水印文本

                            wmCanvas.save();
                            wmCanvas.restore();

                            // 水印内容部分绘制到画布 结束

                            BitmapDrawable wmDrawable = new BitmapDrawable(context.getResources(), wmBitmap);
                            // REPEAT on both axes fills a background of any size with copies of
                            // the tile.
                            wmDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            wmDrawable.setDither(true);

                            if (onGenerateCompleted != null)
                                onGenerateCompleted.call(wmDrawable);

                        } catch (Exception e) {
                            // Any failure, such as a null text rejected by measureText, is
                            // reported to the callback as null instead of a drawable.
                            e.printStackTrace();
                            if (onGenerateCompleted != null)
                                onGenerateCompleted.call(null);
                        }
                    }
                });
    }

    /**
     * 通过勾股定理得到水印最大宽高斜线的高度
     *
     * @param hyp 斜边长度长度，即水印宽度
     * @return 一条直角边值
     */
    private static int measurementHeight(int hyp) {
        // This uses integer math: for hyp 100, a = 1000 and the result is ceil(31.62) = 32. hyp
        // squared fits in an int only for hyp up to 46340.
        int a = hyp * hyp / 10;
        return (int) Math.ceil(Math.sqrt(a));
    }

    /**
     * 通过勾股定理得到水印最大宽高斜线的宽度
     *
     * @param hyp 斜边长度长度，即水印宽度
     * @return 一条直角边值
     */
    private static int measurementWidth(int hyp) {
        int a = hyp * hyp / 10;
        // The same a, times 9: for hyp 100, ceil(sqrt(9000)) = 95. Height and width are legs in a
        // 1:3 ratio whose squares sum to about hyp squared (1024 + 9025 against 10000).
        return (int) Math.ceil(Math.sqrt(a * 9));
    }

    public static void setWaterMarkBackground(final View view, String waterMarkText) {
        executeGenerateTask(view.getContext(), waterMarkText, new Callback.Callable<Drawable>() {
            @Override
            public void call(final Drawable result) {
                    // A null result leaves the background untouched; view.post runs setBackground
                    // on the view's UI thread, whatever thread the callback came from.
                    if (result != null) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setBackground(result);
                            }
                        });
                    }
            }
        });
    }
}
