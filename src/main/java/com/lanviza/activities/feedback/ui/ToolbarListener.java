package com.lanviza.activities.feedback.ui;

/**
 * Hears the screenshot editor's toolbar.
 */
public interface ToolbarListener {

    void onColorSelected(int color);

    void onEraserSelected();

    void onDone();

    void onCancel();
}
