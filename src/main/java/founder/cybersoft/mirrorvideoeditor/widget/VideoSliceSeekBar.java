/*
 * Draws a track with a highlighted span between two round thumbs and an optional red playhead, and
 * turns touches into new thumb positions. toX maps a position to pixels and onTouchEvent maps
 * pixels back, both keeping one radius of margin at each end. Both setters clamp against the other
 * thumb and the gap, then changed tells the listener and redraws. Touches are refused while the
 * slice is blocked or while the max value is 0.
 */
package founder.cybersoft.mirrorvideoeditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The slice bar: two thumbs that choose the start and end of a slice, in milliseconds from 0 to
 * the max value, kept at least the min diff apart. A touch drags the nearer thumb unless the slice
 * is blocked, and every change of either thumb is told to the listener with both values.
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        /**
         * Called on every setter call, whether from touch or from code, with both values even when
         * only one moved or nothing changed.
         */
        void onSeekBarValueChanged(int leftProgress, int rightProgress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBarChangeListener listener;
    private int maxValue;
    private int leftProgress;
    private int rightProgress;
    private int progressMinDiff;
    private boolean sliceBlocked;
    private boolean playingProgressShown;
    private int playingProgress;
    /**
     * Chosen once per gesture, on ACTION_DOWN, and kept for the moves that follow.
     */
    private boolean draggingLeft;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setLeftProgress(int progress) {
        // The bound reads the current right progress, so calling this before the right thumb is
        // raised clamps left to 0; 0 also wins when right is smaller than the gap.
        leftProgress = Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
        changed();
    }

    public void setRightProgress(int progress) {
        // The max value is applied last and wins over the gap: with max 10000, left 9500 and a gap
        // of 1000, any request gives 10000.
        rightProgress = Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
        changed();
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    public void setPlayingProgress(int playingProgress) {
        this.playingProgress = playingProgress;
        playingProgressShown = true;
        invalidate();
    }

    public void hidePlayingProgress() {
        playingProgressShown = false;
        invalidate();
    }

    private void changed() {
        if (listener != null) {
            listener.onSeekBarValueChanged(leftProgress, rightProgress);
        }
        invalidate();
    }

    private float radius() {
        // A quarter of the height, so a thumb is half as tall as the view; it is also the margin
        // kept at each end of the track.
        return getHeight() / 4f;
    }

    private float toX(int progress) {
        // Example: width 360, height 40, radius 10, max 10000: progress 5000 lands at 10 + 340 *
        // 0.5 = 180. A max of 0 puts every position at the left margin instead of dividing by
        // zero.
        return maxValue == 0 ? radius() : radius() + (getWidth() - 2 * radius()) * progress / maxValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked || maxValue == 0) {
            // Returning false for ACTION_DOWN means this view gets none of the rest of that
            // gesture.
            return false;
        }
        float width = getWidth() - 2 * radius();
        // The inverse of toX, clamped so that touches in the margins or outside the view give 0 or
        // the max value.
        int progress = Math.round(Math.max(0, Math.min(1, (event.getX() - radius()) / width)) * maxValue);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Ties go to the left thumb, e.g. left 0, right 10000 and a touch at 5000.
            draggingLeft = Math.abs(progress - leftProgress) <= Math.abs(progress - rightProgress);
        }
        // The setter clamps the chosen thumb, so dragging it past the other stops one gap short.
        if (draggingLeft) {
            setLeftProgress(progress);
        } else {
            setRightProgress(progress);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        paint.setColor(Color.rgb(13, 71, 161));
        canvas.drawCircle(toX(leftProgress), y, radius(), paint);
        canvas.drawCircle(toX(rightProgress), y, radius(), paint);
        if (playingProgressShown) {
            paint.setColor(Color.RED);
            canvas.drawLine(toX(playingProgress), 0, toX(playingProgress), getHeight(), paint);
        }
    }
}
