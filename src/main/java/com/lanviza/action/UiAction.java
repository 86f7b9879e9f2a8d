/*
 * Actions that open an activity or show a dialog, Serializable so they fit in Intent extras.
 */
package com.lanviza.action;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;

public interface UiAction extends Serializable {

	void launch (Context context);
	
	void showDialog (Activity activity);
	
}
