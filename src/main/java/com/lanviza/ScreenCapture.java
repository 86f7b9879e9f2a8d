/*
 * Builds a screenshot on demand from the current activity's decor view. The window first draws
 * itself onto a bitmap, and then each hidden view, whether given directly or found by id in that
 * window, is painted over in black. The activity is read from state on each getBitmap call, so one
 * capture object follows activity changes.
 */
package com.lanviza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.lanviza.image.RawImage;
import com.lanviza.session.SessionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A screenshot of the session's current activity, with every hidden view blanked.
 */
public class ScreenCapture {
    private final String id;
    private final SessionState state;
    private final Collection<View> hiddenViews;
    private final Collection<Integer> hiddenIds;

    public ScreenCapture(String id, SessionState state, Collection<View> hiddenViews, Collection<Integer> hiddenIds) {
        this.id = id;
        this.state = state;
        this.hiddenViews = hiddenViews;
        this.hiddenIds = hiddenIds;
    }

    /**
     * The session's id.
     */
    public String getId() {
        return id;
    }

    /**
     * No raw frame is captured: the bitmap is drawn from the views.
     */
    public RawImage getRawImage() {
        return null;
    }

    /**
     * Draws the current activity's window; null when there is no activity.
     */
    public Bitmap getBitmap() {
        Activity activity = state.getActivity();
        if (activity == null) {
            return null;
        }
        View root = activity.getWindow().getDecorView();
        // Each side is at least one pixel, because createBitmap rejects a zero size, as with a
        // window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);

        List<View> hidden = new ArrayList<View>(hiddenViews);
        for (Integer hiddenId : new ArrayList<Integer>(hiddenIds)) {
            // findViewById gives null for ids not in this window; the loop below skips those.
            hidden.add(root.findViewById(hiddenId));
        }
        Paint blank = new Paint();
        blank.setColor(Color.BLACK);
        int[] rootLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        int[] location = new int[2];
        for (View view : hidden) {
            // Views of another window and views not shown on screen are skipped as well.
            if (view == null || view.getRootView() != root || !view.isShown()) {
                continue;
            }
            view.getLocationInWindow(location);
            // Window positions minus the root's position: a view at (40,300) with the root at
            // (0,0) gets a black rectangle from (40,300) of the view's own size.
            int left = location[0] - rootLocation[0];
            int top = location[1] - rootLocation[1];
            canvas.drawRect(left, top, left + view.getWidth(), top + view.getHeight(), blank);
        }
        return bitmap;
    }
}
