/*
 * Draws a looping spinner arc that, once a phase is started, fills into a full circle and then
 * strokes a check mark (first phase) or a cross (second phase) inside it. Each onDraw advances one
 * frame through updateDirection, advanceProgress, drawing and path stepping, then reposts itself
 * after 5 ms until the phase reaches STATE_DONE. In the arc state it therefore animates
 * indefinitely. onMeasure derives the radius, bounds, anchor points and per-frame steps, so a
 * measure pass must precede startFirstPhase or startSecondPhase.
 */
package com.obdetro.react.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingArcView extends View {
    private static final float DEFAULT_STROKE_WIDTH = 5f;
    private static final int DEFAULT_COLOR = 0xFF00BCD4;
    private static final int MAX_PROGRESS = 100;

    // Drawing states: spinning arc, first path, second path, and finished.
    private static final int STATE_ARC = 0, STATE_FIRST_PATH = 1, STATE_SECOND_PATH = 2, STATE_DONE = 3;

    // Arc lengths at which the spinning arc switches between growing and shrinking.
    private static final int UPPER_BOUND = 95, LOWER_BOUND = 5;

    // Start of the current arc
    private int arcStart;
    // This is the end of the current arc
    private int progress;

    private int color = DEFAULT_COLOR;
    private float strokeWidth = DEFAULT_STROKE_WIDTH;
    private Paint paint;
    // Arc bounds and paths to be drawn
    private RectF arcBounds;
    private Path firstPath, secondPath;

    // Some tracking points
    private PointF startAnchor, midAnchor, endAnchor, firstCursor, secondCursor;
    private PointF topLeft, bottomRight, bottomLeft, topRight;
    private float firstStepX, firstStepY, secondStepX, secondStepY;

    // Current state
    private int phase = STATE_ARC;
    // Whether the arc start advances faster than its end
    private boolean growing;


    public LoadingArcView(Context context) {
        super(context);
        initPaints();
    }

    public LoadingArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LoadingArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Progress units become degrees with integer arithmetic before the float conversion. For
     * example, arcStart 25 gives 90 degrees, and progress 50 with arcStart 25 gives a 90-degree
     * clockwise sweep from three o'clock.
     */
    private void drawProgressArc(Canvas canvas) {
        float startAngle = arcStart * 360 / MAX_PROGRESS;
        float sweep = (progress - arcStart) * 360 / MAX_PROGRESS;
        canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
    }

    private void drawPaths(Canvas canvas) {
        canvas.drawPath(firstPath, paint);
        canvas.drawPath(secondPath, paint);
    }

    private boolean isFullCircle() {
        return progress >= MAX_PROGRESS;
    }

    private void initPaints() {
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        arcBounds = new RectF();
        firstPath = new Path();
        secondPath = new Path();

        firstCursor = new PointF();
        secondCursor = new PointF();

        startAnchor = new PointF();
        midAnchor = new PointF();
        endAnchor = new PointF();

        topLeft = new PointF();
        bottomRight = new PointF();
        bottomLeft = new PointF();
        topRight = new PointF();
    }

    /**
     * When the arc spans more than UPPER_BOUND units, growing is set true, so the start moves 2
     * per frame against the end's 1 and the arc shrinks. Below LOWER_BOUND it is set false and the
     * arc lengthens again; between the bounds the previous value holds.
     */
    private void updateDirection() {
        if (phase == STATE_ARC) {
            int deltaProgress = progress - arcStart;
            if (deltaProgress > UPPER_BOUND) {
                growing = true;
            } else if (deltaProgress < LOWER_BOUND) {
                growing = false;
            }
        }
    }

    /**
     * Draws the cross one diagonal at a time: firstCursor runs from top-left to bottom-right, then
     * secondCursor runs from bottom-left up to top-right, each stepping r/30 per axis for about 30
     * frames.
     */
    private void advanceSecondPath() {
        if (firstCursor.x < bottomRight.x) {
            firstCursor.x += secondStepX;
            firstCursor.y += secondStepY;
            firstPath.lineTo(firstCursor.x, firstCursor.y);
        } else if (secondCursor.x < topRight.x) {
            secondCursor.x += secondStepX;
            secondCursor.y -= secondStepY;
            secondPath.lineTo(secondCursor.x, secondCursor.y);
        } else {
            phase = STATE_DONE;
        }
    }

    /**
     * In the arc state both ends wrap modulo 100, so progress stays below MAX_PROGRESS and
     * isFullCircle is false. Once a phase starts, the start is pinned at 0 and the end climbs 2
     * per frame to at least 100, completing the circle before any path is stroked.
     */
    private void advanceProgress() {
        if (phase == STATE_ARC) {
            if (growing) {
                progress += 1; progress %= MAX_PROGRESS;
                arcStart += 2; arcStart %= MAX_PROGRESS;
            } else {
                progress += 2; progress %= MAX_PROGRESS;
                arcStart += 1; arcStart %= MAX_PROGRESS;
            }
            return;
        }

        if (phase == STATE_FIRST_PATH || phase == STATE_SECOND_PATH) {
            if (progress < MAX_PROGRESS) {
                progress += 2; arcStart = 0;
            }
        }
    }

    /**
     * Walks the check mark one step per frame: down-right until x passes midAnchor.x, then
     * up-right with the same steps until x passes endAnchor.x. With r = 60 each step is 1 px on
     * both axes, so the downstroke takes 30 frames and the upstroke 50; endAnchor.y is never
     * targeted.
     */
    private void advanceFirstPath() {
        if (firstCursor.x < midAnchor.x) {
            firstCursor.x += firstStepX;
            firstCursor.y += firstStepY;
        } else if (firstCursor.x < endAnchor.x) {
            firstCursor.x += firstStepX;
            firstCursor.y -= firstStepY;
        } else {
            phase = STATE_DONE;
        }
        firstPath.lineTo(firstCursor.x, firstCursor.y);

    }

    private void drawFirstPath(Canvas canvas) {
        canvas.drawPath(firstPath, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateDirection();
        advanceProgress();
        drawProgressArc(canvas);

        if (isFullCircle()) {
            if (phase == STATE_FIRST_PATH) {
                advanceFirstPath();
                drawFirstPath(canvas);
            } else if (phase == STATE_SECOND_PATH) {
                advanceSecondPath();
                drawPaths(canvas);
            }
        }

        if (phase != STATE_DONE) {
            postInvalidateDelayed(5);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a 200x300 view with strokeWidth 5 gives center (100,150), r = 95 (half the
        // smaller side minus strokeWidth), and arc bounds 5..195 by 55..245.
        float centerX = getMeasuredWidth() / 2, centerY = getMeasuredHeight() / 2;
        float r;

        if (getMeasuredWidth() < getMeasuredHeight()) {
            r = centerX - strokeWidth;
        } else {
            r = centerY - strokeWidth;
        }

        // Circle
        paint.setStrokeWidth(r / 20);
        // The stroke width of r / 20 set just above replaces any value from setStrokeWidth on
        // every measure pass; the strokeWidth field only insets the radius.
        arcBounds.set(centerX - r, centerY - r, centerX + r, centerY + r);

        // Check mark
        startAnchor.set(centerX - 2 * r / 3, centerY);
        midAnchor.set(centerX - r / 6, centerY + r / 2);
        endAnchor.set(centerX + 2 * r / 3, centerY - r / 4);

        firstStepX = (midAnchor.x - startAnchor.x) / 30;
        firstStepY = (midAnchor.y - startAnchor.y) / 30;

        // Cross
        topLeft.set(centerX - r / 2, centerY - r / 2);
        bottomRight.set(centerX + r / 2, centerY + r / 2);
        bottomLeft.set(topLeft.x, bottomRight.y);
        topRight.set(bottomRight.x, topLeft.y);

        secondStepX = (bottomRight.x - topLeft.x) / 30;
        secondStepY = (bottomRight.y - topLeft.y) / 30;

    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }

    public void startFirstPhase() {
        phase = STATE_FIRST_PATH;
        firstCursor.set(startAnchor);
        firstPath.moveTo(firstCursor.x, firstCursor.y);
    }

    /**
     * Reuses firstPath for the first diagonal, starting a new contour with moveTo, while
     * secondPath begins at the bottom-left corner.
     */
    public void startSecondPhase() {
        phase = STATE_SECOND_PATH;
        firstCursor.set(topLeft);
        firstPath.moveTo(firstCursor.x, firstCursor.y);
        secondCursor.set(bottomLeft);
        secondPath.moveTo(secondCursor.x, secondCursor.y);
    }
}
