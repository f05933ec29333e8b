/*
 * Draws one calendar day cell: a TextView showing the day's text over a background and, in
 * multi-color mode, bottom lines and small top circles for period, fertility and logged events.
 * Callers set the day's flags, texts and a shared DayViewCalendarColors through the setters, and
 * onDraw reads those fields on every draw. Circles are placed left to right by a per-draw counter
 * that onDraw resets. Their count depends on view height, because BMT and weight switch between a
 * circle and a text label. The static size values are reloaded from dimension resources by every
 * constructor.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Create a view that represents a day in CalendarView widget
 */
public class CalendarDayView extends TextView {
    /**
     * Holds the color ints for every state; one instance can be shared by many day views, and
     * setColors must supply it before the first draw because onDraw reads its fields directly.
     */
    public static class DayViewCalendarColors {
        public int color_inactive_day_background;
        public int color_active_day_background;
        public int color_active_day_text_color;
        public int color_end_period;
        public int color_note;
        public int color_next_period;
        public int color_start_period;
        public int color_took_pill;
        public int color_today_background;
        public int color_ovulation;
        public int color_high_fertility;
        public int color_had_sex;
        public int color_bmt;
        public int color_weight;
    }

    private boolean mIsDayActive;
    /**
     * 1-based slot of the next circle; drawCircle advances it, and reset returns it to 1 at the
     * start of each draw.
     */
    private int currCircleIndex = 1;
    private Path dashedPath;
    private DashPathEffect pathEffect;
    private Paint paint;

    /**
     * These defaults are replaced in initView with pixel sizes from dimension resources; being
     * static, the values are shared by all instances.
     */
    private static int DRAW_LINE_WIDTH = 10;
    private static float DRAW_CIRCLE_RADIUS = 3.0f;
    private static int MIN_HEIGHT_TO_DRAW_BMT_TEXT = 40;
    private static int MIN_HEIGHT_TO_DRAW_WEIGHT_TEXT = 40;

    private boolean today;
    private boolean startPeriod;
    private boolean highFertility;
    private boolean ovulation;
    private boolean endPeriod;
    private boolean nextPeriod;
    private boolean postLastMonthPeriod;
    private boolean preNextPeriod;
    private boolean dummyPeriodDay;
    private boolean dummyPrePeriodDay;
    private boolean hadSex;
    private boolean tookPill;
    private boolean hasNote;

    private boolean hasBMT;
    private String bmtText;

    private boolean hasWeight;
    private String weightText;

    /**
     * When false, onDraw paints singleColor over the background and skips all lines and circles.
     */
    private boolean multiColor;
    private int singleColor;

    private DayViewCalendarColors colors;


    public CalendarDayView(Context context) {
        super(context);
        initView();
    }

    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CalendarDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        // Clears the will-not-draw flag so onDraw is invoked for the custom painting.
        setWillNotDraw(false);

        DRAW_LINE_WIDTH = getResources().getDimensionPixelSize(R.dimen.drawn_line_width_in_calendar_day_view);
        DRAW_CIRCLE_RADIUS = getResources().getDimensionPixelSize(R.dimen.drawn_circle_radius_in_calendar_day_view);
        MIN_HEIGHT_TO_DRAW_BMT_TEXT = getResources().getDimensionPixelSize(R.dimen.min_height_to_draw_bmt_text);
        MIN_HEIGHT_TO_DRAW_WEIGHT_TEXT = getResources().getDimensionPixelSize(R.dimen.min_height_to_draw_weight_text);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        pathEffect = new DashPathEffect(new float[]{getResources().getDimensionPixelSize(R.dimen.dashed_line_dot1), getResources().getDimensionPixelSize(R.dimen.dashed_line_dot2), getResources().getDimensionPixelSize(R.dimen.dashed_line_dot3)}, 0);

        dashedPath = new Path();
    }

    private void reset() {
        currCircleIndex = 1;
    }

    /**
     * Allowing styling the day view
     */
    public void setActiveDay(boolean isDayActive) {
        mIsDayActive = isDayActive;
    }

    /**
     * Returns whether the day is active
     */
    public boolean isDayActive() {
        return mIsDayActive;
    }

    /**
     * Override the paint method
     * @param canvas The canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Resets the circle slot so each redraw places circles from the left again.
        reset();

        if (isDayActive()) {
            if (isToday()) {
                // Today's background replaces the active-day one, and its text color comes from
                // the todayTextColor theme attribute through ThemeServices.
                canvas.drawColor(colors.color_today_background);
                setTextColor(ThemeServices.getThemeColor(getContext(), R.attr.todayTextColor));

            } else {
                canvas.drawColor(colors.color_active_day_background);
                setTextColor(colors.color_active_day_text_color);
            }

            // Single-color mode: a singleColor of 0 means no overlay, leaving the background just
            // painted.
            if (!multiColor) {
                if (singleColor != 0) {
                    canvas.drawColor(singleColor);
                }

                super.onDraw(canvas);
                return;
            }
            // Order matters: full-width lines share one position and stroke width, so a later one
            // covers an earlier one; ovulation, for example, is drawn after high fertility and
            // shows on top. Thin lines use half the width and sit lower in the same band.
            if (isStartPeriod()) drawLine(canvas, colors.color_start_period);
            if (isEndPeriod()) drawLine(canvas, colors.color_end_period);
            if (isNextPeriod()) drawDashedLine(canvas, colors.color_next_period);
            if (isPostLastMonthPeriod()) drawThinLine(canvas, colors.color_next_period);
            if (isPreNextPeriod()) drawThinLine(canvas, colors.color_start_period);
            if (isDummyPeriodDay()) drawThinLine(canvas, colors.color_start_period);
            if (isDummyPrePeriodDay()) drawDashedThinLine(canvas, colors.color_next_period);
            if (isHighFertility()) drawLine(canvas, colors.color_high_fertility);
            if (isOvulation()) drawLine(canvas, colors.color_ovulation);

            if (isHadSex()) drawCircle(canvas, colors.color_had_sex);
            if (isTookPill()) drawCircle(canvas, colors.color_took_pill);
            if (isHasNote()) drawCircle(canvas, colors.color_note);
            // BMT and weight each appear as a circle when the cell is shorter than their minimum
            // height, otherwise as text; getNumOfCirclesToDraw uses the same tests so the circle
            // spacing matches.
            if (isHasBMT()) {
                if (shouldDrawBMTCircle()) {
                    drawCircle(canvas, colors.color_bmt);
                } else {
                    drawBMTText(canvas);
                }
            }
            if (isHasWeight()) {
                if (shouldDrawWeightCircle()) {
                    drawCircle(canvas, colors.color_weight);
                } else {
                    drawWeightText(canvas);
                }
            }

            // Drawing the text last keeps the day label on top of the background and markers.
            super.onDraw(canvas);
        } else {
            canvas.drawColor(colors.color_inactive_day_background);
            setTextColor(ThemeServices.getThemeColor(getContext(), R.attr.inactiveDayTextColor));
            super.onDraw(canvas);
        }
    }



    /**
     * Draw a circle near the top of the view, spread evenly with the other circles.
     *
     * @param canvas The canvas to draw on
     * @param color  The color to paint the circle
     */
    private void drawCircle(Canvas canvas, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // The circles split the width into count+1 equal gaps: with a 100-pixel width and three
        // circles, the centers fall at 25, 50 and 75. The product and the division are integer
        // arithmetic, done before the cast to float.
        float cx = (currCircleIndex * getMeasuredWidth()) / (getNumOfCirclesToDraw() + 1);
        // The center sits two radii below the top, leaving one radius of space above the circle.
        float cy = 2 * DRAW_CIRCLE_RADIUS;

        canvas.drawCircle(cx, cy, DRAW_CIRCLE_RADIUS, paint);

        currCircleIndex++;
    }


    /**
     * Draws a dashed line at the bottom of the view.
     *
     * @param canvas    The canvas to draw on
     * @param color     The color of the line
     * @param lineWidth The line width
     */
    private void drawDashedLine(Canvas canvas, int color, int lineWidth) {
        // The dash effect is attached to the shared paint only for this path.
        paint.setPathEffect(pathEffect);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);

        // The stroke is centered on y, so y is lifted by half this line's width plus half the
        // standard width: with a standard width of 10 and a height of 100, a full line centers at
        // 90 and a thin one at 93.
        int y = getMeasuredHeight() - (DRAW_LINE_WIDTH / 2) - (lineWidth / 2);
        dashedPath.reset();
        dashedPath.moveTo(0.1f * getMeasuredWidth(), y);
        dashedPath.lineTo(0.9f * getMeasuredWidth(), y);

        canvas.drawPath(dashedPath, paint);
        // Clears the dash effect so later lines and circles using the shared paint are solid.
        paint.setPathEffect(null);
    }

    private void drawDashedLine(Canvas canvas, int color) {
        drawDashedLine(canvas, color, DRAW_LINE_WIDTH);
    }

    private void drawDashedThinLine(Canvas canvas, int color) {
        drawDashedLine(canvas, color, DRAW_LINE_WIDTH / 2);
    }


    /**
     * Draws a line at the bottom of the view.
     *
     * @param canvas    The canvas to draw on
     * @param color     The color of the line
     * @param lineWidth The line width
     */
    private void drawLine(Canvas canvas, int color, int lineWidth) {
        // Cleared here as well because the paint is shared with the dashed path.
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);

        int y = getMeasuredHeight() - (DRAW_LINE_WIDTH / 2) - (lineWidth / 2);
        canvas.drawLine(0.1f * getMeasuredWidth(), y, 0.9f * getMeasuredWidth(), y, paint);
    }

    private void drawThinLine(Canvas canvas, int color) {
        drawLine(canvas, color, DRAW_LINE_WIDTH / 2);
    }

    private void drawLine(Canvas canvas, int color) {
        drawLine(canvas, color, DRAW_LINE_WIDTH);
    }

    /**
     * Draw BMT text bottom of text.
     *
     * @param canvas The canvas to draw on
     */
    private void drawBMTText(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (isToday()) {
            paint.setColor(ThemeServices.getThemeColor(getContext(), R.attr.todayTextColor));
        } else {
            paint.setColor(colors.color_bmt);
        }
        // The text size is read from resources on every draw rather than cached.
        int bmtFontSize = getResources().getDimensionPixelSize(R.dimen.bmt_text_size);
        paint.setTextSize(bmtFontSize);
        float bmtTextWidth = paint.measureText(getBMTText());
        float x = (getMeasuredWidth() - bmtTextWidth) / 2;
        float y;
        // Raises the baseline above any bottom line: with height 100, line width 10 and font size
        // 20, the baseline is 76 with a line and 90 without.
        if (hasLineDrawn()) {
            y = getMeasuredHeight() - (DRAW_LINE_WIDTH + bmtFontSize * 0.7f);
        } else {
            y = getMeasuredHeight() - bmtFontSize * 0.5f;
        }

        canvas.drawText(getBMTText(), x, y, paint);
    }

    /**
     * Draw weight text near the top of the view, below any circles.
     *
     * @param canvas The canvas to draw on
     */
    private void drawWeightText(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (isToday()) {
            paint.setColor(ThemeServices.getThemeColor(getContext(), R.attr.todayTextColor));
        } else {
            paint.setColor(colors.color_weight);
        }
        int fontSize = getResources().getDimensionPixelSize(R.dimen.weight_text_size);
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(getWeightText());
        float x = (getMeasuredWidth() - textWidth) / 2;
        // The baseline sits one font size plus the top margin below the top, pushed down two radii
        // when any circle is drawn; with font 20, margin 4 and radius 3 that gives 30, or 24 with
        // no circles.
        float y = fontSize + getResources().getDimensionPixelSize(R.dimen.weight_top_margin) +
                (getNumOfCirclesToDraw() > 0 ? (2 * DRAW_CIRCLE_RADIUS) : 0);

        canvas.drawText(getWeightText(), x, y, paint);
    }

    /**
     * Covers every flag that onDraw turns into a line, whether full, thin or dashed.
     */
    private boolean hasLineDrawn() {
        return isStartPeriod() || isEndPeriod() || isOvulation() || isHighFertility() || isNextPeriod() ||
                isPreNextPeriod() || isPostLastMonthPeriod() || isDummyPeriodDay() || isDummyPrePeriodDay();
    }


    public void setToday(boolean today) {
        this.today = today;
    }

    public boolean isToday() {
        return today;
    }

    public void setStartPeriod(boolean startPeriod) {
        this.startPeriod = startPeriod;
    }

    public boolean isStartPeriod() {
        return startPeriod;
    }

    public void setHighFertility(boolean highFertility) {
        this.highFertility = highFertility;
    }

    public boolean isHighFertility() {
        return highFertility;
    }

    public void setOvulation(boolean ovulation) {
        this.ovulation = ovulation;
    }

    public boolean isOvulation() {
        return ovulation;
    }

    public void setEndPeriod(boolean endPeriod) {
        this.endPeriod = endPeriod;
    }

    public boolean isEndPeriod() {
        return endPeriod;
    }

    public void setNextPeriod(boolean nextPeriod) {
        this.nextPeriod = nextPeriod;
    }

    public boolean isNextPeriod() {
        return nextPeriod;
    }

    public void setPostLastMonthPeriod(boolean postLastMonthPeriod) {
        this.postLastMonthPeriod = postLastMonthPeriod;
    }

    public boolean isPostLastMonthPeriod() {
        return postLastMonthPeriod;
    }

    public void setPreNextPeriod(boolean preNextPeriod) {
        this.preNextPeriod = preNextPeriod;
    }

    public boolean isPreNextPeriod() {
        return preNextPeriod;
    }

    public void setDummyPeriodDay(boolean dummyPeriodDay) {
        this.dummyPeriodDay = dummyPeriodDay;
    }

    public boolean isDummyPeriodDay() {
        return dummyPeriodDay;
    }

    public void setDummyPrePeriodDay(boolean dummyPrePeriodDay) {
        this.dummyPrePeriodDay = dummyPrePeriodDay;
    }

    public boolean isDummyPrePeriodDay() {
        return dummyPrePeriodDay;
    }

    public void setHadSex(boolean hadSex) {
        this.hadSex = hadSex;
    }

    public boolean isHadSex() {
        return hadSex;
    }

    public void setTookPill(boolean tookPill) {
        this.tookPill = tookPill;
    }

    public boolean isTookPill() {
        return tookPill;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public boolean isHasNote() {
        return hasNote;
    }

    public void setBMT(boolean hasBMT, String bmtText) {
        this.hasBMT = hasBMT;
        this.bmtText = bmtText;
    }

    private boolean shouldDrawBMTCircle() {
        // Compares against the measured height, so the result can change after a layout pass; a
        // 36-pixel-tall cell with a 40-pixel threshold, for instance, shows a BMT circle instead
        // of text.
        return isHasBMT() && getMeasuredHeight() < MIN_HEIGHT_TO_DRAW_BMT_TEXT;
    }

    public boolean isHasBMT() {
        return hasBMT;
    }

    public String getBMTText() {
        return bmtText;
    }

    public void setWeight(boolean hasWeight, String weightText) {
        this.hasWeight = hasWeight;
        this.weightText = weightText;
    }

    private boolean shouldDrawWeightCircle() {
        return isHasWeight() && getMeasuredHeight() < MIN_HEIGHT_TO_DRAW_WEIGHT_TEXT;
    }

    public boolean isHasWeight() {
        return hasWeight;
    }

    public String getWeightText() {
        return weightText;
    }

    /**
     * Counts the circles onDraw will draw; BMT and weight count only when their circle form is
     * chosen, which keeps drawCircle's spacing consistent with the circles actually painted.
     */
    private int getNumOfCirclesToDraw() {
        int num = 0;

        if (isTookPill()) {
            num++;
        }
        if (isHadSex()) {
            num++;
        }
        if (isHasNote()) {
            num++;
        }
        if (shouldDrawBMTCircle()) {
            num++;
        }
        if (shouldDrawWeightCircle()) {
            num++;
        }

        return num;
    }

    /**
     * singleColor matters only when multiColor is false.
     */
    public void setMultiColor(boolean multiColor, int singleColor) {
        this.multiColor = multiColor;
        this.singleColor = singleColor;
    }

    public void setColors(DayViewCalendarColors colors) {
        this.colors = colors;
    }
}
