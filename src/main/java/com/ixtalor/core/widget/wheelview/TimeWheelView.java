package com.ixtalor.core.widget.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.ixtalor.core.widget.wheelview.listener.OnItemSelectedListener;
import com.ixtalor.core.widget.wheelview.listener.OnTimeSelectedChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Side-by-side wheels for year, month, day, hour, minute and second. setDateShowType picks the
 * date wheels to show; the time wheels stay hidden. The selection starts at the current time and
 * runs from the start date to the end of the current year.
 */
public class TimeWheelView extends LinearLayout {

    /**
     * The order is fixed across these arrays: indices 0 to 2 are the date wheels and 3 to 5 the
     * time wheels, and refresh and getTime depend on that.
     */
    private static final String[] WHEEL_IDS = {
            "wheel_year", "wheel_month", "wheel_day", "wheel_hour", "wheel_minutes", "wheel_second"
    };
    /**
     * One label per wheel, in WHEEL_IDS order.
     */
    private static final String[] LABELS = {
            "xt_time_picker_wheel_year", "xt_time_picker_wheel_month",
            "xt_time_picker_wheel_day", "xt_time_picker_wheel_hours",
            "xt_time_picker_wheel_minutes", "xt_time_picker_wheel_seconds"
    };

    private final WheelView[] wheels = new WheelView[WHEEL_IDS.length];
    /**
     * Only setDateShowType sets these, so the time wheels stay false and hidden.
     */
    private final boolean[] shown = new boolean[WHEEL_IDS.length];
    // Selected value of each wheel, and the value of its first item.
    private final int[] values = new int[WHEEL_IDS.length];
    private final int[] mins = new int[WHEEL_IDS.length];

    private int startYear = 1970;
    private int startMonth = 1;
    private int startDay = 1;
    private int textSize = 16;
    private int textColor = Color.BLACK;
    private int textColorHint = Color.GRAY;
    private int dividerColor = Color.GRAY;
    private float lineSpacingMultiplier = 2;
    private boolean isCycle;

    private OnTimeSelectedChangedListener onTimeSelectedChangedListener;

    public TimeWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, ResHelper.getLayout(context, "xt_widget_time_wheel_view"), this);
        Calendar now = Calendar.getInstance();
        // Same order as WHEEL_IDS.
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = ResHelper.findViewById(this, WHEEL_IDS[i]);
            // Calendar.MONTH counts from 0, so the month gets 1 added to run from 1 to 12.
            values[i] = now.get(fields[i]) + (i == 1 ? 1 : 0);
        }
    }

    /**
     * Rebuilds the wheels from index from on, after an earlier wheel changed. Each keeps its value
     * when still in range, else the nearest end.
     */
    private void refresh(int from) {
        for (int i = from; i < wheels.length; i++) {
            // Minutes and seconds keep this 0 to 59 range.
            int min = 0;
            int max = 59;
            switch (i) {
                case 0:
                    min = startYear;
                    max = Calendar.getInstance().get(Calendar.YEAR);
                    break;
                case 1:
                    // Months before startMonth are cut only in startYear.
                    min = values[0] == startYear ? startMonth : 1;
                    max = 12;
                    break;
                case 2:
                    // The day count follows the selected year and month.
                    min = values[0] == startYear && values[1] == startMonth ? startDay : 1;
                    // GregorianCalendar months count from 0. For example, year 2024 and month 2
                    // give 29 days.
                    max = new GregorianCalendar(values[0], values[1] - 1, 1)
                            .getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case 3:
                    max = 23;
                    break;
            }
            // An out-of-range value takes the nearest end, so day 31 becomes 30 after a switch to
            // April.
            values[i] = Math.max(min, Math.min(values[i], max));
            // Kept so the item listener can turn an item index back into a value.
            mins[i] = min;
            List<String> items = new ArrayList<>();
            for (int value = min; value <= max; value++) {
                items.add(String.format(Locale.US, "%02d", value));
            }
            wheels[i].setAdapter(new ArrayWheelAdapter<>(items));
            // The item index is the value minus the first value, so day 5 with startDay 3 is item
            // 2.
            wheels[i].setCurrentItem(values[i] - min);
        }
    }

    /**
     * Applies the style setters and fills the wheels; call it after them.
     */
    public void create() {
        for (int i = 0; i < wheels.length; i++) {
            final int index = i;
            WheelView wheelView = wheels[i];
            // A hidden wheel is still filled and clamped, and getTime leaves it out.
            wheelView.setVisibility(shown[i] ? VISIBLE : GONE);
            wheelView.setTextSize(textSize);
            wheelView.setTextColorCenter(textColor);
            wheelView.setTextColorOut(textColorHint);
            wheelView.setDividerColor(dividerColor);
            wheelView.setLineSpacingMultiplier(lineSpacingMultiplier);
            wheelView.setCyclic(isCycle);
            wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int item) {
                    values[index] = mins[index] + item;
                    // Only the later wheels depend on this one, so for the last wheel this does
                    // nothing.
                    refresh(index + 1);
                    if (onTimeSelectedChangedListener != null) {
                        onTimeSelectedChangedListener.onTimeSelectedChanged(getTime());
                    }
                }
            });
        }
        // Fills every wheel and clamps the values taken from the clock.
        refresh(0);
    }

    /**
     * The shown wheels' values, date parts joined by "-" and time parts by ":", with a space
     * between the two, for example "2013-01-01".
     */
    public String getTime() {
        StringBuilder date = new StringBuilder();
        StringBuilder time = new StringBuilder();
        for (int i = 0; i < wheels.length; i++) {
            if (shown[i]) {
                StringBuilder part = i < 3 ? date : time;
                // The separator goes only between parts, never before the first.
                part.append(part.length() > 0 ? (i < 3 ? "-" : ":") : "")
                        .append(String.format(Locale.US, "%02d", values[i]));
            }
        }
        // When one part is empty the other is returned alone, and with no wheel shown the result
        // is empty.
        return date.length() > 0 && time.length() > 0 ? date + " " + time : date.toString() + time;
    }

    public TimeWheelView setCycle(boolean cycle) {
        isCycle = cycle;
        return this;
    }

    /**
     * Which of the year, month and day wheels to show.
     */
    public TimeWheelView setDateShowType(boolean year, boolean month, boolean day) {
        shown[0] = year;
        shown[1] = month;
        shown[2] = day;
        return this;
    }

    public TimeWheelView setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        return this;
    }

    /**
     * Shows each wheel's unit after its current item, from the xt_time_picker_wheel_* strings.
     */
    public void setLabels() {
        for (int i = 0; i < wheels.length; i++) {
            wheels[i].setLabel(ResHelper.getString(getContext(), LABELS[i]));
        }
    }

    public TimeWheelView setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    public void setOnTimeSelectedChangedListener(OnTimeSelectedChangedListener listener) {
        this.onTimeSelectedChangedListener = listener;
    }

    public TimeWheelView setStartDay(int startDay) {
        this.startDay = startDay;
        return this;
    }

    public TimeWheelView setStartMonth(int startMonth) {
        this.startMonth = startMonth;
        return this;
    }

    public TimeWheelView setStartYear(int startYear) {
        this.startYear = startYear;
        return this;
    }

    public TimeWheelView setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TimeWheelView setTextColorHint(int textColorHint) {
        this.textColorHint = textColorHint;
        return this;
    }

    /**
     * The wheels centre their text, the one gravity asked for, so there is nothing to change.
     */
    public TimeWheelView setTextGravity(int textGravity) {
        return this;
    }

    public TimeWheelView setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }
}
