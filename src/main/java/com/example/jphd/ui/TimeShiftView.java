/*
 * Draws a scrolling time-shift timeline that spans four hours across the view width, with the
 * playback position currentSecond at the center. Callers feed it through the setters:
 * setBaseSecond gives the offset subtracted from parsed epoch seconds, setCurrentSecond the
 * centered position, setIsLive the dot style and setDrawData the per-day program schedule. onDraw
 * reads all of them on each pass. Each pass draws hour ticks, a two-colour timeline with an orange
 * span up to the live position, the current time above the dot, and program bars with names below.
 * It also posts the name of the program under the playback position on the default EventBus.
 */
package com.example.jphd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.common.util.DisplayHelper;
import com.example.jphd.R;
import com.example.jphd.activity.TimeShiftPlayActivity;
import com.example.jphd.coredata.CoreData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class TimeShiftView extends View {

    private static final int COLOR_BLUE = 0xff019cf5;
    private static final int COLOR_GRAY = 0xff808080;
    private static final int COLOR_ORANGE = 0xffffa800;
    private static final int COLOR_WHITE = 0xffffffff;
    private static final int COLOR_LIGHT_GRAY = 0xc0c0c0c0;

    /**
     * Fraction of the view height where the timeline and dot sit; program bars take
     * PROGRAM_BAR_HEIGHT_PERCENT of the height below the labels.
     */
    private static final float CENTER_DOT_VERTICAL_BIAS = .24f;
    private static final float PROGRAM_BAR_HEIGHT_PERCENT = .4f;

    private static final int PROGRAM_BAR_WIDTH = 2;
    private static final int PROGRAM_BAR_HEIGHT_MARGIN = 2;
    private static final int PROGRAM_MARGIN = 2;

    /**
     * Four hours fill the view width, so half a screen (7200 s) is visible on each side of the
     * centered position.
     */
    public static final int SECONDS_A_DAY = 24 * 3600;
    private static final int HOURS_A_SCREEN = 4;
    private static final int SECONDS_A_SCREEN = HOURS_A_SCREEN * 3600;
    private static final int SECONDS_HALF_SCREEN = SECONDS_A_SCREEN / 2;

    /**
     * These static sizes are rescaled once per process in onDraw, while textSize still holds the
     * -1 sentinel, and are then shared by every instance.
     */
    private static int timeHeight = 20;
    private static int timeLineHalfSize = 2;
    private static int dotHalfSize = 8;
    private static int dotBigHalfSize = 10;
    private static int timeBarHeightMargin = 14;
    private static int textSize = -1;

    private static final SimpleDateFormat sdfZero = CoreData.sdfZero;

    /**
     * Pixels per second, recomputed on every draw from the width; it is public and static, so
     * readers get the value of the last drawn instance. Example: a width of 1440 gives 0.1 px per
     * second and 360 px per hour.
     */
    public static float ratio;
    private TextPaint textPaint;
    private Paint solidPaint;
    private Paint gradientPaint;

    /**
     * Subtracted from every parsed epoch second so that schedule times land on the same scale as
     * currentSecond.
     */
    private long baseSecond;
    /**
     * Playback position on that scale, drawn at the horizontal center; its hours modulo 24 give
     * the clock shown in the labels.
     */
    private long currentSecond;
    /**
     * Keyed by a day prefix; each list alternates a start time string and a program name.
     */
    private Map<String, ArrayList<String>> drawData;
    private boolean isLive;

    public TimeShiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        solidPaint = new Paint();
        solidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int w2 = w / 2;
        int h2 = (int) (h * CENTER_DOT_VERTICAL_BIAS);
        // The scale factor is height/720 + 0.5, so a 720 px tall display gives 1.5: dotHalfSize 8
        // becomes 12, dotBigHalfSize 10 becomes 15 and timeBarHeightMargin becomes 17. The
        // compound assignments truncate back to int.
        if (textSize < 0) {
            textSize = (int) DisplayHelper.getDimensPixel(R.dimen.sp16);
            float scale = DisplayHelper.height() / 720.0f + 0.5f;
            timeLineHalfSize *= scale;
            dotHalfSize *= scale;
            dotBigHalfSize *= scale;
            timeBarHeightMargin = dotBigHalfSize + PROGRAM_BAR_HEIGHT_MARGIN;
            timeHeight = textSize;
        }
        // Built only once, because the radial shader needs the dot center, which is taken from the
        // view size at the first draw.
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setColor(COLOR_BLUE);
            gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            gradientPaint.setShader(new RadialGradient(
                    w2, h2, dotBigHalfSize,
                    new int[]{COLOR_WHITE, COLOR_WHITE, COLOR_LIGHT_GRAY},
                    new float[]{0, 0.6f, 1}, Shader.TileMode.MIRROR));
            gradientPaint.setAntiAlias(true);
        }
        textPaint.setTextSize(textSize);
        ratio = w / (float) SECONDS_A_SCREEN;
        // Live position in seconds, corrected by CoreData.timeDiff; nowSec - baseSecond puts it on
        // the currentSecond scale.
        long now = System.currentTimeMillis() + CoreData.timeDiff;
        long nowSec = now / 1000;
        int w4 = w / HOURS_A_SCREEN;
        solidPaint.setColor(COLOR_GRAY);
        textPaint.setColor(COLOR_WHITE);
        // Hour labels: the current hour, two hours before and two hours after
        long beginSeconds = currentSecond / 3600 * 3600;
        long secondsBefore = beginSeconds - 3600;
        String txt = String.format(Locale.ENGLISH, "%02d:%02d",
                beginSeconds / 3600 % 24, beginSeconds % 3600 / 60);
        StaticLayout layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        // Centers the label on the hour's x position; the tick runs from the label top back up to
        // the timeline at h2. Example with width 1440 and currentSecond 37800 (10:30): 10:00 is
        // centered at 720 - 1800 * 0.1 = 540, 09:00 at 180 and 11:00 at 900.
        canvas.translate(w2 - (currentSecond - beginSeconds) * ratio - w4 / 2.0f, h2 + timeBarHeightMargin);
        layout.draw(canvas);
        canvas.drawRect(w4 / 2.0f - 1, 0, w4 / 2.0f + 1, -timeBarHeightMargin, solidPaint);
        canvas.restore();
        // Adding a day before the modulo keeps labels before midnight non-negative: when
        // beginSeconds is 0, secondsBefore -3600 becomes 82800 and reads 23:00.
        txt = String.format(Locale.ENGLISH, "%02d:%02d",
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY / 3600 % 24,
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY % 3600 / 60);
        layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        canvas.translate(w2 - (currentSecond - secondsBefore) * ratio - w4 / 2.0f, h2 + timeBarHeightMargin);
        layout.draw(canvas);
        canvas.drawRect(w4 / 2.0f - 1, 0, w4 / 2.0f + 1, -timeBarHeightMargin, solidPaint);
        canvas.restore();
        secondsBefore -= 3600;
        txt = String.format(Locale.ENGLISH, "%02d:%02d",
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY / 3600 % 24,
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY % 3600 / 60);
        layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        canvas.translate(w2 - (currentSecond - secondsBefore) * ratio - w4 / 2.0f, h2 + timeBarHeightMargin);
        layout.draw(canvas);
        canvas.drawRect(w4 / 2.0f - 1, 0, w4 / 2.0f + 1, -timeBarHeightMargin, solidPaint);
        canvas.restore();
        // Hours after the current one are placed to the right, using the positive distance
        // secondsBefore - currentSecond.
        secondsBefore = beginSeconds + 3600;
        txt = String.format(Locale.ENGLISH, "%02d:%02d",
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY / 3600 % 24,
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY % 3600 / 60);
        layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        canvas.translate(w2 + (secondsBefore - currentSecond) * ratio - w4 / 2.0f, h2 + timeBarHeightMargin);
        layout.draw(canvas);
        canvas.drawRect(w4 / 2.0f - 1, 0, w4 / 2.0f + 1, -timeBarHeightMargin, solidPaint);
        canvas.restore();
        secondsBefore += 3600;
        txt = String.format(Locale.ENGLISH, "%02d:%02d",
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY / 3600 % 24,
                (secondsBefore + SECONDS_A_DAY) % SECONDS_A_DAY % 3600 / 60);
        layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        canvas.translate(w2 + (secondsBefore - currentSecond) * ratio - w4 / 2.0f, h2 + timeBarHeightMargin);
        layout.draw(canvas);
        canvas.drawRect(w4 / 2.0f - 1, 0, w4 / 2.0f + 1, -timeBarHeightMargin, solidPaint);
        canvas.restore();

        // The left half of the timeline is drawn blue and the right half gray.
        solidPaint.setColor(COLOR_BLUE);
        canvas.drawRect(0, h2 - timeLineHalfSize, w2, h2 + timeLineHalfSize, solidPaint);
        solidPaint.setColor(COLOR_GRAY);
        canvas.drawRect(w2, h2 - timeLineHalfSize, w, h2 + timeLineHalfSize, solidPaint);
        // When playback trails live, an orange span runs from the center to the live position. It
        // extends past the right edge once the gap exceeds two hours.
        if (currentSecond < (nowSec - baseSecond)) {
            solidPaint.setColor(COLOR_ORANGE);
            canvas.drawRect(w2, h2 - timeLineHalfSize,
                    w2 + (nowSec - baseSecond - currentSecond) * ratio,
                    h2 + timeLineHalfSize, solidPaint);
        }
        // Live mode shows a small white dot; otherwise the larger dot is drawn with the gradient
        // paint.
        if (isLive) {
            solidPaint.setColor(COLOR_WHITE);
            solidPaint.setAntiAlias(true);
            canvas.drawCircle(w2, h2, dotHalfSize, solidPaint);
            solidPaint.setAntiAlias(false);
        } else {
            canvas.drawCircle(w2, h2, dotBigHalfSize, gradientPaint);
        }

        textPaint.setColor(COLOR_ORANGE);
        // Clock time of the playback position, centered in a quarter-width box just above the big
        // dot.
        txt = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                currentSecond / 3600 % 24, currentSecond % 3600 / 60, currentSecond % 60);
        layout = new StaticLayout(txt, 0, txt.length(), textPaint,
                w4, Layout.Alignment.ALIGN_CENTER, 1.5f, 2, false,
                TextUtils.TruncateAt.END, w4);
        canvas.save();
        canvas.translate(w2 - w4 / 2.0f, h2 - dotBigHalfSize - timeHeight);
        layout.draw(canvas);
        canvas.restore();

        // Without schedule data, only the timeline is drawn.
        if (drawData == null) {
            return;
        }
        solidPaint.setColor(COLOR_GRAY);
        // Each entry maps a day prefix to alternating start time / program name pairs
        for (Map.Entry<String, ArrayList<String>> entry : drawData.entrySet()) {
            long time;
            String key = entry.getKey();
            try {
                // Day start is the key plus midnight; an unparsable key skips the whole day.
                time = Objects.requireNonNull(sdfZero.parse(key + "00:00")).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
            time -= baseSecond;
            // Days that end before the visible window starts, or begin at or after its end, are
            // skipped; the window is currentSecond ± 7200.
            if (time + SECONDS_A_DAY <= currentSecond - SECONDS_HALF_SCREEN)
                continue;
            if (time >= currentSecond + SECONDS_HALF_SCREEN)
                continue;
            // From here time holds the day's end, which serves as the end of its last program.
            time = time + SECONDS_A_DAY;
            ArrayList<String> programs = entry.getValue();
            // The list must hold start/name pairs, since get(i + 1) needs an even size.
            for (int i = 0; i < programs.size(); i = i + 2) {
                long start;
                String startTime = programs.get(i);
                String programName = programs.get(i + 1);
                try {
                    start = Objects.requireNonNull(sdfZero.parse(key + startTime)).getTime() / 1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }
                start -= baseSecond;
                long end;
                // A program ends where the next one starts; an unparsable next start skips this
                // program.
                if (i + 2 < programs.size()) {
                    String endTime = programs.get(i + 2);
                    try {
                        end = Objects.requireNonNull(sdfZero.parse(key + endTime)).getTime() / 1000;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    end -= baseSecond;
                } else {
                    end = time;
                }
                if (end <= currentSecond - SECONDS_HALF_SCREEN)
                    continue;
                if (start >= currentSecond + SECONDS_HALF_SCREEN)
                    continue;
                // Name colour: blue if the program ended at or before the playback position,
                // orange if it started before live, and white if it starts at or after live. The
                // gray bar colour is unchanged.
                if (end <= currentSecond) {
                    textPaint.setColor(COLOR_BLUE);
                } else {
                    if (start <= currentSecond) {
                        // Playback lies within this program, so its name is posted on every draw
                        // that reaches it.
                        EventBus.getDefault().post(new TimeShiftPlayActivity.MessageEvent(TimeShiftPlayActivity.MSG_UPDATE_CURRENT_PROGRAM, programName));
                    }
                    if (start < nowSec - baseSecond) {
                        textPaint.setColor(COLOR_ORANGE);
                    } else {
                        textPaint.setColor(COLOR_WHITE);
                    }
                }
                // Offsets are measured from the window's left edge. Example: currentSecond 37800
                // puts the edge at 30600, so a program from 36000 to 39600 gets left 540 and
                // length 360 px at 0.1 px per second.
                long startOffset = start - (currentSecond - SECONDS_HALF_SCREEN);
                long length = end - (currentSecond - SECONDS_HALF_SCREEN) - startOffset;
                float left = startOffset * ratio;
                length *= ratio;
                // Bars start below the hour labels: the timeline height plus the label margin,
                // label height and bar margin.
                float barTop = timeBarHeightMargin + h * CENTER_DOT_VERTICAL_BIAS + timeHeight + PROGRAM_BAR_HEIGHT_MARGIN;
                canvas.drawRect(left, barTop, left + PROGRAM_BAR_WIDTH, barTop + h * PROGRAM_BAR_HEIGHT_PERCENT, solidPaint);
                // Name space is the program width less the bar and a margin on each side; in the
                // 360 px example it is 354, and under 20 px the name is left out.
                int textWidth = (int) length - PROGRAM_BAR_WIDTH - PROGRAM_MARGIN * 2;
                if (textWidth < 20)
                    continue;
                layout = new StaticLayout(programName, 0, programName.length(), textPaint,
                        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.5f, 2, false,
                        TextUtils.TruncateAt.END, textWidth);
                canvas.save();
                canvas.translate(left + PROGRAM_BAR_WIDTH + PROGRAM_MARGIN, barTop + PROGRAM_MARGIN);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * The setters only store values and none invalidates the view, so the caller must request the
     * redraw.
     */
    public void setDrawData(Map<String, ArrayList<String>> data) {
        drawData = data;
    }

    public void setBaseSecond(long base) {
        baseSecond = base;
    }

    public void setCurrentSecond(long current) {
        currentSecond = current;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }
}
