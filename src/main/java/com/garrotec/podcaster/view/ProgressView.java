/*
 * Draws a horizontal bar for a position within a length and lets the user scrub it by touch. With
 * fillMode 1, onDraw paints history, recent and bookmark ranges as rectangles and a thumb at the
 * position; any other fillMode draws a single bar that treats the position as a percentage. Each
 * setter stores its value and calls postInvalidate so the next onDraw reflects it. onTouchEvent
 * maps the touch x coordinate to a position and reports scrub start, move and end to the
 * ProgressListener. Fills are drawn 5 pixels in from each edge.
 */
package com.garrotec.podcaster.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrotec.podcaster.model.LongRange;
import com.garrotec.podcaster.model.ProgressHistory;

/**
 * A horizontal progress bar that supports scrubbing and draws played ranges, recent ranges and bookmarks.
 */
public class ProgressView extends View {
    private long position = 0;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint historyPaint;
    private Paint recentPaint;
    private Paint bookmarkPaint;
    private Paint thumbPaint;
    private Paint thumbOutlinePaint;

    /**
     * A length of zero or less makes onDraw draw nothing at all and makes toFraction return 0.
     */
    private long length = 0;
    private ProgressHistory progressHistory = null;
    private ProgressHistory recent;
    private ProgressHistory bookmarks;
    /**
     * 1 selects range and thumb drawing; any other value selects percentage drawing.
     */
    private int fillMode = 1;
    private boolean userInteractionEnabled = true;
    private ProgressListener listener = null;

    public ProgressView(Context context) {
        super(context);

        initPaints();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints();
    }

    /**
     * Get a normalized value scaled to our current maximum, if any.
     *
     * @param      value  position value to scale
     * @return     the value as a fraction of the current full length, or 0 if there is no length
     */
    private float toFraction(long value) {
        // The division is done in double so it does not truncate to an integer, e.g. value 30 with
        // length 120 gives 0.25.
        return (length <= 0) ? 0 : (float)((double)value / length);
    }

    /**
     * Maps each range to a rectangle spanning the inset height; minimumWidth keeps very short
     * ranges visible.
     */
    private void drawSegments(Canvas canvas, ProgressHistory progressHistory, Paint paint, float minimumWidth) {
        if (canvas == null || progressHistory == null || progressHistory.getRangeCount() <= 0 || length <= 0) {
            return;
        }

        // Rectangles are never narrower than one pixel.
        if (minimumWidth < 1.0f) {
            minimumWidth = 1.0f;
        }

        // The width subtracts 10 for the two 5-pixel insets and also subtracts minimumWidth,
        // because each rectangle is extended by minimumWidth. For a 210-pixel canvas and minimum
        // 3, width is 197, so a range covering the whole length runs from 5 to 205.
        float width = canvas.getWidth() - 10 - minimumWidth;
        float height = canvas.getHeight() - 10;

        for (int i = 0; i < progressHistory.getRangeCount(); ++i) {
            LongRange range = progressHistory.getRange(i);
            float startFraction = toFraction(range.getStart());
            float endFraction = toFraction(range.getEnd());
            float rectStart = 5.0f + (width * startFraction);
            // The span is cast to long, dropping partial pixels; a zero-length range still draws
            // minimumWidth wide.
            canvas.drawRect(rectStart, 5, rectStart + minimumWidth + ((long)((endFraction - startFraction) * width)), 5 + height, paint);

        }
    }

    private void initPaints() {
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(Color.WHITE);

        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeCap(Paint.Cap.ROUND);
        this.borderPaint.setStrokeWidth(2.0f);
        this.borderPaint.setColor(Color.LTGRAY);

        this.historyPaint = new Paint();
        this.historyPaint.setAntiAlias(true);
        this.historyPaint.setStyle(Paint.Style.FILL);
        this.historyPaint.setColor(Color.LTGRAY);

        this.recentPaint = new Paint();
        this.recentPaint.setAntiAlias(true);
        this.recentPaint.setStyle(Paint.Style.FILL);
        this.recentPaint.setColor(Color.argb(255, 115, 146, 255));

        this.bookmarkPaint = new Paint();
        this.bookmarkPaint.setAntiAlias(true);
        this.bookmarkPaint.setStyle(Paint.Style.FILL);
        this.bookmarkPaint.setColor(Color.argb(255, 255, 51, 51));

        this.thumbPaint = new Paint();
        this.thumbPaint.setAntiAlias(true);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setColor(Color.BLUE);

        this.thumbOutlinePaint = new Paint();
        this.thumbOutlinePaint.setAntiAlias(true);
        this.thumbOutlinePaint.setStyle(Paint.Style.STROKE);
        this.thumbOutlinePaint.setColor(Color.BLACK);
        this.thumbOutlinePaint.setStrokeWidth(4.0f);
    }

    public void setColors(int background, int border, int history, int thumb) {
        backgroundPaint.setColor(background);
        borderPaint.setColor(border);
        historyPaint.setColor(history);
        thumbPaint.setColor(thumb);

        // postInvalidate only schedules a redraw and may be called off the UI thread.
        postInvalidate();
    }

    public void setPositionAndLength(long position, long length) {
        this.length = length;
        this.position = position;

        postInvalidate();
    }

    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    public void reset() {
        this.position = 0;
        // Setting length to 1 instead of 0 keeps onDraw drawing the background, border and thumb
        // at the start; recent and bookmarks are left as they were.
        this.length = 1;
        this.progressHistory = null;

        postInvalidate();
    }

    public long getLength() {
        return this.length;
    }

    public long getPosition() {
        return this.position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float innerWidth = width - 10.0f;

        // With no length or zero width, even the background is skipped.
        if (length <= 0 || width == 0) {
            return;
        }

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        if (fillMode == 1) {
            // Recent ranges and bookmarks are only drawn when history has ranges; the drawing
            // order puts bookmarks over recent ranges over history.
            if (progressHistory != null && progressHistory.getRangeCount() > 0 && length > 0) {
                drawSegments(canvas, progressHistory, historyPaint, 3.0f);

                if (recent != null && recent.getRangeCount() > 0) {
                    drawSegments(canvas, recent, recentPaint, 3.0f);
                }

                if (bookmarks != null && bookmarks.getRangeCount() > 0) {
                    drawSegments(canvas, bookmarks, bookmarkPaint, 4.0f);
                }
            }
        }
        else {
            // percentage mode: position runs from 0 to 100 out of a length of 100
            if (position >= 0 && position <= 100 && length == 100) {
                // For example, position 40 on a 211-pixel canvas gives 0.4 of 200, a bar from 5 to
                // 85.
                float fraction = (float) position / length;
                float formattedLength = (width - 1.0f) - 10.0f;
                canvas.drawRect(5.0f, 5.0f, 5.0f + (fraction * formattedLength), 5.0f + height - 10.0f, historyPaint);
            }
        }

        // A stroke is centered on the rectangle's edge, so insetting by half its width keeps the
        // 2-pixel border fully on the canvas.
        float borderInset = borderPaint.getStrokeWidth() / 2.0f;

        canvas.drawRect(borderInset, borderInset, width - borderInset, height - borderInset, borderPaint);

        if(fillMode == 1) {
            // The thumb is 13 pixels wide in total.
            float thumbWidth = 11.0f + 2.0f;
            // Travel is innerWidth minus the thumb width, so the thumb stays inside the insets. On
            // a 210-pixel canvas, 0 puts its left edge at 5, and the full length puts it at 192
            // with its right edge at 205.
            float thumbPosition = 5.0f + (toFraction(position) * (innerWidth - thumbWidth));

            canvas.drawRect(thumbPosition, 0.0f, thumbPosition + thumbWidth, 0.0f + height, thumbPaint);
            // The outline uses the same rectangle and is drawn after the fill, so it sits on top.
            canvas.drawRect(thumbPosition, 0.0f, thumbPosition + thumbWidth, 0.0f + height, thumbOutlinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isUserInteractionEnabled()) {
            return false;
        }

        // Dividing by width minus one maps the last pixel to 1.0. The clamp handles drags outside
        // the view; e.g. width 201 and x 50 give 0.25, and a length of 3600 gives position 900.
        double fraction = (event.getX() / (getWidth() - 1.0f));

        if (fraction < 0.0) {
            fraction = 0.0;
        }
        else if (fraction > 1.0) {
            fraction = 1.0;
        }

        // The position changes for every touch action, including ones the switch below ignores,
        // and before the listener hears of it.
        this.position = (long)(fraction * length);

        postInvalidate();

        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onScrubStart(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.onScrubMove(this, this.position);
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onScrubEnd(this);
                    break;
            }
        }

        // Returning true consumes the down event, which is needed for the following move and up
        // events to reach this view.
        return true;
    }

    public void setBookmarks(ProgressHistory value) {
        bookmarks = value;
        postInvalidate();
    }

    public void setFillMode(int value) {
        fillMode = value;
        postInvalidate();
    }

    public void setLength(long value) {
        this.length = value;
        postInvalidate();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setPosition(long position) {
        this.position = position;
        postInvalidate();
    }

    public void setProgressHistory(ProgressHistory value) {
        progressHistory = value;
        postInvalidate();
    }

    public void setRecent(ProgressHistory recent) {
        this.recent = recent;
        postInvalidate();
    }

    public void setUserInteractionEnabled(boolean value) {
        // When false, onTouchEvent returns false without changing the position, so touches pass on
        // to other views.
        this.userInteractionEnabled = value;
    }

    /**
     * Called with onScrubStart on touch down, onScrubMove with the new position on each move, and
     * onScrubEnd on touch up.
     */
    public interface ProgressListener {
        void onScrubStart(ProgressView sender);
        void onScrubMove(ProgressView sender, long position);
        void onScrubEnd(ProgressView sender);
    }
}
