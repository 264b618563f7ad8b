/*
 * Draws the day cells of a month calendar for the com.haibin.calendarview MonthView, and
 * CustomWeekView reuses its static helpers. The shared static paints are set up once by
 * initPaints. onDrawScheme paints the cell background and then the task marks, and onDrawSelected
 * fills the cell with the selected paint. onDrawText sets the colour of the day number, draws it,
 * and adds the cell's bottom and left grid lines; it skips the background rects for cells with
 * marks, because drawBackground has already painted them. The static switches choose where the day
 * number goes and which count marker style is drawn.
 */
package selmevia.timetracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.haibin.calendarview.MonthView;

import java.util.List;

import calendar.CalendarDay;
import app.util.AppPreferences;

public class CustomMonthView extends MonthView {

    /**
     * Guards initPaints so the shared paints are configured once, on the first call that has a
     * non-null context.
     */
    public static boolean initialized = false;

    /**
     * These static paints are shared by every month and week view. initPaints replaces dotPaint
     * with a new Paint, so read it through this field after initialisation.
     */
    public static Paint dotPaint = new Paint();
    public static Paint gridPaint = new Paint();

    public static Paint sundayBgPaint = new Paint();
    public static Paint saturdayBgPaint = new Paint();
    public static Paint whitePaint = new Paint();
    public static Paint otherMonthBgPaint = new Paint();
    public static Paint textPaint = new Paint();
    public static Paint todayBgPaint = new Paint();

    /**
     * initPaints replaces the Saturday text colour with another one when AppPreferences.isJapanese
     * is set.
     */
    public static int sundayTextColor = Color.RED;
    public static int saturdayTextColor = Color.parseColor("#52A752"); //green

    public static int otherMonthSundayColor = Color.parseColor("#F2B7AE");
    public static int otherMonthTextColor = Color.parseColor("#CCCCCC");


    /**
     * Compared with CalendarSchemeEntry.text in drawSchemeMarks; the match is exact and
     * case-sensitive.
     */
    public static final String TAG_FINISHED = "F";
    public static final String TAG_DEADLINE = "D";
    public static final String TAG_HISTORY = "H";

    /**
     * Layout switches read by drawDayText and drawEntryCountMarkers. With both markers false, no
     * task markers are drawn.
     */
    public static boolean showFullText = false;
    /**
     * When both flags are true the large marker is used, because drawEntryCountMarkers tests it
     * first.
     */
    public static boolean useLargeMarker = false;
    public static boolean useSmallMarker = true;


    public CustomMonthView(Context context) {
        super(context);

        // Runs for every view, but only the first call with a context does the setup.
        initPaints(context);
    }

    /**
     * Draws the weekend, other-month and today backgrounds of a day cell.
     * The text paints and the baseline are accepted but not used here.
     */
    public static void drawBackground(
            android.graphics.Canvas canvas,
            CalendarDay calendar,
            int x,
            int y,
            boolean isSelected,
            int mItemWidth,
            int mItemHeight,
            Paint selectedPaint,
            Paint currentMonthTextPaint,
            Paint otherMonthTextPaint,
            Paint currentDayTextPaint,
            float textBaseLine
    ) {
        // The rects are layered: a weekend colour first (week 0 as Sunday, 6 as Saturday), then
        // the other-month colour over it, then the today colour over everything; weekdays of the
        // current month get no rect here. For example, an unselected Sunday from the previous
        // month ends up with otherMonthBgPaint. Each rect starts at y + 1, so the row's top pixel,
        // where the cell above draws its bottom grid line, stays visible.
        if (calendar.week == 0) {
            canvas.drawRect(x, y + 1,
                    x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : sundayBgPaint);
        } else if (calendar.week == 6) {
            canvas.drawRect(x, y + 1,
                    x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : saturdayBgPaint);
        }

        if (calendar.currentMonth == false) {   //not current Month
            canvas.drawRect(x, y + 1,
                    x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : otherMonthBgPaint);
        }

        // This rect ignores isSelected and always uses todayBgPaint.
        if (isToday(calendar)) {
            canvas.drawRect(x, y + 1,
                    x + mItemWidth, y + mItemHeight, todayBgPaint);
        }
    }

    public static void drawSchemeMarks(
            Context context,
            android.graphics.Canvas canvas,
            CalendarDay calendar,
            int x,
            int y,
            int mItemWidth,
            int mItemHeight,
            Paint textPaint,
            Paint dotPaint
    ) {
        // Without a context no drawables can be loaded, so the cell gets no marks.
        if (context == null) {
            return;
        }
        boolean hasFinished = false;
        boolean hasDeadline = false;
        int entryCount = 0;

        List<CalendarDay.CalendarSchemeEntry> calendarSchemeEntryList = calendar.schemes;
        if (calendarSchemeEntryList != null) {
            // Several "F" or "D" entries still give a single icon. Each "H" entry adds one to the
            // entry count. Other tags are ignored.
            for (CalendarDay.CalendarSchemeEntry entry : calendarSchemeEntryList) {
                if (entry.text.equals(TAG_DEADLINE)) {
                    hasDeadline = true;
                } else if (entry.text.equals(TAG_FINISHED)) {
                    hasFinished = true;
                } else if (entry.text.equals(TAG_HISTORY)) {
                    entryCount++;
                }
            }//for (CalendarDay.CalendarSchemeEntry entry : calendarSchemeEntryList)
        }//end if(calendarSchemeEntryList != null)

        // iconCount is the slot passed to drawIcon. The finished icon takes slot 0 at the right
        // edge and the deadline icon takes the next slot to its left, or slot 0 when there is no
        // finished icon.
        int iconCount = 0;
        if (hasFinished) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_point_finished);
            drawable.setTint(context.getResources().getColor(R.color.status_finish_icon_color));
            drawIcon(canvas, x, y, drawable, iconCount, mItemWidth, mItemHeight);
            iconCount++;
        }
        if (hasDeadline) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cal_deadline);
            drawIcon(canvas, x, y, drawable, iconCount, mItemWidth, mItemHeight);
            iconCount++;
        }

        // The x position returned by drawEntryCountMarkers is not used here.
        if (entryCount > 0) {
            drawEntryCountMarkers(canvas, x, y, entryCount, mItemWidth, mItemHeight,
                    textPaint, dotPaint
            );
        }
    }

    /**
     * Cells with markers skip the background rects, which onDrawScheme has already painted. The
     * text colour is still set.
     */
    public static void drawDayText(
            android.graphics.Canvas canvas,
            CalendarDay calendar,
            int x,
            int y,
            boolean isSelected,
            int mItemWidth,
            int mItemHeight,
            Paint selectedPaint,
            Paint currentMonthTextPaint,
            Paint otherMonthTextPaint,
            Paint currentDayTextPaint,
            float textBaseLine,
            boolean hasScheme
    ) {
        // Starts as black, then takes a weekend colour, then the other-month colours, which win
        // over the weekend ones; an other-month Sunday gets its own colour and an other-month
        // Saturday gets the plain other-month colour.
        int textColor = Color.BLACK;

        if (calendar.week == 0) {
            if (!hasScheme) {
                canvas.drawRect(x, y + 1,
                        x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : sundayBgPaint);
            }
            textColor = sundayTextColor;

        } else if (calendar.week == 6) {
            if (!hasScheme) {
                canvas.drawRect(x, y + 1,
                        x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : saturdayBgPaint);
            }
            textColor = saturdayTextColor;

        }

        if (calendar.currentMonth == false) {   //not current Month
            if (!hasScheme) {
                canvas.drawRect(x, y + 1,
                        x + mItemWidth, y + mItemHeight, isSelected ? selectedPaint : otherMonthBgPaint);
            }

            if (calendar.week == 0) {
                textColor = otherMonthSundayColor;
            } else {
                textColor = otherMonthTextColor;
            }
        }

        if (isToday(calendar)) {
            if (!hasScheme) {
                canvas.drawRect(x, y + 1,
                        x + mItemWidth, y + mItemHeight, todayBgPaint);
            }
        }

        // All three text paints get the colour because which one draws depends on currentDay and
        // currentMonth.
        currentMonthTextPaint.setColor(textColor);
        otherMonthTextPaint.setColor(textColor);
        currentDayTextPaint.setColor(textColor);

        if (showFullText) {
            String text = String.valueOf(calendar.day);
            canvas.drawText(text
                    , x + mItemWidth / 2
                    , textBaseLine + y
                    , calendar.currentDay ? currentDayTextPaint : calendar.currentMonth ? currentMonthTextPaint : otherMonthTextPaint);
        } else {
            String text = String.valueOf(calendar.day);
            // In the corner layout both paddings are mItemWidth / 10. With mItemWidth 120 and a
            // measured width of 20 for "12", dayTextX is x + 10 + 12 = x + 22, and dayTextY is the
            // glyph height plus y + 12.
            Rect textBound = getTextBounds(text, currentDayTextPaint);
            float textWidth = measureTextWidth(text, currentDayTextPaint);
            int textPaddingLeft = mItemWidth / 10;
            int dayTextX = (int) (textWidth / 2) + x + textPaddingLeft;
            int dayTextY = textBound.height() + y + textPaddingLeft;

            canvas.drawText(text,
                    dayTextX,
                    dayTextY,
                    calendar.currentDay ? currentDayTextPaint : calendar.currentMonth ? currentMonthTextPaint : otherMonthTextPaint);
        }

        {
            // Each cell draws only its bottom and left edges, so neighbouring cells together form
            // the grid.
            canvas.drawLine(x, y + mItemHeight, x + mItemWidth, y + mItemHeight, gridPaint);
            canvas.drawLine(x, y, x, y + mItemHeight, gridPaint);
        }
    }

    /**
     * Draws the count marker near the bottom of the cell and returns the dot's x position, or 0
     * when neither marker flag is set. The number is drawn only for two or more entries; a single
     * entry gets just the dot.
     */
    public static int drawEntryCountMarkers(Canvas canvas, int x, int y,
                                           int entryCount, int mItemWidth, int mItemHeight
                                           , Paint textPaint, Paint dotPaint
    ) {

        int startXPoint = 0;
        if (useLargeMarker) {

            //counter
            {
                int dotNumXPadding = mItemWidth / 2;
                // The dot's y is a sixth of the cell height above its bottom; the number's
                // baseline is moved down by half the glyph height so the number is centred on that
                // y.
                int dotNumYPadding = mItemHeight / 6;
                startXPoint = x + dotNumXPadding;
                int startYPoint = y + mItemHeight - dotNumYPadding;
                int padding = mItemWidth / 40;
                float textWidth = 0;

                String text = "" + entryCount;
                Rect textBound = getTextBounds(text, textPaint);
                float textBoundHeight = textBound.height();
                textWidth = textBound.width();
                float textStrokeWidth = dotPaint.getStrokeWidth();

                // The large dot sits right of the cell's middle by padding plus half the text
                // width, and the number ends left of the middle. With mItemWidth 120, text width
                // 14 and stroke 10, the dot is at x + 60 + 3 + 7 = x + 70 and the text starts at x
                // + 60 - 7 - 10 - 1 = x + 42.
                startXPoint = startXPoint + padding + (int) textWidth / 2;
                canvas.drawPoint(startXPoint,
                        startYPoint,
                        dotPaint);

                if (entryCount > 1) {
                    canvas.drawText(text,
                            x + dotNumXPadding - textWidth / 2 - textStrokeWidth - padding / 2,
                            startYPoint + textBoundHeight / 2,
                            textPaint);

                }//end if (entryCount > 1)
            }
        } else if (useSmallMarker) {

            //counter
            {
                int dotNumXPadding = mItemWidth / 10;
                int dotNumYPadding = mItemHeight / 6;
                startXPoint = x + dotNumXPadding;
                int startYPoint = y + mItemHeight - dotNumYPadding;
                int padding = mItemWidth / 40;
                float textWidth = 0;

                String text = "" + entryCount;
                Rect textBound = getTextBounds(text, textPaint);
                float textBoundHeight = textBound.height();
                textWidth = textBound.width();
                float textStrokeWidth = dotPaint.getStrokeWidth();
                // In the small marker the number sits at the left padding and the dot follows it.
                // With mItemWidth 120, text width 14 and stroke 10, the text starts at x + 12 and
                // the dot is at x + 12 + 3 + 14 + 3 + 10 = x + 42.
                startXPoint = startXPoint + padding + (int) textWidth + padding + (int) textStrokeWidth;

                if (entryCount > 1) {
                    canvas.drawText(text,
                            x + dotNumXPadding,
                            startYPoint + textBoundHeight / 2,
                            textPaint);

                    canvas.drawPoint(
                            startXPoint,
                            startYPoint,
                            dotPaint
                    );
                } else {
                    // With one entry no number is drawn, so the dot moves left to x +
                    // dotNumXPadding + stroke width, which is x + 22 in the example above.
                    startXPoint = x + dotNumXPadding + (int) textStrokeWidth;
                    canvas.drawPoint(
                            startXPoint,
                            startYPoint,
                            dotPaint
                    );
                }

            }
        }

        return startXPoint;
    }

    public static void drawIcon(Canvas canvas
            , int x
            , int y
            , Drawable drawable
            , int order
            , int itemWidth
            , int itemHeight
    ) {

        // Icons are squares of itemWidth / 3.7 with a 1 px gap between them. With itemWidth 148,
        // padding is 7 and width is 40, so slot 0 spans x + 101 to x + 141 and slot 1 spans x + 60
        // to x + 100.
        int padding = itemWidth / 20;
        int width = (int) (itemWidth / 3.7F);
        // icons are placed from the right edge leftwards by order
        int right = x + itemWidth - padding - (width + 1) * order;
        int top = y + padding;
        int height = width;
        drawable.setBounds(right - width, top, right, top + height);
        drawable.draw(canvas);
    }

    public static Rect getTextBounds(String text, Paint paint) {
        Rect textBound = new Rect();
        // Returns the tight bounds of the drawn glyphs, which vary with the characters, unlike the
        // advance width from measureText.
        paint.getTextBounds(text, 0, text.length(), textBound);
        return textBound;
    }

    public static float measureTextWidth(String text, Paint textPaint) {
        return textPaint.measureText(text);
    }

    public static void initPaints(Context context) {
        if (initialized) {
            return;
        }

        // A null context returns without setting initialized, so a later call can still do the
        // setup.
        if (context == null) {
            return;
        }

        sundayBgPaint.setColor(0xFFFCE1DE); // day background of sunday
        saturdayBgPaint.setColor(0xFFE2F5D3); // day background of saturday
        if (AppPreferences.isJapanese) {
            saturdayBgPaint.setColor(0xFFD9FBFF); // day background of saturday

            saturdayTextColor = Color.parseColor("#315DC4");
        }
        whitePaint.setColor(Color.WHITE);
        otherMonthBgPaint.setColor(0xFFEEEEEE); // day background of other month

        textPaint.setTextSize(AppUtils.spToPx(context, 12.0F));
        textPaint.setColor(0xFF757575);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        todayBgPaint.setColor(0xFFA2F78D);

        // dotPaint is replaced here, not just configured. drawPoint with a 10 px stroke and a
        // round cap draws a dot 10 px across, in the same colour as the count text.
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setDither(true);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStrokeWidth(10);
        dotPaint.setColor(textPaint.getColor());

        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setAntiAlias(false);
        gridPaint.setStrokeWidth(1);

        // bottomTextPaint is also replaced and takes textPaint's size; drawBottomText draws with
        // it.
        bottomTextPaint = new TextPaint();
        bottomTextPaint.setColor(Color.RED);
        bottomTextPaint.setStyle(Paint.Style.FILL);
        bottomTextPaint.setAntiAlias(true);
        bottomTextPaint.setTextSize(textPaint.getTextSize());
        bottomTextPaint.setTextAlign(Paint.Align.LEFT);
        bottomTextPaint.setLinearText(true);

        initialized = true;
    }

    /**
     * Compares the year, month and day of the cell's time with the current date, both in the
     * default time zone, so the time of day of either value does not matter.
     */
    public static boolean isToday(CalendarDay calendarDay) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int curYear = c.get(java.util.Calendar.YEAR);
        int curMonth = c.get(java.util.Calendar.MONTH);
        int curDay = c.get(java.util.Calendar.DAY_OF_MONTH);

        java.util.Calendar target = java.util.Calendar.getInstance();
        target.setTimeInMillis(calendarDay.getTimeInMillis());
        int targetYear = target.get(java.util.Calendar.YEAR);
        int targetMonth = target.get(java.util.Calendar.MONTH);
        int targetDay = target.get(java.util.Calendar.DAY_OF_MONTH);

        if ((targetYear == curYear) && (targetMonth == curMonth) && (targetDay == curDay)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDrawScheme(Canvas canvas, CalendarDay calendar, int x, int y) {
        // Passes the selected state so that, for a selected day, the weekend and other-month rects
        // use the selected paint.
        drawBackground(canvas, calendar, x, y, isSelected(calendar),
                mItemWidth, mItemHeight, this.mSelectedPaint, mSchemeTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mTextBaseLine);
        drawSchemeMarks(getContext(), canvas, calendar, x, y, mItemWidth, mItemHeight, CustomMonthView.textPaint, CustomMonthView.dotPaint);
    }

    @Override
    public boolean onDrawSelected(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme) {
        // Fills the cell below its top pixel with the selected paint, using the same bounds as the
        // background rects.
        canvas.drawRect(x, y + 1,
                x + mItemWidth, y + mItemHeight, this.mSelectedPaint);
        return true;
    }

    @Override
    public void onDrawText(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        drawDayText(canvas, calendar, x, y, isSelected, mItemWidth, mItemHeight, this.mSelectedPaint, mSchemeTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mTextBaseLine, hasScheme);
    }

    public static TextPaint bottomTextPaint = new TextPaint();

    /**
     * Draws one line of text along the bottom of the cell, cut with an ellipsis to fit; empty or
     * null content draws nothing. When endPaddingStartX is positive it is the absolute x where the
     * text begins, and its offset from x is taken off the width budget. For example, with
     * mItemWidth 180, textPadding 10 and endPaddingStartX at x + 60, the budget is 110 and the
     * text is drawn from x + 70.
     */
    public final void drawBottomText(Canvas canvas, int x, int y, String bottomContent, int endPaddingStartX) {
        if (TextUtils.isEmpty(bottomContent)) {
            return;
        }

        Rect textBounds;
        int startX = x;
        int startY = y + mItemHeight;

        // The baseline sits mItemHeight / 12 above y + mItemHeight.
        startY = startY - mItemHeight / 6 / 2;
        int textPadding = mItemWidth / 18;
        String ellipsizedContent;
        if (endPaddingStartX > 0) {
            int padding = endPaddingStartX - startX;
            int textMaxW = mItemWidth - textPadding - padding;
            ellipsizedContent = TextUtils.ellipsize(bottomContent,
                    bottomTextPaint, textMaxW, TextUtils.TruncateAt.END).toString();
        } else {
            int textMaxW = mItemWidth - textPadding;
            ellipsizedContent = TextUtils.ellipsize(bottomContent,
                    bottomTextPaint, textMaxW, TextUtils.TruncateAt.END).toString();
        }

        textBounds = getTextBounds(bottomContent, bottomTextPaint);
        float textWidth = measureTextWidth(bottomContent, bottomTextPaint);
        if (endPaddingStartX != 0) {
            startX = endPaddingStartX;
        }

        canvas.drawText(ellipsizedContent, startX + textPadding, startY, bottomTextPaint);
    }
}
