/*
 * A transparent drawing layer: touch strokes are painted into an off-screen bitmap sized to the
 * view, and onDraw shows that bitmap with the stroke in progress on top. The paint's colour, width
 * and eraser mode are set from outside, and eraser mode uses CLEAR so that touched pixels turn
 * transparent. clear wipes the bitmap.
 */
package com.lanviza.activities.feedback.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SketchView extends View implements View.OnTouchListener {

    public SketchView(Context context) {
        this(context, null, 0);
    }

    public SketchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // drawPaint's field initializer has run by this point, although it is declared below,
        // because Java runs initializers before the rest of the constructor body.
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setColor(Color.BLACK);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        // Default width is the first entry, 10.
        drawPaint.setStrokeWidth(strokeWidths[0]);

        canvasPaint = new Paint(Paint.DITHER_FLAG);

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnTouchListener(this);
    }

    // available brush thickness
    private int[] strokeWidths = {10, 15, 40};

    // drawing path
    private Path drawPath = new Path();

    // drawing and canvas paint
    private Paint drawPaint = new Paint(), canvasPaint;

    // canvas
    private Canvas canvas;

    // canvas bitmap
    private Bitmap bitmap;

    /**
     * Takes effect on the next stroke; pixels already in the bitmap keep their colour.
     */
    public void setColor(int newColor) {
        drawPaint.setColor(newColor);
    }

    public void setEraser(boolean eraserMode) {
        // CLEAR makes touched bitmap pixels transparent; null brings back normal painting.
        drawPaint.setXfermode(eraserMode ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setStrokeWidth(int newThickness) {
        // The argument is an index into strokeWidths: 1 selects 15, while -1 or 3 is ignored.
        if (newThickness < 0 || newThickness >= strokeWidths.length)
            return;

        drawPaint.setStrokeWidth(strokeWidths[newThickness]);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // A new blank bitmap is made on each size change, so earlier strokes are dropped; canvas
        // stays null until the first sizing, so touch handling and clear need a laid-out view.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas applicationCanvas) {
        applicationCanvas.drawBitmap(bitmap, 0, 0, canvasPaint);
        // The unfinished path is drawn over the bitmap so the stroke shows while the finger moves.
        applicationCanvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Get the X and Y coordinates of user`s touch point
        float touchX = event.getX();
        float touchY = event.getY();

        // desired action based on motion event
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // move initial path position to touch point
                drawPath.moveTo(touchX, touchY);

                break;
            case MotionEvent.ACTION_MOVE:

                // draw line to new point
                drawPath.lineTo(touchX, touchY);

                // draw line
                canvas.drawPath(drawPath, drawPaint);

                break;
            case MotionEvent.ACTION_UP:

                // commit the stroke, then restart path
                canvas.drawPath(drawPath, drawPaint);
                // Reset so that the next ACTION_DOWN starts a separate path.
                drawPath.reset();
                break;
            default:
                // Other actions, including pointer and cancel events, are not consumed and leave
                // the path as it is.
                return false;
        }

        // show updated screen
        invalidate();

        return true;
    }

    public void clear() {
        // Colour 0 with CLEAR wipes every stroke to transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        invalidate();
    }
}
