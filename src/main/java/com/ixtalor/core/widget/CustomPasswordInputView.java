/*
 * An EditText limited to six numeric characters that replaces its own drawing with a bordered row
 * of six cells and one filled dot per typed digit. The selection is pinned to the end, so edits
 * can only append or delete the last digit.
 */
package com.ixtalor.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixtalor.core.util.DisplayHelper;

/**
 * Six-digit PIN field: digits only, drawn as six boxes with one dot per digit typed. The text
 * itself and the cursor are not drawn.
 */
public class CustomPasswordInputView extends EditText {

    private static final int LENGTH = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomPasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setBackground(null);
        // The stroke width is 1 dp in pixels. onDraw insets the border by half of it so the stroke
        // is not clipped at the view's edges.
        paint.setStrokeWidth(DisplayHelper.dp2px(context, 1));
    }

    public String getPasswordString() {
        return getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // Six cells share the width inside the border. For example, a 301 px view with a 2 px
        // stroke gives (301 - 2) / 6 ≈ 49.8 px per cell.
        float cellWidth = (getWidth() - half * 2) / LENGTH;
        float height = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFD8D8D8);
        canvas.drawRect(half, half, getWidth() - half, height - half, paint);
        for (int i = 1; i < LENGTH; i++) {
            canvas.drawLine(half + cellWidth * i, 0, half + cellWidth * i, height, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF333333);
        // The dot radius is an eighth of the smaller cell side, so dots fit in both wide and tall
        // cells. length() is the number of typed digits, which the length filter caps at six.
        float radius = Math.min(cellWidth, height) / 8;
        for (int i = 0; i < length(); i++) {
            canvas.drawCircle(half + cellWidth * (i + 0.5F), height / 2, radius, paint);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Digits are only added or removed at the end, as the field shows no position.
        if (getText() != null && (selStart != length() || selEnd != length())) {
            setSelection(length());
        }
    }
}
