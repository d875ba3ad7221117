/*
 * A platform Toolbar that can center its title and subtitle and tint the navigation icon. At
 * construction it sets the navigation button's padding, margins and 30dp size. After each super
 * layout pass, onLayout finds the title and subtitle TextViews by matching their text and computes
 * the free span between the side children. It then lays the title and subtitle out again, centered
 * within that span. The centering flags and the stored tint are shared state; setters change them
 * and then call requestLayout or reapply the icon, so the next pass uses them.
 */
package com.ixtalor.core.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ResHelper;

public class MaterialToolBar extends Toolbar {
    private Integer navigationIconSize; // 返回按钮的图标大小
    /**
     * Null until setNavigationIconTint runs; while it is null, maybeTintNavigationIcon leaves
     * icons as given.
     */
    private Integer navigationIconTint; // 返回按钮的图标颜色

    private boolean titleCentered = true; // 标题居中
    private boolean subtitleCentered = true; // 副标题居中

    public MaterialToolBar(Context context) {
        this(context, null);
    }

    public MaterialToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MaterialToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The title color comes from a resource looked up by name through ResHelper.
        setTitleTextColor(ResHelper.getColor(context, "xt_title_color"));
        // Only a nav button that already exists at this point is resized; one created later by
        // setNavigationIcon keeps the platform defaults.
        setNavButtonViewPosition();
    }

    private Pair<Integer, Integer> calculateTitleBoundLimits(TextView titleView, TextView subtitleView) {
        int width = getMeasuredWidth();
        int halfWidth = width / 2;
        int titleLeftLimit = getPaddingLeft();
        int titleRightLimit = width - getPaddingRight();

        // Side children narrow the span. A visible child ending in the left half raises the left
        // limit, and one starting in the right half lowers the right limit; a child crossing the
        // middle counts for neither. Example: width 400, no padding, a nav button ending at 56 and
        // a menu starting at 340 give (56, 340).
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child != titleView && child != subtitleView) {
                if (child.getRight() < halfWidth && child.getRight() > titleLeftLimit) {
                    titleLeftLimit = child.getRight();
                }
                if (child.getLeft() > halfWidth && child.getLeft() < titleRightLimit) {
                    titleRightLimit = child.getLeft();
                }
            }
        }
        return new Pair<>(titleLeftLimit, titleRightLimit);
    }

    private ImageButton getNavButtonView() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) child;
                // The nav button is found by the identity of its drawable with the current
                // navigation icon; the method returns null if none matches.
                if (imageButton.getDrawable() == getNavigationIcon()) {
                    return imageButton;
                }
            }
        }
        return null;
    }

    private TextView getTextView(CharSequence text) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof TextView) {
                final TextView t = ((TextView) child);
                // Returns the first TextView child with equal text, so a title and subtitle with
                // the same text resolve to one view.
                if (TextUtils.equals(t.getText(), text)) {
                    return t;
                }
            }
        }
        return null;
    }

    private void layoutTitleCenteredHorizontally(View titleView, Pair<Integer, Integer> bounds) {
        int maxWidth = getMeasuredWidth();
        int titleWidth = titleView.getMeasuredWidth();
        int left = maxWidth / 2 - titleWidth / 2;
        int right = left + titleWidth;
        // Any intrusion past either limit is removed from both sides, so the view stays centered.
        // Example: width 400, title 300, bounds (56, 340) give left 50 and right 350, then l 6, r
        // 10 and offset 10. The title ends up from 60 to 340 and is re-measured at exactly 280.
        final int l = Math.max(bounds.first - left, 0);
        final int r = Math.max(right - bounds.second, 0);
        final int offset = Math.max(l, r);
        if (offset > 0) {
            left += offset;
            right -= offset;
            titleView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    titleView.getMeasuredHeightAndState());
        }

        ImageButton navButtonView = getNavButtonView();
        // This is reached only for the subtitle when titleCentered is false; its left edge moves
        // right by the nav button's width while its right edge stays.
        if (!titleCentered && navButtonView != null)
            left += navButtonView.getWidth();

        titleView.layout(left, titleView.getTop(),
                right, titleView.getBottom());
    }

    private void maybeCenterTitleViews() {
        if (!titleCentered && !subtitleCentered) {
            return;
        }
        TextView title = getTextView(getTitle());
        TextView subtitle = getTextView(getSubtitle());
        if (title == null && subtitle == null) {
            return;
        }
        Pair<Integer, Integer> bounds = calculateTitleBoundLimits(title, subtitle);
        if (titleCentered && title != null) {
            layoutTitleCenteredHorizontally(title, bounds);
        }
        if (subtitleCentered && subtitle != null) {
            layoutTitleCenteredHorizontally(subtitle, bounds);
        }
    }

    private Drawable maybeTintNavigationIcon(Drawable navigationIcon) {
        if (navigationIcon != null && navigationIconTint != null) {
            navigationIcon.setTint(navigationIconTint);
        }
        return navigationIcon;
    }

    private void setNavButtonViewPosition() {
        ImageButton button = getNavButtonView();
        if (button != null) {
            int dp_10 = DisplayHelper.dp2px(getContext(), 10);
            button.setPadding(dp_10, dp_10, dp_10, dp_10);
            if (button.getLayoutParams() != null) {
                int dp_8 = DisplayHelper.dp2px(getContext(), 8);
                Toolbar.LayoutParams lp = (Toolbar.LayoutParams) button.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.setMargins(dp_8, dp_8, dp_8, dp_8);
                lp.width = DisplayHelper.dp2px(getContext(), 30);
                lp.height = DisplayHelper.dp2px(getContext(), 30);
                button.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super so the centered positions replace the ones Toolbar just assigned, on
        // every layout pass.
        maybeCenterTitleViews();
    }

    @Override
    public void setNavigationIcon(Drawable navigationIcon) {
        super.setNavigationIcon(maybeTintNavigationIcon(navigationIcon));
    }

    public void setNavigationIconSize(int size) {
        // The null check comes first because comparing with size unboxes navigationIconSize.
        if (navigationIconSize == null || navigationIconSize != size) {
            navigationIconSize = size;
            requestLayout();
        }
    }

    public void setNavigationIconTint(int color) {
        navigationIconTint = color;
        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon != null) {
            // Setting the current icon again routes it through maybeTintNavigationIcon, so the new
            // tint applies at once.
            setNavigationIcon(navigationIcon);
        }
    }

    public void setSubtitleCentered(boolean centered) {
        if (subtitleCentered != centered) {
            subtitleCentered = centered;
            requestLayout();
        }
    }

    public void setTitleCentered(boolean centered) {
        if (titleCentered != centered) {
            titleCentered = centered;
            requestLayout();
        }
    }

    public void setTitleSize(float size) {
        // Defaults to dp units.
        setTitleSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTitleSize(int unit, float size) {
        // Does nothing when no child shows the title text; otherwise requestLayout lets centering
        // use the new width.
        TextView tv = getTextView(getTitle());
        if (tv != null) {
            tv.setTextSize(unit, size);
            requestLayout();
        }
    }

    public void setTitleStyle(int style) {
        TextView tv = getTextView(getTitle());
        if (tv != null) {
            // Typeface.defaultFromStyle takes a style such as Typeface.BOLD; the font family is
            // reset to the default.
            tv.setTypeface(Typeface.defaultFromStyle(style));
            requestLayout();
        }
    }
}
