package com.lanviza.activities;

import android.app.Activity;
import android.os.Bundle;

import com.lanviza.action.UiAction;

/**
 * Shows the dialog of the UiAction it is handed under the "expire" extra.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiAction action = (UiAction) getIntent().getSerializableExtra("expire");
        if (action != null) {
            action.showDialog(this);
        }
    }
}
