/*
 * Draws the day cells of a single-row week calendar by delegating to CustomMonthView's static
 * helpers with y fixed at 0, so week cells and month cells look alike. The constructor calls
 * CustomMonthView.initPaints because those helpers draw with its shared static paints, which are
 * not set up until a view has called it with a context.
 */
package selmevia.timetracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.WeekView;

import calendar.CalendarDay;

public class CustomWeekView extends WeekView {

    public CustomWeekView(Context context) {
        super(context);

        CustomMonthView.initPaints(context);
    }

    public float radius;
    public Paint weekBgPaint = new Paint();
    public Paint weekTodayPaint = new Paint();
    public int padding;
    public float offset;

    @Override
    public void onDrawScheme(Canvas canvas, CalendarDay calendar, int x) {
        // isSelected is passed as false, so the weekend and other-month backgrounds here always
        // use their own paints.
        CustomMonthView.drawBackground(canvas, calendar, x, 0, false,
                mItemWidth, mItemHeight, this.mSelectedPaint, mSchemeTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mTextBaseLine);
        CustomMonthView.drawSchemeMarks(getContext(), canvas, calendar, x, 0, mItemWidth, mItemHeight, CustomMonthView.textPaint, CustomMonthView.dotPaint);
    }

    @Override
    public boolean onDrawSelected(android.graphics.Canvas canvas, CalendarDay calendar, int x, boolean hasScheme) {
        // padding insets the selection rect on all four sides; at its default of 0 the rect fills
        // the whole cell.
        canvas.drawRect(x + padding, padding, x + mItemWidth - padding, mItemHeight - padding, this.mSelectedPaint);
        return true;
    }

    @Override
    public void onDrawText(Canvas canvas, CalendarDay calendar, int x, boolean hasScheme, boolean isSelected) {
        CustomMonthView.drawDayText(canvas, calendar, x, 0, isSelected, mItemWidth, mItemHeight, this.mSelectedPaint, mSchemeTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mTextBaseLine, hasScheme);
    }
}
