/*
 * Builds the screenshot editor's toolbar as one horizontal row of equal-width buttons and turns
 * each click into a call on its ToolbarListener. The colour buttons come from two parallel arrays
 * and pass their colour. The other buttons map to the eraser, done and cancel calls.
 */
package com.lanviza.activities.feedback.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The screenshot editor's bar: a button a colour, the eraser, Done and Cancel.
 */
public class ToolbarView extends LinearLayout {
    /**
     * Matched to COLORS by index, so both arrays have to keep the same length and order.
     */
    private static final String[] COLOR_NAMES = {"Red", "Yellow", "Black"};
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.BLACK};

    private final ToolbarListener listener;

    public ToolbarView(Context context, ToolbarListener toolbarListener) {
        super(context);
        // Set before the buttons are made; their click handlers read it at the time of the click.
        listener = toolbarListener;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.DKGRAY);

        for (int i = 0; i < COLORS.length; i++) {
            // Copied on each pass, so each click handler passes its own button's colour.
            final int color = COLORS[i];
            Button button = addButton(COLOR_NAMES[i], new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                }
            });
            button.setBackgroundColor(color);
            // White text on the black button and black text on the others, so every label stays
            // readable.
            button.setTextColor(color == Color.BLACK ? Color.WHITE : Color.BLACK);
        }
        addButton("Eraser", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEraserSelected();
            }
        });
        addButton("Done", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone();
            }
        });
        addButton("Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    private Button addButton(String text, OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        // six buttons share the width: the form's text size and narrow sides keep each word whole
        button.setTextSize(ScreenshotFeedbackView.TEXT_SIZE);
        button.setPadding(2, button.getPaddingTop(), 2, button.getPaddingBottom());
        button.setOnClickListener(onClick);
        // Zero width with weight 1 gives each button an equal share of the row.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
