/*
 * Builds the feedback form's top bar in code as a horizontal row and hands each button click to
 * the FeedbackActionListener along with the clicked button.
 */
package com.lanviza.activities.feedback.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The feedback form's bar: Cancel, the title, Send.
 */
public class ActionBarView extends LinearLayout {

    public ActionBarView(Context context, final FeedbackActionListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(48, 63, 159));

        // Buttons are added with the default wrap-content size, so each takes only the width its
        // text needs.
        addView(newButton(context, "Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancel(v);
            }
        }));

        TextView title = new TextView(context);
        title.setText("Feedback");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1: the title takes all the width the two buttons leave and
        // centres its text there.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        addView(newButton(context, "Send", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.send(v);
            }
        }));
    }

    private static Button newButton(Context context, String text, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }
}
