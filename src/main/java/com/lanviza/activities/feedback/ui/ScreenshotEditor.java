/*
 * Builds the editor as a toolbar above a frame that stacks the screenshot image under a
 * transparent SketchView. Toolbar colour and eraser choices go to the sketch layer, while Done and
 * Cancel go to the FeedbackActionListener. The editor starts hidden, and getFlattenedBitmap
 * renders both layers into one bitmap.
 */
package com.lanviza.activities.feedback.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ScreenshotEditor extends LinearLayout {

    private SketchView sketchView;
    private final ToolbarView toolbar;
    private final FrameLayout container;
    private final ImageView screenshotView;

    public ScreenshotEditor(Context context, Bitmap image, final FeedbackActionListener listener) {
        super(context);

        setOrientation(VERTICAL);

        // sketchView is assigned further down, which works because toolbar events can only arrive
        // after construction ends.
        toolbar = new ToolbarView(context, new ToolbarListener() {
        	
        	@Override
        	public void onColorSelected(int newColor) {
                // Choosing a colour leaves eraser mode, otherwise the new colour would still clear
                // pixels.
                sketchView.setEraser(false);
                sketchView.setColor(newColor);
        	}

        	@Override
        	public void onEraserSelected() {
                // Erasing only clears the sketch layer, so the screenshot below shows through
                // again.
                sketchView.setEraser(true);
        	}

        	@Override
        	public void onDone() {
        		listener.hideScreenshotControls();
        	}

        	@Override
        	public void onCancel() {
                listener.showForm();
        	}
        });
        addView(toolbar);

        // Build screenshot editing view
        container = new FrameLayout(context);
        screenshotView = new ImageView(context);
        screenshotView.setImageBitmap(image);
        container.addView(screenshotView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Added after the image view, so strokes are drawn on top of the screenshot.
        sketchView = new SketchView(context);
        container.addView(sketchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(container);

        // Starts hidden until showEditor calls show.
        hide();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Renders the frame, screenshot plus strokes, through the drawing cache. Destroying the cache
     * first forces a fresh render. The view recycles its cache on the next call or when detached,
     * so the caller gets a copy of its own.
     */
    public Bitmap getFlattenedBitmap() {
        container.destroyDrawingCache();
        container.buildDrawingCache();
        return container.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void clearSketch() {
        // Removes every stroke; the screenshot layer is untouched.
        sketchView.clear();
    }
}
